/*
 * Shows the stored users as cards in a RecyclerView. The users are held in a SortedList that
 * orders rows by name and reports its own inserts, moves, removals and changes to this adapter
 * through its callback. Callers change mList directly, and the callback tells the adapter which
 * rows to redraw. Each card shows one user's name, birthday, gender, portrait and linked-account
 * icon, and tapping it opens that user's detail screen in the activity's container.
 */
package no.fenvavex.android.bikecomputer.ui.userList;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import java.util.Objects;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.UserHelper;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.ui.user.UserFragment;

public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_UNKNOWN = -1;
    private static final int TYPE_USER = 0;
    private final MainActivity mActivity;
    /**
     * Public so the owning fragment can add and remove users; every change passes through the
     * callback below, which sends the matching adapter notifications.
     */
    public final SortedList<DbUser> mList;

    public UserListAdapter(MainActivity activity) {
        mActivity = activity;
        mList = new SortedList<>(DbUser.class, new SortedListAdapterCallback<DbUser>(this) {
           // Orders names case-insensitively, with a null name treated as empty and so placed
           // first. Equal names put the higher id first: "anna" id 3 against "Anna" id 5 gives
           // Long.compare(5, 3) = 1, so id 5 is listed before id 3.
           @Override public int compare(DbUser lhs, DbUser rhs) {
                String mName = rhs.mName != null ? rhs.mName : "";
                String lhsTitle = lhs.mName != null ? lhs.mName : "";
                int c = lhsTitle.compareToIgnoreCase(mName);
                if (c != 0) return c;
                return Long.compare(rhs.mId, lhs.mId);
            }
            // Runs only for rows whose id matched; a false result makes the list send a change
            // notification, so that row is bound again.
            @Override public boolean areContentsTheSame(DbUser oldItem, DbUser newItem) {
                if (oldItem.mId != newItem.mId) return false;
                if (!Objects.equals(oldItem.mGender, newItem.mGender)) return false;
                if (!Objects.equals(oldItem.mYearOfBirth, newItem.mYearOfBirth)) return false;
                if (!Objects.equals(oldItem.mMonthOfBirth, newItem.mMonthOfBirth)) return false;
                if (!Objects.equals(oldItem.mDayOfBirth, newItem.mDayOfBirth)) return false;
                if (!TextUtils.equals(oldItem.mName, newItem.mName)) return false;
                return true;
            }
            // Identity is the database id alone, so a reloaded copy of a user counts as the same
            // item.
            @Override public boolean areItemsTheSame(DbUser item1, DbUser item2) {
                return item1.mId == item2.mId;
            }
        });
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int viewType) {
        // getItemViewType only returns TYPE_USER, so this throws only if another view type is
        // added without a holder for it.
        if (viewType != TYPE_USER) {
            throw new RuntimeException("Unknown viewType " + viewType);
        }

        View view = LayoutInflater.from(p.getContext()).inflate(R.layout.user_list_cardview, p, false);
        return new ViewHolderUser(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        if (viewHolder instanceof UserListAdapter.ViewHolderUser) {
            ViewHolderUser vh = (ViewHolderUser)viewHolder;
            vh.bind(mList.get(index));
        }
    }

    @Override public int getItemViewType(int index) {
        return TYPE_USER;
    }

    @Override public int getItemCount() {
        return mList.size();
    }

    /**
     * Inner rather than static, so the click handler and bind can reach the adapter's activity.
     */
    public class ViewHolderUser extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Rewritten on every bind because holders are recycled; the click must open the user now
         * shown, not the first one bound.
         */
        public long mUserId;
        public final TextView mNameTextView;
        public final TextView mBirthdayTextView;
        public final TextView mGenderTextView;
        public final ImageView mPortraitImageView;
        private final ImageView mStravaIconImageView;
        private final ImageView mStravaGreyImageView;

        public ViewHolderUser(View view) {
            super(view);
            mNameTextView = (TextView)view.findViewById(R.id.name);
            mBirthdayTextView = (TextView)view.findViewById(R.id.birthday);
            mGenderTextView = (TextView)view.findViewById(R.id.gender);
            mPortraitImageView = (ImageView)view.findViewById(R.id.portrait);
            mStravaIconImageView = (ImageView)view.findViewById(R.id.strava_icon);
            mStravaGreyImageView = (ImageView)view.findViewById(R.id.strava_grey);
            view.setOnClickListener(this);
        }

        @Override public void onClick(View v) {
            // Puts the user's screen in the container and adds the transaction to the back stack,
            // so Back returns to this list.
            mActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, UserFragment.newInstance(mUserId), UserFragment.NAME)
                    .addToBackStack(null)
                    .commit();
        }

        public void bind(DbUser user) {
            mUserId = user.mId;
            mNameTextView.setText(user.mName);
            mBirthdayTextView.setText(UserHelper.resolveBirthday(user.getDateOfBirth()));
            mGenderTextView.setText(UserHelper.resolveGender(mActivity, user.mGender));
            mPortraitImageView.setImageBitmap(mActivity.mUserPortraitCache.getPortrait(user.mId));

            Long mStravaAthleteId = user.mStravaAthleteId;
            // Exactly one icon is visible: the coloured one when an athlete id is set, the grey
            // one when it is null.
            if (mStravaAthleteId != null) {
                mStravaIconImageView.setVisibility(View.VISIBLE);
                mStravaGreyImageView.setVisibility(View.GONE);
            } else {
                mStravaIconImageView.setVisibility(View.GONE);
                mStravaGreyImageView.setVisibility(View.VISIBLE);
            }
        }
    }
}

/*
 * Feeds gear records from a SortedList into a RecyclerView as cards, each showing name, bike type,
 * weight, portrait and a Strava marker. The adapter owns the list, but callers fill it through the
 * public mList. The list's callback keeps items ordered by name and tells the RecyclerView which
 * rows to insert, move or rebind. Tapping a card replaces the container with GearFragment for that
 * gear and puts the change on the back stack.
 */
package no.fenvavex.android.bikecomputer.ui.gearList;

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
import no.fenvavex.android.bikecomputer.helpers.GearHelper;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.ui.gear.GearFragment;

public class GearListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_GEAR = 1;

    /**
     * Inner class so it can reach the adapter's activity for strings, the portrait cache and
     * fragment transactions.
     */
    public class ViewHolderGear extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Set in bind so a click opens the gear currently shown, since holders are reused for
         * other rows.
         */
        public long mGearId;
        public final TextView mNameTextView;
        public final TextView mBikeTypeTextView;
        public final TextView mBikeWeightTextView;
        public final ImageView mPortraitImageView;
        private final ImageView mStravaIconImageView;
        private final ImageView mStravaGreyImageView;

        public ViewHolderGear(View view) {
            super(view);
            mNameTextView = (TextView)view.findViewById(R.id.name);
            mBikeTypeTextView = (TextView)view.findViewById(R.id.bikeType);
            mBikeWeightTextView = (TextView)view.findViewById(R.id.bikeWeight);
            mPortraitImageView = (ImageView)view.findViewById(R.id.portrait);
            mStravaIconImageView = (ImageView)view.findViewById(R.id.strava_icon);
            mStravaGreyImageView = (ImageView)view.findViewById(R.id.strava_grey);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            MainActivity activity = mActivity;
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container,
                            GearFragment.newInstance(mGearId),
                            GearFragment.NAME)
                    .addToBackStack(null)
                    .commit();
        }

        public void bind(DbGear gear) {
            mGearId = gear.mId;
            mNameTextView.setText(gear.mName);
            mBikeTypeTextView.setText(GearHelper.resolveBikeType(mActivity, gear.mBikeType));
            mBikeWeightTextView.setText(GearHelper.resolveBikeWeight(mActivity, gear.mBikeWeight));

            mPortraitImageView.setImageBitmap(mActivity.mGearPortraitCache.getPortrait(gear.mId, gear.mType));

            // Exactly one of the two icons is visible: strava_icon for gear with a Strava id,
            // strava_grey otherwise.
            if (gear.mStravaGearId != null) {
                mStravaIconImageView.setVisibility(View.VISIBLE);
                mStravaGreyImageView.setVisibility(View.GONE);
            } else {
                mStravaIconImageView.setVisibility(View.GONE);
                mStravaGreyImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    private final MainActivity mActivity;
    public final SortedList<DbGear> mList;

    public GearListAdapter(MainActivity activity) {
        mActivity = activity;
        mList = new SortedList<>(DbGear.class, new SortedListAdapterCallback<DbGear>(this) {
            @Override
            public int compare(DbGear lhs,
                               DbGear rhs) {
                // By name, ignoring case; ties go to the newest id first
                String lhsName = (lhs.mName != null) ? lhs.mName : "";
                String rhsName = (rhs.mName != null) ? rhs.mName : "";
                // Null names sort as empty strings and so come first; "alpha" goes before "Beta"
                // since case is ignored, and two "Road" entries with ids 3 and 7 order as 7, then
                // 3.
                int result = lhsName.compareToIgnoreCase(rhsName);
                if (result == 0) {
                    result = ((Long)rhs.mId).compareTo(lhs.mId);
                }
                return result;
            }

            @Override
            public boolean areContentsTheSame(DbGear oldItem,
                                              DbGear newItem) {
                // Decides whether a row needs rebinding by comparing only id, bike type, weight
                // and name; Objects.equals and TextUtils.equals treat two nulls as equal.
                if (oldItem.mId != newItem.mId) return false;

                if (!Objects.equals(oldItem.mBikeType, newItem.mBikeType)) return false;
                if (!Objects.equals(oldItem.mBikeWeight, newItem.mBikeWeight)) return false;
                if (!TextUtils.equals(oldItem.mName, newItem.mName)) return false;

                return true;
            }

            @Override
            public boolean areItemsTheSame(DbGear item1,
                                           DbGear item2) {
                // Identity is the database id alone.
                return item1.mId == item2.mId;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case TYPE_GEAR:
            {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gear_list_cardview, parent, false);
                holder = new ViewHolderGear(view);
                break;
            }
            default:
                // getItemViewType only ever returns TYPE_GEAR, so any other value here means the
                // two methods disagree.
                throw new RuntimeException("Unknown viewType " + viewType);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        if (baseHolder instanceof ViewHolderGear) {
            ViewHolderGear holder = (ViewHolderGear)baseHolder;
            DbGear gear = mList.get(position);
            holder.bind(gear);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_GEAR;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}

/*
 * Shows trainings as cards in a RecyclerView, backed by a SortedList that keeps them ordered by
 * title and then by newest id. The fragment fills or changes mList, and the
 * SortedListAdapterCallback turns each change into RecyclerView notifications. Every position uses
 * the single training view type, so onCreateViewHolder inflates a card and onBindViewHolder hands
 * the model to ViewHolderTraining.bind. That method formats the title, start time, distance,
 * duration, elevation and a static map, each with a not-available fallback. A click on a card
 * opens the route screen for the id that bind stored.
 */
package no.fenvavex.android.bikecomputer.ui.routeList;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.android.volley.toolbox.NetworkImageView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.TimeHelper;
import no.fenvavex.android.bikecomputer.helpers.TrainingHelper;
import no.fenvavex.android.bikecomputer.sql.DbTraining;

public class RouteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_TRAINING = 1;

    // Dataset
    public final SortedList<DbTraining> mList;

    private final MainActivity mActivity;

    //==============================================================================================
    // ViewHolder
    //==============================================================================================

    public class ViewHolderTraining extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView mTitleTextView;
        public final TextView mStartedAtTextView;
        public final TextView mDurationTextView;
        public final TextView mElevationGainTextView;
        public final TextView mDistanceTextView;
        public final NetworkImageView mStaticMapView;
        /**
         * Set in bind so that onClick opens whichever training the recycled holder currently
         * shows.
         */
        public long mTrainingId;

        public ViewHolderTraining(View v) {
            super(v);
            mTitleTextView = v.findViewById(R.id.title);
            mStartedAtTextView = v.findViewById(R.id.startedAt);
            mDurationTextView = v.findViewById(R.id.duration);
            mElevationGainTextView = v.findViewById(R.id.elevationGain);
            mDistanceTextView = v.findViewById(R.id.distance);
            mStaticMapView = v.findViewById(R.id.staticMap); //Note: Not ImageView!
            v.setOnClickListener(this);
        }

        /**
         * Handles a click on the whole cardview.
         */
        @Override
        public void onClick(View v) {
            mActivity.showRouteFragment(mTrainingId);
        }

        /**
         * Binds the model to the view holder.
         */
        public void bind(DbTraining t) {
            DateFormat df = DateFormat.getDateTimeInstance();
            String strDate = df.format(new Date(t.mStartedAt));

            // The id must be stored before the holder can be clicked, because onClick reads only
            // this field.
            mTrainingId = t.mId;
            if (!TextUtils.isEmpty(t.mTitle)) {
                mTitleTextView.setText(t.mTitle);
            } else {
                mTitleTextView.setText(R.string.not_available);
            }
            mStartedAtTextView.setText(strDate);
            if (t.mDistance != null) {
                // Distance is stored in metres, so 12345 m becomes 12.345 km before formatting.
                double distanceKm = t.mDistance * 0.001;
                mDistanceTextView.setText(mActivity.getString(R.string.unit_distance, distanceKm));
            } else {
                mDistanceTextView.setText(R.string.not_available);
            }

            Long duration = t.getDuration(); //milliseconds
            // A missing or zero duration is estimated from distance at 30 km/h. For example, 10000
            // m gives 10000 * 1000 / 8.333… = 1 200 000 ms, which is 20 minutes.
            if ((duration == null || duration == 0) && t.mDistance != null) {
                double distance_m = t.mDistance;
                //Assuming 30km/h = 8.33 m/s
                double speed_ms = 8.333333333333334;
                long timeMax_ms = Math.round(distance_m * 1000.0 / speed_ms);
                duration = timeMax_ms;
            }
            if (duration != null) {
                // TimeHelper takes seconds, so 1 200 000 ms becomes 1200.0 s.
                double duration_s = duration * 0.001;
                mDurationTextView.setText(TimeHelper.durationToString(duration_s));
            } else {
                mDurationTextView.setText(R.string.not_available);
            }

            if (t.mElevationGain != null) {
                mElevationGainTextView.setText(mActivity.getString(R.string.unit_elevation, t.mElevationGain));
            } else {
                mElevationGainTextView.setText(R.string.not_available);
            }

            int widthPx = 640;
            int heightPx = 480;
            int resolution = 1;
            boolean darkMode = mActivity.isDarkMode();
            // The map image is requested at 640x480 with a scale of 1 and matches the activity's
            // dark mode, so the image URL changes when the theme changes.
            String url = TrainingHelper.createTrainingMapUrl(t.mPolyline, widthPx, heightPx, resolution, darkMode);
            mStaticMapView.setImageUrl(url, mActivity.mImageLoader);
        }
    }

    //==============================================================================================
    // Adapter
    //==============================================================================================

    public RouteListAdapter(final MainActivity activity) {
        mActivity = activity;
        // The callback is bound to this adapter, so every SortedList change sends the matching
        // notify call to the RecyclerView.
        mList = new SortedList<>(DbTraining.class, new SortedListAdapterCallback<DbTraining>(this) {
            @Override
            public int compare(DbTraining lhs, DbTraining rhs) {
                // A null title counts as empty, so untitled trainings sort before any titled one.
                String rhsTitle = rhs.mTitle != null ? rhs.mTitle : "";
                String lhsTitle = lhs.mTitle != null ? lhs.mTitle : "";
                int cmpTitle = lhsTitle.compareToIgnoreCase(rhsTitle);
                if (cmpTitle != 0) {
                    return cmpTitle;
                }
                // Ties on title are ordered by descending id. Two trainings titled "Loop" with ids
                // 3 and 5 appear as 5, then 3.
                return Long.compare(rhs.mId, lhs.mId);
            }
            @Override
            public boolean areContentsTheSame(DbTraining oldItem, DbTraining newItem) {
                // Any field shown on the card, or used to build its map, that differs causes a
                // rebind of that row.
                if (oldItem.mId != newItem.mId) return false;
                if (oldItem.mStartedAt != newItem.mStartedAt) return false;
                if (oldItem.mPauseTime != newItem.mPauseTime) return false;
                if (!Objects.equals(oldItem.mStoppedAt, newItem.mStoppedAt)) return false;
                if (!Objects.equals(oldItem.mDistance, newItem.mDistance)) return false;
                if (!Objects.equals(oldItem.mElevationGain, newItem.mElevationGain)) return false;
                if (!Objects.equals(oldItem.mCalories, newItem.mCalories)) return false;
                if (!TextUtils.equals(oldItem.mTitle, newItem.mTitle)) return false;
                if (!TextUtils.equals(oldItem.mPolyline, newItem.mPolyline)) return false;
                return true;
            }
            @Override
            public boolean areItemsTheSame(DbTraining t1, DbTraining t2) {
                // Identity is the database id alone, so an edited training counts as the same item
                // with changed contents.
                return t1.mId == t2.mId;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_TRAINING:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.route_list_cardview, parent, false);
                return new ViewHolderTraining(v);
            default:
                // Reached only if getItemViewType returns a type other than TYPE_TRAINING.
                throw new RuntimeException("Unknown viewType "+viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ViewHolderTraining) {
            DbTraining model = mList.get(position);
            ViewHolderTraining holder = (ViewHolderTraining) viewHolder;
            holder.bind(model);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_TRAINING;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}

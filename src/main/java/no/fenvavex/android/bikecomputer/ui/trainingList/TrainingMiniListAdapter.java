/*
 * Shows a given set of trainings as small cards with a map, a title and the start time, and a tap
 * on a card opens that training. The adapter draws straight from the list passed to its
 * constructor, so a caller that changes that list must notify the adapter itself.
 */
package no.fenvavex.android.bikecomputer.ui.trainingList;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.TrainingHelper;
import no.fenvavex.android.bikecomputer.sql.DbTraining;

public class TrainingMiniListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The only view type; getItemViewType always returns it, and onCreateViewHolder throws for
     * anything else.
     */
    private static final int TYPE_TRAINING = 0;
    private final MainActivity mActivity;
    public final ArrayList<DbTraining> mList;

    public TrainingMiniListAdapter(MainActivity activity, ArrayList<DbTraining> trainings) {

        mActivity = activity;
        // The caller's list is kept as is, not copied.
        mList = trainings;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_TRAINING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.training_mini_list_cardview, parent, false);
            return new ViewHolderTraining(view);
        }
        else {
            throw new RuntimeException("Unknown viewType " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof ViewHolderTraining) {
            ViewHolderTraining vh = (ViewHolderTraining) viewHolder;
            vh.bind(mList.get(position));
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

    /**
     * View holders
     */

    public class ViewHolderTraining extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView mTitleTextView;
        public final TextView mStartedAtTextView;
        public final NetworkImageView mStaticMapNetworkImageView;
        /**
         * Set in bind, so a tap opens the training that the recycled card now shows.
         */
        public long mTrainingId;

        public ViewHolderTraining(View view) {

            super(view);

            mTitleTextView = (TextView) view.findViewById(R.id.title);
            mStartedAtTextView = (TextView) view.findViewById(R.id.startedAt);
            mStaticMapNetworkImageView = (NetworkImageView) view.findViewById(R.id.staticMap);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            mActivity.showTrainingFragment(mTrainingId);
        }

        public void bind(DbTraining training) {

            mTrainingId = training.mId;

            // A 320 by 240 map URL is built for every training, passing the activity's dark-mode
            // flag and its shared image loader.
            mStaticMapNetworkImageView.setImageUrl(TrainingHelper.createTrainingMapUrl(training.mPolyline, 320, 240, 1, mActivity.isDarkMode()), mActivity.mImageLoader);

            // An empty or null title shows the not-available text.
            if (TextUtils.isEmpty(training.mTitle)) mTitleTextView.setText(R.string.not_available);
            else mTitleTextView.setText(training.mTitle);

            // Date and time in the default locale's format.
            DateFormat df = DateFormat.getDateTimeInstance();
            String startedAt = df.format(new Date(training.mStartedAt));
            mStartedAtTextView.setText(startedAt);
        }
    }
}

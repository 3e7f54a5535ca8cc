/*
 * Adapts a list of stored trainings to select_training_item rows, each showing a static map image,
 * a title and a start time. The base ArrayAdapter inflates or recycles the row and writes the
 * item's toString into the title view. getView then overwrites the title and fills the map and
 * start-time views. Map images go through the activity's shared image loader, and their style
 * follows the activity's dark mode.
 */
package no.fenvavex.android.bikecomputer.ui.training;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.TrainingHelper;
import no.fenvavex.android.bikecomputer.sql.DbTraining;

public class TrainingArrayAdapter extends ArrayAdapter<DbTraining> {

    private final MainActivity mActivity;

    public TrainingArrayAdapter(MainActivity activity, ArrayList<DbTraining> trainings) {
        // R.id.title is the text view the base class fills; getView overwrites it.
        super(activity, R.layout.select_training_item, R.id.title, trainings);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        NetworkImageView ivStaticMap = (NetworkImageView)view.findViewById(R.id.staticMap);
        TextView tvTitle = (TextView)view.findViewById(R.id.title);
        TextView tvStartedAt = (TextView)view.findViewById(R.id.startedAt);
        DbTraining training = getItem(position);

        // The map URL is set on every call, because rows are recycled and a reused row would
        // otherwise keep the previous training's map. The request is a fixed 320x240 image at
        // scale 1.
        ivStaticMap.setImageUrl(TrainingHelper.createTrainingMapUrl(training.mPolyline, 320, 240, 1, mActivity.isDarkMode()), mActivity.mImageLoader);

        if (TextUtils.isEmpty(training.mTitle)) {
            tvTitle.setText(R.string.not_available);
        } else {
            tvTitle.setText(training.mTitle);
        }

        // mStartedAt is passed to Date as epoch milliseconds and formatted in the default locale's
        // date-time style.
        DateFormat df = DateFormat.getDateTimeInstance();
        String startedAt = df.format(new Date(training.mStartedAt));
        tvStartedAt.setText(startedAt);
        return view;
    }
}

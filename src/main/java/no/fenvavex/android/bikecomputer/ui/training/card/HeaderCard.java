/*
 * Fills the top card of a training screen with the owner's portrait, the title, description, start
 * time and Strava state, and wires its buttons. bind chooses the Strava icons by training type.
 * For a recorded training (type 0) the coloured icon opens the Strava activity and the grey icon
 * starts an upload; for a route (type 1) the coloured icon opens the Strava route. An upload first
 * passes the activity's storage-permission check, then swaps both icons for a progress bar and
 * hands the id to the activity's Strava client receiver. The edit button replaces the main
 * container with the training editor.
 */
package no.fenvavex.android.bikecomputer.ui.training.card;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.text.DateFormat;
import java.util.Date;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.ui.trainingEdit.EditTrainingFragment;

public class HeaderCard extends TrainingCard {
    /**
     * The host activity provides the portrait cache, the permission check, the Strava client
     * receiver and the fragment manager used below.
     */
    private final MainActivity mActivity;
    /**
     * Public, unlike the text views, so other classes can reach the portrait and the Strava views.
     */
    public final ImageView mPortraitImageView;
    private final TextView mTitleTextView;
    private final TextView mDescriptionTextView;
    private final TextView mStartedAtTextView;
    public final TextView mEditTextView;
    public final ImageView mStravaIconImageView;
    public final ImageView mStravaGreyImageView;
    public final ProgressBar mStravaProgressBar;
    private final TextView mStravaVisibilityTextView;

    public HeaderCard(MainActivity mainActivity, CardView cardView) {
        super(cardView);
        mActivity = mainActivity;
        mPortraitImageView = cardView.findViewById(R.id.portrait);
        mTitleTextView = cardView.findViewById(R.id.title);
        mDescriptionTextView = cardView.findViewById(R.id.description);
        mStartedAtTextView = cardView.findViewById(R.id.startedAt);
        mEditTextView = cardView.findViewById(R.id.edit);
        mStravaIconImageView = cardView.findViewById(R.id.strava_icon);
        mStravaGreyImageView = cardView.findViewById(R.id.strava_grey);
        mStravaProgressBar = cardView.findViewById(R.id.strava_progressBar);
        mStravaVisibilityTextView = cardView.findViewById(R.id.strava_visibility);
    }

    public void bind (DbTraining training) {
        // Prepare strings
        DateFormat df = DateFormat.getDateTimeInstance();
        // The Date constructor treats mStartedAt as milliseconds since the epoch.
        String startedAt = df.format(new Date(training.mStartedAt));

        // Use portrait image from user if one exists, otherwise a default "no_portrait"
        if (training.mUserId != null) {
            mPortraitImageView.setImageBitmap(mActivity.mUserPortraitCache.getPortrait(training.mUserId));
        } else {
            mPortraitImageView.setImageBitmap(mActivity.mUserPortraitCache.getNoPortrait());
        }
        if (!TextUtils.isEmpty(training.mTitle)) {
            mTitleTextView.setText(training.mTitle);
        } else {
            mTitleTextView.setText(R.string.not_available);
        }
        // The description and visibility are set as they are, with no fallback like the title's; a
        // null text shows as empty.
        mDescriptionTextView.setText(training.mDescription);
        mStartedAtTextView.setText(startedAt);
        mStravaVisibilityTextView.setText(training.mStravaVisibility);

        // Type 0: recorded training
        if (training.mType == 0) {
            // An activity id means the training is already on Strava, so the coloured icon shows;
            // without one, the grey icon offers the upload. The progress bar is hidden in both
            // cases, which clears any upload progress this card showed before.
            if (training.mStravaActivityId != null) {
                mStravaIconImageView.setVisibility(View.VISIBLE);
                mStravaGreyImageView.setVisibility(View.GONE);
                mStravaProgressBar.setVisibility(View.GONE);
            } else {
                mStravaIconImageView.setVisibility(View.GONE);
                mStravaGreyImageView.setVisibility(View.VISIBLE);
                mStravaProgressBar.setVisibility(View.GONE);
            }

            // The listener captures the training passed to this bind. The icon is only visible
            // when mStravaActivityId is set, so the link is built from a present id.
            mStravaIconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.strava.com/activities/" + training.mStravaActivityId));
                    mActivity.startActivity(browserIntent);
                }
            });
            // uploadTrainingToStrava checks the storage permission before anything starts.
            mStravaGreyImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadTrainingToStrava(training.mId);
                }
            });
        // Type 1: route
        } else if (training.mType == 1) {
            // A route uses its Strava route id in the same way; no upload listener is attached in
            // this branch.
            if (training.mStravaRouteId != null) {
                mStravaIconImageView.setVisibility(View.VISIBLE);
                mStravaGreyImageView.setVisibility(View.GONE);
                mStravaProgressBar.setVisibility(View.GONE);
            } else {
                mStravaIconImageView.setVisibility(View.GONE);
                mStravaGreyImageView.setVisibility(View.VISIBLE);
                mStravaProgressBar.setVisibility(View.GONE);
            }

            mStravaIconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.strava.com/routes/" + training.mStravaRouteId));
                    mActivity.startActivity(browserIntent);
                }
            });
        }

        // Edit button opens the training editor
        mEditTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTraining(training.mId);
            }
        });

        // Strava routes cannot be edited.
        if (training.mType == 1 && training.mStravaRouteId != null) {
            // Only the edit button's visibility depends on this check; its listener is set for
            // every training.
            mEditTextView.setVisibility(View.GONE);
        } else {
            mEditTextView.setVisibility(View.VISIBLE);
        }
    }

    private void uploadTrainingToStrava(final long trainingId) {
        // If verifyStoragePermissions returns true, the upload runs at once. Otherwise it runs
        // only from onGranted, and onDenied leaves the icons as they were.
        if (mActivity.verifyStoragePermissions(new MainActivity.VerifyPermissionCallback() {
            @Override
            public void onGranted() {
                uploadTrainingToStrava2(trainingId);
            }

            @Override
            public void onDenied() {
            }
        })) {
            uploadTrainingToStrava2(trainingId);
        }
    }

    private void uploadTrainingToStrava2(long trainingId) {
        // Both icons are hidden and the progress bar is shown before the upload is handed off. In
        // this card, only a later bind hides the progress bar again.
        mStravaIconImageView.setVisibility(View.GONE);
        mStravaGreyImageView.setVisibility(View.GONE);
        mStravaProgressBar.setVisibility(View.VISIBLE);
        mActivity.mStravaClientReceiver.uploadTrainingToStrava(trainingId);
    }

    private void editTraining(long trainingId) {
        // The editor replaces whatever is in R.id.container, and the transaction is added to the
        // back stack so Back returns to the previous fragment.
        mActivity.getSupportFragmentManager().beginTransaction().replace(
                R.id.container,
                EditTrainingFragment.newInstance(trainingId),
                EditTrainingFragment.NAME
        ).addToBackStack(null).commit();
   }
}

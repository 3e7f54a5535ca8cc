/*
 * Fills the top card of the gear screen with portrait, name, bike type, weight, wheel size and
 * Strava link state, and wires its edit and Strava links. The constructor looks up the child views
 * once. bind can run many times, on resume and on cache invalidation, and each call replaces both
 * click listeners. Edit opens EditGearFragment in the main container on the back stack. The Strava
 * icon opens the gear's page in a browser.
 */
package no.fenvavex.android.bikecomputer.ui.gear.card;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.GearHelper;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.ui.gearEdit.EditGearFragment;

public class HeaderCard extends GearCard {

    private final MainActivity mActivity;
    public final ImageView mPortraitImageView;
    public final TextView mNameTextView;
    public final TextView mBikeTypeTextView;
    public final TextView mBikeWeightTextView;
    public final TextView mWheelSizeTextView;
    public final TextView mEditTextView;
    private final ImageView mStravaIconImageView;
    private final ImageView mStravaGreyImageView;
    public final ProgressBar mStravaProgressBar;


    /**
     * The card layout must contain every one of these ids.
     */
    public HeaderCard(MainActivity activity, CardView view) {
        super(view);
        mActivity = activity;
        mPortraitImageView = view.findViewById(R.id.portrait);
        mNameTextView = view.findViewById(R.id.name);
        mBikeTypeTextView = view.findViewById(R.id.bikeType);
        mBikeWeightTextView = view.findViewById(R.id.bikeWeight);
        mWheelSizeTextView = view.findViewById(R.id.wheelSize);
        mEditTextView = view.findViewById(R.id.edit);
        mStravaIconImageView = view.findViewById(R.id.strava_icon);
        mStravaGreyImageView = view.findViewById(R.id.strava_grey);
        mStravaProgressBar = view.findViewById(R.id.strava_progressBar);
    }

    /**
     * The listeners capture the gear passed to this call, so clicks always act on the most
     * recently bound data.
     */
    public void bind(final DbGear gear) {
        mPortraitImageView.setImageBitmap(mActivity.mGearPortraitCache.getPortrait(gear.mId, gear.mType));
        mNameTextView.setText(gear.mName);
        mBikeTypeTextView.setText(GearHelper.resolveBikeType(mActivity, gear.mBikeType));
        mBikeWeightTextView.setText(GearHelper.resolveBikeWeight(mActivity, gear.mBikeWeight));
        mWheelSizeTextView.setText(GearHelper.resolveWheelSize(mActivity, gear.mWheelSize));

        mEditTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editGear(gear.mId, gear.mType);
            }
        });

        // The progress bar is hidden in both branches. Linked gear shows the coloured icon and
        // unlinked gear shows the grey one.
        boolean connected = gear.mStravaGearId != null;
        if (connected) {
            mStravaIconImageView.setVisibility(View.VISIBLE);
            mStravaGreyImageView.setVisibility(View.GONE);
            mStravaProgressBar.setVisibility(View.GONE);
        } else {
            mStravaIconImageView.setVisibility(View.GONE);
            mStravaGreyImageView.setVisibility(View.VISIBLE);
            mStravaProgressBar.setVisibility(View.GONE);
        }
        // A view set to GONE cannot be clicked, so this runs only for linked gear, whose Strava id
        // is non-null.
        mStravaIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first character of the stored id is dropped before it is appended to the
                // bikes path, so an id of b123 becomes 123.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.strava.com/bikes/" + gear.mStravaGearId.substring(1)));
                mActivity.startActivity(browserIntent);
            }
        });
    }

    /**
     * Adding to the back stack lets Back return from the editor to this gear screen.
     */
    private void editGear(long gearId, int gearType) {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        EditGearFragment fragment = EditGearFragment.newInstance(gearId, gearType);
        fm.beginTransaction()
                .replace(R.id.container, fragment, EditGearFragment.NAME)
                .addToBackStack(null)
                .commit();
    }

}

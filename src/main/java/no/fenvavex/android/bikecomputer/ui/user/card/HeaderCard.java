/*
 * Fills the top card of the user screen with portrait, name, birthday, gender, an edit link and a
 * Strava badge. Each bind call replaces the click listeners with ones capturing the given user, so
 * rebinding after a database change keeps them pointing at current data. The edit link swaps in
 * the edit screen on the back stack, and the coloured Strava icon opens the athlete's Strava page
 * in a browser.
 */
package no.fenvavex.android.bikecomputer.ui.user.card;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.UserHelper;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.ui.userEdit.EditUserFragment;

public class HeaderCard extends UserCard {
    private final MainActivity mActivity;
    public final ImageView mPortraitImageView;
    public final TextView mNameTextView;
    public final TextView mBirthdayTextView;
    public final TextView mGenderTextView;
    public final TextView mEditTextView;
    private final ImageView mStravaIconImageView;
    private final ImageView mStravaGreyImageView;
    public final ProgressBar mStravaProgressBar;

    public HeaderCard(MainActivity activity, CardView cardView) {
        super(cardView);

        mActivity = activity;

        mPortraitImageView = cardView.findViewById(R.id.portrait);
        mNameTextView = cardView.findViewById(R.id.name);
        mBirthdayTextView = cardView.findViewById(R.id.birthday);
        mGenderTextView = cardView.findViewById(R.id.gender);
        mEditTextView = cardView.findViewById(R.id.edit);

        mStravaIconImageView = cardView.findViewById(R.id.strava_icon);
        mStravaGreyImageView = cardView.findViewById(R.id.strava_grey);
        mStravaProgressBar = cardView.findViewById(R.id.strava_progressBar);
    }

    /**
     * Can be called repeatedly; every view is set in each call, so no state from an earlier user
     * remains.
     */
    public void bind(DbUser user) {
        mPortraitImageView.setImageBitmap(mActivity.mUserPortraitCache.getPortrait(user.mId));
        mNameTextView.setText(user.mName);

        // Text formatting of birthday and gender is delegated to UserHelper; gender needs the
        // activity as context.
        mBirthdayTextView.setText(UserHelper.resolveBirthday(user.getDateOfBirth()));
        mGenderTextView.setText(UserHelper.resolveGender(mActivity, user.mGender));

        mEditTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editUser(user.mId);
            }
        });

        Long mStravaAthleteId = user.mStravaAthleteId;

        // A linked user shows the coloured Strava icon and an unlinked one the grey icon; the
        // progress bar is hidden in both cases, so only one of the three is ever visible after
        // bind.
        if (mStravaAthleteId != null) {
            mStravaIconImageView.setVisibility(View.VISIBLE);
            mStravaGreyImageView.setVisibility(View.GONE);
            mStravaProgressBar.setVisibility(View.GONE);
        } else {
            mStravaIconImageView.setVisibility(View.GONE);
            mStravaGreyImageView.setVisibility(View.VISIBLE);
            mStravaProgressBar.setVisibility(View.GONE);
        }

        // The listener is set even when the icon is hidden; it builds an ACTION_VIEW intent for
        // the athlete's Strava page from the stored athlete id.
        mStravaIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.strava.com/athletes/" + user.mStravaAthleteId));
                mActivity.startActivity(browserIntent);
            }
        });
    }

    // Start the fragment for editing of the user
    private void editUser(long userId) {
        // Replaces whatever fills R.id.container and adds the step to the back stack, so Back
        // returns to this user screen.
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, EditUserFragment.newInstance(userId), EditUserFragment.NAME)
                .addToBackStack(null)
                .commit();
    }
}

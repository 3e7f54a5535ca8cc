/*
 * Shows a user's height, weight, maximum heart rate and VO2 max as text in one card. Each raw
 * value is passed with the activity to a UserHelper resolver, which turns it into the displayed
 * string, so the card holds no formatting rules of its own.
 */
package no.fenvavex.android.bikecomputer.ui.user.card;

import android.widget.TextView;

import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.UserHelper;
import no.fenvavex.android.bikecomputer.sql.DbUser;

public class InfoCard extends UserCard {
    private final MainActivity mActivity;
    public final TextView mHeightTextView;
    public final TextView mWeightTextView;
    public final TextView mMaxHeartRateTextView;
    public final TextView mVO2MaxTextView;

    public InfoCard(MainActivity activity, CardView cardView) {
        super(cardView);
        mActivity = activity;

        mHeightTextView = cardView.findViewById(R.id.height);
        mWeightTextView = cardView.findViewById(R.id.weight);
        mMaxHeartRateTextView = cardView.findViewById(R.id.maxHeartRate);
        mVO2MaxTextView = cardView.findViewById(R.id.vo2max);
    }

    /**
     * Expects a non-null user; each field is passed as stored, and UserHelper decides how an empty
     * value is shown.
     */
    public void bind(DbUser user) {
        mHeightTextView.setText(UserHelper.resolveBodyHeight(mActivity, user.mBodyHeight));
        mWeightTextView.setText(UserHelper.resolveBodyWeight(mActivity, user.mBodyWeight));
        mMaxHeartRateTextView.setText(UserHelper.resolveHeartRate(mActivity, user.mMaxHeartRate));
        mVO2MaxTextView.setText(UserHelper.resolveVO2Max(mActivity, user.mVO2Max));
    }
}

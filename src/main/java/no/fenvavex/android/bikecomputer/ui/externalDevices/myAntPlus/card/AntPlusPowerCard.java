/*
 * Shows one ANT+ cycling power measurement in a card. The constructor looks up five text views
 * inside the given card and hides the card, and bind fills each view from the measurement. Each
 * value is formatted through its unit string resource when present and replaced by the
 * not-available text when null, so a partial measurement still updates every view. Nothing in this
 * class makes the card visible again.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusModel;

public class AntPlusPowerCard {

	public final MainActivity mActivity;
	public final CardView mCardView;

	private final TextView mPowerTextView;
	private final TextView mPedalPowerBalanceTextView;
	private final TextView mCadenceTextView;
	private final TextView mWheelRevolutionsTextView;
	private final TextView mAccumulatedTorqueTextView;

	// ------------------------------------------------------------------------

	public AntPlusPowerCard(MainActivity activity, CardView cardView) {
		mActivity = activity;
		mCardView = cardView;

		mPowerTextView = cardView.findViewById(R.id.power);
		mPedalPowerBalanceTextView = cardView.findViewById(R.id.pedalPowerBalance);
		mCadenceTextView = cardView.findViewById(R.id.cadence);
		mWheelRevolutionsTextView = cardView.findViewById(R.id.wheelRevolutions);
		mAccumulatedTorqueTextView = cardView.findViewById(R.id.accumulatedTorque);

		// The card starts hidden, and bind only writes text without changing visibility.
		mCardView.setVisibility(View.GONE);
	}

	// ------------------------------------------------------------------------

	public void bind(AntPlusModel.CyclingPowerMeasurement powerMeasurement) {
		// Each value is nullable and checked on its own, so a missing value is shown as not
		// available instead of leaving an older reading on screen.
		if (powerMeasurement.mPower != null) {
			mPowerTextView.setText(mActivity.getString(R.string.unit_watt, powerMeasurement.mPower));
		} else {
			mPowerTextView.setText(R.string.not_available);
		}
		
		if (powerMeasurement.mPedalPowerBalance != null) {
			// The balance is multiplied by 100 before formatting; for example, 0.52 becomes 52.
			mPedalPowerBalanceTextView.setText(mActivity.getString(R.string.unit_balance, (powerMeasurement.mPedalPowerBalance * 100)));
		} else {
			mPedalPowerBalanceTextView.setText(R.string.not_available);
		}
		
		if (powerMeasurement.mCrankRevolutions != null) {
			mCadenceTextView.setText(mActivity.getString(R.string.unit_rpm, powerMeasurement.mCrankRevolutions));
		} else {
			mCadenceTextView.setText(R.string.not_available);
		}

		if (powerMeasurement.mWheelRevolutions != null) {
			mWheelRevolutionsTextView.setText(mActivity.getString(R.string.unit_rpm, powerMeasurement.mWheelRevolutions));
		} else {
			mWheelRevolutionsTextView.setText(R.string.not_available);
		}

		if (powerMeasurement.mAccumulatedTorque != null) {
			mAccumulatedTorqueTextView.setText(mActivity.getString(R.string.unit_torque, powerMeasurement.mAccumulatedTorque));
		} else {
			mAccumulatedTorqueTextView.setText(R.string.not_available);
		}

	}
	
}

/*
 * Shows one ANT+ speed and cadence measurement in a card, combined with the wheel size of the gear
 * linked to the device. The constructor finds four text views and hides the card. bind writes the
 * crank and wheel revolutions directly. It then looks the gear up in the activity's database
 * repository and derives speed and distance only when a wheel size is known. Any missing input
 * makes the matching view show the not-available text.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusModel;
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;
import no.fenvavex.android.bikecomputer.sql.DbGear;

public class AntPlusSpeedCadenceCard {

	public final MainActivity mActivity;
	public final CardView mCardView;

	private final TextView mCrankRevolutionsTextView;
	private final TextView mWheelRevolutionsTextView;
	private final TextView mWheelSpeedTextView;
	private final TextView mWheelDistanceTextView;

	// ------------------------------------------------------------------------

	public AntPlusSpeedCadenceCard(MainActivity activity, CardView cardView) {
		mActivity = activity;
		mCardView = cardView;

		mCrankRevolutionsTextView = cardView.findViewById(R.id.crankRevolutions);
		mWheelRevolutionsTextView = cardView.findViewById(R.id.wheelRevolutions);
		mWheelSpeedTextView = cardView.findViewById(R.id.wheelSpeed);
		mWheelDistanceTextView = cardView.findViewById(R.id.wheelDistance);

		mCardView.setVisibility(View.GONE);
	}

	// ------------------------------------------------------------------------

	public void bind(DbAntPlusDevice device, AntPlusModel.CyclingSpeedAndCadenceMeasurement cyclingSpeedAndCadenceMeasurement) {
		if (cyclingSpeedAndCadenceMeasurement.mCrankRevolutions != null) {
			mCrankRevolutionsTextView.setText(mActivity.getString(R.string.unit_rpm, cyclingSpeedAndCadenceMeasurement.mCrankRevolutions));
		} else {
			mCrankRevolutionsTextView.setText(R.string.not_available);
		}
		
		if (cyclingSpeedAndCadenceMeasurement.mWheelRevolutions != null) {
			mWheelRevolutionsTextView.setText(mActivity.getString(R.string.unit_rpm, cyclingSpeedAndCadenceMeasurement.mWheelRevolutions));
		} else {
			mWheelRevolutionsTextView.setText(R.string.not_available);
		}

		// The gear stays null when the device has no gear id, which sends both derived values to
		// the not-available branch below.
		DbGear gear = null;
		if (device.mGearId != null) {
			gear = mActivity.mDatabaseRepository.getGear(device.mGearId);
		}

		if (gear != null && gear.mWheelSize != null) {
			
			if (cyclingSpeedAndCadenceMeasurement.mWheelRevolutions != null) {
				// Speed is revolutions × wheel size × 3.6; for example, 3 revolutions with a wheel
				// size of 2.1 give 3 × 2.1 × 3.6 = 22.68.
				mWheelSpeedTextView.setText(mActivity.getString(R.string.unit_speed, (cyclingSpeedAndCadenceMeasurement.mWheelRevolutions * gear.mWheelSize * 3.6)));
			} else {
				mWheelSpeedTextView.setText(R.string.not_available);
			}

			if (cyclingSpeedAndCadenceMeasurement.mWheelDistance != null) {
				// Distance is wheel distance × wheel size scaled by 0.001; for example, 1500 × 2.1
				// × 0.001 = 3.15.
				mWheelDistanceTextView.setText(mActivity.getString(R.string.unit_distance, (cyclingSpeedAndCadenceMeasurement.mWheelDistance * gear.mWheelSize * 0.001)));
			} else {
				mWheelDistanceTextView.setText(R.string.not_available);
			}

		} else {
			// Without a gear wheel size, neither speed nor distance is derived, even when
			// revolutions are present.
			mWheelSpeedTextView.setText(R.string.not_available);
			mWheelDistanceTextView.setText(R.string.not_available);
		}

	}
	
}

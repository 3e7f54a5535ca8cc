/*
 * Shows a cycling power measurement: power, pedal balance, cadence, accumulated torque, wheel
 * revolutions and sensor location. Each nullable field is formatted with its unit string or
 * replaced by the not-available text on its own. A sensor that reports only power therefore still
 * fills the other rows. The card starts hidden and bind does not show it.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothHelper;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothModel;

public class BluetoothPowerCard {
    public final MainActivity mActivity;
    public final CardView mCardView;
    private final TextView mPowerTextView;
    private final TextView mPedalPowerBalanceTextView;
    private final TextView mCadenceTextView;
    private final TextView mWheelRevolutionsTextView;
    private final TextView mAccumulatedTorqueTextView;
    private final TextView mSensorLocationTextView;

    public BluetoothPowerCard(MainActivity mainActivity, CardView cardView) {
        mActivity = mainActivity;
        mCardView = cardView;
        mPowerTextView = cardView.findViewById(R.id.power);
        mPedalPowerBalanceTextView = cardView.findViewById(R.id.pedalPowerBalance);
        mCadenceTextView = cardView.findViewById(R.id.cadence);
        mWheelRevolutionsTextView = cardView.findViewById(R.id.wheelRevolutions);
        mAccumulatedTorqueTextView = cardView.findViewById(R.id.accumulatedTorque);
        mSensorLocationTextView = cardView.findViewById(R.id.sensorLocation);
        // Hidden at construction; the caller decides when to show it.
        mCardView.setVisibility(View.GONE);
    }

    /**
     * cyclingPowerMeasurement must be non-null; sensorLocation is passed straight to
     * BluetoothHelper for its label, whatever its value.
     */
    public void bind(BluetoothModel.CyclingPowerMeasurement cyclingPowerMeasurement, int sensorLocation) {
        if (cyclingPowerMeasurement.mPower != null) {
            mPowerTextView.setText(mActivity.getString(R.string.unit_watt, cyclingPowerMeasurement.mPower));
        }
        else {
            mPowerTextView.setText(R.string.not_available);
        }

        if (cyclingPowerMeasurement.mPedalPowerBalance != null) {
            // Balance is scaled by 100, so 0.52 shows as 52 in the unit_balance format.
            mPedalPowerBalanceTextView.setText(mActivity.getString(R.string.unit_balance, cyclingPowerMeasurement.mPedalPowerBalance * 100));
        }
        else {
            mPedalPowerBalanceTextView.setText(R.string.not_available);
        }

        if (cyclingPowerMeasurement.mCadence != null) {
            mCadenceTextView.setText(mActivity.getString(R.string.unit_rpm, cyclingPowerMeasurement.mCadence));
        }
        else {
            mCadenceTextView.setText(R.string.not_available);
        }

        // Torque is set before wheel revolutions, but the two rows are independent, so the order
        // of these blocks does not matter.
        if (cyclingPowerMeasurement.mAccumulatedTorque != null) {
            mAccumulatedTorqueTextView.setText(mActivity.getString(R.string.unit_torque, cyclingPowerMeasurement.mAccumulatedTorque));
        }
        else {
            mAccumulatedTorqueTextView.setText(R.string.not_available);
        }

        if (cyclingPowerMeasurement.mWheelRevolutions != null) {
            // Wheel revolutions are shown with the same unit_rpm format as cadence.
            mWheelRevolutionsTextView.setText(mActivity.getString(R.string.unit_rpm, cyclingPowerMeasurement.mWheelRevolutions));
        }
        else {
            mWheelRevolutionsTextView.setText(R.string.not_available);
        }

        mSensorLocationTextView.setText(BluetoothHelper.resolveSensorLocation(sensorLocation));
    }
}

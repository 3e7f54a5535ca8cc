/*
 * Shows cadence, wheel revolutions and sensor location from a cycling speed and cadence
 * measurement. The card starts hidden and bind leaves its visibility to the caller.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothHelper;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothModel;

public class BluetoothSpeedCadenceCard {
    public final MainActivity mActivity;
    public final CardView mCardView;
    private final TextView mCadenceTextView;
    private final TextView mWheelRevolutionsTextView;
    private final TextView mSensorLocationTextView;

    public BluetoothSpeedCadenceCard(MainActivity mainActivity, CardView cardView) {
        mActivity = mainActivity;
        mCardView = cardView;
        mCadenceTextView = cardView.findViewById(R.id.cadence);
        mWheelRevolutionsTextView = cardView.findViewById(R.id.wheelRevolutions);
        mSensorLocationTextView = cardView.findViewById(R.id.sensorLocation);
        mCardView.setVisibility(View.GONE);
    }

    /**
     * Cadence and wheel revolutions are checked for null separately. A sensor that reports only
     * one of them, e.g. cadence 90 with no wheel data, shows 90 in the rpm format and
     * not-available for the other.
     */
    public void bind(BluetoothModel.CyclingSpeedAndCadenceMeasurement cyclingSpeedAndCadenceMeasurement, int sensorLocation) {
        if (cyclingSpeedAndCadenceMeasurement.mCadence != null)
            mCadenceTextView.setText(mActivity.getString(R.string.unit_rpm, cyclingSpeedAndCadenceMeasurement.mCadence));
        else mCadenceTextView.setText(R.string.not_available);

        if (cyclingSpeedAndCadenceMeasurement.mWheelRevolutions != null)
            mWheelRevolutionsTextView.setText(mActivity.getString(R.string.unit_rpm, cyclingSpeedAndCadenceMeasurement.mWheelRevolutions));
        else mWheelRevolutionsTextView.setText(R.string.not_available);

        // The location int is always passed to BluetoothHelper, with no missing-value case, unlike
        // the two nullable readings.
        mSensorLocationTextView.setText(BluetoothHelper.resolveSensorLocation(sensorLocation));
    }
}

/*
 * Shows a heart rate reading and the body sensor location for one device, with the card hidden
 * until the caller shows it.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothHelper;

public class BluetoothHeartRateCard {
    public final MainActivity mActivity;
    public final CardView mCardView;
    private final TextView mHeartRateTextView;
    private final TextView mBodySensorLocationTextView;

    public BluetoothHeartRateCard(MainActivity mainActivity, CardView cardView) {
        mActivity = mainActivity;
        mCardView = cardView;
        mHeartRateTextView = cardView.findViewById(R.id.heartrate);
        mBodySensorLocationTextView = cardView.findViewById(R.id.bodySensorLocation);
        // Starts hidden; bind does not change visibility.
        mCardView.setVisibility(View.GONE);
    }

    /**
     * A null heart rate shows the not-available text. The location is a plain int, so it has no
     * missing case here and is always handed to BluetoothHelper for its label.
     */
    public void bind(@Nullable Integer heartRate, int bodySensorLocation) {
        if (heartRate != null)
            mHeartRateTextView.setText(mActivity.getString(R.string.unit_heartRate, heartRate));
        else
            mHeartRateTextView.setText(R.string.not_available);

        mBodySensorLocationTextView.setText(BluetoothHelper.resolveBodySensorLocation(bodySensorLocation));
    }
}

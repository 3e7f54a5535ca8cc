/*
 * Shows the manufacturer, firmware, serial and model strings from a device information record, one
 * row each. The card starts hidden, and bind only fills the four text views, so showing the card
 * is left to the caller.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothModel;

public class BluetoothDeviceInformationCard {
    public final MainActivity mActivity;
    public final CardView mCardView;
    private final TextView mManufacturerTextView;
    private final TextView mFirmwareTextView;
    private final TextView mSerialNumberTextView;
    private final TextView mModelNumberTextView;

    public BluetoothDeviceInformationCard(MainActivity mainActivity, CardView cardView) {
        mActivity = mainActivity;
        mCardView = cardView;
        mManufacturerTextView = cardView.findViewById(R.id.manufacturer);
        mFirmwareTextView = cardView.findViewById(R.id.firmware);
        mSerialNumberTextView = cardView.findViewById(R.id.serialNumber);
        mModelNumberTextView = cardView.findViewById(R.id.modelNumber);
        // Hidden until the caller makes it visible; bind does not do it.
        mCardView.setVisibility(View.GONE);
    }

    /**
     * Each of the four fields is checked for null on its own, so a partial record, e.g. one with
     * only a manufacturer, shows that value and not-available for the other three.
     * deviceInformation itself must be non-null.
     */
    public void bind(BluetoothModel.DeviceInformation deviceInformation) {
        if (deviceInformation.mManufacturerName != null)
            mManufacturerTextView.setText(deviceInformation.mManufacturerName);
        else
            mManufacturerTextView.setText(R.string.not_available);

        if (deviceInformation.mFirmwareRevision != null)
            mFirmwareTextView.setText(deviceInformation.mFirmwareRevision);
        else
            mFirmwareTextView.setText(R.string.not_available);

        if (deviceInformation.mSerialNumber != null)
            mSerialNumberTextView.setText(deviceInformation.mSerialNumber);
        else
            mSerialNumberTextView.setText(R.string.not_available);

        if (deviceInformation.mModelNumber != null)
            mModelNumberTextView.setText(deviceInformation.mModelNumber);
        else
            mModelNumberTextView.setText(R.string.not_available);
    }
}

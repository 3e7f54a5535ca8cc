/*
 * Shows an ANT+ device's identity fields. The device number comes from the stored record;
 * manufacturer, serial number, model number, hardware revision and software version come from the
 * received device information. Each of those five shows the not-available text when its value is
 * missing.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card;

import android.widget.TextView;

import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusHelper;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusModel;
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;

public class AntPlusDeviceInformationCard {
    public final MainActivity mActivity;
    public final CardView mCardView;

    // Device info
    private final TextView mDeviceNumberTextView;
    private final TextView mManufacturerTextView;
    private final TextView mSerialNumberTextView;
    private final TextView mModelNumberTextView;
    private final TextView mHardwareRevisonTextView;
    private final TextView mSoftwareVersionTextView;

    public AntPlusDeviceInformationCard(MainActivity activity, CardView cardView) {
        mActivity = activity;
        mCardView = cardView;
        mDeviceNumberTextView = (TextView)cardView.findViewById(R.id.deviceNumber);
        mManufacturerTextView = (TextView)cardView.findViewById(R.id.manufacturer);
        mSerialNumberTextView = (TextView)cardView.findViewById(R.id.serialNumber);
        mModelNumberTextView = (TextView)cardView.findViewById(R.id.modelNumber);
        mHardwareRevisonTextView = (TextView)cardView.findViewById(R.id.hardwareRevision);
        mSoftwareVersionTextView = (TextView)cardView.findViewById(R.id.softwareVersion);
    }

    /**
     * deviceInformation itself must not be null, though any of its fields may be.
     */
    public void bind(DbAntPlusDevice device, AntPlusModel.DeviceInformation deviceInformation) {

        // The device number is a plain int in the record, so it is always shown.
        mDeviceNumberTextView.setText(Integer.toString(device.mDeviceNumber));

        // Manufacturer prefers the id from the live device information and falls back to the id
        // stored in the record. Example: a null info id and a present record id resolve the record
        // id. If neither id exists, or the helper returns null, the not-available text is shown.
        String manufacturer = null;
        if (deviceInformation.mManufacturerId != null) {
            manufacturer = AntPlusHelper.resolveManufacturer(deviceInformation.mManufacturerId);
        } else {
            if (device.mManufacturerId != null) {
                manufacturer = AntPlusHelper.resolveManufacturer(device.mManufacturerId);
            }
        }
        if ( manufacturer != null) {
            mManufacturerTextView.setText(manufacturer);
        } else {
            mManufacturerTextView.setText(R.string.not_available);
        }

        if ( deviceInformation.mSerialNumber != null) {
            // Integer.toString gives plain decimal digits with no grouping, whatever the locale.
            mSerialNumberTextView.setText(Integer.toString(deviceInformation.mSerialNumber));
        } else {
            mSerialNumberTextView.setText(R.string.not_available);
        }

        if ( deviceInformation.mModelNumber != null) {
            mModelNumberTextView.setText(Integer.toString(deviceInformation.mModelNumber));
        } else {
            mModelNumberTextView.setText(R.string.not_available);
        }

        if ( deviceInformation.mHardwareRevision != null) {
            mHardwareRevisonTextView.setText(Integer.toString(deviceInformation.mHardwareRevision));
        } else {
            mHardwareRevisonTextView.setText(R.string.not_available);
        }

        if ( deviceInformation.mSoftwareVersion != null ) {
            mSoftwareVersionTextView.setText(Integer.toString(deviceInformation.mSoftwareVersion));
        } else {
            mSoftwareVersionTextView.setText(R.string.not_available);
        }
    }
}

/*
 * Fills one list card for a stored Bluetooth LE device. bind combines the stored DbBluetoothDevice
 * with an optional live BluetoothModel that the adapter passes as a change payload. The bond and
 * connection states need the live model, and the last-seen time prefers it. The name, the service
 * icons and the portrait come only from the stored record. Icons are chosen by matching the
 * service UUIDs saved with the device against the constants in BluetoothHelper.
 */
package no.fenvavex.android.bikecomputer.ui.myExternalDevices;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.UUID;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothHelper;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothModel;
import no.fenvavex.android.bikecomputer.helpers.LastSeenHelper;
import no.fenvavex.android.bikecomputer.sql.DbBluetoothDevice;

public class MyBluetoothDeviceViewHolder extends MyExternalDevicesAdapter.ViewHolder {
    private final TextView mDeviceNameTextView;
    private final TextView mBondStateTextView;
    private final TextView mConnectionTextView;
    private final TextView mLastSeenTextView;
    private final ImageView mServiceHeartRateImageView;
    private final ImageView mServiceSpeedImageView;
    private final ImageView mServiceCadenceImageView;
    private final ImageView mServicePowerImageView;
    private final ImageView mServiceBatteryImageView;
    private final ImageView mUserPortraitImageView;

    public MyBluetoothDeviceViewHolder(MainActivity activity, View view, MyExternalDevicesAdapter.Listener listener) {
        super(activity, view, listener);
        mDeviceNameTextView = view.findViewById(R.id.deviceName);
        mBondStateTextView = view.findViewById(R.id.bondState);
        mConnectionTextView = view.findViewById(R.id.connection);
        mLastSeenTextView = view.findViewById(R.id.lastSeen);
        mServiceHeartRateImageView = view.findViewById(R.id.service_heartrate);
        mServiceSpeedImageView = view.findViewById(R.id.service_speed);
        mServiceCadenceImageView = view.findViewById(R.id.service_cadence);
        mServicePowerImageView = view.findViewById(R.id.service_power);
        mServiceBatteryImageView = view.findViewById(R.id.service_battery);
        // All service icons start hidden, battery included. bind shows only those whose service
        // the device lists.
        mServiceHeartRateImageView.setVisibility(View.GONE);
        mServiceSpeedImageView.setVisibility(View.GONE);
        mServiceCadenceImageView.setVisibility(View.GONE);
        mServicePowerImageView.setVisibility(View.GONE);
        mServiceBatteryImageView.setVisibility(View.GONE);
        mUserPortraitImageView = view.findViewById(R.id.portrait);
    }

    @Override
    public void bind(final Object viewModel, final Object updateModel) {
        // The casts rely on the adapter, which creates this holder only for DbBluetoothDevice
        // rows. The payload is the BluetoothModel from the fragment's Bluetooth receiver, or null
        // on a full bind.
        final DbBluetoothDevice model = (DbBluetoothDevice) viewModel;
        final BluetoothModel bluetoothModel = (BluetoothModel) updateModel;
        // TextUtils.isEmpty is true for both null and an empty name, and in either case the card
        // shows the device address.
        if (!TextUtils.isEmpty(model.mDeviceName)) {
            mDeviceNameTextView.setText(model.mDeviceName);
        } else {
            mDeviceNameTextView.setText(model.mDeviceAddress);
        }

        // Without a live payload the bond state cannot be known, so not-available is shown.
        if (bluetoothModel != null) {
            mBondStateTextView.setText(BluetoothHelper.resolveBondState(mActivity, bluetoothModel.mBondState));
        } else {
            mBondStateTextView.setText(R.string.not_available);
        }

        // The connection state follows the same rule: it needs the live model, or else it shows
        // not-available.
        if (bluetoothModel != null) {
            mConnectionTextView.setText(BluetoothHelper.resolveConnectionState(mActivity, bluetoothModel.mConnectionState));
        } else {
            mConnectionTextView.setText(R.string.not_available);
        }

        // The live timestamp is used only when it is positive. If the payload is null or its
        // timestamp is 0, the time stored with the device is used.
        if ((bluetoothModel != null) && (bluetoothModel.mTimestamp > 0)) {
            mLastSeenTextView.setText(LastSeenHelper.resolveLastSeenMillis(bluetoothModel.mTimestamp));
        } else {
            mLastSeenTextView.setText(LastSeenHelper.resolveLastSeenMillis(model.mTimestamp));
        }
        // Every icon is reset because the holder may be recycled from another device. Unlike the
        // ANT+ card, the battery icon shows only if the device lists the battery service.
        mServiceHeartRateImageView.setVisibility(View.GONE);
        mServiceSpeedImageView.setVisibility(View.GONE);
        mServiceCadenceImageView.setVisibility(View.GONE);
        mServicePowerImageView.setVisibility(View.GONE);
        mServiceBatteryImageView.setVisibility(View.GONE);
        // A null service list leaves every icon hidden, and UUIDs that match no constant are
        // ignored. Repeated UUIDs only set the same icon visible again. For example, a list
        // holding the cycling speed and cadence service and the battery service shows the speed,
        // cadence and battery icons. The speed and cadence service lights two icons at once.
        if (model.mServices != null) {
            for (final UUID service : model.mServices) {
                if (service.equals(BluetoothHelper.UUID_HEART_RATE_SERVICE)) {
                    mServiceHeartRateImageView.setVisibility(View.VISIBLE);
                }
                if (service.equals(BluetoothHelper.UUID_CYCLING_SPEED_AND_CADENCE_SERVICE)) {
                    mServiceSpeedImageView.setVisibility(View.VISIBLE);
                    mServiceCadenceImageView.setVisibility(View.VISIBLE);
                }
                if (service.equals(BluetoothHelper.UUID_CYCLING_POWER_SERVICE)) {
                    mServicePowerImageView.setVisibility(View.VISIBLE);
                }
                if (service.equals(BluetoothHelper.UUID_BATTERY_SERVICE)) {
                    mServiceBatteryImageView.setVisibility(View.VISIBLE);
                }
            }
        }
        // The portrait bitmap comes from the activity's cache, keyed by the device's user id.
        final Bitmap bitmap = mActivity.mUserPortraitCache.getPortrait(model.mUserId);
        mUserPortraitImageView.setImageBitmap(bitmap);
    }
}

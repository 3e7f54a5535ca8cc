/*
 * Renders one Bluetooth LE scan result as a card in the device scanner list. The constructor
 * caches the card's views and routes add clicks to the shared listener with the row's position.
 * bind takes the device from the scan result and shows its name and type only when the connect
 * permission is held; otherwise it shows placeholder text. RSSI and last-seen time come straight
 * from the scan result. The service icons come from the service UUIDs listed in the advertisement.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.deviceScanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothHelper;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothPermissionHelper;
import no.fenvavex.android.bikecomputer.helpers.LastSeenHelper;

public class BluetoothDeviceViewHolder extends DeviceScannerAdapter.ViewHolder {
    private final TextView mDeviceNameTextView, mDeviceTypeTextView, mRssiTextView, mLastSeenTextView;
    private final ImageView mServiceHeartRateImageView, mServiceSpeedImageView,
            mServiceCadenceImageView, mServicePowerImageView, mServiceBatteryImageView;
    private final TextView mAddTextView;

    public BluetoothDeviceViewHolder(MainActivity activity, View actionView, DeviceScannerAdapter.Listener listener) {
        super(activity, actionView, listener);

        mDeviceNameTextView = (TextView) actionView.findViewById(R.id.deviceName);
        mDeviceTypeTextView = (TextView) actionView.findViewById(R.id.deviceType);
        mRssiTextView = (TextView) actionView.findViewById(R.id.rssi);
        mLastSeenTextView = (TextView) actionView.findViewById(R.id.lastSeen);
        mServiceHeartRateImageView = (ImageView) actionView.findViewById(R.id.service_heartrate);
        mServiceSpeedImageView = (ImageView) actionView.findViewById(R.id.service_speed);
        mServiceCadenceImageView = (ImageView) actionView.findViewById(R.id.service_cadence);
        mServicePowerImageView = (ImageView) actionView.findViewById(R.id.service_power);
        mServiceBatteryImageView = (ImageView) actionView.findViewById(R.id.service_battery);
        mAddTextView = (TextView) actionView.findViewById(R.id.add);
        mAddTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is taken at click time so it matches the row's current place in the
                // sorted list. It may be RecyclerView.NO_POSITION (-1) for a row being removed.
                listener.onAddDevice(getAdapterPosition());
            }
        });

        mServiceHeartRateImageView.setVisibility(View.GONE);
        mServiceSpeedImageView.setVisibility(View.GONE);
        mServiceCadenceImageView.setVisibility(View.GONE);
        mServicePowerImageView.setVisibility(View.GONE);
        // All five icons, including battery, start hidden; bind resets them the same way on every
        // call.
        mServiceBatteryImageView.setVisibility(View.GONE);
    }

    @Override
    public void bind(Object item, Object viewModel) {
        // The adapter routes only ScanResult items to this holder, through getItemViewType.
        ScanResult scanResult = (ScanResult) item;
        BluetoothDevice device = scanResult.getDevice();

        // Name and type are read through the permission helper. Without the connect permission the
        // card shows a fixed placeholder and an empty type, while the adapter sorts this row by
        // its address.
        if (!BluetoothPermissionHelper.hasConnectPermission(mView.getContext())) {
            mDeviceNameTextView.setText("Permission required");
            mDeviceTypeTextView.setText("");
        } else {
            String deviceName = BluetoothPermissionHelper.getDeviceName(mView.getContext(), device);
            // A null or empty name falls back to the device's hardware address.
            if (!TextUtils.isEmpty(deviceName)) {
                mDeviceNameTextView.setText(deviceName);
            } else {
                mDeviceNameTextView.setText(device.getAddress());
            }

            // The raw device type from the permission helper is turned into a display label by
            // BluetoothHelper.
            mDeviceTypeTextView.setText(BluetoothHelper.resolveDeviceType(mView.getContext(), BluetoothPermissionHelper.getDeviceType(mView.getContext(), device)));
        }

        // Signal strength is shown with its unit, for example -65 becomes "-65 dBm".
        mRssiTextView.setText(Integer.toString(scanResult.getRssi()) + " dBm");
        // The scan result's timestamp is the time since boot, in nanoseconds, when the
        // advertisement was received. The helper turns it into last-seen text.
        mLastSeenTextView.setText(LastSeenHelper.resolveLastSeenNanos(scanResult.getTimestampNanos()));

        // Hide every icon first so a recycled card does not keep icons from the device it showed
        // before.
        mServiceHeartRateImageView.setVisibility(View.GONE);
        mServiceSpeedImageView.setVisibility(View.GONE);
        mServiceCadenceImageView.setVisibility(View.GONE);
        mServicePowerImageView.setVisibility(View.GONE);
        mServiceBatteryImageView.setVisibility(View.GONE);


        // getServiceUuids returns null when the advertisement lists no service UUIDs, hence the
        // check; in that case all icons stay hidden.
        List<ParcelUuid> servicesAdvertised = scanResult.getScanRecord().getServiceUuids();
        if (servicesAdvertised != null) {
            // Each UUID is tested against all four services with independent checks, so a device
            // that advertises several services lights several icons. The cycling speed and cadence
            // service lights both the speed and cadence icons.
            for (ParcelUuid uuid : servicesAdvertised) {
                if (uuid.getUuid().equals(BluetoothHelper.UUID_HEART_RATE_SERVICE)) {
                    mServiceHeartRateImageView.setVisibility(View.VISIBLE);
                }
                if (uuid.getUuid().equals(BluetoothHelper.UUID_CYCLING_SPEED_AND_CADENCE_SERVICE)) {
                    mServiceSpeedImageView.setVisibility(View.VISIBLE);
                    mServiceCadenceImageView.setVisibility(View.VISIBLE);
                }
                if (uuid.getUuid().equals(BluetoothHelper.UUID_CYCLING_POWER_SERVICE)) {
                    mServicePowerImageView.setVisibility(View.VISIBLE);
                }
                if (uuid.getUuid().equals(BluetoothHelper.UUID_BATTERY_SERVICE)) {
                    mServiceBatteryImageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}

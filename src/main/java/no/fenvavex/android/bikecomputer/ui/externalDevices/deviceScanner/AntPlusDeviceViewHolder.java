/*
 * Renders one ANT+ multi-device search result as a card in the device scanner list. The
 * constructor looks up the card's views once and wires the add button to the shared listener. The
 * listener gets the holder's position at click time. bind fills in the name, the device type, the
 * signal strength and the last-seen time. It then shows the service icons that match the ANT+
 * device type, after first hiding them, because a recycled holder still carries the visibility set
 * for its previous item.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.deviceScanner;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusHelper;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusScanner;
import no.fenvavex.android.bikecomputer.helpers.LastSeenHelper;

public class AntPlusDeviceViewHolder extends DeviceScannerAdapter.ViewHolder {
    private final TextView mDeviceNameTextView, mDeviceTypeTextView, mRssiTextView, mLastSeenTextView;
    private final ImageView mServiceHeartRateImageView, mServiceSpeedImageView,
            mServiceCadenceImageView, mServicePowerImageView, mServiceBatteryImageView;
    private final TextView mAddTextView;

    public AntPlusDeviceViewHolder(MainActivity activity, View actionView, DeviceScannerAdapter.Listener listener) {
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
                // The position is read when the click happens, not at construction, so it follows
                // the row after the sorted list has moved it. It can be RecyclerView.NO_POSITION
                // (-1) while the row is being removed, and that value is passed on unchanged.
                listener.onAddDevice(getAdapterPosition());
            }
        });

        // Only the four sensor icons start hidden; bind hides them again on every call.
        mServiceHeartRateImageView.setVisibility(View.GONE);
        mServiceSpeedImageView.setVisibility(View.GONE);
        mServiceCadenceImageView.setVisibility(View.GONE);
        mServicePowerImageView.setVisibility(View.GONE);
    }

    @Override
    public void bind(Object item, Object viewModel) {
        // The adapter creates this holder only for items of this type, through getItemViewType, so
        // the cast holds for every row it binds.
        AntPlusScanner.MultiDeviceSearchResultWithRssi result = (AntPlusScanner.MultiDeviceSearchResultWithRssi) item;
        mView.setVisibility(View.VISIBLE);


        MultiDeviceSearch.MultiDeviceSearchResult device = result.mDevice;

        // A null or empty display name falls back to the numeric ANT device number, for example
        // 12345 shows as "12345". This is the same rule the adapter uses to sort, so the label
        // matches the row's sort key.
        if (!TextUtils.isEmpty(device.getDeviceDisplayName())) {
            mDeviceNameTextView.setText(device.getDeviceDisplayName());
        } else {
            mDeviceNameTextView.setText(Integer.toString(device.getAntDeviceNumber()));
        }

        // The integer form is used for the comparison chain that picks icons below.
        int deviceType = device.getAntDeviceType().getIntValue();
        mDeviceTypeTextView.setText(AntPlusHelper.resolveDeviceType(mView.getContext(), device.getAntDeviceType()));
        // The raw RSSI gets a unit suffix, so -70 becomes "-70 dBm".
        mRssiTextView.setText(result.mRssi + " dBm");
        MyLog.d("AntPlusDeviceViewHolder.mRssi = " + result.mRssi);
        mLastSeenTextView.setText(LastSeenHelper.resolveLastSeenNanos(result.mTimestamp));

        // Reset before choosing, so an icon shown for a previous item on this recycled card does
        // not leak through.
        mServiceHeartRateImageView.setVisibility(View.GONE);
        mServiceSpeedImageView.setVisibility(View.GONE);
        mServiceCadenceImageView.setVisibility(View.GONE);
        mServicePowerImageView.setVisibility(View.GONE);

        // Each bike or heart-rate type lights its own icon. The combined speed-and-cadence type
        // lights both the speed and cadence icons. Any other type leaves all four hidden.
        if (deviceType == DeviceType.BIKE_POWER.getIntValue()) {
            mServicePowerImageView.setVisibility(View.VISIBLE);
        } else if (deviceType == DeviceType.BIKE_SPD.getIntValue()) {
            mServiceSpeedImageView.setVisibility(View.VISIBLE);
        } else if (deviceType == DeviceType.BIKE_CADENCE.getIntValue()) {
            mServiceCadenceImageView.setVisibility(View.VISIBLE);
        } else if (deviceType == DeviceType.BIKE_SPDCAD.getIntValue()) {
            mServiceSpeedImageView.setVisibility(View.VISIBLE);
            mServiceCadenceImageView.setVisibility(View.VISIBLE);
        } else if (deviceType == DeviceType.HEARTRATE.getIntValue()) {
            mServiceHeartRateImageView.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Fills one list card for a stored ANT+ device. bind combines the stored DbAntPlusDevice with an
 * optional live AntPlusModel that the adapter passes as a change payload. The name and last-seen
 * time prefer the live data, the device state needs it, and the service icons come only from the
 * stored device type. The portrait is looked up in the activity's cache by the device's user id.
 */
package no.fenvavex.android.bikecomputer.ui.myExternalDevices;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusHelper;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusModel;
import no.fenvavex.android.bikecomputer.helpers.LastSeenHelper;
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;

public class MyAntPlusDeviceViewHolder extends MyExternalDevicesAdapter.ViewHolder {
    private final TextView mDeviceNameTextView;
    private final TextView mDeviceTypeTextView;
    private final TextView mDeviceStateTextView;
    private final TextView mLastSeenTextView;
    private final ImageView mServiceHeartRateImageView;
    private final ImageView mServiceSpeedImageView;
    private final ImageView mServiceCadenceImageView;
    private final ImageView mServicePowerImageView;
    private final ImageView mServiceBatteryImageView;
    private final ImageView mUserPortraitImageView;

    public MyAntPlusDeviceViewHolder(MainActivity activity, View view, MyExternalDevicesAdapter.Listener listener) {
        super(activity, view, listener);
        mDeviceNameTextView = view.findViewById(R.id.deviceName);
        mDeviceTypeTextView = view.findViewById(R.id.deviceType);
        mDeviceStateTextView = view.findViewById(R.id.deviceState);
        mLastSeenTextView = view.findViewById(R.id.lastSeen);
        mServiceHeartRateImageView = view.findViewById(R.id.service_heartrate);
        mServiceSpeedImageView = view.findViewById(R.id.service_speed);
        mServiceCadenceImageView = view.findViewById(R.id.service_cadence);
        mServicePowerImageView = view.findViewById(R.id.service_power);
        mServiceBatteryImageView = view.findViewById(R.id.service_battery);
        // Sets a starting icon state for a fresh card: the four sensor icons are hidden and
        // battery is shown. bind sets every icon again, so this only matters before the first
        // bind.
        mServiceHeartRateImageView.setVisibility(View.GONE);
        mServiceSpeedImageView.setVisibility(View.GONE);
        mServiceCadenceImageView.setVisibility(View.GONE);
        mServicePowerImageView.setVisibility(View.GONE);
        mServiceBatteryImageView.setVisibility(View.VISIBLE);
        mUserPortraitImageView = view.findViewById(R.id.portrait);
    }

    @Override
    public void bind(final Object viewModel, final Object updateModel) {
        // Both casts rely on the adapter, which creates this holder only for DbAntPlusDevice rows.
        // The payload is the AntPlusModel sent by the fragment's ANT+ receiver, or null on a full
        // bind.
        final DbAntPlusDevice model = (DbAntPlusDevice) viewModel;
        final AntPlusModel antPlusModel = (AntPlusModel) updateModel;
        // The name helper gets both models, and the live one may be null.
        mDeviceNameTextView.setText(AntPlusHelper.bestDeviceName(model, antPlusModel));
        mDeviceTypeTextView.setText(AntPlusHelper.resolveDeviceType(mActivity, model.mDeviceType));
        // With no live payload the state is unknown, so a fixed not-available text is shown rather
        // than a value left over from an earlier bind.
        if (antPlusModel != null) {
            mDeviceStateTextView.setText(AntPlusHelper.resolveDeviceState(mActivity, antPlusModel.mDeviceState));
        } else {
            mDeviceStateTextView.setText(R.string.not_available);
        }
        // The live timestamp wins only when it is positive. A null payload, or a live timestamp of
        // 0, falls back to the time stored with the device.
        if ((antPlusModel != null) && (antPlusModel.mTimestamp > 0)) {
            mLastSeenTextView.setText(LastSeenHelper.resolveLastSeenMillis(antPlusModel.mTimestamp));
        } else {
            mLastSeenTextView.setText(LastSeenHelper.resolveLastSeenMillis(model.mTimestamp));
        }

        mServiceHeartRateImageView.setVisibility(View.GONE);
        mServiceSpeedImageView.setVisibility(View.GONE);
        mServiceCadenceImageView.setVisibility(View.GONE);
        mServicePowerImageView.setVisibility(View.GONE);
        mServiceBatteryImageView.setVisibility(View.GONE);

        // Holders are recycled, so every icon is reset before the type decides which ones show.
        // Otherwise a card that last showed a heart-rate strap would keep that icon. The battery
        // icon stays visible for every ANT+ device.
        mServiceHeartRateImageView.setVisibility(View.GONE);
        mServiceSpeedImageView.setVisibility(View.GONE);
        mServiceCadenceImageView.setVisibility(View.GONE);
        mServicePowerImageView.setVisibility(View.GONE);
        mServiceBatteryImageView.setVisibility(View.VISIBLE);

        // Each listed type turns on its own icon. The combined type BIKE_SPDCAD turns on both
        // speed and cadence. A type that is not listed leaves only the battery icon visible.
        switch (model.mDeviceType) {
            case HEARTRATE: {
                mServiceHeartRateImageView.setVisibility(View.VISIBLE);
                break;
            }
            case BIKE_POWER: {
                mServicePowerImageView.setVisibility(View.VISIBLE);
                break;
            }
            case BIKE_SPD: {
                mServiceSpeedImageView.setVisibility(View.VISIBLE);
                break;
            }
            case BIKE_CADENCE: {
                mServiceCadenceImageView.setVisibility(View.VISIBLE);
                break;
            }
            case BIKE_SPDCAD: {
                mServiceSpeedImageView.setVisibility(View.VISIBLE);
                mServiceCadenceImageView.setVisibility(View.VISIBLE);
                break;
            }
        }
        // The bitmap is taken from the activity's portrait cache by the device's user id and shown
        // unchanged.
        final Bitmap bitmap = mActivity.mUserPortraitCache.getPortrait(model.mUserId);
        mUserPortraitImageView.setImageBitmap(bitmap);
    }
}

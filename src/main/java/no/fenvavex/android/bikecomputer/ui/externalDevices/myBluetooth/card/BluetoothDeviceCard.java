/*
 * Shows one Bluetooth device's stored record beside its live state: name, bond and connection
 * state, last seen time, and the linked user and gear. Each field prefers live data from the model
 * and falls back to stored values or the not-available text when the model is null. Unlike the
 * other cards here, the constructor leaves the card's visibility as it is.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card;

import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothHelper;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothModel;
import no.fenvavex.android.bikecomputer.helpers.LastSeenHelper;
import no.fenvavex.android.bikecomputer.sql.DbBluetoothDevice;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbUser;

public class BluetoothDeviceCard {
    public final MainActivity mActivity;
    public final CardView mCardView;
    public final TextView mDeviceNameTextView;
    private final TextView mBondStateTextView;
    public final TextView mConnectionTextView;
    public final TextView mLastSeenTextView;
    public final TextView mUserNameTextView;
    public final TextView mGearNameTextView;

    public BluetoothDeviceCard(MainActivity mainActivity, CardView cardView) {
        mActivity = mainActivity;
        mCardView = cardView;
        mDeviceNameTextView = mCardView.findViewById(R.id.deviceName);
        mBondStateTextView = mCardView.findViewById(R.id.bondState);
        mConnectionTextView = mCardView.findViewById(R.id.connection);
        mLastSeenTextView = mCardView.findViewById(R.id.lastSeen);
        mUserNameTextView = mCardView.findViewById(R.id.userName);
        mGearNameTextView = mCardView.findViewById(R.id.gearName);
    }

    /**
     * bluetoothModel is null when no live state is known; dbDevice must not be null, since its
     * fields are read without checks.
     */
    public void bind(DbBluetoothDevice dbDevice, @Nullable BluetoothModel bluetoothModel) {
        // TextUtils.isEmpty is true for both null and empty, so a device with no name shows its
        // address instead.
        if (!TextUtils.isEmpty(dbDevice.mDeviceName))
            mDeviceNameTextView.setText(dbDevice.mDeviceName);
        else
            mDeviceNameTextView.setText(dbDevice.mDeviceAddress);

        if (bluetoothModel != null)
            mBondStateTextView.setText(BluetoothHelper.resolveBondState(mActivity, bluetoothModel.mBondState));
        else
            mBondStateTextView.setText(R.string.not_available);

        if (bluetoothModel != null)
            mConnectionTextView.setText(BluetoothHelper.resolveConnectionState(mActivity, bluetoothModel.mConnectionState));
        else
            mConnectionTextView.setText(R.string.not_available);

        // The live timestamp is used only when it is positive; 0 or a missing model falls back to
        // the time stored in the database record.
        if (bluetoothModel != null && bluetoothModel.mTimestamp > 0L)
            mLastSeenTextView.setText(LastSeenHelper.resolveLastSeenMillis(bluetoothModel.mTimestamp));
        else
            mLastSeenTextView.setText(LastSeenHelper.resolveLastSeenMillis(dbDevice.mTimestamp));

        // The user and gear names are read from the repository on the calling thread each time
        // bind runs, and the lookup result is used without a null check.
        if (dbDevice.mUserId != null) {
            DbUser dbUser = mActivity.mDatabaseRepository.getUser(dbDevice.mUserId);
            mUserNameTextView.setText(dbUser.mName);
        }
        else
            mUserNameTextView.setText(R.string.not_available);

        // Without a gear id the row shows the gear_any string rather than the not-available text.
        if (dbDevice.mGearId != null) {
            DbGear dbGear = mActivity.mDatabaseRepository.getGear(dbDevice.mGearId);
            mGearNameTextView.setText(dbGear.mName);
        }
        else
            mGearNameTextView.setText(R.string.gear_any);
    }
}

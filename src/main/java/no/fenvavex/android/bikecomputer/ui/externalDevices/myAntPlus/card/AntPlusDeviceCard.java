/*
 * Binds the summary card of one ANT+ device by combining its stored record with the live model
 * when there is one. The name comes from AntPlusHelper's choice between the record and the model.
 * State and last-seen prefer the model, and user and gear names are looked up through the
 * activity's database repository. The edit link opens the edit fragment for the record's id.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusHelper;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusModel;
import no.fenvavex.android.bikecomputer.helpers.LastSeenHelper;
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbUser;

public class AntPlusDeviceCard {
    public final MainActivity mActivity;
    public final CardView mCardView;

    // Device info
    public final TextView mDeviceNameTextView;
    public final TextView mDeviceTypeTextView;

    public final TextView mDeviceStateTextView;
    public final TextView mLastSeenTextView;

    public final TextView mUserNameTextView;
    public final TextView mGearNameTextView;
    public final TextView mEditTextView;

    public AntPlusDeviceCard(MainActivity activity, CardView cardView) {
        mActivity = activity;
        mCardView = cardView;
        mDeviceNameTextView = (TextView)cardView.findViewById(R.id.deviceName);
        mDeviceTypeTextView = (TextView)cardView.findViewById(R.id.deviceType);
        mDeviceStateTextView = (TextView)cardView.findViewById(R.id.deviceState);
        mLastSeenTextView = (TextView)cardView.findViewById(R.id.lastSeen);

        mUserNameTextView = (TextView)cardView.findViewById(R.id.userName);
        mGearNameTextView = (TextView)cardView.findViewById(R.id.gearName);
        mEditTextView = (TextView)cardView.findViewById(R.id.edit);
    }

    /**
     * The model may be null when there is no live data for the device, but the device record must
     * not be null.
     */
    public void bind(DbAntPlusDevice device, AntPlusModel model) {
        mDeviceNameTextView.setText(AntPlusHelper.bestDeviceName(device, model));
        mDeviceTypeTextView.setText(AntPlusHelper.resolveDeviceType(mActivity, device.mDeviceType));

        if ( model != null) {
            mDeviceStateTextView.setText(AntPlusHelper.resolveDeviceState(mActivity, model.mDeviceState));
        } else {
            mDeviceStateTextView.setText(R.string.not_available);
        }

        // The live timestamp is used only when it is positive. With no model, or a timestamp of 0,
        // the stored record's timestamp is shown instead.
        if ( model != null && model.mTimestamp > 0) {
            mLastSeenTextView.setText(LastSeenHelper.resolveLastSeenMillis(model.mTimestamp));
        } else {
            mLastSeenTextView.setText(LastSeenHelper.resolveLastSeenMillis(device.mTimestamp));
        }

        if ( device.mUserId != null) {
            // The user and gear lookups dereference the result directly, so the referenced row
            // must exist. A null user id shows not-available, but a null gear id shows the
            // gear_any text.
            DbUser user = mActivity.mDatabaseRepository.getUser(device.mUserId);
            mUserNameTextView.setText(user.mName);
        } else {
            mUserNameTextView.setText(R.string.not_available);
        }

        if ( device.mGearId != null) {
            DbGear gear = mActivity.mDatabaseRepository.getGear(device.mGearId);
            mGearNameTextView.setText(gear.mName);
        } else {
            mGearNameTextView.setText(R.string.gear_any);
        }

        // Each bind sets a new listener that replaces the previous one, so a click always edits
        // the device from the latest bind.
        mEditTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDevice(device.mId);
            }
        });
    }

    private void editDevice(long deviceId) {
        mActivity.showEditAntPlusDeviceFragment(deviceId);
    }
}

/*
 * Shows indoor bike data from a fitness machine and drives a trainer control panel for it. bind
 * formats six measurement fields, each falling back to the not-available text. bindTrainerControl
 * then enables the panel's modes from the machine's target setting feature bits. It fills the
 * panel with either the app's own trainer status or the state the machine reports. When the user
 * changes a setting, the panel calls back through setTrainerControl, which passes the request to
 * the activity tagged with this card's device id.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.TrainerStatus;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothModel;
import no.fenvavex.android.bikecomputer.ui.externalDevices.TrainerControlPanel;

public class BluetoothFitnessMachineCard implements TrainerControlPanel.Host {
    public final MainActivity mActivity;
    public final CardView mCardView;
    /**
     * Identifies this machine when asking the shared trainer status whether it is driving, and
     * when sending control requests.
     */
    private final long mDeviceId;
    private final TextView mSpeedTextView;
    private final TextView mPowerTextView;
    private final TextView mCadenceTextView;
    private final TextView mResistanceLevelTextView;
    private final TextView mHeartRateTextView;
    private final TextView mTotalDistanceTextView;
    private final TrainerControlPanel mControlPanel;

    public BluetoothFitnessMachineCard(MainActivity mainActivity, CardView cardView, long deviceId) {
        mActivity = mainActivity;
        mCardView = cardView;
        mDeviceId = deviceId;
        mSpeedTextView = cardView.findViewById(R.id.speed);
        mPowerTextView = cardView.findViewById(R.id.power);
        mCadenceTextView = cardView.findViewById(R.id.cadence);
        mResistanceLevelTextView = cardView.findViewById(R.id.resistanceLevel);
        mHeartRateTextView = cardView.findViewById(R.id.heartRate);
        mTotalDistanceTextView = cardView.findViewById(R.id.totalDistance);
        mControlPanel = new TrainerControlPanel(mainActivity, cardView, this, true);
        mCardView.setVisibility(View.GONE);
    }

    public void bind(BluetoothModel bluetoothModel) {
        BluetoothModel.IndoorBikeDataMeasurement indoorBikeDataMeasurement = bluetoothModel.mIndoorBikeDataMeasurement;

        if (indoorBikeDataMeasurement.mInstantaneousSpeed != null) {
            // Speed is multiplied by 3.6, the metres-per-second to kilometres-per-hour factor, so
            // 10.0 shows as 36.
            mSpeedTextView.setText(mActivity.getString(R.string.unit_speed, indoorBikeDataMeasurement.mInstantaneousSpeed * 3.6d));
        }
        else {
            mSpeedTextView.setText(R.string.not_available);
        }

        if (indoorBikeDataMeasurement.mInstantaneousPower != null) {
            mPowerTextView.setText(mActivity.getString(R.string.unit_watt, indoorBikeDataMeasurement.mInstantaneousPower));
        }
        else {
            mPowerTextView.setText(R.string.not_available);
        }

        if (indoorBikeDataMeasurement.mInstantaneousCadence != null) {
            mCadenceTextView.setText(mActivity.getString(R.string.unit_rpm, indoorBikeDataMeasurement.mInstantaneousCadence));
        }
        else {
            mCadenceTextView.setText(R.string.not_available);
        }

        if (indoorBikeDataMeasurement.mResistanceLevel != null) {
            mResistanceLevelTextView.setText(mActivity.getString(R.string.unit_batteryLevel, indoorBikeDataMeasurement.mResistanceLevel));
        }
        else {
            mResistanceLevelTextView.setText(R.string.not_available);
        }

        if (indoorBikeDataMeasurement.mHeartRate != null) {
            mHeartRateTextView.setText(mActivity.getString(R.string.unit_heartRate, indoorBikeDataMeasurement.mHeartRate));
        }
        else {
            mHeartRateTextView.setText(R.string.not_available);
        }

        if (indoorBikeDataMeasurement.mTotalDistance != null) {
            // Distance is divided by 1000, so 2500 becomes 2.5 in the unit_distance format.
            mTotalDistanceTextView.setText(mActivity.getString(R.string.unit_distance, indoorBikeDataMeasurement.mTotalDistance / 1000d));
        }
        else {
            mTotalDistanceTextView.setText(R.string.not_available);
        }

        bindTrainerControl(bluetoothModel);
    }

    private void bindTrainerControl(BluetoothModel bluetoothModel) {
        // Target setting feature bits: power target, resistance target, indoor bike simulation
        Long targets = bluetoothModel.mFitnessMachineFeatures.mTargetSettingFeatures;
        // When the features value is null, power and resistance control stay enabled but
        // simulation is disabled. Otherwise each follows its own bit; e.g. 0x000C enables the
        // first two and not simulation.
        boolean hasErgControl = targets == null || (targets & 0x0008L) != 0L;
        boolean hasResistanceControl = targets == null || (targets & 0x0004L) != 0L;
        boolean hasSimulationControl = targets != null && (targets & 0x2000L) != 0L;
        mControlPanel.setControlEnabled(hasErgControl, hasResistanceControl, hasSimulationControl);

        TrainerStatus status = mActivity.mTrainerStatus.getStatus();
        // If the shared trainer status says this device is being driven, the panel shows the mode
        // and target the app set. Otherwise it shows what the machine last reported, with mode 2
        // targets converted to a percentage.
        boolean isOurs = status.isDriving(true, mDeviceId);
        if (isOurs) {
            mControlPanel.bind(status.mMode, status.mTarget);
        } else {
            mControlPanel.bind(bluetoothModel.mTrainerControl.mMode, percentTarget(bluetoothModel.mTrainerControl));
        }
        mControlPanel.setStatusText(resolveControlStatus(bluetoothModel.mTrainerControl));
    }

    // In mode 2 the target is a resistance level (max 25.5) shown as a percentage
    private static Double percentTarget(BluetoothModel.TrainerControlState control) {
        // Example: mode 2 with target 12.75 returns 50.0; any other mode, or a null target,
        // returns the target unchanged.
        if (control.mTarget != null && control.mMode == 2) {
            return control.mTarget * 100.0 / 25.5;
        }
        return control.mTarget;
    }

    /**
     * Status text is chosen in priority order: a pending command shows the sending text, no
     * response yet gives an empty string, and only then is the last response read.
     */
    private String resolveControlStatus(BluetoothModel.TrainerControlState control) {
        if (control.mCommandPending)
            return mActivity.getString(R.string.trainerControl_sending);
        if (control.mLastResponseOp == null)
            return "";
        // Response to the request-control op code
        if (control.mLastResponseOp == 0) {
            // For a request-control response, result 1 reads as granted and 5 as not permitted;
            // every other code reads as failed.
            if (control.mLastResultCode == 1)
                return mActivity.getString(R.string.trainerControl_granted);
            if (control.mLastResultCode == 5)
                return mActivity.getString(R.string.trainerControl_notPermitted);
            return mActivity.getString(R.string.trainerControl_operationFailed);
        }

        // Responses to any other op code map result 1 to applied, 5 to not permitted, 2 to not
        // supported and 3 to invalid parameter; anything else reads as failed, and a null result
        // gives an empty string.
        Integer result = control.mLastResultCode;
        if (result == null)
            return "";
        switch (result) {
            case 1:
                return mActivity.getString(R.string.trainerControl_applied);
            case 5:
                return mActivity.getString(R.string.trainerControl_notPermitted);
            case 2:
                return mActivity.getString(R.string.trainerControl_opNotSupported);
            case 3:
                return mActivity.getString(R.string.trainerControl_invalidParameter);
            default:
                return mActivity.getString(R.string.trainerControl_operationFailed);
        }
    }

    /**
     * Host callback: the panel reports the mode and target here, and they go unchanged to the
     * activity together with this device's id.
     */
    @Override
    public void setTrainerControl(int mode, double target) {
        mActivity.setTrainerControl(true, mDeviceId, mode, target);
    }
}

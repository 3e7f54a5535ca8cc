/*
 * Shows live fitness equipment readings and a trainer control panel for one ANT+ device. bind
 * formats speed, power, cadence, heart rate and distance with unit strings and joins equipment
 * type and state into one line. It then passes the trainer control state to a TrainerControlPanel.
 * The panel calls back through the Host interface into setTrainerControl, which forwards the
 * request to the activity together with this card's device id. The card starts hidden, so its
 * owner has to make it visible.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.TrainerStatus;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusModel;
import no.fenvavex.android.bikecomputer.ui.externalDevices.TrainerControlPanel;

public class AntPlusFitnessEquipmentCard implements TrainerControlPanel.Host {
    public final MainActivity mActivity;
    public final CardView mCardView;

    // Measurements
    private final TextView mSpeedTextView;
    private final TextView mPowerTextView;

    private final TextView mCadenceTextView;
    private final TextView mHeartRateTextView;

    private final TextView mDistanceTextView;
    private final TextView mEquipmentStateTextView;

    /**
     * The panel is built with this card as its host, so user actions on it come back through
     * setTrainerControl.
     */
    private final TrainerControlPanel mControlPanel;
    /**
     * Identifies this device in both MainActivity.setTrainerControl and TrainerStatus.isDriving;
     * in both calls it is passed together with false.
     */
    private final long mDeviceId;

    public AntPlusFitnessEquipmentCard(MainActivity activity, CardView cardView, long deviceId) {
        mActivity = activity;
        mCardView = cardView;
        mDeviceId = deviceId;

        mSpeedTextView = (TextView)cardView.findViewById(R.id.speed);
        mPowerTextView = (TextView)cardView.findViewById(R.id.power);
        mCadenceTextView = (TextView)cardView.findViewById(R.id.cadence);
        mHeartRateTextView = (TextView)cardView.findViewById(R.id.heartRate);
        mDistanceTextView = (TextView)cardView.findViewById(R.id.distance);
        mEquipmentStateTextView = (TextView)cardView.findViewById(R.id.equipmentState);

        mControlPanel = new TrainerControlPanel(activity, cardView, this, true);

        // Hidden by default
        mCardView.setVisibility(View.GONE);
    }

    public void bind(AntPlusModel model) {

        // The model, its measurement, its trainer control state and the equipment type and state
        // must be non-null; only the single readings are null-checked.
        AntPlusModel.FitnessEquipmentMeasurement feMeasurement = model.mFitnessEquipmentMeasurement;

        if (feMeasurement.mSpeed != null) {
            // The speed is multiplied by 3.6, the m/s-to-km/h factor: 5 becomes 18.
            mSpeedTextView.setText(mActivity.getString(R.string.unit_speed, feMeasurement.mSpeed * 3.6));
        } else {
            mSpeedTextView.setText(R.string.not_available);
        }

        if (feMeasurement.mPower != null) {
            mPowerTextView.setText(mActivity.getString(R.string.unit_watt, feMeasurement.mPower));
        } else {
            mPowerTextView.setText(R.string.not_available);
        }

        if (feMeasurement.mCadence != null) {
            mCadenceTextView.setText(mActivity.getString(R.string.unit_rpm, feMeasurement.mCadence));
        } else {
            mCadenceTextView.setText(R.string.not_available);
        }

        if (feMeasurement.mHeartRate != null) {
            mHeartRateTextView.setText(mActivity.getString(R.string.unit_heartRate, feMeasurement.mHeartRate));
        } else {
            mHeartRateTextView.setText(R.string.not_available);
        }

        if (feMeasurement.mDistance != null) {
            // The distance is divided by 1000 before formatting, which is the metre-to-kilometre
            // step for a value in metres.
            mDistanceTextView.setText(mActivity.getString(R.string.unit_distance, feMeasurement.mDistance/1000));
        } else {
            mDistanceTextView.setText(R.string.not_available);
        }


        mEquipmentStateTextView.setText(resolveEquipmentState(feMeasurement.mEquipmentType, feMeasurement.mEquipmentState));

        this.bindTrainerControl(model.mTrainerControl);
    }

    private void bindTrainerControl(AntPlusModel.TrainerControlState trainerControl) {

        // A single flag turns all three controls on or off together.
        mControlPanel.setControlEnabled(
                trainerControl.mTrainerMethodsAvailable,
                trainerControl.mTrainerMethodsAvailable,
                trainerControl.mTrainerMethodsAvailable);

        TrainerStatus status =
                mActivity.mTrainerStatus.getStatus();

        boolean isDriving = status.isDriving(false, this.mDeviceId);

        // While this device is driven through the trainer status, reflect that
        // state in the panel instead of the device specific trainer control.
        if (isDriving) {
            mControlPanel.bind(status.mMode, status.mTarget);
        } else {
            mControlPanel.bind(
                    trainerControl.mMode,
                    trainerControl.mTarget);
        }

        // The status text always comes from the device's own trainer control state, even when mode
        // and target come from the shared trainer status.
        mControlPanel.setStatusText(resolveControlStatus(trainerControl));
    }

    /**
     * Checks in a fixed order. A pending command comes first, then failed request statuses, then
     * the last command status, then a successful request, and otherwise the result is empty.
     * Example: a successful request with command status PENDING shows the pending text, because
     * the command status is checked before request success. A FAIL_NO_PERMISSION request outranks
     * any command status.
     */
    private String resolveControlStatus(AntPlusModel.TrainerControlState state) {

        if (state.mCommandPending) {
            return mActivity.getString(R.string.trainerControl_sending);
        }

        if (state.mLastRequestStatus != null) {

            RequestStatus requestStatus =
                    RequestStatus.getValueFromInt(state.mLastRequestStatus);

            if (requestStatus == RequestStatus.FAIL_NO_PERMISSION) {
                return mActivity.getString(R.string.trainerControl_notPermitted);
            }

            if (requestStatus == RequestStatus.FAIL_NOT_SUPPORTED) {
                return mActivity.getString(R.string.trainerControl_opNotSupported);
            }

            if (requestStatus == RequestStatus.FAIL_BAD_PARAMS) {
                return mActivity.getString(R.string.trainerControl_invalidParameter);
            }

            // SUCCESS and UNRECOGNIZED fall through here, so the command status can decide the
            // text.
            if (requestStatus != RequestStatus.SUCCESS && requestStatus != RequestStatus.UNRECOGNIZED) {
                return mActivity.getString(R.string.trainerControl_operationFailed);
            }
        }

        if (state.mLastCommandStatus != null) {

            AntPlusFitnessEquipmentPcc.CommandStatus.Status commandStatus =
                    AntPlusFitnessEquipmentPcc.CommandStatus.Status.getValueFromInt(state.mLastCommandStatus);

            // Command statuses without a case fall through to the later request-success check.
            switch (commandStatus) {
                case PASS: return mActivity.getString(R.string.trainerControl_applied);
                case PENDING: return mActivity.getString(R.string.trainerControl_pending);
                case NOT_SUPPORTED: return mActivity.getString(R.string.trainerControl_opNotSupported);
                case REJECTED:
                case FAIL: return mActivity.getString(R.string.trainerControl_operationFailed);
            }
        }

        if (state.mLastRequestStatus != null) {

            RequestStatus requestStatus =
                    RequestStatus.getValueFromInt(state.mLastRequestStatus);

            if (requestStatus == RequestStatus.SUCCESS) {
                return mActivity.getString(R.string.trainerControl_applied);
            }
        }

        // The empty string leaves the panel's status text blank when nothing is known.
        return "";
    }

    private String resolveEquipmentState(
            AntPlusFitnessEquipmentPcc.EquipmentType equipmentType,
            AntPlusFitnessEquipmentPcc.EquipmentState state) {

        String stateText = "";
        // States without a case show the unknown text.
        switch (state) {
            case ASLEEP_OFF:
                stateText = mActivity.getString(R.string.feEquipmentState_asleepOff);
                break;

            case READY:
                stateText = mActivity.getString(R.string.feEquipmentState_ready);
                break;

            case IN_USE:
                stateText = mActivity.getString(R.string.feEquipmentState_inUse);
                break;

            case FINISHED_PAUSED:
                stateText = mActivity.getString(R.string.feEquipmentState_finishedPaused);
                break;

            default:
                stateText = mActivity.getString(R.string.unknown);
                break;
        }

        String equipmentTypeText = resolveEquipmentType(equipmentType);

        // Example: a known type gives "Trainer - In use"; a type with no label gives the state
        // text alone.
        if (TextUtils.isEmpty(equipmentTypeText)) {
            return stateText;
        }

        return equipmentTypeText + " - " + stateText;
    }

    private String resolveEquipmentType(AntPlusFitnessEquipmentPcc.EquipmentType equipmentType) {

        switch (equipmentType) {
            case BIKE:
                return mActivity.getString(R.string.feEquipmentType_bike);
            case ELLIPTICAL:
                return mActivity.getString(R.string.feEquipmentType_elliptical);
            case NORDICSKIER:
                return mActivity.getString(R.string.feEquipmentType_nordicskier);
            case GENERAL:
                return mActivity.getString(R.string.feEquipmentType_general);
            case CLIMBER:
                return mActivity.getString(R.string.feEquipmentType_climber);
            case ROWER:
                return mActivity.getString(R.string.feEquipmentType_rower);
            case TRAINER:
                return mActivity.getString(R.string.feEquipmentType_trainer);
            case TREADMILL:
                return mActivity.getString(R.string.feEquipmentType_treadmill);
        }

        // Types without a case return empty, so resolveEquipmentState shows the state only.
        return "";
    }

    /**
     * Host callback from the panel. It forwards the chosen mode and value to the activity, tagged
     * with this card's device id.
     */
    @Override
    public void setTrainerControl(int mode, double value) {
        this.mActivity.setTrainerControl(false, this.mDeviceId, mode, value);
    }
}

package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plugin library's AntPlusFitnessEquipmentPcc (not served by any registry):
 * a smart trainer (FE-C) that sends the settings values speed (m/s, the distance counted from it), heartRate,
 * cadence and power, the type from equipmentType (the EquipmentType number, a trainer when not
 * given) and the state IN_USE. The requests are granted and kept on the SimulatedDevice; a set
 * target power is what the trainer reports as its power from then on.
 */
public class AntPlusFitnessEquipmentPcc extends AntPlusCommonPcc {
    public enum HeartRateDataSource {
        UNKNOWN
    }

    public enum EquipmentType {
        UNRECOGNIZED(-1), GENERAL(0), TREADMILL(1), ELLIPTICAL(2), BIKE(3), ROWER(4), CLIMBER(5), NORDICSKIER(6), TRAINER(7);

        private final int mIntValue;

        EquipmentType(int intValue) {
            mIntValue = intValue;
        }

        public int getIntValue() {
            return mIntValue;
        }

        public static EquipmentType getValueFromInt(int intValue) {
            for (EquipmentType value : values()) {
                if (value.mIntValue == intValue)
                    return value;
            }
            return UNRECOGNIZED;
        }
    }

    public enum EquipmentState {
        UNRECOGNIZED(-1), ASLEEP_OFF(0), READY(1), IN_USE(2), FINISHED_PAUSED(3);

        private final int mIntValue;

        EquipmentState(int intValue) {
            mIntValue = intValue;
        }

        public int getIntValue() {
            return mIntValue;
        }

        public static EquipmentState getValueFromInt(int intValue) {
            for (EquipmentState value : values()) {
                if (value.mIntValue == intValue)
                    return value;
            }
            return UNRECOGNIZED;
        }
    }

    public interface IGeneralFitnessEquipmentDataReceiver {
        void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime, long cumulativeDistance,
                BigDecimal instantaneousSpeed, boolean virtualInstantaneousSpeed, int instantaneousHeartRate, HeartRateDataSource heartRateDataSource);
    }

    public interface IRawTrainerDataReceiver {
        void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount, int instantaneousCadence,
                int instantaneousPower, long accumulatedPower);
    }

    public interface IFitnessEquipmentStateReceiver {
        void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags, EquipmentType equipmentType, EquipmentState equipmentState);
    }

    public interface ICommandStatusReceiver {
        void onNewCommandStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, CommandStatus commandStatus);
    }

    public static class CommandStatus {
        public enum Status {
            UNRECOGNIZED(-1), PASS(0), FAIL(1), NOT_SUPPORTED(2), REJECTED(3), PENDING(4);

            private final int mIntValue;

            Status(int intValue) {
                mIntValue = intValue;
            }

            public int getIntValue() {
                return mIntValue;
            }

            public static Status getValueFromInt(int intValue) {
                for (Status value : values()) {
                    if (value.mIntValue == intValue)
                        return value;
                }
                return UNRECOGNIZED;
            }
        }

        public Status status;
    }

    public static class UserConfiguration {
        public BigDecimal userWeight;
        public BigDecimal bicycleWeight;
        public BigDecimal bicycleWheelDiameter;
        public BigDecimal gearRatio;
    }

    /** The control requests of a fitness bike. */
    public class BikeMethods {
        public boolean requestSetBasicResistance(BigDecimal totalResistancePercent, IRequestFinishedReceiver receiver) {
            mDevice.mBasicResistance = totalResistancePercent;
            mDevice.mTargetPower = null;
            mDevice.mTrackGrade = null;
            return applied(receiver);
        }

        /**
         * rollingResistanceCoefficient is dropped in this stub, whereas the real plugin sends it
         * to the trainer along with the grade.
         */
        public boolean requestSetTrackResistance(BigDecimal grade, BigDecimal rollingResistanceCoefficient, IRequestFinishedReceiver receiver) {
            mDevice.mTrackGrade = grade;
            mDevice.mTargetPower = null;
            mDevice.mBasicResistance = null;
            return applied(receiver);
        }

        public boolean requestSetTargetPower(BigDecimal watts, IRequestFinishedReceiver receiver) {
            mDevice.mTargetPower = watts;
            mDevice.mBasicResistance = null;
            mDevice.mTrackGrade = null;
            return applied(receiver);
        }
    }

    /** The control requests of a trainer, and its own pages. */
    public class TrainerMethods extends BikeMethods {
        public void subscribeRawTrainerDataEvent(IRawTrainerDataReceiver receiver) {
            mRawTrainerDataReceiver = receiver;
        }

        public void subscribeCommandStatusEvent(ICommandStatusReceiver receiver) {
            mCommandStatusReceiver = receiver;
        }
    }

    private IGeneralFitnessEquipmentDataReceiver mGeneralDataReceiver;
    private IRawTrainerDataReceiver mRawTrainerDataReceiver;
    private ICommandStatusReceiver mCommandStatusReceiver;
    private IFitnessEquipmentStateReceiver mStateReceiver;
    private long mEventCount;
    private long mAccumulatedPower;
    private double mSeconds;

    public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewOpenAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver,
            IFitnessEquipmentStateReceiver fitnessEquipmentStateReceiver) {
        // context and searchProximityThreshold go unused in this stub, whereas the real plugin
        // needs the context to reach its service and uses the threshold to search only nearby
        // devices.
        AntPlusFitnessEquipmentPcc pcc = new AntPlusFitnessEquipmentPcc();
        pcc.mStateReceiver = fitnessEquipmentStateReceiver;
        return requestAccess(pcc, DeviceType.FITNESS_EQUIPMENT, antDeviceNumber, resultReceiver, stateReceiver);
    }

    private EquipmentType equipmentType() {
        return EquipmentType.getValueFromInt(intValue("equipmentType", EquipmentType.TRAINER.getIntValue()));
    }

    public TrainerMethods getTrainerMethods() {
        return equipmentType() == EquipmentType.TRAINER ? new TrainerMethods() : null;
    }

    public BikeMethods getBikeMethods() {
        return equipmentType() == EquipmentType.BIKE ? new BikeMethods() : null;
    }

    public void subscribeGeneralFitnessEquipmentDataEvent(IGeneralFitnessEquipmentDataReceiver receiver) {
        mGeneralDataReceiver = receiver;
    }

    public boolean requestSetUserConfiguration(UserConfiguration userConfiguration, IRequestFinishedReceiver receiver) {
        // Only the user weight is kept, whereas the real plugin sends the bicycle weight, wheel
        // diameter and gear ratio to the equipment too.
        mDevice.mUserWeight = userConfiguration.userWeight;
        return finishRequest(receiver);
    }

    /**
     * Every control request is granted at once with a PASS status in this stub, whereas a real
     * trainer's command status can also come back as FAIL, NOT_SUPPORTED, REJECTED or PENDING.
     */
    private boolean applied(IRequestFinishedReceiver receiver) {
        finishRequest(receiver);
        mHandler.post(() -> {
            if (mCommandStatusReceiver == null)
                return;
            CommandStatus commandStatus = new CommandStatus();
            commandStatus.status = CommandStatus.Status.PASS;
            mCommandStatusReceiver.onNewCommandStatus(System.currentTimeMillis(), NO_FLAGS, commandStatus);
        });
        return true;
    }

    @Override
    protected void sendValues(long timestamp) {
        super.sendValues(timestamp);
        mSeconds += 1;
        if (mStateReceiver != null)
            mStateReceiver.onNewFitnessEquipmentState(timestamp, NO_FLAGS, equipmentType(), EquipmentState.IN_USE);
        if (mGeneralDataReceiver != null) {
            Double speed = mDevice.value("speed");
            // Distance is the current speed times the tick count, so 5 m/s after 10 ticks gives
            // 50, whereas the real equipment reports its own accumulated distance.
            long distance = speed == null ? -1 : (long) (speed * mSeconds);
            mGeneralDataReceiver.onNewGeneralFitnessEquipmentData(timestamp, NO_FLAGS, BigDecimal.valueOf(mSeconds), distance,
                    speed == null ? null : BigDecimal.valueOf(speed), false, intValue("heartRate", -1), HeartRateDataSource.UNKNOWN);
        }
        if (mRawTrainerDataReceiver != null) {
            int power = mDevice.mTargetPower != null ? mDevice.mTargetPower.intValue() : intValue("power", -1);
            mAccumulatedPower += Math.max(power, 0);
            mRawTrainerDataReceiver.onNewRawTrainerData(timestamp, NO_FLAGS, ++mEventCount, intValue("cadence", -1), power, mAccumulatedPower);
        }
    }
}

/*
 * Holds a snapshot of one ANT+ device: its identity, connection state, a timestamp and nested
 * holders for device information, battery, speed and cadence, power, fitness equipment and trainer
 * control readings. The holders are final and created with the model, so code can fill in their
 * fields without null checks on the holders themselves. Most readings are boxed and stay null
 * until set. Implementing Parcelable lets the whole snapshot be flattened into a Parcel and
 * rebuilt elsewhere, which requires writeToParcel and the Parcel constructor to visit every value
 * in the same order with matching types.
 */
package no.fenvavex.android.bikecomputer.antPlus;

import android.os.Parcel;
import android.os.Parcelable;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

/**
 * An AntPlusModel is a copy of a specific device state at a given time,
 * ie. you may hold references to this object, but it might not be up to date
 */
public class AntPlusModel implements Parcelable {

    /**
     * Fixed at construction; mDeviceType must be non-null because writeToParcel calls getIntValue
     * on it.
     */
    final public DeviceType mDeviceType;
    final public int mDeviceNumber;
    /**
     * Starts as CLOSED so a model that never connected still has a state that can be parceled.
     */
    public DeviceState mDeviceState = DeviceState.CLOSED;
    public long mTimestamp;

    final public DeviceInformation mDeviceInformation = new DeviceInformation();
    final public BatteryMeasurement mBatteryMeasurement = new BatteryMeasurement();
    final public CyclingSpeedAndCadenceMeasurement mCyclingSpeedAndCadenceMeasurement = new CyclingSpeedAndCadenceMeasurement();
    final public CyclingPowerMeasurement mCyclingPowerMeasurement = new CyclingPowerMeasurement();
    final public FitnessEquipmentMeasurement mFitnessEquipmentMeasurement = new FitnessEquipmentMeasurement();

    final public TrainerControlState mTrainerControl = new TrainerControlState();

    /**
     * Heart rate is kept here and separately in the fitness equipment holder; the two are parceled
     * independently.
     */
    public Integer mHeartRate;


    public AntPlusModel(DeviceType deviceType, int deviceNumber) {
        mDeviceType = deviceType;
        mDeviceNumber = deviceNumber;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Enums travel as their int values and are rebuilt with getValueFromInt; a null enum here
        // would throw.
        out.writeInt(mDeviceType.getIntValue());
        out.writeInt(mDeviceNumber);
        out.writeInt(mDeviceState.getIntValue());
        out.writeLong(mTimestamp);

        // writeValue tags each value with its type, so a null boxed field survives the round trip
        // as null instead of becoming zero.
        out.writeValue(mDeviceInformation.mManufacturerId);
        out.writeValue(mDeviceInformation.mSerialNumber);
        out.writeValue(mDeviceInformation.mHardwareRevision);
        out.writeValue(mDeviceInformation.mSoftwareVersion);
        out.writeValue(mDeviceInformation.mModelNumber);

        out.writeValue(mHeartRate);

        out.writeInt(mBatteryMeasurement.mStatus.getIntValue());
        out.writeValue(mBatteryMeasurement.mVoltage);
        out.writeValue(mBatteryMeasurement.mOperatingTime);

        // The order here is wheel revolutions, wheel distance, then crank revolutions, which
        // differs from the field declaration order; the reader follows this write order, not the
        // declarations.
        out.writeValue(mCyclingSpeedAndCadenceMeasurement.mWheelRevolutions);
        out.writeValue(mCyclingSpeedAndCadenceMeasurement.mWheelDistance);
        out.writeValue(mCyclingSpeedAndCadenceMeasurement.mCrankRevolutions);

        out.writeValue(mCyclingPowerMeasurement.mPower);
        out.writeValue(mCyclingPowerMeasurement.mPedalPowerBalance);
        out.writeValue(mCyclingPowerMeasurement.mAccumulatedTorque);
        out.writeValue(mCyclingPowerMeasurement.mCrankRevolutions);
        out.writeValue(mCyclingPowerMeasurement.mWheelRevolutions);
        out.writeValue(mCyclingPowerMeasurement.mWheelDistance);

        out.writeValue(mFitnessEquipmentMeasurement.mSpeed);
        out.writeValue(mFitnessEquipmentMeasurement.mPower);
        out.writeValue(mFitnessEquipmentMeasurement.mCadence);
        out.writeValue(mFitnessEquipmentMeasurement.mDistance);
        out.writeValue(mFitnessEquipmentMeasurement.mHeartRate);
        out.writeInt(mFitnessEquipmentMeasurement.mEquipmentType.getIntValue());
        out.writeInt(mFitnessEquipmentMeasurement.mEquipmentState.getIntValue());

        out.writeInt(mTrainerControl.mMode);
        out.writeValue(mTrainerControl.mTarget);
        // Booleans are written as 1 or 0 and read back as true for any non-zero int.
        out.writeInt(mTrainerControl.mTrainerMethodsAvailable ? 1 : 0);
        out.writeValue(mTrainerControl.mLastRequestStatus);
        out.writeValue(mTrainerControl.mLastCommandStatus);
        out.writeLong(mTrainerControl.mStatusTimestamp);
        out.writeInt(mTrainerControl.mCommandPending ? 1 : 0);
    }

    public AntPlusModel(Parcel in) {
        // Reads mirror writeToParcel one to one. Adding, removing or reordering a value on only
        // one side shifts every later read and corrupts or breaks the rebuild.
        mDeviceType = DeviceType.getValueFromInt(in.readInt());
        mDeviceNumber = in.readInt();
        mDeviceState = DeviceState.getValueFromInt(in.readInt());
        mTimestamp = in.readLong();
        // A null class loader is enough because only boxed primitives were written. Each cast must
        // match the type written; for example, a Double read into an Integer field would throw
        // ClassCastException.
        mDeviceInformation.mManufacturerId = (Integer) in.readValue(null);
        mDeviceInformation.mSerialNumber = (Integer) in.readValue(null);
        mDeviceInformation.mHardwareRevision = (Integer) in.readValue(null);
        mDeviceInformation.mSoftwareVersion = (Integer) in.readValue(null);
        mDeviceInformation.mModelNumber = (Integer) in.readValue(null);
        mHeartRate = (Integer) in.readValue(null);
        mBatteryMeasurement.mStatus = BatteryStatus.getValueFromInt(in.readInt());
        mBatteryMeasurement.mVoltage = (Double) in.readValue(null);
        mBatteryMeasurement.mOperatingTime = (Long) in.readValue(null);
        mCyclingSpeedAndCadenceMeasurement.mWheelRevolutions = (Double) in.readValue(null);
        mCyclingSpeedAndCadenceMeasurement.mWheelDistance = (Double) in.readValue(null);
        mCyclingSpeedAndCadenceMeasurement.mCrankRevolutions = (Double) in.readValue(null);
        mCyclingPowerMeasurement.mPower = (Double) in.readValue(null);
        mCyclingPowerMeasurement.mPedalPowerBalance = (Double) in.readValue(null);
        mCyclingPowerMeasurement.mAccumulatedTorque = (Double) in.readValue(null);
        mCyclingPowerMeasurement.mCrankRevolutions = (Double) in.readValue(null);
        mCyclingPowerMeasurement.mWheelRevolutions = (Double) in.readValue(null);
        mCyclingPowerMeasurement.mWheelDistance = (Double) in.readValue(null);
        mFitnessEquipmentMeasurement.mSpeed = (Double) in.readValue(null);
        mFitnessEquipmentMeasurement.mPower = (Double) in.readValue(null);
        mFitnessEquipmentMeasurement.mCadence = (Double) in.readValue(null);
        mFitnessEquipmentMeasurement.mDistance = (Double) in.readValue(null);
        mFitnessEquipmentMeasurement.mHeartRate = (Integer) in.readValue(null);
        mFitnessEquipmentMeasurement.mEquipmentType = AntPlusFitnessEquipmentPcc.EquipmentType.getValueFromInt(in.readInt());
        mFitnessEquipmentMeasurement.mEquipmentState = AntPlusFitnessEquipmentPcc.EquipmentState.getValueFromInt(in.readInt());
        mTrainerControl.mMode = in.readInt();
        mTrainerControl.mTarget = (Double) in.readValue(null);
        mTrainerControl.mTrainerMethodsAvailable = in.readInt() != 0;
        mTrainerControl.mLastRequestStatus = (Integer) in.readValue(null);
        mTrainerControl.mLastCommandStatus = (Integer) in.readValue(null);
        mTrainerControl.mStatusTimestamp = in.readLong();
        mTrainerControl.mCommandPending = in.readInt() != 0;
    }

    /**
     * Required by Parcelable; Android looks up this static field by name to rebuild single models
     * or arrays of them from a parcel.
     */
    public static final Parcelable.Creator<AntPlusModel> CREATOR = new Parcelable.Creator<AntPlusModel>() {
        public AntPlusModel createFromParcel(Parcel in) {
            return new AntPlusModel(in);
        }

        public AntPlusModel[] newArray(int size) {
            return new AntPlusModel[size];
        }
    };

    public static class DeviceInformation {
        public Integer mManufacturerId;
        public Integer mSerialNumber;
        public Integer mHardwareRevision;
        public Integer mSoftwareVersion;
        public Integer mModelNumber;
    }

    public static class BatteryMeasurement {
        /**
         * Defaults to INVALID so the status is non-null for parceling before any battery data is
         * set.
         */
        public BatteryStatus mStatus = BatteryStatus.INVALID;
        public Double mVoltage;
        public Long mOperatingTime;
    }

    public static class CyclingSpeedAndCadenceMeasurement {
        public Double mWheelRevolutions;
        public Double mCrankRevolutions;
        public Double mWheelDistance;
    }

    public static class CyclingPowerMeasurement {
        public Double mPower;
        public Double mPedalPowerBalance;
        public Double mAccumulatedTorque;
        public Double mCrankRevolutions;
        public Double mWheelRevolutions;
        public Double mWheelDistance;
    }

    public static class FitnessEquipmentMeasurement {
        /**
         * Both start as UNRECOGNIZED so they can be parceled before the equipment's type or state
         * is set.
         */
        public AntPlusFitnessEquipmentPcc.EquipmentType mEquipmentType = AntPlusFitnessEquipmentPcc.EquipmentType.UNRECOGNIZED;
        public AntPlusFitnessEquipmentPcc.EquipmentState mEquipmentState = AntPlusFitnessEquipmentPcc.EquipmentState.UNRECOGNIZED;
        public Double mPower;
        public Double mCadence;
        public Double mSpeed;
        public Double mDistance;
        public Integer mHeartRate;
    }

    public static class TrainerControlState {
        /**
         * A plain int starting at 0, so unlike mTarget it is never null.
         */
        public int mMode = 0;
        public Double mTarget; // trainer target

        // status flags
        public boolean mTrainerMethodsAvailable;
        public Integer mLastRequestStatus;
        public Integer mLastCommandStatus;
        /**
         * A plain long, so it is zero until set and is parceled with writeLong rather than
         * writeValue.
         */
        public long mStatusTimestamp;
        public boolean mCommandPending;
    }

}

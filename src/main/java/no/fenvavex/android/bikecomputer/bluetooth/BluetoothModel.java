/*
 * Holds everything the app knows about one Bluetooth LE sensor or trainer, keyed by its address,
 * and lets it cross Android component boundaries as a Parcelable. Flat fields cover identity, bond
 * and connection state, heart rate and battery. Nested holder objects group the values of each
 * measurement kind and of trainer control. The Parcel constructor and writeToParcel form one fixed
 * sequence of reads and writes. The two must be changed together in the same order, or every later
 * field is read from the wrong position.
 */
package no.fenvavex.android.bikecomputer.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class BluetoothModel implements Parcelable {

    /**
     * Final and set only by the constructors. It is the first value in the parcel, so it is read
     * back before any other field.
     */
    public final String mDeviceAddress;
    /**
     * Starts as BOND_NONE until a caller stores the device's real bond state.
     */
    public int mBondState = BluetoothDevice.BOND_NONE;
    public int mConnectionState = 0;
    public long mTimestamp;
    public String mDeviceName;
    /**
     * Boxed so that null can mean no reading yet. writeValue and readValue carry that null through
     * the parcel, which writeInt could not.
     */
    public Integer mHeartRate;
    public Integer mBatteryLevel;
    public int mBodySensorLocation = 0;
    public int mSensorLocation = 0;
    public int mAppearance;
    /**
     * Not written to the parcel, so a model rebuilt from a parcel has this null.
     */
    public UUID[] mServices;

    /**
     * The int counters begin at 0 and the Double results stay null until set. The same split
     * applies to the speed and cadence holder below.
     */
    public static class CyclingPowerMeasurement {
        public int mLastCumulativeCrankRevolutions = 0;
        public int mLastCrankEventTime = 0;
        public int mLastCumulativeWheelRevolutions = 0;
        public int mLastWheelEventTime = 0;
        public Double mPower;
        public Double mPedalPowerBalance;
        public Double mAccumulatedTorque;
        public Double mCadence;
        public Double mWheelRevolutions;
    }
    /**
     * Each holder is final and created with the model, so callers can write into it directly
     * without a null check; only its fields change.
     */
    public final CyclingPowerMeasurement mCyclingPowerMeasurement = new CyclingPowerMeasurement();

    public static class CyclingSpeedAndCadenceMeasurement {
        public int mLastCumulativeCrankRevolutions = 0;
        public int mLastCrankEventTime = 0;
        public int mLastCumulativeWheelRevolutions = 0;
        public int  mLastWheelEventTime = 0;
        public Double mCadence;
        public Double mWheelRevolutions;
    }
    public final CyclingSpeedAndCadenceMeasurement mCyclingSpeedAndCadenceMeasurement = new CyclingSpeedAndCadenceMeasurement();

    public static class IndoorBikeDataMeasurement {
        public Double mInstantaneousSpeed;
        public Double mAverageSpeed;
        public Double mInstantaneousCadence;
        public Double mAverageCadence;
        public Double mTotalDistance;
        public Integer mResistanceLevel;
        public Double mInstantaneousPower;
        public Double mAveragePower;
        public Integer mHeartRate;
    }
    public final IndoorBikeDataMeasurement mIndoorBikeDataMeasurement = new IndoorBikeDataMeasurement();

    public static class FitnessMachineFeatures {
        public Long mMachineFeatures;
        public Long mTargetSettingFeatures;
    }
    /**
     * Neither this holder nor the device information holder below is written to the parcel, so
     * after a round trip their fields are back to null.
     */
    public final FitnessMachineFeatures mFitnessMachineFeatures = new FitnessMachineFeatures();

    /**
     * Mixes primitives with defaults (mode 0, both flags false) and boxed values that stay null
     * until a response or target is known.
     */
    public static class TrainerControlState {
        public int mMode = 0;
        public Double mTarget;
        public boolean mControlGranted = false;
        public Integer mLastResponseOp;
        public Integer mLastResultCode;
        public long   mResponseTimestamp;
        public boolean mCommandPending = false;
    }

    public final TrainerControlState mTrainerControl = new TrainerControlState();

    public static class DeviceInformation {
        public String mManufacturerName;
        public String mModelNumber;
        public String mSerialNumber;
        public String mHardwareRevision;
        public String mFirmwareRevision;
        public String mSoftwareRevision;
    }
    public final DeviceInformation mDeviceInformation = new DeviceInformation();

    /**
     * Creates a model with only the address set; every other field keeps its default until filled
     * in.
     */
    public BluetoothModel(String deviceAddress) {
        this.mDeviceAddress = deviceAddress;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. The Parcel carries no field
     * names, so a mismatch in order or type shifts all later reads.
     */
    public BluetoothModel(Parcel in) {
        this.mDeviceAddress = in.readString();
        this.mBondState = in.readInt();
        this.mConnectionState = in.readInt();
        this.mTimestamp = in.readLong();
        this.mBodySensorLocation = in.readInt();
        this.mSensorLocation = in.readInt();
        this.mAppearance = in.readInt();
        // A null class loader is enough here because readValue decodes boxed Integer and Double
        // itself. The cast yields null when null was written.
        this.mHeartRate = (Integer) in.readValue(null);
        this.mBatteryLevel = (Integer) in.readValue(null);
        this.mDeviceName = in.readString();

        this.mCyclingPowerMeasurement.mLastCumulativeCrankRevolutions = in.readInt();
        this.mCyclingPowerMeasurement.mLastCrankEventTime = in.readInt();
        this.mCyclingPowerMeasurement.mLastCumulativeWheelRevolutions = in.readInt();
        this.mCyclingPowerMeasurement.mLastWheelEventTime = in.readInt();
        this.mCyclingPowerMeasurement.mPower = (Double) in.readValue(null);
        this.mCyclingPowerMeasurement.mPedalPowerBalance = (Double) in.readValue(null);
        this.mCyclingPowerMeasurement.mAccumulatedTorque =  (Double) in.readValue(null);
        this.mCyclingPowerMeasurement.mCadence = (Double) in.readValue(null);
        this.mCyclingPowerMeasurement.mWheelRevolutions = (Double) in.readValue(null);

        this.mCyclingSpeedAndCadenceMeasurement.mLastCumulativeCrankRevolutions = in.readInt();
        this.mCyclingSpeedAndCadenceMeasurement.mLastCrankEventTime = in.readInt();
        this.mCyclingSpeedAndCadenceMeasurement.mLastCumulativeWheelRevolutions = in.readInt();
        this.mCyclingSpeedAndCadenceMeasurement.mLastWheelEventTime = in.readInt();
        this.mCyclingSpeedAndCadenceMeasurement.mCadence = (Double) in.readValue(null);
        this.mCyclingSpeedAndCadenceMeasurement.mWheelRevolutions = (Double) in.readValue(null);

        this.mIndoorBikeDataMeasurement.mInstantaneousSpeed = (Double) in.readValue(null);
        this.mIndoorBikeDataMeasurement.mAverageSpeed = (Double) in.readValue(null);
        this.mIndoorBikeDataMeasurement.mInstantaneousCadence = (Double) in.readValue(null);
        this.mIndoorBikeDataMeasurement.mAverageCadence = (Double) in.readValue(null);
        this.mIndoorBikeDataMeasurement.mTotalDistance = (Double) in.readValue(null);
        this.mIndoorBikeDataMeasurement.mResistanceLevel = (Integer) in.readValue(null);
        this.mIndoorBikeDataMeasurement.mInstantaneousPower = (Double) in.readValue(null);
        this.mIndoorBikeDataMeasurement.mAveragePower = (Double) in.readValue(null);
        this.mIndoorBikeDataMeasurement.mHeartRate = (Integer) in.readValue(null);

        this.mTrainerControl.mMode = in.readInt();
        this.mTrainerControl.mTarget = (Double) in.readValue(null);
        // Booleans travel as an int, 1 for true and 0 for false, so any non-zero value reads back
        // as true.
        this.mTrainerControl.mControlGranted = in.readInt() != 0;
        this.mTrainerControl.mLastResponseOp = (Integer) in.readValue(null);
        this.mTrainerControl.mLastResultCode = (Integer) in.readValue(null);
        this.mTrainerControl.mResponseTimestamp = in.readLong();
        this.mTrainerControl.mCommandPending = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order written here: address, bond, connection, timestamp, the two locations, appearance,
        // heart rate, battery and name. Then come each measurement holder and finally trainer
        // control.
        out.writeString(mDeviceAddress);
        out.writeInt(mBondState);
        out.writeInt(mConnectionState);
        out.writeLong(mTimestamp);
        out.writeInt(mBodySensorLocation);
        out.writeInt(mSensorLocation);
        out.writeInt(mAppearance);
        out.writeValue(mHeartRate);
        out.writeValue(mBatteryLevel);
        out.writeString(mDeviceName);

        out.writeInt(mCyclingPowerMeasurement.mLastCumulativeCrankRevolutions);
        out.writeInt(mCyclingPowerMeasurement.mLastCrankEventTime);
        out.writeInt(mCyclingPowerMeasurement.mLastCumulativeWheelRevolutions);
        out.writeInt(mCyclingPowerMeasurement.mLastWheelEventTime);
        out.writeValue(mCyclingPowerMeasurement.mPower);
        out.writeValue(mCyclingPowerMeasurement.mPedalPowerBalance);
        out.writeValue(mCyclingPowerMeasurement.mAccumulatedTorque);
        out.writeValue(mCyclingPowerMeasurement.mCadence);
        out.writeValue(mCyclingPowerMeasurement.mWheelRevolutions);

        out.writeInt(mCyclingSpeedAndCadenceMeasurement.mLastCumulativeCrankRevolutions);
        out.writeInt(mCyclingSpeedAndCadenceMeasurement.mLastCrankEventTime);
        out.writeInt(mCyclingSpeedAndCadenceMeasurement.mLastCumulativeWheelRevolutions);
        out.writeInt(mCyclingSpeedAndCadenceMeasurement.mLastWheelEventTime);
        out.writeValue(mCyclingSpeedAndCadenceMeasurement.mCadence);
        out.writeValue(mCyclingSpeedAndCadenceMeasurement.mWheelRevolutions);

        out.writeValue(mIndoorBikeDataMeasurement.mInstantaneousSpeed);
        out.writeValue(mIndoorBikeDataMeasurement.mAverageSpeed);
        out.writeValue(mIndoorBikeDataMeasurement.mInstantaneousCadence);
        out.writeValue(mIndoorBikeDataMeasurement.mAverageCadence);
        out.writeValue(mIndoorBikeDataMeasurement.mTotalDistance);
        out.writeValue(mIndoorBikeDataMeasurement.mResistanceLevel);
        out.writeValue(mIndoorBikeDataMeasurement.mInstantaneousPower);
        out.writeValue(mIndoorBikeDataMeasurement.mAveragePower);
        out.writeValue(mIndoorBikeDataMeasurement.mHeartRate);

        out.writeInt(mTrainerControl.mMode);
        out.writeValue(mTrainerControl.mTarget);
        // The flag is stored as 1 or 0 to match the != 0 test in the constructor.
        out.writeInt(mTrainerControl.mControlGranted ? 1 : 0);
        out.writeValue(mTrainerControl.mLastResponseOp);
        out.writeValue(mTrainerControl.mLastResultCode);
        out.writeLong(mTrainerControl.mResponseTimestamp);
        out.writeInt(mTrainerControl.mCommandPending ? 1 : 0);
    }

    /**
     * Required by the Parcelable contract. The framework calls createFromParcel to rebuild a model
     * and newArray when it needs a typed array.
     */
    public static final Creator<BluetoothModel> CREATOR =
            new Creator<>() {
                @Override
                public BluetoothModel createFromParcel(Parcel in) {
                    return new BluetoothModel(in);
                }

                @Override
                public BluetoothModel[] newArray(int size) {
                    return new BluetoothModel[size];
                }
            };

}

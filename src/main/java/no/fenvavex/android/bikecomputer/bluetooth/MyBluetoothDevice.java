/*
 * Binds one stored Bluetooth device record to a BluetoothReader and turns the reader's callbacks
 * into database updates, toasts and sensor fusion inputs. The constructor subscribes this object
 * to the reader, and dispose removes the subscription. Connection and service discovery callbacks
 * refresh the stored record's type, name, services and timestamp. Characteristic changes read
 * values the reader's model already holds and forward them to the service's sensor fusion, tagged
 * with the device id and the record's user. Trainer control and calibration requests pass straight
 * through to the reader.
 */
package no.fenvavex.android.bikecomputer.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.fenvavex.android.bikecomputer.service.BackgroundService;
import no.fenvavex.android.bikecomputer.sql.DbBluetoothDevice;
import no.fenvavex.android.bikecomputer.sql.DbGear;

public class MyBluetoothDevice implements BluetoothReader.Listener
{
    /**
     * Database id of the record; every database lookup here and findDeviceById match on it.
     */
    public final long mDeviceId;
    private final BackgroundService mService;
    public final BluetoothReader mReader;


    public MyBluetoothDevice(BackgroundService service, DbBluetoothDevice device)
    {
        mService = service;

        mDeviceId = device.mId;

        // Each instance builds its own reader from the stored address and subscribes at once;
        // dispose is the matching call that unsubscribes.
        mReader = new BluetoothReader(service, device.mDeviceAddress);
        mReader.addListener(this);
    }


    /**
     * Only removes the listener; nothing else on the reader is changed here.
     */
    public void dispose()
    {
        mReader.removeListener(this);
    }


    public void setTrainerControl(int mode, double power)
    {
        mReader.setTrainerControl(mode, power);
    }


    public void forgetTrainerControl()
    {
        mReader.forgetTrainerControl();
    }


    /** An offset compensation of a power meter; false when this is none or it is not connected. */
    public boolean calibrate()
    {
        return mReader.requestOffsetCompensation();
    }


    @Override
    public void onConnectionStateChange(int status)
    {
        // Type and name are read from the platform device on every state change, connected or not,
        // so the record can catch up whenever they become known.
        int deviceType = BluetoothPermissionHelper.getDeviceType(mService, mReader.mBluetoothDevice);
        String deviceName = BluetoothPermissionHelper.getDeviceName(mService, mReader.mBluetoothDevice);

        DbBluetoothDevice device = mService.mDatabaseRepository.getBluetoothDevice(mDeviceId);

        // A null name never counts as a change and never overwrites the stored one. Example:
        // stored type 1 and name "A" with reported type 1 and a null name gives no save, while a
        // reported name "B" saves "B".
        if (device.mDeviceType != deviceType || !(deviceName == null || deviceName.equals(device.mDeviceName)))
        {
            // The timestamp is taken from the reader's model, not from the clock here.
            device.mTimestamp = mReader.mModel.mTimestamp;
            device.mDeviceType = deviceType;

            if (deviceName != null)
            {
                device.mDeviceName = deviceName;
            }

            mService.mDatabaseRepository.saveBluetoothDevice(device);
        }

        if (status == BluetoothGatt.STATE_CONNECTED)
        {
            if (deviceName != null)
            {
                mService.showToast(deviceName + " connected", Toast.LENGTH_SHORT);
            }
            else
            {
                mService.showToast("Device connected", Toast.LENGTH_SHORT);
            }
        }
    }


    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services)
    {
        // The stored services come from the reader's model, not the callback argument, and a null
        // list in the model leaves the stored services untouched.
        if (mReader.mModel.mServices != null)
        {
            DbBluetoothDevice device = mService.mDatabaseRepository.getBluetoothDevice(mDeviceId);

            device.mTimestamp = mReader.mModel.mTimestamp;
            device.mServices = mReader.mModel.mServices;

            mService.mDatabaseRepository.saveBluetoothDevice(device);
        }
    }


    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic)
    {
    }


    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic)
    {
        // The record is reloaded on each notification, so a changed user or gear in the database
        // applies from the next sample without rebuilding this object.
        DbBluetoothDevice device = mService.mDatabaseRepository.getBluetoothDevice(mDeviceId);

        UUID uuid = characteristic.getUuid();

        // Each branch uses values already held in the reader's model rather than parsing the
        // characteristic; an unmatched UUID does nothing.
        if (uuid.equals(BluetoothHelper.UUID_BATTERY_LEVEL_CHARACTERISTIC))
        {
            // Battery level is not forwarded to sensor fusion
        }
        else if (uuid.equals(BluetoothHelper.UUID_CYCLING_POWER_CONTROL_POINT_CHARACTERISTIC))
        {
            // The answer to the offset compensation: 0x20, the op code 0x0C, then 1 for success.
            byte[] response = characteristic.getValue();
            // Shorter or other responses are ignored, and a result byte other than 1 is shown as a
            // signed number, such as "failed (3)".
            if (response != null && response.length >= 3 && response[0] == 0x20 && response[1] == 0x0C)
            {
                // Falls back to the address when no name is stored.
                String name = device.mDeviceName != null ? device.mDeviceName : device.mDeviceAddress;
                mService.showToast(name + ": calibration " + (response[2] == 1 ? "SUCCESS" : "failed (" + response[2] + ")"), Toast.LENGTH_LONG);
            }
        }
        else if (uuid.equals(BluetoothHelper.UUID_HEART_RATE_MEASUREMENT_CHARACTERISTIC))
        {
            // Without a user on the record nothing is forwarded, because every fusion call is
            // keyed by user.
            if (device.mUserId != null)
            {
                if (mReader.mModel.mHeartRate != null)
                {
                    mService.mSensorFusion.setHeartRate(mDeviceId, device.mUserId, mReader.mModel.mHeartRate);
                }
            }
        }
        else if (uuid.equals(BluetoothHelper.UUID_CYCLING_POWER_MEASUREMENT_CHARACTERISTIC))
        {
            if (device.mUserId != null)
            {
                // Each field is optional and forwarded on its own, so a packet without cadence
                // still delivers power.
                if (mReader.mModel.mCyclingPowerMeasurement.mPower != null)
                {
                    mService.mSensorFusion.setPower(mDeviceId, device.mUserId, mReader.mModel.mCyclingPowerMeasurement.mPower);
                }

                if (mReader.mModel.mCyclingPowerMeasurement.mPedalPowerBalance != null)
                {
                    mService.mSensorFusion.setPedalPowerBalance(mDeviceId, device.mUserId, mReader.mModel.mCyclingPowerMeasurement.mPedalPowerBalance);
                }

                if (mReader.mModel.mCyclingPowerMeasurement.mCadence != null)
                {
                    mService.mSensorFusion.setCadence(mDeviceId, device.mUserId, mReader.mModel.mCyclingPowerMeasurement.mCadence);
                }
            }
        }
        else if (uuid.equals(BluetoothHelper.UUID_CSC_MEASUREMENT_CHARACTERISTIC))
        {
            // Cadence needs only a user; wheel speed also needs a gear with a positive wheel size
            // and a wheel revolution value.
            if (device.mUserId != null && mReader.mModel.mCyclingSpeedAndCadenceMeasurement.mCadence != null)
            {
                mService.mSensorFusion.setCadence(mDeviceId, device.mUserId, mReader.mModel.mCyclingSpeedAndCadenceMeasurement.mCadence);
            }

            if (device.mGearId != null && device.mUserId != null)
            {
                // The gear is loaded from the database on every CSC notification.
                DbGear dbGear = mService.mDatabaseRepository.getGear(device.mGearId);

                if (dbGear != null && dbGear.mWheelSize != null && dbGear.mWheelSize > 0.0 && mReader.mModel.mCyclingSpeedAndCadenceMeasurement.mWheelRevolutions != null)
                {
                    // The wheel revolutions are per minute: a wheel size of 2.1 and 180 rpm give
                    // 6.3 m/s.
                    double wheelSpeed = dbGear.mWheelSize * mReader.mModel.mCyclingSpeedAndCadenceMeasurement.mWheelRevolutions / 60.0;

                    mService.mSensorFusion.setWheelSpeed(mDeviceId, device.mUserId, wheelSpeed);
                }
            }
        }
        else if (uuid.equals(BluetoothHelper.UUID_INDOOR_BIKE_DATA_CHARACTERISTIC))
        {
            // Power, cadence and speed go to the same fusion setters as the other profiles; speed
            // is passed as the model holds it, with no wheel size conversion.
            BluetoothModel.IndoorBikeDataMeasurement data = mReader.mModel.mIndoorBikeDataMeasurement;

            if (device.mUserId != null)
            {
                if (data.mInstantaneousPower != null)
                {
                    mService.mSensorFusion.setPower(mDeviceId, device.mUserId, data.mInstantaneousPower);
                }

                if (data.mInstantaneousCadence != null)
                {
                    mService.mSensorFusion.setCadence(mDeviceId, device.mUserId, data.mInstantaneousCadence);
                }

                if (data.mInstantaneousSpeed != null)
                {
                    mService.mSensorFusion.setWheelSpeed(mDeviceId, device.mUserId, data.mInstantaneousSpeed);
                }
            }
        }
    }


    /**
     * Linear scan that returns the first entry with the id, or null when none matches or the list
     * is empty.
     */
    public static MyBluetoothDevice findDeviceById(ArrayList<MyBluetoothDevice> devices, long deviceId)
    {
        for (MyBluetoothDevice device : devices)
        {
            if (device.mDeviceId == deviceId)
                return device;
        }

        return null;
    }
}

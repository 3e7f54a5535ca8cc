/*
 * Connects one stored ANT+ device to the background service. It owns an AntPlusReader for that
 * device's type and number, listens to it, and forwards power, pedal balance, heart rate, cadence,
 * speed and distance to the service's sensor fusion under the device's id and its assigned user.
 * Each callback re-reads the device's database record, so a user or gear assigned while the device
 * is connected applies from the next reading, and readings are dropped while no user is assigned.
 * For fitness equipment it also pushes rider weight, bike weight and wheel diameter to the reader,
 * and it forwards trainer control and calibration commands.
 */
package no.fenvavex.android.bikecomputer.antPlus;

import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.ArrayList;
import java.util.Objects;

import no.fenvavex.android.bikecomputer.service.BackgroundService;
import no.fenvavex.android.bikecomputer.service.CoursePhysics;
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbUser;

public class MyAntPlusDevice implements AntPlusReader.Listener
{
// ------------------------------------------------------------------------------
// Fields
// ------------------------------------------------------------------------------
    public final long           mDeviceId;
    public final AntPlusReader  mReader;
    private final BackgroundService mService;

// ------------------------------------------------------------------------------
// Constructors
// ------------------------------------------------------------------------------
    public MyAntPlusDevice(BackgroundService service, DbAntPlusDevice dbDevice)
    {
        mService = service;
        mDeviceId = dbDevice.mId;
        mReader = new AntPlusReader(service, dbDevice.mDeviceType, dbDevice.mDeviceNumber);
        // The stored manufacturer id is seeded into the model, so the model carries the last known
        // id before any device-information report arrives.
        mReader.mModel.mDeviceInformation.mManufacturerId = dbDevice.mManufacturerId;
        // The listener is attached before the user configuration is sent, and dispose() must be
        // called to detach it.
        mReader.addListener(this);
        updateUserConfiguration();
    }

    public void dispose()
    {
        mReader.removeListener(this);
    }

// ------------------------------------------------------------------------------
// Commands
// ------------------------------------------------------------------------------
    public void setTrainerControl(int performedLevel, double targetPower)
    {
        mReader.setTrainerControl(performedLevel, targetPower);
    }

    public void forgetTrainerControl()
    {
        mReader.forgetTrainerControl();
    }

    /** A manual calibration of a power meter; false when this is none or it is not connected. */
    public boolean calibrate()
    {
        // The record is read once, when calibration is requested; the toast built in the status
        // callback uses that copy for the device name.
        final DbAntPlusDevice device = mService.mDatabaseRepository.getAntPlusDevice(mDeviceId);
        return mReader.requestManualCalibration(status ->
                mService.showToast(AntPlusHelper.bestDeviceName(device, mReader.mModel) + ": calibration " + status, Toast.LENGTH_LONG));
    }

    public void updateUserConfiguration()
    {
        // Only fitness equipment takes rider and bike data; other device types return here.
        if (mReader.mModel.mDeviceType != DeviceType.FITNESS_EQUIPMENT)
            return;

        // User and gear are null when the service has none selected, and null is then passed on to
        // the CoursePhysics helpers for that value.
        DbUser user = (mService.mUserId != null ? mService.mDatabaseRepository.getUser(mService.mUserId) : null);
        DbGear gear = (mService.mGearId != null ? mService.mDatabaseRepository.getGear(mService.mGearId) : null);
        mReader.setUserConfiguration(
                CoursePhysics.riderWeight(user != null ? user.mBodyWeight : null),
                CoursePhysics.bikeWeight(gear != null ? gear.mBikeWeight : null),
                CoursePhysics.wheelDiameter(gear != null ? gear.mWheelSize : null));
    }

// ------------------------------------------------------------------------------
// AntPlusReader.Listener
// ------------------------------------------------------------------------------
    @Override
    public void onDeviceStateChange(long timestamp, DeviceState deviceState)
    {
        // On reaching TRACKING, the gear assigned to this device becomes the service's current
        // gear, and the user configuration is re-sent since the selected gear may have just
        // changed.
        if (deviceState == DeviceState.TRACKING)
        {
            DbAntPlusDevice dbDevice = mService.mDatabaseRepository.getAntPlusDevice(mDeviceId);
            if (dbDevice.mGearId != null)
                mService.setCurrentGear(dbDevice.mGearId);
            updateUserConfiguration();
        }
    }

    @Override
    public void onPower(long timestamp, double power)
    {
        DbAntPlusDevice dbDevice = mService.mDatabaseRepository.getAntPlusDevice(mDeviceId);
        if (dbDevice.mUserId != null)
            mService.mSensorFusion.setPower(mDeviceId, dbDevice.mUserId, power);
    }

    @Override
    public void onPedalPowerBalance(long timestamp, double balance)
    {
        DbAntPlusDevice dbDevice = mService.mDatabaseRepository.getAntPlusDevice(mDeviceId);
        if (dbDevice.mUserId != null)
            mService.mSensorFusion.setPedalPowerBalance(mDeviceId, dbDevice.mUserId, balance);
    }

    @Override
    public void onHeartRate(long timestamp, int heartRate)
    {
        DbAntPlusDevice dbDevice = mService.mDatabaseRepository.getAntPlusDevice(mDeviceId);
        if (dbDevice.mUserId != null)
            mService.mSensorFusion.setHeartRate(mDeviceId, dbDevice.mUserId, heartRate);
    }

    @Override
    public void onWheelSpeed(long timestamp, double speed)
    {
        DbAntPlusDevice dbDevice = mService.mDatabaseRepository.getAntPlusDevice(mDeviceId);
        // Wheel speed needs both a user and a gear with a positive wheel size; otherwise the
        // reading is dropped.
        if (dbDevice.mGearId == null || dbDevice.mUserId == null)
            return;

        DbGear gear = mService.mDatabaseRepository.getGear(dbDevice.mGearId);
        // The negated comparison also rejects NaN wheel sizes, which fail > 0.0.
        if (gear == null || gear.mWheelSize == null || !(gear.mWheelSize > 0.0))
            return;

        // Scaled by wheel size, e.g. 3.0 from the reader with a wheel size of 2.1 gives 6.3 passed
        // to the fusion.
        speed *= gear.mWheelSize;
        mService.mSensorFusion.setWheelSpeed(mDeviceId, dbDevice.mUserId, speed);
    }

    @Override
    public void onWheelDistance(long timestamp, double distance)
    {
        DbAntPlusDevice dbDevice = mService.mDatabaseRepository.getAntPlusDevice(mDeviceId);
        if (dbDevice.mGearId == null || dbDevice.mUserId == null)
            return;

        DbGear gear = mService.mDatabaseRepository.getGear(dbDevice.mGearId);
        if (gear == null || gear.mWheelSize == null || !(gear.mWheelSize > 0.0))
            return;

        // Same guards and scaling as onWheelSpeed: 10.0 with a wheel size of 2.1 becomes 21.0.
        distance *= gear.mWheelSize;
        mService.mSensorFusion.setWheelDistance(mDeviceId, dbDevice.mUserId, distance);
    }

    @Override
    public void onCadence(long timestamp, double cadence)
    {
        DbAntPlusDevice dbDevice = mService.mDatabaseRepository.getAntPlusDevice(mDeviceId);
        if (dbDevice.mUserId != null)
            mService.mSensorFusion.setCadence(mDeviceId, dbDevice.mUserId, cadence);
    }

    @Override
    public void onSpeed(long timestamp, double speed)
    {
        DbAntPlusDevice dbDevice = mService.mDatabaseRepository.getAntPlusDevice(mDeviceId);
        // Speed reported directly by the device is forwarded unscaled and needs only a user,
        // unlike onWheelSpeed.
        if (dbDevice.mUserId != null)
            mService.mSensorFusion.setWheelSpeed(mDeviceId, dbDevice.mUserId, speed);
    }

    @Override
    public void onFitnessEquipmentState(long timestamp, AntPlusFitnessEquipmentPcc.EquipmentType equipmentType, AntPlusFitnessEquipmentPcc.EquipmentState equipmentState)
    {
    }

    @Override
    public void onDeviceInformation(long timestamp, AntPlusModel.DeviceInformation deviceInformation)
    {
        DbAntPlusDevice dbDevice = mService.mDatabaseRepository.getAntPlusDevice(mDeviceId);
        // Saved only when a non-null id differs from the stored one, so repeated identical reports
        // cause no database write; the record's timestamp is set to that of the report.
        if (deviceInformation.mManufacturerId != null && !Objects.equals(dbDevice.mManufacturerId, deviceInformation.mManufacturerId))
        {
            dbDevice.mTimestamp = timestamp;
            dbDevice.mManufacturerId = deviceInformation.mManufacturerId;
            mService.mDatabaseRepository.saveAntPlusDevice(dbDevice);
        }
    }

    @Override
    public void onBatteryMeasurement(long timestamp, AntPlusModel.BatteryMeasurement batteryMeasurement)
    {
    }

// ------------------------------------------------------------------------------
// Statics
// ------------------------------------------------------------------------------
    public static <T extends MyAntPlusDevice> T findDeviceById(ArrayList<T> list, long deviceId)
    {
        // Returns the first device with this id, or null when the list has none; works for a list
        // of any subclass.
        for (T d : list)
        {
            if (d.mDeviceId == deviceId)
                return d;
        }
        return null;
    }
}

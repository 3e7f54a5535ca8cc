/*
 * Checks the BackgroundService on its own inputs: commands sent as local broadcasts, GPS fixes
 * from the shadow LocationManager, a paired ANT+ device, and a Bluetooth sensor whose GATT
 * callback the test calls itself. After each run it reads the fusion model's per-user histories
 * and the trainings, laps and records the service stored. Time passes through App.seconds, which
 * sleeps in real time and advances the main looper, so the service's clock and the simulated
 * sensors both move on.
 */
package no.fenvavex.android.bikecomputer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import no.fenvavex.android.bikecomputer.App;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothHelper;
import no.fenvavex.android.bikecomputer.sql.DbBluetoothDevice;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;

/** The recording engine, driven by the commands and sensors the app and the phone give it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    @Rule
    public final App app = new App();

    /**
     * Builds the broadcast the service listens for, with the action number in the extra named
     * command, the same form App.record sends.
     */
    private static Intent command(int command) {
        return new Intent(BackgroundService.BackgroundServiceIntentName).putExtra("command", command);
    }

    @Test
    public void recordsTrainingWithLapsFromGps() throws Exception {
        app.start(Manifest.permission.ACCESS_FINE_LOCATION);
        final ArrayList<Integer> events = new ArrayList<>();
        // Registered before the start command so the first event is not missed; only codes 1, 2
        // and 5 are kept, and the end checks the order they arrived in.
        LocalBroadcastManager.getInstance(app.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int event = intent.getIntExtra("event", 0);
                if (event == 1 || event == 2 || event == 5)
                    events.add(event);
            }
        }, new IntentFilter(BackgroundService.ServiceEventIntentName));

        app.command(command(BackgroundService.Action_StartTraining));
        long trainingId = app.service.mTrainingId;
        for (int i = 0; i < 6; ++i) {
            if (i == 3)
                app.command(command(BackgroundService.Action_StartLap));
            // About 11 m north each second, climbing 1 m.
            app.location(59.9 + i * 0.0001, 100 + i, 11f);
            app.seconds(1);
        }
        // Read before stopping, while the last fix's 11 m/s is still the current value of the GPS
        // speed history.
        assertEquals(11.0, app.service.mSensorFusion.mModel.mLocationSpeedHistory.getCurrent(), 0.01);
        app.command(command(BackgroundService.Action_StopTraining));

        assertEquals(Arrays.asList(1, 5, 2), events);
        DbTraining training = app.service.mDatabaseRepository.getTraining(trainingId);
        assertNotNull(training.mStoppedAt);
        // Fixes from 59.9 to 59.9005 are five steps of about 11.1 m, near 55 m; altitudes 100 to
        // 105 give the 5 m of gain checked next.
        assertEquals(55, training.mDistance, 3);
        assertEquals(5, training.mElevationGain, 0.5);
        assertNotNull(training.mPolyline);
        assertNotNull(training.mTrack);
        assertEquals(2, app.service.mDatabaseRepository.loadTrainingLaps(trainingId).size());
        ArrayList<DbRecord> records = app.service.mDatabaseRepository.loadTrainingRecords(trainingId);
        // Six one-second steps were recorded, so at least five records are expected.
        assertTrue(records.size() >= 5);
        DbRecord last = records.get(records.size() - 1);
        // 59.9005 is the sixth fix, 59.9 + 5 × 0.0001, recorded with its 11 m/s.
        assertEquals(59.9005, last.mLatitude, 1e-6);
        assertEquals(11.0, last.mSpeed, 0.01);
    }

    @Test
    public void antPlusHeartRateReachesModelAndRecords() throws Exception {
        app.start();
        // Paired before the start so the service connects the device; the three seconds give it
        // time to connect and write records.
        app.pairAntPlus(DeviceType.HEARTRATE, 10101, null);
        app.command(command(BackgroundService.Action_StartTraining));
        app.seconds(3);

        // 138 bpm is what the stand-in's settings file gives device 10101.
        FusionModel model = app.service.mSensorFusion.mModel;
        // Heart rate is kept per user in the fusion model, here the user the device was paired
        // with.
        assertEquals(138.0, model.getUser(app.activity.mCurrentUserId).mHeartRateHistory.getCurrent(), 0);
        ArrayList<DbRecord> records = app.service.mDatabaseRepository.loadTrainingRecords(app.service.mTrainingId);
        // The newest record holds the same value, so the reading reaches the stored records as
        // well as the model.
        assertEquals(138.0, records.get(records.size() - 1).mHeartRate, 0);
    }

    /**
     * A characteristic that only notifies, carrying the standard Client Characteristic
     * Configuration descriptor through which GATT notifications are switched on.
     */
    private static BluetoothGattCharacteristic notifying(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothHelper.UUID_CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    @Test
    public void bluetoothHeartRateAndWheelSpeed() throws Exception {
        app.start(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The gear's 2.1 m wheel size is what turns revolutions into the speed asserted at the
        // end, since the device is saved with this gear's id.
        DbGear bike = new DbGear(DbGear.TYPE_BIKE);
        bike.mName = "Road bike";
        bike.mWheelSize = 2.1;
        app.activity.mDatabaseRepository.saveGear(bike);
        DbBluetoothDevice device = new DbBluetoothDevice();
        device.mDeviceAddress = "00:11:22:33:44:55";
        device.mUserId = app.activity.mCurrentUserId;
        device.mGearId = bike.mId;
        app.activity.mDatabaseRepository.saveBluetoothDevice(device);
        // Lets the service pick up the saved device, so a GATT connection to its address exists
        // for the next lines.
        app.idle();

        // The sensor offers heart rate and speed/cadence; the reader connects, discovers and subscribes.
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.mDeviceAddress);
        BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(0);
        BluetoothGattService heartRateService = new BluetoothGattService(BluetoothHelper.UUID_HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic heartRate = notifying(heartRateService, BluetoothHelper.UUID_HEART_RATE_MEASUREMENT_CHARACTERISTIC);
        BluetoothGattService cscService = new BluetoothGattService(BluetoothHelper.UUID_CYCLING_SPEED_AND_CADENCE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic csc = notifying(cscService, BluetoothHelper.UUID_CSC_MEASUREMENT_CHARACTERISTIC);
        // Both services are added before the connection is reported, so the discovery that follows
        // finds them.
        shadowOf(gatt).addDiscoverableService(heartRateService);
        shadowOf(gatt).addDiscoverableService(cscService);
        // The service's own callback; the test calls it as the Bluetooth stack would, starting
        // with a successful connection.
        BluetoothGattCallback reader = shadowOf(gatt).getGattCallback();
        reader.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        app.idle();

        notify(reader, gatt, heartRate, new byte[] {0, (byte) 142});
        // Wheel revolutions 100 then 102, one second (1024 ticks) apart: 120 rpm.
        notify(reader, gatt, csc, new byte[] {1, 100, 0, 0, 0, 0, 0});
        notify(reader, gatt, csc, new byte[] {1, 102, 0, 0, 0, 0, 4});
        app.idle();

        FusionModel.User user = app.service.mSensorFusion.mModel.getUser(app.activity.mCurrentUserId);
        // Both sensors on the one device feed the same user's histories in the model.
        assertEquals(142.0, user.mHeartRateHistory.getCurrent(), 0);
        // 2.1 m a revolution, 2 revolutions a second.
        assertEquals(4.2, user.mWheelSpeedHistory.getCurrent(), 1e-6);
    }

    /**
     * The value is set on the characteristic as well as passed in, so a reader taking it from
     * either place sees the same bytes.
     */
    private static void notify(BluetoothGattCallback reader, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        reader.onCharacteristicChanged(gatt, characteristic, value);
    }
}

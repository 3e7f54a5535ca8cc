/*
 * Tests sensor pairing and control under Robolectric, with ANT+ devices simulated by
 * SimulatedDevice and Bluetooth LE faked through Robolectric shadows of the adapter, scanner,
 * device and GATT connection. The ANT+ tests search for and pair a heart rate strap, rename it and
 * swipe it away; drive a paired trainer into ERG and step its power; and calibrate a power meter
 * by long-pressing a power tile. The Bluetooth tests go through pairBluetooth, which injects a
 * scan result, pairs from the scanner list, gives the connection a service and reports it
 * connected; the tests then push notifications into the GATT callback and read back what the app
 * wrote. The last test feeds the scanner a second result for one device and checks the list.
 */
package no.fenvavex.android.bikecomputer.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.viewpager.widget.ViewPager;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.SimulatedDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import no.fenvavex.android.bikecomputer.App;
import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothHelper;
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;
import no.fenvavex.android.bikecomputer.ui.externalDevices.deviceScanner.DeviceScannerAdapter;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.AntPlusDeviceFragment;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.BluetoothDeviceFragment;
import no.fenvavex.android.bikecomputer.ui.views.SensorValueView;

// Tall enough for every found device to be on screen.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SensorsTest {
    @Rule
    public final App app = new App();

    /**
     * The fragment currently in the main container, used to check which screen a tap opened.
     */
    private Fragment screen() {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The row of a list on screen that shows this text. */
    private View row(String text) {
        // Takes the first shown TextView whose text equals this one, then climbs its parents up to
        // the view directly inside a RecyclerView, which is the row; if nothing matches, it
        // throws.
        for (TextView view : app.shown(TextView.class)) {
            if (text.contentEquals(view.getText())) {
                View row = view;
                while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
                    row = (View) row.getParent();
                return row;
            }
        }
        throw new AssertionError("No row " + text);
    }

    /**
     * Current text of the TextView with this id.
     */
    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    @Test
    public void antPlusSearchPairAndDeviceScreen() throws Exception {
        app.start();
        app.drawer(R.id.nav_sensors);
        app.click(R.id.fab);
        // Two seconds let the search find the simulated strap, number 10101.
        app.seconds(2);
        View found = row("HRM 10101");
        // The row shows the found device's signal strength, here −52 dBm.
        assertEquals("-52 dBm", ((TextView) found.findViewById(R.id.rssi)).getText().toString());
        found.findViewById(R.id.add).performClick();
        app.idle();

        assertTrue(screen() instanceof AntPlusDeviceFragment);
        DbAntPlusDevice device = app.activity.mDatabaseRepository.getAntPlusDeviceByTypeAndNumber(DeviceType.HEARTRATE, 10101);
        // Adding from the search stores the device under the current user.
        assertEquals(app.activity.mCurrentUserId, device.mUserId);
        app.seconds(3);
        // Three seconds of simulated data must bring 138 into the heart rate field; the shown text
        // doubles as the failure message.
        assertTrue(text(R.id.heartrate), text(R.id.heartrate).contains("138"));

        // Renamed on its edit screen, then deleted with a swipe in my sensors.
        app.click(R.id.edit);
        ((android.widget.EditText) app.view(R.id.input_deviceName)).setText("Chest strap");
        shadowOf(app.activity).clickMenuItem(R.id.action_save);
        app.idle();
        assertEquals("Chest strap", app.activity.mDatabaseRepository.getAntPlusDevice(device.mId).mDeviceName);
        app.drawer(R.id.nav_sensors);
        View row = row("Chest strap");
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) row.getParent();
        // The swipe goes straight to the list's ItemTouchHelper callback as a left swipe on the
        // row's holder, and it must delete the stored device.
        App.touchCallback(list).onSwiped(list.getChildViewHolder(row), androidx.recyclerview.widget.ItemTouchHelper.LEFT);
        app.idle();
        assertEquals(null, app.activity.mDatabaseRepository.getAntPlusDevice(device.mId));
    }

    /**
     * Delivers a touch down and a touch up 50 ms later at (1, 1) through dispatchTouchEvent, so
     * the view's touch handling runs and not only a click listener.
     */
    private void tap(View button) {
        long now = android.os.SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        app.idle();
    }

    @Test
    public void trainerControlFromMySensorsAndTheFitnessEquipmentCard() throws Exception {
        app.start();
        app.pairAntPlus(DeviceType.FITNESS_EQUIPMENT, 40404, "Smart trainer");
        app.drawer(R.id.nav_sensors);
        app.seconds(2);
        // Tapping a paired row opens its device screen.
        row("Smart trainer").performClick();
        app.idle();
        assertTrue(screen() instanceof AntPlusDeviceFragment);

        app.click(R.id.controlModeErg);
        tap(app.view(R.id.controlPlus));
        app.seconds(3);
        SimulatedDevice trainer = SimulatedDevice.find(DeviceType.FITNESS_EQUIPMENT, 40404);
        // ERG starts at 200 W, and + steps 5 W.
        assertEquals(205, trainer.mTargetPower.intValue());
        // The trainer now holds 205 W, and reports it.
        assertTrue(text(R.id.power), text(R.id.power).startsWith("205"));
        // With ERG chosen, the fusion model's trainer mode must read 1.
        assertEquals(1, app.service.mSensorFusion.mModel.mTrainerMode);
    }

    @Test
    public void longPressOnPowerTileCalibratesThePowerMeter() throws Exception {
        app.start();
        app.pairAntPlus(DeviceType.BIKE_POWER, 20202, "Power meter");
        app.drawer(R.id.nav_startTraining);
        app.click(R.id.button_start);
        app.seconds(2);
        // The built-in dashboard's "Training" page has tiles of the plain POWER sensor.
        ((ViewPager) app.view(R.id.viewpager)).setCurrentItem(5, false);
        app.idle();
        for (SensorValueView tile : app.shown(SensorValueView.class)) {
            if (tile.getSensorType() == History.SensorType.POWER) {
                // Only the first power tile gets the long press.
                tile.performLongClick();
                break;
            }
        }
        app.idle();
        // The toast names the meter and the calibration result.
        assertEquals("Power meter: calibration SUCCESS", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A Bluetooth sensor advertising this service is heard by the scanner and paired from it;
     * the service connects it and it offers its characteristic. Returns its connection.
     */
    private BluetoothGatt pairBluetooth(String address, String name, java.util.UUID serviceUuid, BluetoothGattCharacteristic characteristic) throws Exception {
        // The 16-bit number of a standard service, as advertised.
        int uuid = (int) (serviceUuid.getMostSignificantBits() >>> 32);
        app.start(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice sensor = adapter.getRemoteDevice(address);
        shadowOf(sensor).setName(name);
        // The advertisement is one AD structure: length 3, type 0x03 (complete list of 16-bit
        // service UUIDs), then the short UUID low byte first. The short UUID sits in bits 32 to 47
        // of the full one, so 0000180D-… gives 0x180D, sent as 0x0D, 0x18. The RSSI is −60.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(sensor,
                ScanRecord.parseFromBytes(new byte[] {3, 0x03, (byte) uuid, (byte) (uuid >> 8)}), -60, SystemClock.elapsedRealtimeNanos()));
        app.drawer(R.id.nav_sensors);
        app.click(R.id.fab);
        app.seconds(1);
        row(name).findViewById(R.id.add).performClick();
        app.idle();
        assertTrue(screen() instanceof BluetoothDeviceFragment);

        // The most recent GATT connection on the fake device is the one that pairing opened.
        BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(shadowOf(sensor).getBluetoothGatts().size() - 1);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // A Client Characteristic Configuration descriptor, which is what turns on notifications
        // or indications for the characteristic.
        characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothHelper.UUID_CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // The connection is reported as established through the app's own GATT callback.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    @Test
    public void bluetoothScanPairAndDeviceCards() throws Exception {
        // A heart rate strap advertises the Heart Rate service (0x180D) and notifies 150 bpm.
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(BluetoothHelper.UUID_HEART_RATE_MEASUREMENT_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGatt gatt = pairBluetooth("00:11:22:33:44:66", "HRM-BLE", BluetoothHelper.UUID_HEART_RATE_SERVICE, measurement);
        // Pairing stores the advertised service as the device's first service.
        assertEquals(BluetoothHelper.UUID_HEART_RATE_SERVICE, app.activity.mDatabaseRepository.getBluetoothDeviceByAddress("00:11:22:33:44:66").mServices[0]);
        // In a Heart Rate Measurement, flags 0 mean an 8-bit value, so the second byte, 150, is
        // the bpm.
        byte[] value = {0, (byte) 150};
        measurement.setValue(value);
        // The notification goes straight into the app's callback, as the Bluetooth stack would
        // deliver it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        app.seconds(2);
        assertTrue(text(R.id.heartrate), text(R.id.heartrate).contains("150"));
    }

    @Test
    public void bluetoothTrainerControlWritesTheControlPoint() throws Exception {
        // A smart trainer advertises the Fitness Machine service (0x1826).
        BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(BluetoothHelper.UUID_FITNESS_MACHINE_CONTROL_POINT_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGatt gatt = pairBluetooth("00:11:22:33:44:77", "FTMS-BLE", BluetoothHelper.UUID_FITNESS_MACHINE_SERVICE, controlPoint);
        app.seconds(1);
        app.click(R.id.controlModeErg);
        app.seconds(1);
        // Control is asked for first; once the trainer grants it, ERG's 200 W follows (op code 5, little-endian).
        assertArrayEquals(new byte[] {0}, shadowOf(gatt).getLatestWrittenBytes());
        // An FTMS response: 0x80 is the response code, 0 is the op code it answers (request
        // control), and 1 means success.
        byte[] granted = {(byte) 0x80, 0, 1};
        controlPoint.setValue(granted);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, controlPoint, granted);
        app.seconds(1);
        // Op code 5 sets target power as an unsigned 16-bit little-endian value, so 200 W is the
        // bytes 200, 0.
        assertArrayEquals(new byte[] {5, (byte) 200, 0}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void bluetoothDeviceNamedAfterItsFirstResultKeepsOneRowInNameOrder() throws Exception {
        app.start(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Two heart rate straps (0x180D): one named, one whose name comes with a later result.
        ScanRecord heartRate = ScanRecord.parseFromBytes(new byte[] {3, 0x03, 0x0D, 0x18});
        // Both devices share one record advertising 0x180D, low byte first as in pairBluetooth.
        BluetoothDevice named = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(named).setName("M-BLE");
        // This device has no name when its first result arrives.
        BluetoothDevice later = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(named, heartRate, -60, SystemClock.elapsedRealtimeNanos()));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(later, heartRate, -60, SystemClock.elapsedRealtimeNanos()));
        app.drawer(R.id.nav_sensors);
        app.click(R.id.fab);
        app.seconds(1);
        // The name appears only now, with a fresh result at −50 handed straight to every
        // registered scan callback.
        shadowOf(later).setName("Z-BLE");
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(later, heartRate, -50, SystemClock.elapsedRealtimeNanos()));
        app.idle();
        // Rows come from the scanner adapter's SortedList; entries that are not ScanResult objects
        // are skipped below.
        SortedList<Object> rows = ((DeviceScannerAdapter) ((RecyclerView) app.view(R.id.recyclerView)).getAdapter()).mList;
        java.util.ArrayList<String> straps = new java.util.ArrayList<>();
        for (int i = 0; i < rows.size(); ++i) {
            if (rows.get(i) instanceof ScanResult)
                straps.add(((ScanResult) rows.get(i)).getDevice().getName());
        }
        // There must be exactly two straps in name order: the second result for the later device
        // must not add a row of its own.
        assertEquals(java.util.Arrays.asList("M-BLE", "Z-BLE"), straps);
    }
}

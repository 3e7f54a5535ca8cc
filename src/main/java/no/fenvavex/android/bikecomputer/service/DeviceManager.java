/*
 * Keeps live ANT+ and Bluetooth device objects in step with the device rows held by the service's
 * database repository. onCreate subscribes to the repository's cache notifications. onStart builds
 * every live device from the stored rows and registers a bond-state receiver. From then on, insert
 * and delete notifications add or dispose single devices, and the broadcast, trainer-control and
 * calibration methods find devices by id in the two shared lists. onDestroy unsubscribes, writes
 * timestamps back to the database and disposes every device.
 */
package no.fenvavex.android.bikecomputer.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.antPlus.MyAntPlusDevice;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothHelper;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothPermissionHelper;
import no.fenvavex.android.bikecomputer.bluetooth.MyBluetoothDevice;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;
import no.fenvavex.android.bikecomputer.sql.DbBluetoothDevice;

/**
 * Manage creation, registration and removal of ANT+ and Bluetooth devices.
 */
public class DeviceManager implements ServiceCycleListener, DatabaseRepository.CacheListener {
    /**
     * These lists are read and changed by every method here. Each device is disposed before
     * loadMyDevices clears a list or a remove call drops it.
     */
    public final ArrayList<MyAntPlusDevice> mAntPlusDevices = new ArrayList<>();
    public final ArrayList<MyBluetoothDevice> mBluetoothDevices = new ArrayList<>();

    public final BackgroundService mService;

    /**
     * Lets onDestroy unregister only a receiver that onStart actually registered; Android throws
     * IllegalArgumentException when an unregistered receiver is unregistered.
     */
    private boolean mBluetoothReceiverIsRegistered;

    public DeviceManager(BackgroundService service) {
        mService = service;
    }

    /**
     * Rebuilds both lists from the stored rows. The dispose loops must run before clear, since
     * afterwards the old objects are unreachable and their readers would keep running.
     */
    public void loadMyDevices() {
        MyLog.d("Load my devices");

        // create and configure bluetooth devices
        for (MyBluetoothDevice device : mBluetoothDevices) {
            device.dispose();
        }
        mBluetoothDevices.clear();
        ArrayList<DbBluetoothDevice> bluetoothDevices =
                mService.mDatabaseRepository.getBluetoothDevices();
        for (DbBluetoothDevice device : bluetoothDevices) {
            MyBluetoothDevice myDevice = new MyBluetoothDevice(mService, device);
            mBluetoothDevices.add(myDevice);
        }

        // create ANT+ devices
        for (MyAntPlusDevice device : mAntPlusDevices) {
            device.dispose();
        }
        mAntPlusDevices.clear();
        ArrayList<DbAntPlusDevice> antPlusDevices =
                mService.mDatabaseRepository.getAntPlusDevices();
        for (DbAntPlusDevice device : antPlusDevices) {
            MyAntPlusDevice myDevice = new MyAntPlusDevice(mService, device);
            mAntPlusDevices.add(myDevice);
        }
    }

    /**
     * Each live device's row is re-read and saved with the larger of the stored and live model
     * timestamps, so an older in-memory value never overwrites a newer one. With 1000 stored and
     * 1500 live, 1500 is saved; with 2000 stored and 1500 live, 2000 stays.
     */
    private void saveMyDevices() {
        MyLog.d("Save my devices");

        for (MyBluetoothDevice myDevice : mBluetoothDevices) {
            DbBluetoothDevice device = mService.mDatabaseRepository
                    .getBluetoothDevice(myDevice.mDeviceId);
            device.mTimestamp = Math.max(device.mTimestamp, myDevice
                    .mReader.mModel.mTimestamp);
            mService.mDatabaseRepository.saveBluetoothDevice(device);
        }

        for (MyAntPlusDevice myDevice : mAntPlusDevices) {
            DbAntPlusDevice device = mService.mDatabaseRepository
                    .getAntPlusDevice(myDevice.mDeviceId);
            device.mTimestamp = Math.max(device.mTimestamp, myDevice
                    .mReader.mModel.mTimestamp);
            mService.mDatabaseRepository.saveAntPlusDevice(device);
        }
    }

    // Callbacks

    @Override
    public void onCreate() {
        // Paired with removeCacheListener in onDestroy, so onCacheInvalidation only hears of
        // inserts and deletes while the service is running.
        mService.mDatabaseRepository.addCacheListener(this);
    }

    /**
     * Devices are loaded before the receiver is registered, so a bond change delivered afterwards
     * can always be matched to a live device. The flag is set only once registration has returned.
     */
    @Override
    public void onStart() {
        // load devices
        loadMyDevices();

        // register bluetooth bond state changes
        mService.registerReceiver(mBluetoothBondStateReceiver,
                new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        mBluetoothReceiverIsRegistered = true;
    }

    /**
     * Both event sources are shut off first, so no insert, delete or bond change can touch the
     * lists during teardown. Timestamps are then saved while the readers' models are still
     * current, and the devices are disposed last. The lists themselves are not cleared.
     */
    @Override
    public void onDestroy() {
        // unregister bluetooth bond state changes
        if (mBluetoothReceiverIsRegistered) {
            mService.unregisterReceiver(mBluetoothBondStateReceiver);
            mBluetoothReceiverIsRegistered = false;
        }

        // unregister from database notifications
        mService.mDatabaseRepository.removeCacheListener(this);

        // save my device properties
        saveMyDevices();

        // stop all devices
        for (MyBluetoothDevice device : mBluetoothDevices) {
            device.dispose();
        }
        for (MyAntPlusDevice device : mAntPlusDevices) {
            device.dispose();
        }
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {

    }

    /**
     * A deviceId of 0 matches every device; any other value matches at most that one. Each
     * matching device gets its own local intent carrying its id and reader model.
     */
    public void broadcastAntPlusReader(long deviceId) {
        for (MyAntPlusDevice myDevice : mAntPlusDevices) {
            if (deviceId != 0 && deviceId != myDevice.mDeviceId) continue;

            Intent intent = new Intent("BackgroundService.AntPlusReader.Intent");
            intent.putExtra("id", myDevice.mDeviceId);
            intent.putExtra("model", myDevice.mReader.mModel);
            mService.mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Same filtering as the ANT+ broadcast, with a separate action so receivers can tell the two
     * device kinds apart.
     */
    public void broadcastBluetoothReader(long deviceId) {
        for (MyBluetoothDevice myDevice : mBluetoothDevices) {
            if (deviceId != 0 && deviceId != myDevice.mDeviceId) continue;

            Intent intent = new Intent("BackgroundService.BluetoothReader.Intent");
            intent.putExtra("id", myDevice.mDeviceId);
            intent.putExtra("model", myDevice.mReader.mModel);
            mService.mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Maps the system device to its stored row by address, then to the live device by the row id.
     * Devices with no stored row or no live object are ignored. Otherwise the new bond state is
     * stored in the reader's model and logged, and the reader is started once the device is
     * bonded.
     */
    private final BroadcastReceiver mBluetoothBondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(),
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE);
                if (device == null) return;

                DbBluetoothDevice dbDevice = mService.mDatabaseRepository.getBluetoothDeviceByAddress(device
                        .getAddress());
                if (dbDevice != null) {
                    MyBluetoothDevice myDevice = MyBluetoothDevice
                            .findDeviceById(mBluetoothDevices, dbDevice.mId);
                    if (myDevice != null) {
                        // The state stored in the model is read through the permission helper, not
                        // taken from the intent's extras.
                        int bondState = BluetoothPermissionHelper.getBondState(context, device);
                        myDevice.mReader.mModel.mBondState = bondState;

                        String text = BluetoothHelper.resolveBondState(mService,
                                bondState);
                        MyLog.d("Bluetooth bond state changed for " +
                                dbDevice.mDeviceAddress + " (" + dbDevice.mDeviceName +
                                ") to " + text);

                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            myDevice.mReader.start();
                        }
                    }
                }
            }
        }
    };

    /**
     * The flag chooses which list is searched. An id that is not in that list does nothing, and
     * mode and param are passed to the device unchanged.
     */
    public void setTrainerControl(boolean bluetooth, long deviceId, int mode, double
            param) {
        if (bluetooth) {
            MyBluetoothDevice myDevice = MyBluetoothDevice.findDeviceById(mBluetoothDevices, deviceId);
            if (myDevice != null) myDevice.setTrainerControl(mode, param);
        } else {
            MyAntPlusDevice myDevice = MyAntPlusDevice.findDeviceById(mAntPlusDevices, deviceId);
            if (myDevice != null) myDevice.setTrainerControl(mode, param);
        }
    }

    /** Asks each connected power meter to calibrate; the outcome comes back as a toast. */
    public void calibratePowerMeters() {
        // Counts only devices whose calibrate call returned true. The toast appears only when no
        // device in either list accepted.
        int asked = 0;
        for (MyAntPlusDevice device : mAntPlusDevices) {
            if (device.calibrate())
                ++asked;
        }
        for (MyBluetoothDevice device : mBluetoothDevices) {
            if (device.calibrate())
                ++asked;
        }
        if (asked == 0)
            mService.showToast("No power meter connected", Toast.LENGTH_SHORT);
    }

    /**
     * Any other operation code, or any other table, is ignored.
     */
    @Override
    public void onCacheInvalidation(String table, int operation, long id) {
        // operation 1 is an insert, 3 a delete
        if (table.equals("AntPlusDevice")) {
            if (operation == 1) {
                registerAntPlusDevice(id);
            } else if (operation == 3) {
                removeAntPlusDevice(id);
            }
        } else if (table.equals("BluetoothDevice")) {
            if (operation == 1) {
                registerBluetoothDevice(id);
            } else if (operation == 3) {
                removeBluetoothDevice(id);
            }
        }
    }

    /**
     * Idempotent: an id already in the list returns the existing object, so a repeated insert
     * notice never creates a second device for the same row.
     */
    private MyAntPlusDevice registerAntPlusDevice(long deviceId) {
        MyAntPlusDevice myDevice = MyAntPlusDevice.findDeviceById(mAntPlusDevices,
                deviceId);
        if (myDevice == null) {
            DbAntPlusDevice device = mService.mDatabaseRepository.getAntPlusDevice(deviceId);
            myDevice = new MyAntPlusDevice(mService, device);
            mAntPlusDevices.add(myDevice);
        }
        return myDevice;
    }

    /**
     * Disposed before removal so its reader is stopped while it is still reachable. An unknown id
     * is a no-op.
     */
    private void removeAntPlusDevice(long deviceId) {
        MyAntPlusDevice myDevice = MyAntPlusDevice.findDeviceById(mAntPlusDevices,
                deviceId);
        if (myDevice != null) {
            myDevice.dispose();
            mAntPlusDevices.remove(myDevice);
        }
    }

    /**
     * Same lookup-or-create as for ANT+ devices, backed by the Bluetooth row with this id.
     */
    private MyBluetoothDevice registerBluetoothDevice(long deviceId) {
        MyBluetoothDevice myDevice = MyBluetoothDevice.findDeviceById(mBluetoothDevices,
                deviceId);
        if (myDevice == null) {
            DbBluetoothDevice device = mService.mDatabaseRepository.getBluetoothDevice(deviceId);
            myDevice = new MyBluetoothDevice(mService, device);
            mBluetoothDevices.add(myDevice);
        }
        return myDevice;
    }

    /**
     * Same dispose-then-remove order as for ANT+ devices. An unknown id does nothing.
     */
    private void removeBluetoothDevice(long deviceId) {
        MyBluetoothDevice myDevice = MyBluetoothDevice
                .findDeviceById(mBluetoothDevices, deviceId);
        if (myDevice != null) {
            myDevice.dispose();
            mBluetoothDevices.remove(myDevice);
        }
    }
}

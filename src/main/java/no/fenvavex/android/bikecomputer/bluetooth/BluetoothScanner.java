/*
 * Runs a Bluetooth LE scan for devices advertising cycling power, speed and cadence, heart rate or
 * fitness machine services, and keeps one latest ScanResult per device address. start checks LE
 * support, the adapter and whether Bluetooth is on, recording the outcome in public flags. It then
 * begins the scan with this object as the callback, and stop ends it. Each result, single or
 * batched, updates mScanResults first and is then passed to the Listener, so the listener already
 * sees the updated list.
 */
package no.fenvavex.android.bikecomputer.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;

@SuppressLint("MissingPermission")
public class BluetoothScanner extends ScanCallback {

    public interface Listener {
        void onScanResult(ScanResult result);
    }

    private final MainActivity mActivity;
    private final Listener mListener;
    /**
     * Both flags stay false when start returns early, so callers can tell why no scan runs. stop
     * does not reset them.
     */
    public boolean mHasBluetoothLE = false;
    public boolean mBluetoothEnabled = false;
    /**
     * Neither start nor stop clears this list, so results from earlier scans remain in it.
     */
    public ArrayList<ScanResult> mScanResults = new ArrayList<>();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;

    public BluetoothScanner(MainActivity activity, Listener listener) {
        mActivity = activity;
        mListener = listener;
    }

    private boolean hasScanPermission() {
        return BluetoothPermissionHelper.hasScanPermission(mActivity);
    }

    public void start() {
        // Check Bluetooth LE available
        mHasBluetoothLE = mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // Each step below stops at the first missing piece, leaving the later fields null and no
        // scan running.
        if (!mHasBluetoothLE) return;

        // Get BluetoothManager
        mBluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) return;

        // Get BluetoothAdapter
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) return;

        // Check Bluetooth enabled
        mBluetoothEnabled = mBluetoothAdapter.isEnabled();
        MyLog.d("BluetoothEnabled: " + (mBluetoothEnabled ? "enabled" : "disabled"));
        if (!mBluetoothEnabled) return;

        // Start scanning for BluetoothLE devices
        ScanSettings scanSettings = new ScanSettings.Builder().build();
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner can return null, for example when Bluetooth has been turned off,
        // so the scan starts only when a scanner was returned.
        if (mBluetoothLeScanner != null) {
            MyLog.d("BluetoothLeScanner.startScan");
            BluetoothPermissionHelper.startScan(mActivity, mBluetoothLeScanner, getScanFilters(), scanSettings, this);
        }
    }

    public void stop() {
        if (mBluetoothLeScanner != null) {
            BluetoothPermissionHelper.stopScan(mActivity, mBluetoothLeScanner, this);
            // Clearing the field makes a second stop a no-op and lets start obtain a new scanner.
            mBluetoothLeScanner = null;
        }
    }

    private List<ScanFilter> getScanFilters() {
        // A result is reported when it matches any one of these filters, so a device needs to
        // advertise only one of the four services.
        List<ScanFilter> scanFilters = new ArrayList<>();
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothHelper.UUID_CYCLING_POWER_SERVICE)).build());
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothHelper.UUID_CYCLING_SPEED_AND_CADENCE_SERVICE)).build());
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothHelper.UUID_HEART_RATE_SERVICE)).build());
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothHelper.UUID_FITNESS_MACHINE_SERVICE)).build());
        return scanFilters;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        int rssi = result.getRssi();
        // The name may be null when the connect permission is missing or the device has no name;
        // it is only logged.
        String deviceName = BluetoothPermissionHelper.getDeviceName(mActivity, device);
        int deviceType = BluetoothPermissionHelper.getDeviceType(mActivity, device);
        String deviceAddress = device.getAddress();
        MyLog.d("onScanResult() device name = " + deviceName + ", address = " + deviceAddress + ", type = " + deviceType + ", rssi = " + rssi);

        updateScanResult(result);
        mListener.onScanResult(result);
    }

    /**
     * Replaces the entry with the same address in place, or appends a new one, and returns its
     * index. For example, with entries for A and B, a new result for B replaces index 1 and
     * returns 1, while one for C is appended and returns 2. The search is linear over the list.
     */
    private int updateScanResult(ScanResult result) {
        int itr = 0;
        while (itr < mScanResults.size()) {
            ScanResult sr = mScanResults.get(itr);
            if (sr.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                mScanResults.set(itr, result);
                return itr;
            }
            itr++;
        }
        mScanResults.add(result);
        return mScanResults.size() - 1;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            // Each batched result goes through the single-result path with callback type 0, so
            // batching keeps the same list update and listener call.
            onScanResult(0, result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // No action needed
    }
}

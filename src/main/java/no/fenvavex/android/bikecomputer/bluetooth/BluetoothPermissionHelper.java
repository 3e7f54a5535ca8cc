/*
 * Wraps each Bluetooth call that needs a runtime permission so it first checks that permission and
 * quietly falls back when it is missing. Connection-side calls depend on hasConnectPermission and
 * scanning calls on hasScanPermission. Both report true below Android 12, where these permissions
 * are not checked at runtime. On a missing permission each wrapper returns a neutral value (null,
 * 0, BOND_NONE or false) or does nothing. Callers must treat those results as possibly meaning no
 * permission rather than a real device answer.
 */
package no.fenvavex.android.bikecomputer.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.List;

import no.fenvavex.android.bikecomputer.MyLog;

public class BluetoothPermissionHelper {

    public static boolean hasConnectPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 (API level 31) the user may refuse this permission at runtime, so it
            // is checked on every call instead of once.
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        // Before Android 12 there is no runtime BLUETOOTH_CONNECT permission to check.
        return true;
    }

    public static boolean hasScanPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }
        // Before Android 12 there is no runtime BLUETOOTH_SCAN permission to check.
        return true;
    }

    /**
     * The lint suppression is needed because lint cannot see that the permission was checked
     * through the helper call ahead of the device access.
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceName(Context context, BluetoothDevice device) {
        if(!hasConnectPermission(context)) return null;
        return device.getName();
    }

    @SuppressLint("MissingPermission")
    public static int getDeviceType(Context context, BluetoothDevice device) {
        // 0 matches the device type constant for an unknown type, so a missing permission looks
        // like an unknown device.
        if(!hasConnectPermission(context)) return 0;
        return device.getType();
    }

    @SuppressLint("MissingPermission")
    public static int getBondState(Context context, BluetoothDevice device) {
        if(!hasConnectPermission(context)) return BluetoothDevice.BOND_NONE;
        return device.getBondState();
    }

    @SuppressLint("MissingPermission")
    public static BluetoothGatt connectGatt(Context context, BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        // Returns null instead of a connection when the permission is missing, so callers must
        // null-check the result before using it.
        if(!hasConnectPermission(context)) {
            MyLog.w("BluetoothPermissionHelper: Missing BLUETOOTH_CONNECT permission for connectGatt");
            return null;
        }
        return device.connectGatt(context, autoConnect, callback);
    }

    @SuppressLint("MissingPermission")
    public static void closeGatt(Context context, BluetoothGatt gatt) {
        // Null is accepted so callers can close a connection that was never opened.
        if(gatt == null) return;
        if(!hasConnectPermission(context)) return;
        gatt.close();
    }

    @SuppressLint("MissingPermission")
    public static void discoverServices(Context context, BluetoothGatt gatt) {
        if(!hasConnectPermission(context)) return;
        gatt.discoverServices();
    }

    @SuppressLint("MissingPermission")
    public static void readCharacteristic(Context context, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if(!hasConnectPermission(context)) return;
        gatt.readCharacteristic(characteristic);
    }

    @SuppressLint("MissingPermission")
    public static void setCharacteristicNotification(Context context, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if(!hasConnectPermission(context)) return;
        gatt.setCharacteristicNotification(characteristic, enable);
    }

    @SuppressLint("MissingPermission")
    public static void writeDescriptor(Context context, BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        if(!hasConnectPermission(context)) return;
        gatt.writeDescriptor(descriptor);
    }

    @SuppressLint("MissingPermission")
    public static boolean writeCharacteristic(Context context, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // False covers both a missing permission and a write the Bluetooth stack refused to start.
        if(!hasConnectPermission(context)) return false;
        return gatt.writeCharacteristic(characteristic);
    }

    @SuppressLint("MissingPermission")
    public static void startScan(Context context, BluetoothLeScanner scanner, List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        if(!hasScanPermission(context)) {
            MyLog.w("BluetoothPermissionHelper: Missing BLUETOOTH_SCAN permission for startScan");
            return;
        }
        scanner.startScan(filters, settings, callback);
    }

    @SuppressLint("MissingPermission")
    public static void stopScan(Context context, BluetoothLeScanner scanner, ScanCallback callback) {
        // Null is accepted so stopping a scanner that was never obtained is a no-op.
        if(scanner == null) return;
        if(!hasScanPermission(context)) return;
        scanner.stopScan(callback);
    }
}

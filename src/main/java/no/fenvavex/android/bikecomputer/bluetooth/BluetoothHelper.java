/*
 * Holds the 128-bit UUIDs of the GATT services, characteristics and descriptor the app works with,
 * each built once at class load by uuid() from its 16-bit assigned number. It also turns Android's
 * bond, connection and device-type integers, and the two sensor-location characteristic values,
 * into display text. The first three resolvers read localized strings through the given Context,
 * while the two location resolvers index fixed English tables. Every resolver falls back to an
 * unknown text for a value outside its cases, so raw values from the stack or from a
 * characteristic can be passed in unchecked.
 */
package no.fenvavex.android.bikecomputer.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

import no.fenvavex.android.bikecomputer.R;

/**
 * The GATT services and characteristics the app reads (Bluetooth SIG numbers in the base UUID),
 * and texts for Bluetooth states and locations.
 */
public class BluetoothHelper {
    public static final UUID UUID_GENERIC_ACCESS_SERVICE = uuid(0x1800);
    public static final UUID UUID_DEVICE_NAME_CHARACTERISTIC = uuid(0x2A00);
    public static final UUID UUID_APPEARANCE_CHARACTERISTIC = uuid(0x2A01);
    public static final UUID UUID_DEVICE_INFORMATION_SERVICE = uuid(0x180A);
    public static final UUID UUID_MANUFACTURER_NAME_STRING_CHARACTERISTIC = uuid(0x2A29);
    public static final UUID UUID_MODEL_NUMBER_STRING_CHARACTERISTIC = uuid(0x2A24);
    public static final UUID UUID_SERIAL_NUMBER_STRING_CHARACTERISTIC = uuid(0x2A25);
    public static final UUID UUID_HARDWARE_REVISION_STRING_CHARACTERISTIC = uuid(0x2A27);
    public static final UUID UUID_FIRMWARE_REVISION_STRING_CHARACTERISTIC = uuid(0x2A26);
    public static final UUID UUID_SOFTWARE_REVISION_STRING_CHARACTERISTIC = uuid(0x2A28);
    public static final UUID UUID_BATTERY_SERVICE = uuid(0x180F);
    public static final UUID UUID_BATTERY_LEVEL_CHARACTERISTIC = uuid(0x2A19);
    public static final UUID UUID_HEART_RATE_SERVICE = uuid(0x180D);
    public static final UUID UUID_HEART_RATE_MEASUREMENT_CHARACTERISTIC = uuid(0x2A37);
    public static final UUID UUID_BODY_SENSOR_LOCATION_CHARACTERISTIC = uuid(0x2A38);
    public static final UUID UUID_CYCLING_POWER_SERVICE = uuid(0x1818);
    public static final UUID UUID_CYCLING_POWER_MEASUREMENT_CHARACTERISTIC = uuid(0x2A63);
    public static final UUID UUID_SENSOR_LOCATION_CHARACTERISTIC = uuid(0x2A5D);
    public static final UUID UUID_CYCLING_POWER_CONTROL_POINT_CHARACTERISTIC = uuid(0x2A66);
    public static final UUID UUID_CYCLING_SPEED_AND_CADENCE_SERVICE = uuid(0x1816);
    public static final UUID UUID_CSC_MEASUREMENT_CHARACTERISTIC = uuid(0x2A5B);
    public static final UUID UUID_FITNESS_MACHINE_SERVICE = uuid(0x1826);
    public static final UUID UUID_FITNESS_MACHINE_FEATURE_CHARACTERISTIC = uuid(0x2ACC);
    public static final UUID UUID_INDOOR_BIKE_DATA_CHARACTERISTIC = uuid(0x2AD2);
    public static final UUID UUID_FITNESS_MACHINE_CONTROL_POINT_CHARACTERISTIC = uuid(0x2AD9);
    /**
     * The Client Characteristic Configuration descriptor, which a client writes on a
     * characteristic to turn notifications or indications on or off.
     */
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = uuid(0x2902);

    /**
     * Puts the assigned number in the first eight hex digits of the Bluetooth base UUID, so 0x180D
     * becomes "0000180d-0000-1000-8000-00805f9b34fb"; %08x pads with leading zeros so the string
     * always has the length UUID.fromString expects.
     */
    private static UUID uuid(int assignedNumber) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", assignedNumber));
    }

    /**
     * Only BOND_NONE, BOND_BONDING and BOND_BONDED have their own text; any other value, such as
     * an error value, gives the generic unknown string.
     */
    public static String resolveBondState(Context context, int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_NONE: return context.getString(R.string.bluetooth_bondingState_none);
            case BluetoothDevice.BOND_BONDING: return context.getString(R.string.bluetooth_bondingState_bonding);
            case BluetoothDevice.BOND_BONDED: return context.getString(R.string.bluetooth_bondingState_bonded);
            default: return context.getString(R.string.unknown);
        }
    }

    /**
     * Covers the four BluetoothProfile connection states; any other integer falls back to the
     * unknown string.
     */
    public static String resolveConnectionState(Context context, int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED: return context.getString(R.string.bluetooth_state_disconnected);
            case BluetoothProfile.STATE_CONNECTING: return context.getString(R.string.bluetooth_state_connecting);
            case BluetoothProfile.STATE_CONNECTED: return context.getString(R.string.bluetooth_state_connected);
            case BluetoothProfile.STATE_DISCONNECTING: return context.getString(R.string.bluetooth_state_disconnecting);
            default: return context.getString(R.string.unknown);
        }
    }

    /**
     * DEVICE_TYPE_UNKNOWN has no case of its own, so it shares the generic unknown text with any
     * unlisted value.
     */
    public static String resolveDeviceType(Context context, int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC: return context.getString(R.string.bluetooth_devicetype_classic);
            case BluetoothDevice.DEVICE_TYPE_LE: return context.getString(R.string.bluetooth_devicetype_lowEnergy);
            case BluetoothDevice.DEVICE_TYPE_DUAL: return context.getString(R.string.bluetooth_devicetype_dual);
            default: return context.getString(R.string.unknown);
        }
    }

    /** The Sensor Location characteristic (0x2A5D) of power and speed/cadence sensors. */
    public static String resolveSensorLocation(int location) {
        // The array index is the characteristic's value, so the entries must keep this order: 5
        // gives "Left crank" and 16, the last of the 17 entries, gives "Chain ring".
        final String[] names = {"Other", "Top of shoe", "In shoe", "Hip", "Front wheel", "Left crank", "Right crank", "Left pedal",
                "Right pedal", "Front hub", "Rear dropout", "Chainstay", "Rear wheel", "Rear hub", "Chest", "Spider", "Chain ring"};
        // The bounds check turns negative values, and anything from 17 up, into "Unknown" instead
        // of an ArrayIndexOutOfBoundsException; unlike the resolvers above, this text is not
        // localized.
        return location >= 0 && location < names.length ? names[location] : "Unknown";
    }

    /** The Body Sensor Location characteristic (0x2A38) of heart rate sensors. */
    public static String resolveBodySensorLocation(int location) {
        // Same value-as-index scheme with seven entries: 1 is "Chest", 6 is "Foot", and 7 or more
        // gives "Unknown" below.
        final String[] names = {"Other", "Chest", "Wrist", "Finger", "Hand", "Ear lobe", "Foot"};
        return location >= 0 && location < names.length ? names[location] : "Unknown";
    }
}

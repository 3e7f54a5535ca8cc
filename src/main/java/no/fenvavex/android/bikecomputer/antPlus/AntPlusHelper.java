/*
 * Turns raw ANT+ identifiers into text for display. A static table maps numeric manufacturer ids
 * to names, and device types map to localized string resources. bestDeviceName combines a stored
 * database record with an optional live model to choose a label. It falls back step by step from a
 * saved name, to manufacturer plus device number, to the bare device number. All methods are
 * static and keep no state beyond the table filled at class load.
 */
package no.fenvavex.android.bikecomputer.antPlus;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.Locale;

import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;

public class AntPlusHelper {

    /**
     * Sparse map from manufacturer id to display name. The ids are not contiguous, so unmapped ids
     * such as 41, 74, 75, 256 and everything from 102 to 254 resolve to nothing. SparseArray keeps
     * keys sorted and finds them by binary search without boxing them as Integer keys.
     */
    private static SparseArray<String> mManufacturers = new SparseArray<>();
    static {
        mManufacturers.put( 1, "Garmin" );
        mManufacturers.put( 2, "Garmin fr405 antfs" );
        mManufacturers.put( 3, "Zephyr" );
        mManufacturers.put( 4, "Dayton" );
        mManufacturers.put( 5, "Idt" );
        mManufacturers.put( 6, "Srm" );
        mManufacturers.put( 7, "Quarq" );
        mManufacturers.put( 8, "Ibike" );
        mManufacturers.put( 9, "Saris" );
        mManufacturers.put( 10, "Spark hk" );
        mManufacturers.put( 11, "Tanita" );
        mManufacturers.put( 12, "Echowell" );
        mManufacturers.put( 13, "Dynastream oem" );
        mManufacturers.put( 14, "Nautilus" );
        mManufacturers.put( 15, "Dynastream" );
        mManufacturers.put( 16, "Timex" );
        mManufacturers.put( 17, "Metrigear" );
        mManufacturers.put( 18, "Xelic" );
        mManufacturers.put( 19, "Beurer" );
        mManufacturers.put( 20, "Cardiosport" );
        mManufacturers.put( 21, "A and d" );
        mManufacturers.put( 22, "Hmm" );
        mManufacturers.put( 23, "Suunto" );
        mManufacturers.put( 24, "Thita elektronik" );
        mManufacturers.put( 25, "Gpulse" );
        mManufacturers.put( 26, "Clean mobile" );
        mManufacturers.put( 27, "Pedal brain" );
        mManufacturers.put( 28, "Peaksware" );
        mManufacturers.put( 29, "Saxonar" );
        mManufacturers.put( 30, "Lemond fitness" );
        mManufacturers.put( 31, "Dexcom" );
        mManufacturers.put( 32, "Wahoo fitness" );
        mManufacturers.put( 33, "Octane fitness" );
        mManufacturers.put( 34, "Archinoetics" );
        mManufacturers.put( 35, "The hurt box" );
        mManufacturers.put( 36, "Citizen systems" );
        mManufacturers.put( 37, "Magellan" );
        mManufacturers.put( 38, "Osynce" );
        mManufacturers.put( 39, "Holux" );
        mManufacturers.put( 40, "Concept2" );
        mManufacturers.put( 42, "One giant leap" );
        mManufacturers.put( 43, "Ace sensor" );
        mManufacturers.put( 44, "Brim brothers" );
        mManufacturers.put( 45, "Xplova" );
        mManufacturers.put( 46, "Perception digital" );
        mManufacturers.put( 47, "Bf1systems" );
        mManufacturers.put( 48, "Pioneer" );
        mManufacturers.put( 49, "Spantec" );
        mManufacturers.put( 50, "Metalogics" );
        mManufacturers.put( 51, "4iiiis" );
        mManufacturers.put( 52, "Seiko epson" );
        mManufacturers.put( 53, "Seiko epson oem" );
        mManufacturers.put( 54, "Ifor powell" );
        mManufacturers.put( 55, "Maxwell guider" );
        mManufacturers.put( 56, "Star trac" );
        mManufacturers.put( 57, "Breakaway" );
        mManufacturers.put( 58, "Alatech technology ltd" );
        mManufacturers.put( 59, "Mio technology europe" );
        mManufacturers.put( 60, "Rotor" );
        mManufacturers.put( 61, "Geonaute" );
        mManufacturers.put( 62, "Id bike" );
        mManufacturers.put( 63, "Specialized" );
        mManufacturers.put( 64, "Wtek" );
        mManufacturers.put( 65, "Physical enterprises" );
        mManufacturers.put( 66, "North pole engineering" );
        mManufacturers.put( 67, "Bkool" );
        mManufacturers.put( 68, "Cateye" );
        mManufacturers.put( 69, "Stages cycling" );
        mManufacturers.put( 70, "Sigmasport" );
        mManufacturers.put( 71, "Tomtom" );
        mManufacturers.put( 72, "Peripedal" );
        mManufacturers.put( 73, "Wattbike" );
        mManufacturers.put( 76, "Moxy" );
        mManufacturers.put( 77, "Ciclosport" );
        mManufacturers.put( 78, "Powerbahn" );
        mManufacturers.put( 79, "Acorn projects aps" );
        mManufacturers.put( 80, "Lifebeam" );
        mManufacturers.put( 81, "Bontrager" );
        mManufacturers.put( 82, "Wellgo" );
        mManufacturers.put( 83, "Scosche" );
        mManufacturers.put( 84, "Magura" );
        mManufacturers.put( 85, "Woodway" );
        mManufacturers.put( 86, "Elite" );
        mManufacturers.put( 87, "Nielsen kellerman" );
        mManufacturers.put( 88, "Dk city" );
        mManufacturers.put( 89, "Tacx" );
        mManufacturers.put( 90, "Direction technology" );
        mManufacturers.put( 91, "Magtonic" );
        mManufacturers.put( 92, "1partcarbon" );
        mManufacturers.put( 93, "Inside ride technologies" );
        mManufacturers.put( 94, "Sound of motion" );
        mManufacturers.put( 95, "Stryd" );
        mManufacturers.put( 96, "Icg" );
        mManufacturers.put( 97, "Mi pulse" );
        mManufacturers.put( 98, "Bsx athletics" );
        mManufacturers.put( 99, "Look" );
        mManufacturers.put( 100, "Campagnolo srl" );
        mManufacturers.put( 101, "Body bike smart" );
        mManufacturers.put( 255, "Development" );
        mManufacturers.put( 257, "Healthandlife" );
        mManufacturers.put( 258, "Lezyne" );
        mManufacturers.put( 259, "Scribe labs" );
        mManufacturers.put( 260, "Zwift" );
        mManufacturers.put( 261, "Watteam" );
        mManufacturers.put( 262, "Recon" );
        mManufacturers.put( 263, "Favero electronics" );
        mManufacturers.put( 264, "Dynovelo" );
        mManufacturers.put( 265, "Strava" );
        mManufacturers.put( 266, "Precor" );
        mManufacturers.put( 267, "Bryton" );
        mManufacturers.put( 268, "Sram" );
        mManufacturers.put( 5759, "Actigraphcorp" );
    }

    /**
     * Resolves a device type to a readable device name
     * @param context application context
     * @param deviceType device type
     * @return devicename or 'unknown'
     */
    public static String resolveDeviceType(Context context, DeviceType deviceType) {
        // Compared by identity, which is valid for enum constants. A null type, or any constant
        // not tested below, falls through to the generic unknown string.
        if( deviceType == DeviceType.BIKE_POWER ) {
            return context.getString(R.string.antPlus_devicetype_bike_power);
        }
        else if( deviceType == DeviceType.CONTROLLABLE_DEVICE) {
            return context.getString(R.string.antPlus_devicetype_controllable_device);
        }
        else if( deviceType == DeviceType.FITNESS_EQUIPMENT) {
            return context.getString(R.string.antPlus_devicetype_fitness_equipment);
        }
        else if( deviceType == DeviceType.BLOOD_PRESSURE ) {
            return context.getString(R.string.antPlus_devicetype_blood_pressure);
        }
        else if( deviceType == DeviceType.GEOCACHE) {
            return context.getString(R.string.antPlus_devicetype_geocache);
        }
        else if( deviceType == DeviceType.ENVIRONMENT) {
            return context.getString(R.string.antPlus_devicetype_environment);
        }
        else if( deviceType == DeviceType.WEIGHT_SCALE) {
            return context.getString(R.string.antPlus_devicetype_weight_scale);
        }
        else if( deviceType == DeviceType.HEARTRATE ) {
            return context.getString(R.string.antPlus_devicetype_heartrate);
        }
        else if( deviceType == DeviceType.BIKE_SPDCAD ) {
            return context.getString(R.string.antPlus_devicetype_bike_spdcad);
        }
        else if( deviceType == DeviceType.BIKE_CADENCE ) {
            return context.getString(R.string.antPlus_devicetype_bike_cadence);
        }
        else if( deviceType == DeviceType.BIKE_SPD ) {
            return context.getString(R.string.antPlus_devicetype_bike_spd);
        }
        else if( deviceType == DeviceType.STRIDE_SDM ) {
            return context.getString(R.string.antPlus_devicetype_stride_sdm);
        }
        return context.getString(R.string.unknown);
    }

    /**
     * Resolves a manufacturer id to a manufacturer name
     * @param manufacturerId manufacturer id
     * @return manufacturer name or null
     */
    public static String resolveManufacturer(int manufacturerId) {
        // Returns null rather than throwing for an unmapped id, e.g. 41 or 256, so callers must
        // check the result before use.
        return mManufacturers.get(manufacturerId, null);
    }

    public static String resolveDeviceState(Context context, DeviceState deviceState) {
        // The context is not used and the label is the enum's own toString, so it is not
        // localized; deviceState must be non-null because it is dereferenced.
        return deviceState.toString();
    }

    public static String resolveBatteryStatus(Context context, BatteryStatus batteryStatus) {
        // Same as resolveDeviceState: the context is ignored and batteryStatus must be non-null.
        return batteryStatus.toString();
    }

    /**
     * Makes an attempt of resolving the best device name for the given device data
     * @param dbData device data read from database
     * @param model model to resolve name for
     * @return a human friendly device name
     */
    public static String bestDeviceName(DbAntPlusDevice dbData, AntPlusModel model) {
        // A name saved in the database wins outright; isEmpty treats both null and an empty string
        // as absent.
        if( !TextUtils.isEmpty(dbData.mDeviceName) ) {
            return dbData.mDeviceName;
        }

        // Starts from the stored manufacturer id, which is boxed and so may be null.
        Integer manufacturerId = dbData.mManufacturerId;
        // A live model's reported id overrides the stored one, but only when a model is given and
        // it has reported an id. mDeviceInformation itself is always present because it is final
        // and initialized in AntPlusModel.
        if( model != null && model.mDeviceInformation.mManufacturerId != null) {
            manufacturerId = model.mDeviceInformation.mManufacturerId;
        }
        if( manufacturerId != null ) {
            // Auto-unboxes the id; an id outside the table returns null and drops through to the
            // plain number below.
            String manufacturer = resolveManufacturer(manufacturerId);
            if( manufacturer != null ) {
                // Manufacturer name, a space, then the device number formatted in the default
                // locale. For example, id 3 with device number 12345 gives the name mapped to 3
                // followed by 12345.
                return String.format(Locale.getDefault(), "%s %d", manufacturer, dbData.mDeviceNumber);
            }
        }

        // Last resort when there is neither a saved name nor a known manufacturer, e.g. unmapped
        // id 41 with device number 12345 yields just 12345.
        return Integer.toString(dbData.mDeviceNumber);
    }

}

package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the ANT+ plugin stand-in (the library, the ANT radio and its plugin service are not to be
 * had here): one device that the simulated radio hears, as listed in the settings file
 * stubs/antplus-devices.json (another path through the system property "antplus.devices").
 * A device sends the values listed for it; requests from the app are kept here.
 */
public class SimulatedDevice {
    public static final String SETTINGS_PROPERTY = "antplus.devices";

    public final DeviceType mType;
    public final int mNumber;
    public final String mName;
    public final int mRssi;
    private final Map<String, Double> mValues = new HashMap<>();

    /** Set by the fitness equipment requests. */
    public BigDecimal mTargetPower;
    public BigDecimal mBasicResistance;
    public BigDecimal mTrackGrade;
    public BigDecimal mUserWeight;

    private SimulatedDevice(JsonObject json) {
        mType = DeviceType.valueOf(json.get("type").getAsString());
        mNumber = json.get("number").getAsInt();
        mName = json.has("name") ? json.get("name").getAsString() : mType + " " + mNumber;
        mRssi = json.has("rssi") ? json.get("rssi").getAsInt() : -60;
        if (json.has("values")) {
            for (Map.Entry<String, JsonElement> value : json.getAsJsonObject("values").entrySet())
                mValues.put(value.getKey(), value.getValue().getAsDouble());
        }
    }

    /** A value the device sends (heartRate, power, cadence, ...), or null when it sends none. */
    public Double value(String key) {
        return mValues.get(key);
    }

    /** Every device in the settings file; none when it cannot be read. */
    public static List<SimulatedDevice> all() {
        List<SimulatedDevice> devices = new ArrayList<>();
        try (Reader reader = new FileReader(System.getProperty(SETTINGS_PROPERTY, "stubs/antplus-devices.json"))) {
            JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
            for (JsonElement element : array)
                devices.add(new SimulatedDevice(element.getAsJsonObject()));
        } catch (IOException | RuntimeException e) {
            android.util.Log.w("AntPlusStandIn", "No simulated ANT+ devices: " + e);
        }
        return devices;
    }

    private static final Map<String, SimulatedDevice> sOpened = new HashMap<>();

    /**
     * The listed device of this type and number, or null. The same device object is handed out
     * each time, so that requests made through one plugin show in what another reads.
     */
    public static synchronized SimulatedDevice find(DeviceType type, int number) {
        String key = type + ":" + number;
        SimulatedDevice device = sOpened.get(key);
        if (device != null)
            return device;
        for (SimulatedDevice listed : all()) {
            if (listed.mType == type && listed.mNumber == number) {
                sOpened.put(key, listed);
                return listed;
            }
        }
        return null;
    }
}

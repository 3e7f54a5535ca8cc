package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ plugin library's DeviceType (not served by any registry): the ANT+ device profile numbers, as stored in the AntPlusDevice table. */
public enum DeviceType {
    BIKE_POWER(11),
    CONTROLLABLE_DEVICE(16),
    FITNESS_EQUIPMENT(17),
    BLOOD_PRESSURE(18),
    GEOCACHE(19),
    ENVIRONMENT(25),
    WEIGHT_SCALE(119),
    HEARTRATE(120),
    BIKE_SPDCAD(121),
    BIKE_CADENCE(122),
    BIKE_SPD(123),
    STRIDE_SDM(124),
    UNRECOGNIZED(-1);

    private final int mIntValue;

    DeviceType(int intValue) {
        mIntValue = intValue;
    }

    public int getIntValue() {
        return mIntValue;
    }

    /** The constant with this number, or UNRECOGNIZED. */
    public static DeviceType getValueFromInt(int intValue) {
        for (DeviceType value : values()) {
            if (value.mIntValue == intValue)
                return value;
        }
        return UNRECOGNIZED;
    }
}

package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ plugin library's BatteryStatus (not served by any registry): a sensor's battery state. */
public enum BatteryStatus {
    NEW(1),
    GOOD(2),
    OK(3),
    LOW(4),
    CRITICAL(5),
    INVALID(6),
    UNRECOGNIZED(-1);

    private final int mIntValue;

    BatteryStatus(int intValue) {
        mIntValue = intValue;
    }

    public int getIntValue() {
        return mIntValue;
    }

    /** The constant with this number, or UNRECOGNIZED. */
    public static BatteryStatus getValueFromInt(int intValue) {
        for (BatteryStatus value : values()) {
            if (value.mIntValue == intValue)
                return value;
        }
        return UNRECOGNIZED;
    }
}

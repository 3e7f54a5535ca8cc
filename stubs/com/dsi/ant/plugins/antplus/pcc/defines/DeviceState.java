package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ plugin library's DeviceState (not served by any registry): the state of a device's channel. */
public enum DeviceState {
    DEAD(0),
    CLOSED(1),
    SEARCHING(2),
    TRACKING(3),
    UNRECOGNIZED(-1);

    private final int mIntValue;

    DeviceState(int intValue) {
        mIntValue = intValue;
    }

    public int getIntValue() {
        return mIntValue;
    }

    /** The constant with this number, or UNRECOGNIZED. */
    public static DeviceState getValueFromInt(int intValue) {
        for (DeviceState value : values()) {
            if (value.mIntValue == intValue)
                return value;
        }
        return UNRECOGNIZED;
    }
}

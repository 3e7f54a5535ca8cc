package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ plugin library's RequestStatus (not served by any registry): the outcome of a request to a device. */
public enum RequestStatus {
    SUCCESS(0),
    FAIL_NO_PERMISSION(1),
    FAIL_NOT_SUPPORTED(2),
    FAIL_BAD_PARAMS(3),
    UNRECOGNIZED(-1);

    private final int mIntValue;

    RequestStatus(int intValue) {
        mIntValue = intValue;
    }

    public int getIntValue() {
        return mIntValue;
    }

    /** The constant with this number, or UNRECOGNIZED. */
    public static RequestStatus getValueFromInt(int intValue) {
        for (RequestStatus value : values()) {
            if (value.mIntValue == intValue)
                return value;
        }
        return UNRECOGNIZED;
    }
}

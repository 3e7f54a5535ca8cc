package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ plugin library's RequestAccessResult (not served by any registry): the answer to an access request or a search. */
public enum RequestAccessResult {
    SUCCESS(0),
    SEARCH_TIMEOUT(1),
    UNRECOGNIZED(-1);

    private final int mIntValue;

    RequestAccessResult(int intValue) {
        mIntValue = intValue;
    }

    public int getIntValue() {
        return mIntValue;
    }

    /** The constant with this number, or UNRECOGNIZED. */
    public static RequestAccessResult getValueFromInt(int intValue) {
        for (RequestAccessResult value : values()) {
            if (value.mIntValue == intValue)
                return value;
        }
        return UNRECOGNIZED;
    }
}

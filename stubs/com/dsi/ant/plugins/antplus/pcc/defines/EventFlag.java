package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ plugin library's EventFlag (not served by any registry): marks of an event. */
public enum EventFlag {
    UNRECOGNIZED_FLAG_PRESENT
}

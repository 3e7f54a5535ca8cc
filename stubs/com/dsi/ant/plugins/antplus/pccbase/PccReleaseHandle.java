package com.dsi.ant.plugins.antplus.pccbase;

/**
 * Stand-in for the ANT+ plugin library's PccReleaseHandle (not served by any registry): closing it
 * ends the access request and stops the plugin's events.
 */
public class PccReleaseHandle<T extends AntPluginPcc> {
    private final T mPcc;

    PccReleaseHandle(T pcc) {
        mPcc = pcc;
    }

    public void close() {
        mPcc.release();
    }
}

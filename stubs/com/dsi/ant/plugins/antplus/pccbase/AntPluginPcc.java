package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plugin library's AntPluginPcc (not served by any registry), the base of
 * every plugin connection. It plays the radio: an access request for a device listed in
 * SimulatedDevice's settings file answers SUCCESS and then TRACKING, and the device's values are
 * sent to the subscribed receivers about once a second on the main looper until the release handle
 * is closed. A device that is not listed answers SEARCH_TIMEOUT after the search time.
 */
public abstract class AntPluginPcc {
    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    static final long SEARCH_TIMEOUT_MS = 30000;
    static final long EVENT_INTERVAL_MS = 1000;

    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected SimulatedDevice mDevice;
    protected static final EnumSet<EventFlag> NO_FLAGS = EnumSet.noneOf(EventFlag.class);

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            sendValues(System.currentTimeMillis());
            mHandler.postDelayed(this, EVENT_INTERVAL_MS);
        }
    };

    protected static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess(final T pcc, DeviceType type, int deviceNumber,
            final IPluginAccessResultReceiver<T> resultReceiver, final IDeviceStateChangeReceiver stateReceiver) {
        pcc.mDevice = SimulatedDevice.find(type, deviceNumber);
        if (pcc.mDevice == null) {
            pcc.mHandler.postDelayed(() -> resultReceiver.onResultReceived(null, RequestAccessResult.SEARCH_TIMEOUT, DeviceState.DEAD), SEARCH_TIMEOUT_MS);
        } else {
            pcc.mHandler.post(() -> {
                resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.SEARCHING);
                stateReceiver.onDeviceStateChange(DeviceState.TRACKING);
                pcc.mHandler.postDelayed(((AntPluginPcc) pcc).mTick, EVENT_INTERVAL_MS);
            });
        }
        return new PccReleaseHandle<>(pcc);
    }

    void release() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /** Sends the device's values to the subscribed receivers. */
    protected abstract void sendValues(long timestamp);

    protected int intValue(String key, int fallback) {
        Double value = mDevice.value(key);
        return value == null ? fallback : value.intValue();
    }
}

package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;
import com.dsi.ant.plugins.antplus.pccbase.SimulatedDevice;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Stand-in for the ANT+ plugin library's MultiDeviceSearch (not served by any registry): a search
 * that finds the devices of the wanted types that SimulatedDevice's settings file lists, and then
 * reports each one's RSSI about once a second on the main looper until it is closed.
 */
public class MultiDeviceSearch {
    public enum RssiSupport {
        AVAILABLE
    }

    public interface SearchCallbacks {
        void onSearchStarted(RssiSupport rssiSupport);

        void onDeviceFound(MultiDeviceSearchResult deviceFound);

        void onSearchStopped(RequestAccessResult reason);
    }

    public interface RssiCallback {
        void onRssiUpdate(int resultId, int rssi);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, final SearchCallbacks searchCallbacks, final RssiCallback rssiCallback) {
        final List<SimulatedDevice> found = new ArrayList<>();
        for (SimulatedDevice device : SimulatedDevice.all()) {
            if (deviceTypes.contains(device.mType))
                found.add(device);
        }
        mHandler.post(() -> {
            searchCallbacks.onSearchStarted(RssiSupport.AVAILABLE);
            for (int i = 0; i < found.size(); ++i) {
                SimulatedDevice device = found.get(i);
                searchCallbacks.onDeviceFound(new MultiDeviceSearchResult(i + 1, device.mType, device.mNumber, device.mName));
            }
        });
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < found.size(); ++i)
                    rssiCallback.onRssiUpdate(i + 1, found.get(i).mRssi);
                mHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    public void close() {
        mHandler.removeCallbacksAndMessages(null);
    }
}

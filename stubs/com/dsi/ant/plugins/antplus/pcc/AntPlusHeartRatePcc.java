package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plugin library's AntPlusHeartRatePcc (not served by any registry): a heart
 * rate strap that sends the settings value heartRate (bpm), with the beats counted from it.
 */
public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {
    public enum DataState {
        LIVE_DATA
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount,
                BigDecimal heartBeatEventTime, DataState dataState);
    }

    private IHeartRateDataReceiver mHeartRateDataReceiver;
    private double mBeats;
    private double mSeconds;

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return requestAccess(new AntPlusHeartRatePcc(), DeviceType.HEARTRATE, antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        mHeartRateDataReceiver = receiver;
    }

    @Override
    protected void sendValues(long timestamp) {
        super.sendValues(timestamp);
        Double heartRate = mDevice.value("heartRate");
        if (heartRate == null)
            return;
        mSeconds += 1;
        // Beats grow by heartRate/60 each tick, so 120 bpm adds 2, whereas the real strap reports
        // its own beat count and beat event time.
        mBeats += heartRate / 60;
        if (mHeartRateDataReceiver != null)
            mHeartRateDataReceiver.onNewHeartRateData(timestamp, NO_FLAGS, heartRate.intValue(), (long) mBeats,
                    BigDecimal.valueOf(mSeconds), DataState.LIVE_DATA);
    }
}

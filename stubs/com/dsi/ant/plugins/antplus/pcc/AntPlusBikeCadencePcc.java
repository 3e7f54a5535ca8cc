/*
 * Passes the device's cadence value to the subscribed receiver on each send; requestAccess ignores
 * the context and search proximity threshold, which the real plugin uses to reach the ANT+ plugin
 * and to limit the search.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plugin library's AntPlusBikeCadencePcc (not served by any registry): a
 * cadence sensor, or the cadence side of a combined speed and cadence sensor, that sends the
 * settings value cadence (rpm).
 */
public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc {
    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
    }

    private ICalculatedCadenceReceiver mCalculatedCadenceReceiver;

    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return requestAccess(new AntPlusBikeCadencePcc(), isSpdCadCombinedSensor ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_CADENCE,
                antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
        mCalculatedCadenceReceiver = receiver;
    }

    @Override
    protected void sendValues(long timestamp) {
        super.sendValues(timestamp);
        Double cadence = mDevice.value("cadence");
        if (mCalculatedCadenceReceiver != null && cadence != null)
            mCalculatedCadenceReceiver.onNewCalculatedCadence(timestamp, NO_FLAGS, BigDecimal.valueOf(cadence));
    }
}

package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plugin library's AntPlusBikeSpeedDistancePcc (not served by any registry):
 * a speed sensor, or the speed side of a combined sensor. It turns the settings value wheelRps
 * (wheel revolutions a second) into speed and distance with the wheel circumference each receiver
 * was made with.
 */
public class AntPlusBikeSpeedDistancePcc extends AntPlusBikeSpdCadCommonPcc {
    public abstract static class CalculatedSpeedReceiver {
        final BigDecimal mWheelCircumference;

        public CalculatedSpeedReceiver(BigDecimal wheelCircumference) {
            mWheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedSpeed);
    }

    public abstract static class CalculatedAccumulatedDistanceReceiver {
        final BigDecimal mWheelCircumference;

        public CalculatedAccumulatedDistanceReceiver(BigDecimal wheelCircumference) {
            mWheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedAccumulatedDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedAccumulatedDistance);
    }

    private CalculatedSpeedReceiver mSpeedReceiver;
    private CalculatedAccumulatedDistanceReceiver mDistanceReceiver;
    private double mRevolutions;

    public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // context and searchProximityThreshold go unused in this stub, whereas the real plugin
        // needs the context to reach its service and uses the threshold to search only nearby
        // devices.
        return requestAccess(new AntPlusBikeSpeedDistancePcc(), isSpdCadCombinedSensor ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_SPD,
                antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver receiver) {
        mSpeedReceiver = receiver;
    }

    public void subscribeCalculatedAccumulatedDistanceEvent(CalculatedAccumulatedDistanceReceiver receiver) {
        mDistanceReceiver = receiver;
    }

    @Override
    protected void sendValues(long timestamp) {
        super.sendValues(timestamp);
        Double wheelRps = mDevice.value("wheelRps");
        if (wheelRps == null)
            return;
        // Each tick adds wheelRps as one second of turning, whereas the real plugin counts the
        // wheel revolutions the sensor reports.
        mRevolutions += wheelRps;
        if (mSpeedReceiver != null)
            mSpeedReceiver.onNewCalculatedSpeed(timestamp, NO_FLAGS, mSpeedReceiver.mWheelCircumference.multiply(BigDecimal.valueOf(wheelRps)));
        if (mDistanceReceiver != null)
            mDistanceReceiver.onNewCalculatedAccumulatedDistance(timestamp, NO_FLAGS,
                    mDistanceReceiver.mWheelCircumference.multiply(BigDecimal.valueOf(mRevolutions)));
    }
}

package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plugin library's AntPlusBikeSpdCadCommonPcc (not served by any registry):
 * the base of speed and cadence sensors, with their battery page (settings values batteryVoltage
 * and batteryStatus, the BatteryStatus number).
 */
public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusLegacyCommonPcc {
    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal batteryVoltage, BatteryStatus batteryStatus);
    }

    private IBatteryStatusReceiver mBatteryStatusReceiver;

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        mBatteryStatusReceiver = receiver;
    }

    public boolean isSpeedAndCadenceCombinedSensor() {
        return mDevice.mType == DeviceType.BIKE_SPDCAD;
    }

    @Override
    protected void sendValues(long timestamp) {
        super.sendValues(timestamp);
        Double voltage = mDevice.value("batteryVoltage");
        if (mBatteryStatusReceiver != null && voltage != null)
            mBatteryStatusReceiver.onNewBatteryStatus(timestamp, NO_FLAGS, BigDecimal.valueOf(voltage),
                    BatteryStatus.getValueFromInt(intValue("batteryStatus", BatteryStatus.GOOD.getIntValue())));
    }
}

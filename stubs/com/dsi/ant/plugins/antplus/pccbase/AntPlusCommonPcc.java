package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plugin library's AntPlusCommonPcc (not served by any registry): the common
 * pages of power meters and fitness equipment (battery from the settings values batteryVoltage,
 * batteryStatus and operatingTime; identification from manufacturerId, hardwareVersion and
 * modelNumber), and the answer to requests, which the simulated device always grants.
 */
public abstract class AntPlusCommonPcc extends AntPluginPcc {
    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime, BigDecimal batteryVoltage,
                BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution, int numberOfBatteries, int batteryIdentifier);
    }

    public interface IManufacturerIdentificationReceiver {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision, int manufacturerID, int modelNumber);
    }

    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    private IBatteryStatusReceiver mBatteryStatusReceiver;
    private IManufacturerIdentificationReceiver mManufacturerIdentificationReceiver;

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        mBatteryStatusReceiver = receiver;
    }

    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {
        mManufacturerIdentificationReceiver = receiver;
    }

    /** Answers a request on the main looper, as the plugin answers once the device has. */
    protected boolean finishRequest(final IRequestFinishedReceiver receiver) {
        mHandler.post(() -> receiver.onNewRequestFinished(RequestStatus.SUCCESS));
        return true;
    }

    @Override
    protected void sendValues(long timestamp) {
        Double voltage = mDevice.value("batteryVoltage");
        if (mBatteryStatusReceiver != null && voltage != null)
            mBatteryStatusReceiver.onNewBatteryStatus(timestamp, NO_FLAGS, intValue("operatingTime", 0), BigDecimal.valueOf(voltage),
                    BatteryStatus.getValueFromInt(intValue("batteryStatus", BatteryStatus.GOOD.getIntValue())), 2, 1, 0);
        if (mManufacturerIdentificationReceiver != null && mDevice.value("manufacturerId") != null)
            mManufacturerIdentificationReceiver.onNewManufacturerIdentification(timestamp, NO_FLAGS, intValue("hardwareVersion", 0),
                    intValue("manufacturerId", 0), intValue("modelNumber", 0));
    }
}

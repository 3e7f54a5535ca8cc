/*
 * Unlike the real plugin, which decodes common pages that a sensor broadcasts over ANT, this stub
 * fires the three receivers from the simulated device's values, and fires each only when its
 * manufacturerId, modelNumber or operatingTime key is present.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plugin library's AntPlusLegacyCommonPcc (not served by any registry): the
 * common pages of heart rate, speed and cadence sensors, sent from the settings values
 * manufacturerId, serialNumber, hardwareVersion, softwareVersion, modelNumber and operatingTime.
 */
public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {
    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber);
    }

    public interface ICumulativeOperatingTimeReceiver {
        void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime);
    }

    private IManufacturerAndSerialReceiver mManufacturerAndSerialReceiver;
    private IVersionAndModelReceiver mVersionAndModelReceiver;
    private ICumulativeOperatingTimeReceiver mCumulativeOperatingTimeReceiver;

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
        mManufacturerAndSerialReceiver = receiver;
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        mVersionAndModelReceiver = receiver;
    }

    public void subscribeCumulativeOperatingTimeEvent(ICumulativeOperatingTimeReceiver receiver) {
        mCumulativeOperatingTimeReceiver = receiver;
    }

    @Override
    protected void sendValues(long timestamp) {
        if (mManufacturerAndSerialReceiver != null && mDevice.value("manufacturerId") != null)
            mManufacturerAndSerialReceiver.onNewManufacturerAndSerial(timestamp, NO_FLAGS, intValue("manufacturerId", 0), intValue("serialNumber", 0));
        if (mVersionAndModelReceiver != null && mDevice.value("modelNumber") != null)
            mVersionAndModelReceiver.onNewVersionAndModel(timestamp, NO_FLAGS, intValue("hardwareVersion", 0), intValue("softwareVersion", 0), intValue("modelNumber", 0));
        if (mCumulativeOperatingTimeReceiver != null && mDevice.value("operatingTime") != null)
            mCumulativeOperatingTimeReceiver.onNewCumulativeOperatingTime(timestamp, NO_FLAGS, intValue("operatingTime", 0));
    }
}

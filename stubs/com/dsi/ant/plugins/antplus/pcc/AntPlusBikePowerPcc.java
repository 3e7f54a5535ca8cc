/*
 * Emulates a power meter: on each send it passes power, cadence and pedal balance to their
 * subscribed receivers. From wheelRps it derives wheel speed as circumference times revolutions
 * per second, and distance as circumference times the revolutions summed over all sends.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plugin library's AntPlusBikePowerPcc (not served by any registry): a power
 * meter that sends the settings values power (W), cadence (rpm), pedalBalance (percent, right
 * pedal) and wheelRps (wheel revolutions a second), and that completes a manual calibration.
 */
public class AntPlusBikePowerPcc extends AntPlusCommonPcc {
    /**
     * Only one source exists here, while the real enum has more, such as crank torque data.
     */
    public enum DataSource {
        POWER_ONLY_DATA
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedPower);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, int instantaneousCadence);
    }

    public interface IPedalPowerBalanceReceiver {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator, int pedalPowerPercentage);
    }

    public abstract static class CalculatedWheelSpeedReceiver {
        final BigDecimal mWheelCircumference;

        public CalculatedWheelSpeedReceiver(BigDecimal wheelCircumference) {
            mWheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedWheelSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedWheelSpeed);
    }

    public abstract static class CalculatedWheelDistanceReceiver {
        final BigDecimal mWheelCircumference;

        public CalculatedWheelDistanceReceiver(BigDecimal wheelCircumference) {
            mWheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedWheelDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedWheelDistance);
    }

    private ICalculatedPowerReceiver mPowerReceiver;
    private IInstantaneousCadenceReceiver mCadenceReceiver;
    private IPedalPowerBalanceReceiver mBalanceReceiver;
    private CalculatedWheelSpeedReceiver mWheelSpeedReceiver;
    private CalculatedWheelDistanceReceiver mWheelDistanceReceiver;
    private double mRevolutions;

    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return requestAccess(new AntPlusBikePowerPcc(), DeviceType.BIKE_POWER, antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
        mPowerReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        mCadenceReceiver = receiver;
    }

    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver) {
        mBalanceReceiver = receiver;
    }

    public void subscribeCalculatedWheelSpeedEvent(CalculatedWheelSpeedReceiver receiver) {
        mWheelSpeedReceiver = receiver;
    }

    public void subscribeCalculatedWheelDistanceEvent(CalculatedWheelDistanceReceiver receiver) {
        mWheelDistanceReceiver = receiver;
    }

    /** The simulated meter always completes its calibration. */
    public boolean requestManualCalibration(IRequestFinishedReceiver receiver) {
        return finishRequest(receiver);
    }

    @Override
    protected void sendValues(long timestamp) {
        super.sendValues(timestamp);
        Double power = mDevice.value("power");
        if (mPowerReceiver != null && power != null)
            mPowerReceiver.onNewCalculatedPower(timestamp, NO_FLAGS, DataSource.POWER_ONLY_DATA, BigDecimal.valueOf(power));
        if (mCadenceReceiver != null && mDevice.value("cadence") != null)
            mCadenceReceiver.onNewInstantaneousCadence(timestamp, NO_FLAGS, DataSource.POWER_ONLY_DATA, intValue("cadence", -1));
        if (mBalanceReceiver != null && mDevice.value("pedalBalance") != null)
            mBalanceReceiver.onNewPedalPowerBalance(timestamp, NO_FLAGS, true, intValue("pedalBalance", -1));
        Double wheelRps = mDevice.value("wheelRps");
        if (wheelRps == null)
            return;
        mRevolutions += wheelRps;
        if (mWheelSpeedReceiver != null)
            mWheelSpeedReceiver.onNewCalculatedWheelSpeed(timestamp, NO_FLAGS, DataSource.POWER_ONLY_DATA,
                    mWheelSpeedReceiver.mWheelCircumference.multiply(BigDecimal.valueOf(wheelRps)));
        if (mWheelDistanceReceiver != null)
            mWheelDistanceReceiver.onNewCalculatedWheelDistance(timestamp, NO_FLAGS, DataSource.POWER_ONLY_DATA,
                    mWheelDistanceReceiver.mWheelCircumference.multiply(BigDecimal.valueOf(mRevolutions)));
    }
}

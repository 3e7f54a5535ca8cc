/*
 * Samples battery state from the system BatteryManager and passes it to the service's sensor
 * fusion. It reads once at creation, then every 10 seconds from a Timer that onStart starts and
 * onDestroy stops. Readings the device does not support come back as Integer.MIN_VALUE and reach
 * the fusion as null.
 */
package no.fenvavex.android.bikecomputer.tracker;

import android.content.Context;
import android.os.BatteryManager;

import java.util.Timer;
import java.util.TimerTask;

import no.fenvavex.android.bikecomputer.service.BackgroundService;
import no.fenvavex.android.bikecomputer.service.ServiceCycleListener;
import no.fenvavex.android.bikecomputer.service.TimerStep;

public class BatteryTracker implements ServiceCycleListener {
    private final BackgroundService mService;
    private BatteryManager mBatteryManager;
    private final TimerStep mReadStep = new TimerStep("BatteryTracker.readPowerConsumption", this::readPowerConsumption);
    private Timer mTimer;

    public BatteryTracker(BackgroundService service) {
        mService = service;
    }

    @Override
    public void onCreate() {
        mBatteryManager = (BatteryManager) mService.getSystemService(Context.BATTERY_SERVICE);

        readPowerConsumption();
    }

    @Override
    public void onStart() {
        // The null check keeps a repeated onStart from stacking a second timer, and onDestroy
        // clears the field so a later start can create a new one.
        if (mBatteryManager != null && mTimer == null) {
            mTimer = new Timer();
            // Read battery values every 10 seconds
            mTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    // Runs on the Timer's own thread, not the thread that called onCreate.
                    mReadStep.run();
                }
            }, 0, 10000L);
        }
    }

    @Override
    public void onDestroy() throws Exception {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
    }

    private void readPowerConsumption() {
        if (mBatteryManager != null) {
            mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER);
            int chargeCounter = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            int currentAverage = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
            int capacity = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            Double batterySecondsLeft = null;
            // Time left is computed only while discharging, when the average current is negative;
            // e.g. 2,000,000 µAh at −500,000 µA gives 2,000,000 × 3600 / 500,000 = 14,400 s, four
            // hours.
            if (currentAverage != Integer.MIN_VALUE && chargeCounter != Integer.MIN_VALUE) {
                if (currentAverage < 0) { // Discharging
                    batterySecondsLeft = chargeCounter * 3600.0 / -currentAverage;
                }
            }
            // Multiplying by 0.001 turns micro-units into milli-units, so −500,000 µA becomes
            // −500.0 mA with its sign kept.
            Double batteryCurrentPower = currentAverage != Integer.MIN_VALUE ? currentAverage * 0.001 : null;
            Double batteryAvailableCapacity = (chargeCounter != Integer.MIN_VALUE ? chargeCounter * 0.001 : null);
            Double batteryRemainingCapacityPercent = (capacity != Integer.MIN_VALUE ? (double) capacity : null);
            mService.mSensorFusion.setBatteryConsumption(batteryCurrentPower, batteryAvailableCapacity, batterySecondsLeft, batteryRemainingCapacityPercent);
        }
    }
}

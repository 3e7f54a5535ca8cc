/*
 * Listens to the phone's pressure, humidity, temperature and step counter sensors and forwards
 * each reading to the service's sensor fusion. The three environment sensors are registered once
 * in onStart. The step counter has its own path because it may need runtime permission, and it is
 * retried on a repeated start and when that permission is granted. onDestroy unregisters all of
 * them at once.
 */
package no.fenvavex.android.bikecomputer.tracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.service.BackgroundService;
import no.fenvavex.android.bikecomputer.service.ServiceCycleListener;

public class PhoneSensorTracker implements SensorEventListener, ServiceCycleListener {
    private final BackgroundService mService;
    private SensorManager mSensorManager;
    /**
     * Each flag holds the result of registerListener, which is false when the device has no such
     * sensor or registration fails.
     */
    private boolean mIsTrackingStepCounter, mIsTrackingPressure, mIsTrackingHumidity, mIsTrackingTemperature;

    public PhoneSensorTracker(BackgroundService service) {
        mService = service;
    }

    @Override
    public void onCreate() {
        mSensorManager = (SensorManager) mService.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onStart() {
        if (mSensorManager != null) {
            mIsTrackingPressure = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
            MyLog.d("SensorManager.registerListener(TYPE_PRESSURE) = " + mIsTrackingPressure);
            mIsTrackingHumidity = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY), SensorManager.SENSOR_DELAY_NORMAL);
            MyLog.d("SensorManager.registerListener(TYPE_RELATIVE_HUMIDITY) = " + mIsTrackingHumidity);
            mIsTrackingTemperature = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE), SensorManager.SENSOR_DELAY_NORMAL);
            MyLog.d("SensorManager.registerListener(TYPE_AMBIENT_TEMPERATURE) = " + mIsTrackingTemperature);
            registerStepCounter();
        }
    }

    @Override
    public void onStartAgain() {
        registerStepCounter();
    }

    private void registerStepCounter() {
        // The flag guard stops a second registration when onStartAgain or a permission result
        // arrives while steps are already being counted.
        if (mSensorManager == null || mIsTrackingStepCounter) {
            return;
        }
        Sensor stepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepCounterSensor == null) {
            // Device has no step counter
            return;
        }
        // Activity recognition permission is needed from API 29
        if (Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(mService, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission it returns quietly, and onRequestPermissionsResult calls back
            // in once the permission is granted.
            return;
        }
        // Register step counter listener
        mIsTrackingStepCounter = mSensorManager.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
        MyLog.d("SensorManager.registerListener(TYPE_STEP_COUNTER) = " + mIsTrackingStepCounter);
    }


    @Override
    public void onDestroy() throws Exception {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        // Only the step flag needs resetting, since registerStepCounter checks it; the other flags
        // are set again on the next onStart.
        mIsTrackingStepCounter = false;
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            // Stops at the first granted activity-recognition entry, and the flag guard in
            // registerStepCounter covers any repeat.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED && Manifest.permission.ACTIVITY_RECOGNITION.equals(permissions[i])) {
                registerStepCounter();
                break;
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from any other sensor type match no case and are ignored.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_STEP_COUNTER: {
                // The step counter reports a running total since the last reboot, which is passed
                // on as is.
                float value = event.values[0];
                mService.mSensorFusion.setStepCounter(value);
            }
            break;
            case Sensor.TYPE_PRESSURE: {
                // Pressure in hectopascals and temperature in degrees Celsius are both forwarded
                // unscaled.
                float value = event.values[0];
                mService.mSensorFusion.setPressure(value);
            }
            break;
            case Sensor.TYPE_RELATIVE_HUMIDITY: {
                // Relative humidity arrives as a percentage and is scaled to a fraction, e.g. 65
                // becomes 0.65.
                float value = event.values[0] * 0.01f;
                mService.mSensorFusion.setHumidity(value);
            }
            break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE: {
                float value = event.values[0];
                mService.mSensorFusion.setTemperature(value);
            }
            break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

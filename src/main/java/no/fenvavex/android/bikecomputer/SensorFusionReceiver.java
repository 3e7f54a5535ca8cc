/*
 * Turns the background service's sensor and route broadcasts into calls on registered listeners
 * and into ticks recorded in the activity's tile store. Each sensor broadcast replaces mModel.
 * When the broadcast carries a tick timestamp, the model is first walked with mRecording set, so
 * every value goes to the tile store. It is then walked again to push values and histories to the
 * listeners registered for each sensor type. Route broadcasts update mRouteModel and notify route
 * listeners under its lock. Both receivers are registered on resume and removed on pause, and
 * route updates are requested from the service only while at least one route listener exists.
 */
package no.fenvavex.android.bikecomputer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashSet;

import no.fenvavex.android.bikecomputer.dashboard.data.TileDataStore;
import no.fenvavex.android.bikecomputer.service.FusionModel;
import no.fenvavex.android.bikecomputer.service.RouteModel;
import no.fenvavex.android.bikecomputer.sql.DbUser;

public class SensorFusionReceiver implements LifeCycleListener {
    /**
     * Listeners per sensor type; a type's set is created on its first registration and stays,
     * possibly empty, after removals.
     */
    private final EnumMap<History.SensorType, HashSet<SensorListener>> mSensorListeners;
    // Route listeners are notified on every change and re-read mRouteModel themselves.
    private final HashSet<RouteListener> mRouteListeners = new HashSet<>();
    // The mirror of the service's route, updated from the route broadcasts under its own lock.
    public final RouteModel mRouteModel = new RouteModel();
    /**
     * Applies the byte payload of a route broadcast to mRouteModel; a broadcast without the
     * payload is ignored.
     */
    private final BroadcastReceiver mRouteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] bytes = intent.getByteArrayExtra("routeModel");
            if (bytes != null) {
                boolean synced;
                // Listeners are called inside the lock so they read the model as just updated,
                // while the resubscribe below runs outside it.
                synchronized (mRouteModel) {
                    synced = mRouteModel.update(bytes);
                    if (synced) {
                        for (RouteListener l : mRouteListeners) l.routeChanged();
                    }
                }
                if (!synced) {
                    // Out of sync: request a fresh snapshot from the service.
                    MyLog.e("Route out of sync!");
                    subscribeRoute();
                }
            }
        }
    };
    private final MainActivity mActivity;
    /**
     * Last model received; it starts as an empty model so updateListeners() can run before any
     * broadcast, and each sensor broadcast replaces it instead of merging into it.
     */
    public FusionModel mModel;

    /**
     * With a tick, updateListeners runs twice per broadcast: once inside record() into the tile
     * store, then once for the live listeners.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Always update the current model which may be used lazily.
            FusionModel model = intent.getParcelableExtra("model");
            mModel = model;

            // tickOf defaults missing extras to 0, so a broadcast without tick.timestamp takes the
            // else branch.
            final TileDataStore.Tick tick = tickOf(intent);
            if (tick.mTimestamp > 0) {
                record(model, tick);
            } else {
                // A tick without a timestamp cannot be recorded for the tiles (the live view
                // still updates below).
                MyLog.e("Sensor broadcast without a tick; not recorded for the tiles");
            }

            // The live view and the Activity's own observers stay updated after the recording.
            updateListeners(model);
            // Trainer status and the history refiller are updated on every broadcast, with or
            // without a tick.
            mActivity.mTrainerStatus.update(TrainerStatus.of(model));
            mActivity.mHistoryRefiller.onTick();
        }
    };

    /**
     * Record every value of the model into the tile store as one tick.
     */
    private void record(FusionModel model, TileDataStore.Tick tick) {
        // beginTick opens the tick before any value is recorded into it.
        mActivity.mTileData.beginTick(tick);
        mRecording = true;
        try {
            updateListeners(model);
        } finally {
            mRecording = false;
        }
    }

    /**
     * True only inside record(); every value and location setter checks it to choose between the
     * tile store and the listeners.
     */
    private boolean mRecording;

    /**
     * Builds the tick from its intent extras, each defaulting to 0 or false when absent.
     */
    private static TileDataStore.Tick tickOf(Intent intent) {
        return new TileDataStore.Tick(
                intent.getLongExtra("tick.timestamp", 0L),
                intent.getLongExtra("tick.trainingId", 0L),
                intent.getLongExtra("tick.trainingStartedAt", 0L),
                intent.getLongExtra("tick.trainingStoppedAt", 0L),
                intent.getLongExtra("tick.lapStartedAt", 0L),
                intent.getBooleanExtra("tick.paused", false));
    }

    public SensorFusionReceiver(MainActivity activity) {
        mSensorListeners = new EnumMap<>(History.SensorType.class);
        mModel = new FusionModel();

        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
        // Broadcasts sent between onPause and the next onResume are not received; mModel keeps the
        // last model until the next one arrives.
        mActivity.mLocalBroadcastManager.registerReceiver(mBroadcastReceiver,
                    new IntentFilter("SensorFusion.Sensors"));
        mActivity.mLocalBroadcastManager.registerReceiver(mRouteReceiver,
                new IntentFilter("SensorFusion.Route"));
    }

    @Override
    public void onPause() {
        mActivity.mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        mActivity.mLocalBroadcastManager.unregisterReceiver(mRouteReceiver);
    }


    @Override
    public void onDestroy() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
    }

    /**
     * Apply the last received model to all listeners again.
     */
    public void updateListeners() {
        // Runs the live pass only, since mRecording is false outside record(); nothing is recorded
        // here.
        updateListeners(mModel);
    }

    /**
     * Order of the walk: location-derived values, device-wide values under model.mUserId, each
     * user's values under that user's id, the clock, training and lap values, then trainer values.
     */
    private void updateListeners(FusionModel model) {
        if (model.mLocation != null) {
            setLocationOnListeners(model.mLocation);
            // Location
            Double satellites = null;

            // The satellite count comes from the location extras; a missing key yields -1 and
            // stays null, e.g. a location without extras reports no satellites.
            if (model.mLocation.getExtras() != null) {
                int nrSatellites = model.mLocation.getExtras().getInt("satellites", -1);
                if (nrSatellites >= 0) {
                    satellites = (double)nrSatellites;
                }
            }
            // Accuracy is reported whenever a location exists.
            double accuracyValue = model.mLocation.getAccuracy();

            Double bearing = null;
            double bearingValue = model.mLocation.getBearing();
            // A bearing of exactly 0 is treated as no bearing and reported as null.
            if (bearingValue > 0) {
                bearing = bearingValue;
            }

            setValueOnListeners(satellites, History.SensorType.GPS_SATELLITES, model.mUserId);
            setValueOnListeners(accuracyValue, History.SensorType.GPS_ACCURACY, model.mUserId);
            setValueOnListeners(bearing, History.SensorType.GPS_BEARING, model.mUserId);
        }

        setValueOnListeners( model.mBatteryCurrent, History.SensorType.BATTERY_CURRENT, model.mUserId);
        setValueOnListeners( model.mBatteryCapacity, History.SensorType.BATTERY_CAPACITY, model.mUserId);
        setValueOnListeners( model.mBatteryCapacityPercentage, History.SensorType.BATTERY_CAPACITY_PERCENTAGE, model.mUserId);
        setValueOnListeners( model.mBatteryTimeLeft, History.SensorType.BATTERY_TIME_LEFT, model.mUserId);

        setValueOnListeners( model.mGrade5, History.SensorType.GRADE5, model.mUserId);
        setValueOnListeners( model.mGrade10, History.SensorType.GRADE10, model.mUserId);
        setValueOnListeners( model.mGrade15, History.SensorType.GRADE15, model.mUserId);

        setValueOnListeners( model.mStepCounter, History.SensorType.STEP_COUNTER, model.mUserId);
        setValueOnListeners( model.mRunningCadence, History.SensorType.RUNNING_CADENCE, model.mUserId);

        setValueOnListeners( model.mDebugValue, History.SensorType.DEBUG_VALUE, model.mUserId);

        setValueOnListeners( model.mLocationSpeedHistory, History.SensorType.GPS_SPEED, model.mUserId);
        setValueOnListeners( model.mLocationElevationHistory, History.SensorType.GPS_ELEVATION, model.mUserId);
        setValueOnListeners( model.mPressureHistory, History.SensorType.BAROMETRIC_PRESSURE, model.mUserId);
        setValueOnListeners( model.mPressureElevationHistory, History.SensorType.BAROMETRIC_ELEVATION, model.mUserId);
        setValueOnListeners( model.mPressureAtSeaLevelHistory, History.SensorType.BAROMETRIC_PRESSURE_AT_SEALEVEL, model.mUserId);
        setValueOnListeners( model.mHumidityHistory, History.SensorType.HUMIDITY, model.mUserId);
        setValueOnListeners( model.mTemperatureHistory, History.SensorType.TEMPERATURE, model.mUserId);

        // mUsers is walked by index; each user's values carry that user's own id, not
        // model.mUserId.
        for (int i = 0; i < model.mUsers.size(); i++) {
            long userId = model.mUsers.keyAt(i);
            FusionModel.User user = model.mUsers.valueAt(i);

            setValueOnListeners( user.mHeartRateHistory, History.SensorType.HEARTRATE, userId);
            setValueOnListeners( user.mPowerHistory, History.SensorType.POWER, userId);
            setValueOnListeners( user.mPowerZeroHistory, History.SensorType.POWER_ZERO, userId);
            setValueOnListeners( user.mPedalPowerBalanceHistory, History.SensorType.PEDAL_POWER_BALANCE, userId);
            setValueOnListeners( user.mCadenceHistory, History.SensorType.CADENCE, userId);
            setValueOnListeners( user.mCadenceZeroHistory, History.SensorType.CADENCE_ZERO, userId);
            setValueOnListeners( user.mWheelSpeedHistory, History.SensorType.WHEEL_SPEED, userId);
            setValueOnListeners( user.mCalorieHistory, History.SensorType.CALORIES, userId);
        }

        updateClock(model);

        setValueOnListeners( model.mTrainingDistance, History.SensorType.TRAINING_DISTANCE, model.mUserId);
        setValueOnListeners( model.mLapDistance, History.SensorType.LAP_DISTANCE, model.mUserId);

        setValueOnListeners( model.getTrainingDuration(), History.SensorType.TRAINING_DURATION, model.mUserId);
        setValueOnListeners( model.getTrainingElapsedTime(), History.SensorType.TRAINING_ELAPSED_TIME, model.mUserId);
        setValueOnListeners( model.getLapDuration(), History.SensorType.LAP_DURATION, model.mUserId);
        setValueOnListeners( model.getLapElapsedTime(), History.SensorType.LAP_ELAPSED_TIME, model.mUserId);

        // Elevation only counts while a training runs; no value is reported between trainings.
        setValueOnListeners( trainingValue(model, model.mTrainingElevationGain), History.SensorType.TRAINING_ELEVATION_GAIN, model.mUserId);
        setValueOnListeners( trainingValue(model, model.mTrainingElevationLoss), History.SensorType.TRAINING_ELEVATION_LOSS, model.mUserId);
        setValueOnListeners( trainingValue(model, model.mLapElevationGain), History.SensorType.LAP_ELEVATION_GAIN, model.mUserId);
        setValueOnListeners( trainingValue(model, model.mLapElevationLoss), History.SensorType.LAP_ELEVATION_LOSS, model.mUserId);
        // VAM is read from the tile store and the ghost gap from the ghost rider, not from the
        // model.
        setValueOnListeners( mActivity.mTileData.vam(), History.SensorType.VAM, model.mUserId);
        setValueOnListeners( mActivity.mGhostRider.getGapSeconds(), History.SensorType.GHOST_GAP, model.mUserId);

        setTrainerValues(model);
    }

    /**
     * Trainer values go through the same path as the sensor values, so they are part of the
     * recorded tick. The target power is only reported in target power mode.
     */
    private void setTrainerValues(FusionModel model) {
        // Target and grade each need a different mode, so at most one is non-null; in sim-grade
        // mode a target of 4 gives a grade of 0.04.
        Double target = model.mTrainerMode == TrainerControl.MODE_TARGET_POWER
                ? model.mTrainerTarget : null;
        // Simulation: the target carries the course grade in percent
        Double grade = model.mTrainerMode == TrainerControl.MODE_SIM_GRADE
                && model.mTrainerTarget != null ? model.mTrainerTarget / 100d : null;

        FusionModel.User user = model.mUsers.get(model.mUserId);
        // Power is an average from the current user's power-zero history; with no entry for
        // model.mUserId, power and every value derived from it are null.
        Double power = user != null ? user.mPowerZeroHistory.getAverage(3.0) : null;

        // Without a repository or a stored user, weight is null and so is POWER_PER_KG.
        DbUser dbUser = mActivity.mDatabaseRepository != null
                ? mActivity.mDatabaseRepository.getUser(model.mUserId) : null;
        Double weight = dbUser != null ? dbUser.mBodyWeight : null;

        setValueOnListeners(target, History.SensorType.TRAINER_TARGET_POWER, model.mUserId);
        setValueOnListeners(grade, History.SensorType.TRAINER_TARGET_GRADE, model.mUserId);
        setValueOnListeners(model.mTrainerResistance, History.SensorType.TRAINER_RESISTANCE, model.mUserId);
        // Example: a 230 W average against a 250 W target gives -20.
        setValueOnListeners(power != null && target != null ? power - target : null,
                History.SensorType.POWER_TARGET_DELTA, model.mUserId);
        // The weight > 0 check keeps a zero weight from producing infinity; 250 W at 75 kg gives
        // about 3.33.
        setValueOnListeners(power != null && weight != null && weight > 0 ? power / weight : null,
                History.SensorType.POWER_PER_KG, model.mUserId);
    }

    /**
     * Elevation values only make sense while a training runs: report no value between trainings.
     */
    private static Double trainingValue(FusionModel model, double value) {
        // A start time of 0 or less counts as no training, so e.g. a gain of 12 is reported as
        // null.
        return model.mTrainingStartedAt > 0 ? value : null;
    }

    private void updateClock(FusionModel model) {
        // Update clock: seconds since midnight
        Calendar t = Calendar.getInstance();
        // Example: 13:05:20.250 gives 46800 + 300 + 20 + 0.25 = 47120.25.
        double now = t.get(Calendar.HOUR_OF_DAY) * 3600 + t.get(Calendar.MINUTE) * 60 + t.get(Calendar.SECOND) + t.get(Calendar.MILLISECOND) * 0.001;
        setValueOnListeners(now, History.SensorType.CLOCK, model.mUserId);
    }


    /**
     * Null types are skipped, and a listener added twice for a type is kept once, because each
     * type holds a set.
     */
    public void addSensorListener(SensorListener listener, History.SensorType... types) {
        for (History.SensorType type: types) {
            if (type != null) {
                HashSet<SensorListener> listeners = mSensorListeners.get(type);
                if (listeners == null) {
                    listeners = new HashSet<>();
                    mSensorListeners.put(type, listeners);
                }
                listeners.add(listener);
            }
        }
    }

    public void removeSensorListener(SensorListener listener) {
        // Removes the listener from every type it may be registered for.
        for (History.SensorType type: History.SensorType.values()) {
            HashSet<SensorListener> listeners = mSensorListeners.get(type);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Register for route changes. Listeners re-read {@link #mRouteModel} themselves (under its
     * lock). The first listener subscribes to the service's route feed.
     */
    public void addRouteListener(RouteListener listener) {
        mRouteListeners.add(listener);
        // Only the change from no listeners to one subscribes; removeRouteListener unsubscribes
        // when the set becomes empty.
        if (mRouteListeners.size() == 1) subscribeRoute();
    }

    public void removeRouteListener(RouteListener listener) {
        mRouteListeners.remove(listener);
        if (mRouteListeners.size() == 0) unsubscribeRoute();
    }

    /**
     * Also called by mRouteReceiver after an update fails.
     */
    private void subscribeRoute() {
        Intent intent = new Intent("BackgroundService.Intent");
        intent.putExtra("command", 15);
        mActivity.mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void unsubscribeRoute() {
        Intent intent = new Intent("BackgroundService.Intent");
        intent.putExtra("command", 16);
        mActivity.mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Listeners get the value even when it is null, which stands for no value of that type.
     */
    private void setValueOnListeners(Double value, History.SensorType type, long userId) {
        if (mRecording) {
            // Recording a complete tick: the value goes to the store only.
            mActivity.mTileData.record(type, userId, value);
            return;
        }
        // With no set for the type, the value is dropped.
        HashSet<SensorListener> listeners = mSensorListeners.get(type);
        if (listeners != null) {
            for (SensorListener listener : listeners) {
                listener.setValue(value, type, userId);
            }
        }
    }

    /** History variant: record the history's current value, but pass the whole history to the view. */
    private void setValueOnListeners(History history, History.SensorType type, long userId) {
        if (mRecording) {
            // Record the history's current value; the view keeps the whole history for graphs.
            mActivity.mTileData.record(type, userId, history.getCurrent());
            return;
        }
        HashSet<SensorListener> listeners = mSensorListeners.get(type);
        if (listeners != null) {
            for (SensorListener listener : listeners) {
                listener.setValue(history, type, userId);
            }
        }
    }

    /**
     * On the live pass, delivered only to LOCATION listeners.
     */
    private void setLocationOnListeners(Location location) {
        if (mRecording) {
            // Locations are not recorded for the tiles.
            return;
        }
        HashSet<SensorListener> listeners = mSensorListeners.get(History.SensorType.LOCATION);
        if (listeners != null) {
            for (SensorListener listener: listeners) {
                listener.setLocation(location);
            }
        }
    }

    /**
     * Unlike the other setters, it does not check mRecording.
     */
    private void setLocationAddressOnListeners(Address address) {
        HashSet<SensorListener> listeners = mSensorListeners.get(History.SensorType.LOCATION_ADDRESS);
        if (listeners != null) {
            for (SensorListener listener : listeners) {
                listener.setLocationAddress(address);
            }
        }
    }
}

/*
 * Fuses sensor readings into the shared FusionModel and the RouteModel, and runs a once-per-second
 * tick that turns them into derived values, log records and broadcasts. Sensor callbacks
 * (setLocation, setPressure, setPower and the rest) append timestamped samples to histories while
 * holding the mModel lock. Each tick then prunes those histories, derives running cadence, indoor
 * distance and auto-pause, writes a record, broadcasts the model and, if a client subscribed, the
 * route. In this class mRouteModel is never locked while mModel is held: values are copied out
 * under mModel first, and the route model is updated in a separate block.
 */
package no.fenvavex.android.bikecomputer.service;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import ds.system.math.GlobalFlight;

import java.util.Timer;
import java.util.TimerTask;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.Sample;
import no.fenvavex.android.bikecomputer.SampleHistory;
import no.fenvavex.android.bikecomputer.helpers.SportProfile;
import no.fenvavex.android.bikecomputer.helpers.UserHelper;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbUser;

/**
 * Runs as a service lifecycle listener: onStart starts the tick and onDestroy stops it.
 */
public class SensorFusion implements ServiceCycleListener {

    /**
     * Action of the local broadcast sent each tick. It carries the whole model under the "model"
     * extra plus the Tick* extras below.
     */
    public static final String SensorsIntentName = "SensorFusion.Sensors";
    /**
     * The Tick* keys are filled by putTick, from the same model snapshot that is sent under
     * "model".
     */
    public static final String TickTimestampExtra = "tick.timestamp";
    public static final String TickTrainingStartedAtExtra = "tick.trainingStartedAt";
    public static final String TickTrainingStoppedAtExtra = "tick.trainingStoppedAt";
    public static final String TickLapStartedAtExtra = "tick.lapStartedAt";
    public static final String TickTrainingIdExtra = "tick.trainingId";
    public static final String TickPausedExtra = "tick.paused";

    /**
     * Action of the route broadcast, whose payload is the route model's byte array under
     * "routeModel".
     */
    public static final String RouteIntentName = "SensorFusion.Route";

    private final BackgroundService mService;
    /**
     * In this class every read or write of the model's fields happens inside synchronized
     * (mModel), so the model also serves as the lock for that state.
     */
    public final FusionModel mModel = new FusionModel();
    public final RouteModel mRouteModel = new RouteModel();
    /**
     * Latest indoor speed. It is written by the tick under the mModel lock, and is null on GPS
     * sports or when no speed sample is fresher than 3 seconds.
     */
    private Double mIndoorSpeed;

    /**
     * Work done on every tick, run in array order.
     */
    private final TimerStep[] mTickSteps;

    @Override public void onCreate() {
    }

    @Override public void onStart() {
        // startTimer returns at once if a timer already exists, so a repeated start does not add a
        // second tick.
        startTimer();
    }

    @Override public void onDestroy() {
        stopTimer();
    }

    @Override public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
    }

    public SensorFusion(BackgroundService service) {
        mService = service;
        // The order matters. Histories are pruned and pause is decided before the virtual course,
        // the logger and the broadcasts run, so each tick's record and broadcast reflect the same
        // updated state.
        mTickSteps = new TimerStep[] {
            new TimerStep("SensorFusion.updateSensors", this::updateSensors),
            new TimerStep("VirtualCourse.update", () -> mService.mVirtualCourse.update()),
            new TimerStep("SensorFusion.sendToLogger", this::sendToLogger),
            new TimerStep("SensorFusion.broadcastSensors", this::broadcastSensors),
            new TimerStep("SensorFusion.broadcastRoute", () -> {
                // The route goes out only between subscribeRoute and unsubscribeRoute.
                if (mSubscribeRoute) broadcastRoute();
            }),
            new TimerStep("BackgroundService.updateNotification", () -> mService.updateNotification()),
        };
    }

    private Timer mTimer;
    private void startTimer() {
        if (mTimer != null) return;
        // A daemon timer, so its thread does not keep the process alive on its own.
        mTimer = new Timer(true);
        // Fixed-rate scheduling: the first tick comes after 1 s, then one every 1000 ms.
        // java.util.Timer runs late ticks back to back to catch up.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                if (mTimer == null) return; // Timer has been stopped.
                for (TimerStep step : mTickSteps) step.run();
            }
        }, 1000, 1000);
    }

    /**
     * Per-tick sensor update. It derives running cadence from the step counter, prunes the user's
     * histories, integrates indoor distance and toggles auto-pause.
     */
    private void updateSensors() {
        // Monotonic seconds, the same clock the nanoTime-based setters use, so sample ages can be
        // compared with now.
        double now = System.nanoTime() * 1e-9;
        Double cadence = null;
        synchronized (mStepCounterHistory) {
            mStepCounterHistory.prune(now);
            // The newest sample is at the head of mSamples and the oldest at the tail.
            Sample oldest = mStepCounterHistory.mSamples.peekLast();
            Sample newest = mStepCounterHistory.mSamples.peekFirst();
            if (oldest != null && newest != oldest) {
                // Now we have at least 2 samples.
                double delta_t = now - oldest.mTime;
                double delta_v = newest.mValue - oldest.mValue;
                // Skips very short spans, where dividing by a tiny delta_t would give a huge rate.
                if (delta_t > 0.1) {
                    cadence = delta_v / delta_t;
                }
            }
        }

        Boolean routePause = null;
        Location routePoint = null;
        synchronized (mModel) {
            if (cadence != null) {
                mModel.mRunningCadence = cadence * 60;
            } else {
                mModel.mRunningCadence = null;
            }

            // Pruning is driven by the tick's clock, so it happens even when no sensor callback
            // arrives.
            FusionModel.User user = mModel.getCurrentUser();
            if (user != null) {
                user.mCadenceHistory.prune(now);
                user.mCadenceZeroHistory.prune(now);
                user.mPowerHistory.prune(now);
                user.mPowerZeroHistory.prune(now);
                user.mPedalPowerBalanceHistory.prune(now);
                user.mWheelSpeedHistory.prune(now);
            }

            if (sportProfile().mUsesGps) {
                // Outdoor: distance comes from GPS (setLocation).
                mSpeedDistance.reset();
                mIndoorSpeed = null;
            } else {
                // Indoor: integrate wheel speed or power-derived speed.
                addTrainerDistance(now, user);
            }

            // Auto-pause when no motion is detected, auto-resume when it is.
            boolean shouldPause = !detectMotion(now);
            // Acts only when the verdict changes. The route point is captured under this lock so
            // the route model can be updated after it is released.
            if (shouldPause != mModel.getPause()) {
                if (shouldPause) mModel.pauseTraining();
                else mModel.resumeTraining();
                routePause = shouldPause;
                routePoint = mModel.mLocation;
            }
        }
        // The route model is told after the model lock is released, as in pauseTraining.
        if (routePause != null) {
            // The route update uses the pause flag and fix copied out above, so mModel is no
            // longer held.
            synchronized (mRouteModel) {
                if (routePause) mRouteModel.pauseTraining(routePoint);
                else mRouteModel.resumeTraining(routePoint);
            }
        }
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            // A cancelled java.util.Timer cannot be reused, so the field is cleared and the next
            // startTimer builds a new one.
            mTimer = null;
        }
    }

    private void sendToLogger() {
        synchronized (mModel) {
            // Runs under the model lock, so each record is a consistent snapshot of one tick. The
            // logger itself skips writing when no training or lap is active.
            mService.mSqlLogger.writeRecord(mModel);
        }
    }

    private void broadcastSensors() {
        // Serialize data
        Intent intent = new Intent(SensorsIntentName);
        synchronized (mModel) {
            // The broadcast model reports user id 0 when the service has no user.
            if (mService.mUserId != null) {
                mModel.mUserId = mService.mUserId;
            } else {
                mModel.mUserId = 0L;
            }
            // Wall-clock milliseconds for receivers, unlike the nanoTime seconds used for samples.
            mModel.mTimestamp = System.currentTimeMillis();
            mModel.mSport = mService.mSport;
            intent.putExtra("model", mModel);
            // mTrainingId is set under this same lock by startTraining and stopTraining, and is 0
            // outside a training.
            putTick(intent, mModel, mTrainingId);
            mService.mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Copies the tick fields into separate extras next to the full model, so a receiver can read
     * them without unpacking the model.
     */
    private static void putTick(Intent intent, FusionModel model, long trainingId) {
        intent.putExtra(TickTimestampExtra, model.mTimestamp);
        intent.putExtra(TickTrainingIdExtra, trainingId);
        intent.putExtra(TickTrainingStartedAtExtra, model.mTrainingStartedAt);
        intent.putExtra(TickTrainingStoppedAtExtra, model.mTrainingStoppedAt);
        intent.putExtra(TickLapStartedAtExtra, model.mLapStartedAt);
        intent.putExtra(TickPausedExtra, model.getPause());
    }

    public void broadcastRoute() {
        // Serialize data
        Intent intent = new Intent(RouteIntentName);
        byte[] data;
        synchronized (mRouteModel) {
            data = mRouteModel.toByteArray();
            // When toByteArray returns null, no route broadcast is sent at all.
            if (data != null) {
                intent.putExtra("routeModel", data);
                mService.mLocalBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    public void setLocation(Location location) {
        // Sample time comes from the fix's own elapsed-realtime stamp, not from nanoTime.
        double now = location.getElapsedRealtimeNanos() * 1e-9;
        boolean usesGps = sportProfile().mUsesGps;
        Double baroAltitude = null;
        Double trainingDistance;
        synchronized (mModel) {
            mModel.mLocationSpeedHistory.add(now, location.getSpeed(), mModel.getPause());
            mModel.mLocationElevationHistory.add(now, location.getAltitude(), mModel.getPause());
            // The first fix after startup, clearLocation or a switch to a non-GPS sport has no
            // previous point, so it adds no distance and no elevation change.
            if (mModel.mLocation != null) {
                // Distance from GPS only on GPS sports; indoor distance is
                // integrated in addTrainerDistance.
                if (usesGps) {
                    // distanceTo gives metres between the two fixes and is never negative, so
                    // distance only grows.
                    addDistance(mModel.mLocation.distanceTo(location));
                }
                // Gain and loss are split by sign and both stored as positive values. Example: 120
                // m then 115 m adds 5 to loss; 115 m then 118 m adds 3 to gain.
                double delta_elevation = location.getAltitude() - mModel.mLocation.getAltitude();
                if (delta_elevation > 0) {
                    mModel.mTrainingElevationGain += delta_elevation;
                    mModel.mLapElevationGain += delta_elevation;
                } else if (delta_elevation < 0) {
                    mModel.mTrainingElevationLoss -= delta_elevation;
                    mModel.mLapElevationLoss -= delta_elevation;
                }
            }
            mModel.mLocation = location;
            // GPS sports use the barometric elevation, other sports the GPS altitude.
            baroAltitude = usesGps ? mModel.mPressureElevationHistory.getCurrent()
                                   : Double.valueOf(location.getAltitude());
            // Copied so the route point can be added after the model lock is released.
            trainingDistance = mModel.mTrainingDistance;
        }
        // Add location point if altitude is available and a distance is set.
        if (baroAltitude != null && trainingDistance != null) {
            synchronized (mRouteModel) {
                mRouteModel.addRoutePoint(location.getLatitude(), location.getLongitude(),
                    baroAltitude, trainingDistance);
            }
        }
    }

    /**
     * Combined "is the rider moving?" verdict for auto-pause. Delegates the
     * actual decision to {@link MotionDetector}, using GPS speed, fresh wheel
     * speed, cadence, power and running cadence.
     */
    private boolean detectMotion(double now) {
        synchronized (mModel) {
            SportProfile profile = sportProfile();
            // Uses the model's mUserId, which broadcastSensors sets each tick, rather than
            // getCurrentUser.
            FusionModel.User user = mModel.getUser(mModel.mUserId);
            Double gpsSpeed = mModel.mLocationSpeedHistory.getAvg10();
            Double wheelSpeed = freshSpeed(now, user.mWheelSpeedHistory);
            if (profile.isCycling()) {
                // On cycling profiles, mDebugValue exposes the speed the motion check relies on:
                // GPS speed outdoors, wheel speed indoors.
                mModel.mDebugValue = profile.mUsesGps ? gpsSpeed : wheelSpeed;
            }
            return no.fenvavex.android.bikecomputer.service.MotionDetector.isMoving(profile,
                gpsSpeed,
                wheelSpeed,
                /* cadence */     user.mCadenceZeroHistory.getCurrent(),
                /* power */       user.mPowerZeroHistory.getCurrent(),
                /* runCadence */  mModel.mRunningCadence);
        }
    }

    /**
     * Return the most recent sample value if it is no older than 3 seconds,
     * otherwise null. Used to decide whether a sensor is currently producing
     * fresh data, independent of whether the most recent value is 0 or non-zero.
     */
    private static Double freshSpeed(double now, History history) {
        Sample newest = history.mSamples.peekFirst();
        // Example: newest sample at 100.0 s and now 103.5 s gives an age of 3.5 > 3, so the result
        // is null.
        if (newest == null || now - newest.mTime > 3) return null;
        return newest.mValue;
    }

    /**
     * Elevation computed from the mean pressure alone, used only by calculateGrade.
     */
    private final History mGradeElevationHistory = new History();
    /**
     * Step counter samples. They have their own lock because setStepCounter adds to them outside
     * the mModel lock.
     */
    private final SampleHistory mStepCounterHistory = new SampleHistory(15);
    /**
     * Indoor distance integrator. It is reset on GPS sports each tick and on every setSport.
     */
    private final SpeedDistance mSpeedDistance = new SpeedDistance();

    /**
     * Integrate wheel speed, or speed derived from power when wheel speed is
     * missing or stale, over time via {@link SpeedDistance}.
     */
    private void addTrainerDistance(double now, FusionModel.User user) {
        Sample wheelSample = user != null ? user.mWheelSpeedHistory.mSamples.peekFirst() : null;
        // The wheel speed is a short average; speedTime is the time of the newest wheel sample, or
        // now when there is none.
        Double speed = wheelSample != null ? user.mWheelSpeedHistory.getAverage(1) : null;
        double speedTime = wheelSample != null ? wheelSample.mTime : now;

        // Fall back to speed computed from fresh power whenever wheel speed
        // is missing or older than 3 seconds.
        if (speed == null || now - speedTime > 3) {
            Sample pwrSample = user != null
                ? user.mPowerZeroHistory.mSamples.peekFirst() : null;
            // Power is used only if its newest sample is at most 3 s old. Example: wheel last at
            // 95 s, power at 99 s and now 100 s gives speed from power.
            if (pwrSample != null && now - pwrSample.mTime <= 3) {
                Double avgPower = user.mPowerZeroHistory.getAverage(3);
                // If the 3-unit average is null, the newest single power value is used instead.
                double watts = avgPower != null ? avgPower : pwrSample.mValue;
                speed = CoursePhysics.speed(watts, courseGrade(), riderMass());
                speedTime = pwrSample.mTime;
            }
        }

        // Report indoor speed only while it is fresh.
        mIndoorSpeed = (speed != null && now - speedTime <= 3) ? speed : null;
        // A stale speed is still passed in, but SpeedDistance returns 0 for samples older than 3
        // s. A null speed also gives 0, while still advancing its clock.
        addDistance(mSpeedDistance.step(now, speed, speedTime));
    }

    /**
     * Current course grade as a fraction. Zero when no grade is set.
     */
    private double courseGrade() {
        // The model stores grade in percent, so 5 becomes 0.05.
        return mModel.mCourseGrade != null ? mModel.mCourseGrade / 100.0 : 0;
    }

    /** Rider + bike mass, from the user's body weight and the gear's bike weight. */
    private double riderMass() {
        // Looked up each time the power fallback is used. A missing user or gear passes a null
        // weight on to CoursePhysics.mass.
        DbUser user =
            mService.mDatabaseRepository.getUser(mModel.mUserId);
        DbGear gear = mService.mGearId != null
            ? mService.mDatabaseRepository.getGear(mService.mGearId) : null;
        return CoursePhysics.mass(
            user != null ? user.mBodyWeight : null,
            gear != null ? gear.mBikeWeight : null);
    }

    /** Current indoor speed, null if not indoor or no fresh data. */
    public Double getIndoorSpeed() {
        synchronized (mModel) {
            // Checks the sport again, so a switch to a GPS sport returns null at once, without
            // waiting for the next tick to clear mIndoorSpeed.
            return sportProfile().mUsesGps ? null : mIndoorSpeed;
        }
    }

    /**
     * After this call the next fix adds no distance or elevation change, and grades stay null
     * until pressure updates recompute them.
     */
    public void clearLocation() {
        synchronized (mModel) {
            mModel.mLocation = null;
            mModel.mGrade5 = null;
            mModel.mGrade10 = null;
            mModel.mGrade15 = null;
        }
    }

    /**
     * Callers hold the mModel lock. Null totals start at 0, so the first delta becomes the whole
     * distance.
     */
    private void addDistance(double deltaDistance) {
        if (mModel.mTrainingDistance == null) {
            mModel.mTrainingDistance = 0d;
        }
        if (mModel.mLapDistance == null) {
            mModel.mLapDistance = 0d;
        }
        mModel.mTrainingDistance += deltaDistance;
        mModel.mLapDistance += deltaDistance;
    }

    private SportProfile sportProfile() {
        // Read from the service's current sport on every call, so a sport change takes effect
        // immediately.
        return SportProfile.of(mService.mSport);
    }

    public void setSport(int sport) {
        synchronized (mModel) {
            // Reset on any sport change, so the first indoor step after the switch contributes no
            // distance.
            mSpeedDistance.reset();
            if (SportProfile.of(sport).mUsesGps) return;
            // Sport without GPS: drop the location and grade state.
            mModel.mLocation = null;
            mModel.mGrade5 = null;
            mModel.mGrade10 = null;
            mModel.mGrade15 = null;
        }
    }

    public void setPressure(float millibar) {
        double now = System.nanoTime() * 1e-9;
        synchronized (mModel) {
            // Raw pressure is always recorded; elevation and grades are derived only on GPS
            // sports.
            mModel.mPressureHistory.add(now, millibar, mModel.getPause());
            if (!sportProfile().mUsesGps) return;
            // Gaussian-weighted mean pressure to smooth out sensor noise.
            double groundPressure = mModel.mPressureHistory.getGaussianWeightedMean(10, 16);
            Double temperature = mModel.mTemperatureHistory.getCurrent();
            // 15 °C is used when no temperature has been reported.
            if (temperature == null) temperature = 15d;
            // If we have access to the location then we can update the mode sea level barometric pressure
            if (mModel.mLocation != null) {
                double qnh = GlobalFlight.seaLevelPressure(
                    mModel.mLocation.getAltitude(), millibar, temperature);
                mModel.mPressureAtSeaLevelHistory.add(now, qnh, false);
            }
            Double baseline = mModel.mPressureAtSeaLevelHistory.getTrainingAvg();
            // With no sea-level estimate yet, the standard-atmosphere sea-level pressure of
            // 1013.25 hPa is used.
            if (baseline == null) baseline = 1013.25;
            double elevation = GlobalFlight.altitudeFromPressure(baseline, groundPressure, temperature);
            mModel.mPressureElevationHistory.add(now, elevation, mModel.getPause());

            // Grades are computed from the elevation of the mean pressure.
            double elevationMean = GlobalFlight.altitudeFromPressure(groundPressure);
            mGradeElevationHistory.add(now, elevationMean, mModel.getPause());
            // Grades over three window lengths, all ending at now.
            mModel.mGrade5 = calculateGrade(now, 5);
            mModel.mGrade10 = calculateGrade(now, 10);
            mModel.mGrade15 = calculateGrade(now, 15);
        }
    }

    /**
     * Grade as the elevation slope over the period divided by the average
     * speed over the same period; null when speed is not above 1.
     */
    private Double calculateGrade(double ref, double step) {
        Double slope = mGradeElevationHistory.linearRegression(ref, step);
        // Divides by GPS speed averaged over the same window. Example: slope 0.2 and speed 5 give
        // a grade of 0.04; a speed of 1 or below gives null.
        Double speed = mModel.mLocationSpeedHistory.getAverage(step);
        return (speed != null && slope != null && speed > 1) ? slope / speed : null;
    }

    public void setHumidity(float humidityPercent) {
        double now = System.nanoTime() * 1e-9;
        synchronized (mModel) {
            mModel.mHumidityHistory.add(now, humidityPercent, mModel.getPause());
        }
    }

    public void setTemperature(float celsius) {
        double now = System.nanoTime() * 1e-9;
        synchronized (mModel) {
            mModel.mTemperatureHistory.add(now, celsius, mModel.getPause());
        }
    }

    public void setStepCounter(float countSinceReboot) {
        double now = System.nanoTime() * 1e-9;
        synchronized (mStepCounterHistory) {
            // Feeds the cadence computation in updateSensors.
            mStepCounterHistory.add(now, countSinceReboot);
        }
        synchronized (mModel) {
            // The first reading seen while the baseline is null becomes the baseline. Example:
            // 5000 then 5120 gives mStepCounter 0 and then 120.
            if (mModel.mTrainingStepCounter == null) {
                mModel.mTrainingStepCounter = (double) countSinceReboot;
            }
            mModel.mStepCounter = countSinceReboot - mModel.mTrainingStepCounter;
        }
    }

    public void setBatteryConsumption(Double current, Double capacity, Double timeLeft, Double percentage) {
        synchronized (mModel) {
            mModel.mBatteryCurrent = current;
            mModel.mBatteryCapacity = capacity;
            mModel.mBatteryCapacityPercentage = percentage;
            mModel.mBatteryTimeLeft = timeLeft;
        }
    }

    /**
     * Written under the mRouteModel lock by subscribeRoute and unsubscribeRoute.
     */
    private boolean mSubscribeRoute = false;

    private long mTrainingId;

    /**
     * The model starts first. The route model then starts from the fix captured under the model
     * lock, which is null when there is no location.
     */
    public void startTraining(long trainingId) {
        Location routePoint;
        synchronized (mModel) {
            mModel.startTraining();
            mTrainingId = trainingId;
            routePoint = mModel.mLocation;
        }
        synchronized (mRouteModel) {
            mRouteModel.startTraining(routePoint);
        }
    }

    public void stopTraining() {
        Location routePoint;
        synchronized (mModel) {
            mModel.stopTraining();
            // 0 marks "no training" in the tick broadcasts.
            mTrainingId = 0L;
            routePoint = mModel.mLocation;
        }
        synchronized (mRouteModel) {
            mRouteModel.stopTraining(routePoint);
        }
    }

    public void pauseTraining() {
        Location routePoint;
        synchronized (mModel) {
            mModel.pauseTraining();
            routePoint = mModel.mLocation;
        }
        synchronized (mRouteModel) {
            mRouteModel.pauseTraining(routePoint);
        }
    }

    public void resumeTraining() {
        Location routePoint;
        synchronized (mModel) {
            mModel.resumeTraining();
            routePoint = mModel.mLocation;
        }
        synchronized (mRouteModel) {
            mRouteModel.resumeTraining(routePoint);
        }
    }

    public void startLap() {
        synchronized (mModel) {
            mModel.startLap();
        }
        // Adds a route marker at the current fix; setMarker adds nothing when there is no
        // location.
        setMarker(3);
    }

    public void setHeartRate(long deviceId, long userId, double heartRate) {
        double now = System.nanoTime() * 1e-9;
        synchronized (mModel) {
            FusionModel.User user = mModel.getUser(userId);
            user.mHeartRateHistory.add(now, heartRate, mModel.getPause());
            DbUser dbUser = mService.mDatabaseRepository.getUser(userId);
            // The per-second calorie rate is derived from the stored user and the heart rate, and
            // kept next to the heart-rate sample.
            user.mCalorieHistory.add(now, UserHelper.caloriesBurnedPerSecond(dbUser, heartRate), mModel.getPause());
        }
    }

    public void setCadence(long deviceId, long userId, double rpm) {
        // Cadence has values even when cadence is zero — to track whether you are spinning
        double now = System.nanoTime() * 1e-9;
        synchronized (mModel) {
            FusionModel.User user = mModel.getUser(userId);
            // Readings below 1 rpm go into mCadenceHistory as null, while mCadenceZeroHistory
            // keeps the raw value. Example: 0.5 rpm gives null and 0.5. Motion detection and the
            // logger read the Zero history.
            user.mCadenceHistory.add(now, rpm >= 1 ? rpm : null, mModel.getPause());
            user.mCadenceZeroHistory.add(now, rpm, mModel.getPause());
        }
    }

    public void setWheelSpeed(long deviceId, long userId, double metersPerSecond) {
        double now = System.nanoTime() * 1e-9;
        synchronized (mModel) {
            FusionModel.User user = mModel.getUser(userId);
            user.mWheelSpeedHistory.add(now, metersPerSecond, mModel.getPause());
        }
    }

    public void setWheelDistance(long deviceId, long userId, double cumulativeWheelDistanceFromReboot) {
    }

    public void setPower(long deviceId, long userId, double watts) {
        double now = System.nanoTime() * 1e-9;
        synchronized (mModel) {
            FusionModel.User user = mModel.getUser(userId);
            // Same split as cadence: mPowerHistory gets null below 1 W, and mPowerZeroHistory
            // keeps every reading, including 0.
            user.mPowerHistory.add(now, watts >= 1 ? watts : null, mModel.getPause());
            user.mPowerZeroHistory.add(now, watts, mModel.getPause());
        }
    }

    public void setPedalPowerBalance(long deviceId, long userId, double percent) {
        double now = System.nanoTime() * 1e-9;
        synchronized (mModel) {
            FusionModel.User user = mModel.getUser(userId);
            user.mPedalPowerBalanceHistory.add(now, percent, mModel.getPause());
        }
    }

    private void setMarker(int markerType) {
        LatLng routeMarker;
        synchronized (mModel) {
            // Without a fix no marker is added.
            if (mModel.mLocation == null) return;
            routeMarker = new LatLng(mModel.mLocation.getLatitude(), mModel.mLocation.getLongitude());
        }
        synchronized (mRouteModel) {
            mRouteModel.addMarker(routeMarker, markerType);
        }
    }

    public void subscribeRoute() {
        synchronized (mRouteModel) {
            // The flag is set under the same lock as the rewind.
            mRouteModel.rewind(); // Speed up the drawing in the app
            mSubscribeRoute = true;
        }
        // Sends the route immediately, so a new subscriber does not wait for the next tick.
        broadcastRoute();
    }

    public void unsubscribeRoute() {
        synchronized (mRouteModel) {
            mSubscribeRoute = false;
        }
    }
}

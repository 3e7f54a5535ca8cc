package no.fenvavex.android.bikecomputer.service;

import android.location.Location;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import java.util.List;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.helpers.SportProfile;
import no.fenvavex.android.bikecomputer.sql.DbRecord;

// Rides a recorded training as a virtual course in activities without GPS: the training distance
// advances the position along the recorded track, the track's position becomes the location, and
// the course grade is sent to the trainer. Ride state is guarded by this object's monitor.
public class VirtualCourse implements ServiceCycleListener {
    /**
     * Provider name set on every Location this class builds.
     */
    public static final String PROVIDER = "virtual";
    /**
     * Key of the saved difficulty, stored as a float; onCreate passes the stored value through
     * CourseRide.clampDifficulty before using it.
     */
    public static final String Prefs_Difficulty = "virtualCourse.difficulty";

    private final BackgroundService mService;

    // The course being ridden; null when none.
    private CourseRide mRide;
    private long mCourseTrainingId;
    // Generation counter — a load result only installs itself if the request still stands.
    private long mGeneration;
    // The training's start time as last seen on FusionModel: a new value means a new training.
    private long mTrainingStartedAt;
    // The FusionModel training distance the ride has been advanced to; NaN = not yet known.
    private double mLastTrainingDistance = Double.NaN;
    // Set when the next position jumps, so the previous location is cleared first.
    private boolean mFreshLocation;
    /**
     * Difficulty given to each new CourseRide. It outlives rides, so a stepped difficulty carries
     * over to the next course.
     */
    private double mDifficulty = 100.0;

    /**
     * One handler instance, registered with the trainer controller while a course is installed.
     */
    private final TrainerTargets.StepHandler mStepHandler = this::stepDifficulty;

    public VirtualCourse(BackgroundService service) {
        mService = service;
    }

    @Override
    public void onCreate() {
        // The preference is read outside the lock. Publishing it right away lets FusionModel show
        // the difficulty before any course is installed.
        double difficulty = CourseRide.clampDifficulty(PreferenceManager.getDefaultSharedPreferences(mService).getFloat(Prefs_Difficulty, 100.0F));
        synchronized (this) {
            mDifficulty = difficulty;
        }
        publishDifficulty(difficulty);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDestroy() {
        clear();
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
    }

    // Ask for the ride of the recorded training; an id of 0 or less clears it. The records load on a
    // background thread; the generation counter makes the latest request win over any still in flight.
    public void setCourse(final long trainingId) {
        if (trainingId <= 0) {
            clear();
            return;
        }
        final long generation;
        synchronized (this) {
            // The course already being ridden is kept.
            if (mRide != null && mCourseTrainingId == trainingId) {
                return;
            }
            // Bumping the generation makes any load still in flight discard its result.
            generation = ++mGeneration;
        }
        // Each request gets its own thread. A superseded thread still runs to the end, but its
        // result is dropped by the generation check.
        new Thread(() -> load(trainingId, generation), "VirtualCourse.load").start();
    }

    // Drop the ride, release the trainer and clear the course fields.
    public void clear() {
        boolean repossess;
        synchronized (this) {
            // A load in flight cannot install a ride after this clear.
            ++mGeneration;
            repossess = mRide != null;
            mRide = null;
            mCourseTrainingId = 0;
            mLastTrainingDistance = Double.NaN;
        }
        // The trainer and FusionModel are touched only after this lock is released. This lock and
        // the FusionModel lock are never held together here, so their order cannot deadlock.
        // mCourseDifficulty is left set because it holds the saved difficulty, not ride state.
        mService.mTrainerController.setStepHandler(2, null);
        mService.mTrainerController.release(2);
        FusionModel fusionModel = mService.mSensorFusion.mModel;
        synchronized (fusionModel) {
            fusionModel.mCourseTrainingId = 0;
            fusionModel.mCourseDistance = null;
            fusionModel.mCourseLength = null;
            fusionModel.mCourseGrade = null;
        }
        // Only a ridden course set a virtual location that needs dropping.
        if (repossess) {
            mService.mSensorFusion.clearLocation();
        }
    }

    public void onTrainingStopped() {
        clear();
    }

    // Advances the ride and publishes its position, location and trainer grade.
    public void update() {
        if (SportProfile.of(mService.mSport).mUsesGps) {
            // A GPS activity provides its own location.
            return;
        }
        // Cheap exit before reading the model. The ride is checked again under the lock because
        // clear() may run in between.
        synchronized (this) {
            if (mRide == null) {
                return;
            }
        }

        SensorFusion fusionService = mService.mSensorFusion;
        FusionModel fusionModel = fusionService.mModel;
        boolean recording;
        double distance;
        long when;
        synchronized (fusionModel) {
            // Recording means a training has started and not yet stopped. A null training distance
            // counts as 0.
            recording = fusionModel.mTrainingStartedAt > 0 && fusionModel.mTrainingStoppedAt == 0;
            distance = fusionModel.mTrainingDistance != null ? fusionModel.mTrainingDistance : 0;
            when = fusionModel.mTrainingStartedAt;
        }
        Double indoorSpeed = fusionService.getIndoorSpeed();
        // No indoor speed is treated as standing still.
        double speed = indoorSpeed != null ? indoorSpeed : 0;
        Position position = null;
        synchronized (this) {
            if (mRide != null) {
                advance(recording, when, distance);
                position = position(speed);
            }
        }
        if (position == null) {
            return;
        }
        // The position jumped: drop the previous location first.
        if (position.mFresh) {
            fusionService.clearLocation();
        }
        synchronized (fusionModel) {
            fusionModel.mCourseTrainingId = position.mTrainingId;
            fusionModel.mCourseDistance = position.mDistance;
            fusionModel.mCourseLength = position.mLength;
            fusionModel.mCourseGrade = position.mCourseGrade;
            fusionModel.mCourseDifficulty = position.mDifficulty;
            fusionModel.mGrade5 = position.mGrade5;
            fusionModel.mGrade10 = position.mGrade10;
            fusionModel.mGrade15 = position.mGrade15;
        }
        fusionService.setLocation(location(position, speed));
        // The trainer follows the course grade.
        if (position.mGradeToSend != null) {
            mService.mTrainerController.setTarget(2, 3, position.mGradeToSend);
        }
    }

    // The ride's state of one update, applied to the service state outside the lock.
    private static final class Position {
        long mTrainingId;
        double mDistance;
        double mLength;
        double mGrade5;
        double mGrade10;
        double mGrade15;
        double mDifficulty;
        double mLatitude;
        double mLongitude;
        double mAltitude;
        double mBearing;
        boolean mFresh;
        Double mGradeToSend;
        double mCourseGrade;
    }

    // Loads the training's records as a whole, on a background thread.
    private void load(long trainingId, long generation) {
        // A failed load is logged and handled like a training with no positions.
        CourseProfile profile = null;
        try {
            profile = buildProfile(mService.mDatabaseRepository.loadTrainingRecords(trainingId));
        }
        catch (Exception e) {
            MyLog.sendException(e);
        }
        if (profile == null) {
            MyLog.i("VirtualCourse: training " + trainingId + " has no positions to ride; no course");
            // Clear only if this is still the latest request; a newer setCourse or clear takes
            // precedence.
            synchronized (this) {
                if (generation != mGeneration) {
                    return;
                }
            }
            // Called outside the lock; clear() bumps the generation itself.
            clear();
            return;
        }
        install(trainingId, generation, profile);
    }

    /**
     * One slot per record, in record order. Null fields become NaN so all four arrays keep the
     * same length. load treats a null result as no rideable positions.
     */
    static CourseProfile buildProfile(List<DbRecord> records) {
        double[] distances = new double[records.size()];
        double[] latitudes = new double[records.size()];
        double[] longitudes = new double[records.size()];
        double[] elevations = new double[records.size()];
        for (int index = 0; index < distances.length; ++index) {
            DbRecord record = records.get(index);
            Double elevation = record.getBestElevation();
            distances[index] = record.mDistance != null ? record.mDistance : Double.NaN;
            latitudes[index] = record.mLatitude != null ? record.mLatitude : Double.NaN;
            longitudes[index] = record.mLongitude != null ? record.mLongitude : Double.NaN;
            elevations[index] = elevation != null ? elevation : Double.NaN;
        }
        return CourseProfile.build(distances, latitudes, longitudes, elevations);
    }

    private void install(long trainingId, long generation, CourseProfile profile) {
        FusionModel fusionModel = mService.mSensorFusion.mModel;
        long when;
        // Read before taking this lock, so the two locks are never nested.
        synchronized (fusionModel) {
            when = fusionModel.mTrainingStartedAt;
        }
        synchronized (this) {
            if (generation != mGeneration) {
                return;
            }
            mRide = new CourseRide(profile, mDifficulty);
            mCourseTrainingId = trainingId;
            // Recording the current start time keeps advance() from restarting the ride on its
            // first call.
            mTrainingStartedAt = when;
            // NaN makes the first update only set the baseline, so distance ridden before install
            // does not move the ride. For example, installed at 3000 m, the ride advances 50 m
            // when the training reaches 3050 m.
            mLastTrainingDistance = Double.NaN;
            // The first position of a new ride replaces the old location instead of continuing
            // from it.
            mFreshLocation = true;
        }
        // The grade target is set from the next update().
        mService.mTrainerController.release(1);
        mService.mTrainerController.setStepHandler(2, mStepHandler);
        MyLog.i("VirtualCourse: riding training " + trainingId + ", " + Math.round(profile.length()) + " m, " + Math.round(profile.elevationGain()) + " m up, " + profile.size() + " points");
    }

    // Called under the caller's synchronized(this).
    private void advance(boolean recording, long when, double distance) {
        // Any change of the start time is taken as a new training. The ride only restarts if that
        // training is recording.
        if (when != mTrainingStartedAt) {
            // A new training started: the ride starts over.
            mTrainingStartedAt = when;
            if (recording) {
                mRide.restart();
                mLastTrainingDistance = 0;
                mFreshLocation = true;
            }
        }
        if (!recording) {
            // Distance counted while not recording does not advance the ride.
            mLastTrainingDistance = Double.NaN;
            return;
        }
        // Only the difference since the last sample is ridden: samples of 1200 m then 1230 m
        // advance the ride 30 m.
        if (!Double.isNaN(mLastTrainingDistance)) {
            mRide.advance(distance - mLastTrainingDistance);
        }
        mLastTrainingDistance = distance;
    }

    /**
     * Called under this lock. Clearing the fresh flag here marks only the first position after a
     * jump.
     */
    private Position position(double speed) {
        CourseProfile profile = mRide.profile();
        double s = mRide.distance();
        Position position = new Position();
        position.mTrainingId = mCourseTrainingId;
        position.mDistance = s;
        position.mLength = profile.length();
        position.mCourseGrade = mRide.courseGrade();
        position.mGrade5 = mRide.recentGrade(5, speed);
        position.mGrade10 = mRide.recentGrade(10, speed);
        position.mGrade15 = mRide.recentGrade(15, speed);
        position.mDifficulty = mRide.difficulty();
        position.mLatitude = profile.latitudeAt(s);
        position.mLongitude = profile.longitudeAt(s);
        position.mAltitude = profile.elevationAt(s);
        position.mBearing = profile.bearingAt(s);
        position.mFresh = mFreshLocation;
        position.mGradeToSend = mRide.gradeToSend(mRide.trainerGrade(speed));
        mFreshLocation = false;
        return position;
    }

    private static Location location(Position position, double speed) {
        Location location = new Location(PROVIDER);
        location.setLatitude(position.mLatitude);
        location.setLongitude(position.mLongitude);
        location.setAltitude(position.mAltitude);
        location.setSpeed((float) speed);
        location.setBearing((float) position.mBearing);
        // A fixed 1 m accuracy and current timestamps, since the location is computed, not
        // measured.
        location.setAccuracy(1);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    // Called by the trainer controller to step the ride's difficulty.
    private boolean stepDifficulty(int delta) {
        double difficulty;
        synchronized (this) {
            if (mRide == null || !mRide.stepDifficulty(delta)) {
                return false;
            }
            mDifficulty = mRide.difficulty();
            difficulty = mDifficulty;
        }
        // Saved outside the lock so the preference write does not hold up update().
        PreferenceManager.getDefaultSharedPreferences(mService).edit().putFloat(Prefs_Difficulty, (float) difficulty).apply();
        publishDifficulty(difficulty);
        // Re-send the grade right away so the step shows on the trainer at once.
        Double indoorSpeed = mService.mSensorFusion.getIndoorSpeed();
        Double gradeToSend = null;
        synchronized (this) {
            if (mRide != null) {
                gradeToSend = mRide.gradeToSend(mRide.trainerGrade(indoorSpeed != null ? indoorSpeed : 0));
            }
        }
        if (gradeToSend != null) {
            mService.mTrainerController.setTarget(2, 3, gradeToSend);
        }
        MyLog.i("VirtualCourse: difficulty " + Math.round(difficulty) + " %");
        return true;
    }

    private void publishDifficulty(double difficulty) {
        FusionModel fusionModel = mService.mSensorFusion.mModel;
        synchronized (fusionModel) {
            fusionModel.mCourseDifficulty = difficulty;
        }
    }
}

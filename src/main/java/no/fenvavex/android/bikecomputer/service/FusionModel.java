/*
 * Holds the live state of a training session (timing stamps, distances, elevation, battery, grade,
 * trainer and course values, and sensor histories) and can be packed into a Parcel and rebuilt
 * from one. startTraining, pauseTraining, resumeTraining, stopTraining and startLap stamp
 * wall-clock times and reset counters, and addPauseTime folds each finished pause into running
 * totals. The duration getters measure those stamps against mTimestamp, so callers must keep
 * mTimestamp current. Shared histories live on the model and per-user ones in mUsers.
 * getHistoryList gathers both so that resets reach every history.
 */
package no.fenvavex.android.bikecomputer.service;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.History;

public class FusionModel implements Parcelable {
    /**
     * Per-user sensor histories, stored in mUsers under the user id; each new User starts with a
     * fresh set of eight histories.
     */
    public static class User {
        public History mHeartRateHistory = new History();
        public History mPowerHistory = new History();
        public History mPowerZeroHistory = new History();
        public History mPedalPowerBalanceHistory = new History();
        public History mCadenceHistory = new History();
        public History mCadenceZeroHistory = new History();
        public History mWheelSpeedHistory = new History();
        public History mCalorieHistory = new History(0.);
    }

	/**
	 * Key that getCurrentUser looks up in mUsers.
	 */
	public long mUserId;
    /**
     * Reference time for the running-duration getters. No method here sets it except parcel
     * reading, so callers must update it or durations stop advancing.
     */
    public long mTimestamp;
	public Location mLocation;
    /**
     * Training and lap stamps are wall-clock milliseconds, with zero meaning not set. A PausedAt
     * field holds the start of the pause in progress; a PauseTime field holds the summed length of
     * pauses already closed.
     */
    public long mTrainingStartedAt;
	public long mTrainingPausedAt;
    public long mTrainingStoppedAt;
    public long mTrainingPauseTime;
    public long mLapStartedAt;
    public long mLapPausedAt;
    public long mLapPauseTime;
    public double mTrainingElevationGain;
    public double mTrainingElevationLoss;
    public double mLapElevationGain;
    public double mLapElevationLoss;

    /**
     * Left untouched by startTraining and startLap, so a session or lap started while paused
     * begins inside a pause.
     */
    private boolean mPause;
    /**
     * Null until a distance is known; startTraining and startLap reset these to null rather than
     * to zero.
     */
    public Double mTrainingDistance;
	public Double mLapDistance;

    public Double mBatteryCurrent;
    public Double mBatteryCapacity;
    public Double mBatteryCapacityPercentage;
    public Double mBatteryTimeLeft;

    public Double mGrade5;
    public Double mGrade10;
    public Double mGrade15;
    public Double mStepCounter;
    public Double mTrainingStepCounter;
    public Double mRunningCadence;
    public Double mDebugValue;

    public int mSport;

    public int mTrainerState = 0;
    public int mTrainerMode = 0;
    public int mTrainerSource = 0;
    public Double mTrainerTarget;
    public Double mTrainerResistance;

    public int mTrainerNextSource = 0;
    public boolean mTrainerCanStep;
    public String mTrainerName;
    public long mTrainerDeviceId;
    public boolean mTrainerIsBluetooth;

    public long mCourseTrainingId;
    public Double mCourseDistance;
    public Double mCourseLength;
    public Double mCourseGrade;
    public double mCourseDifficulty = 100.0;

    public History mLocationSpeedHistory = new History();
    public History mLocationElevationHistory = new History();
    public History mPressureHistory = new History();
    public History mPressureElevationHistory = new History();
    public History mPressureAtSeaLevelHistory = new History(300.);
    public History mHumidityHistory = new History();
    public History mTemperatureHistory = new History();

	/**
	 * Holds users in ascending key order. getUser adds a missing user, getCurrentUser does not.
	 */
	public final LongSparseArray<User> mUsers = new LongSparseArray<>();

    public static final Parcelable.Creator<FusionModel> CREATOR = new Parcelable.Creator<FusionModel>() {
        @Override
        public FusionModel createFromParcel(Parcel in) {
            return new FusionModel(in);
        }

        @Override
        public FusionModel[] newArray(int size) {
            return new FusionModel[size];
        }
    };

    public FusionModel() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change on one side must be
     * mirrored on the other, or every later field is misread.
     */
    private FusionModel(Parcel in) {
        mUserId = in.readLong();
        mTimestamp = in.readLong();
        mLocation = in.readParcelable(Location.class.getClassLoader());
        mTrainingStartedAt = in.readLong();
        mTrainingPausedAt = in.readLong();
        mTrainingStoppedAt = in.readLong();
        mTrainingPauseTime = in.readLong();
        mLapStartedAt = in.readLong();
        mLapPausedAt = in.readLong();
        mLapPauseTime = in.readLong();
        mTrainingElevationGain = in.readDouble();
        mTrainingElevationLoss = in.readDouble();
        mLapElevationGain = in.readDouble();
        mLapElevationLoss = in.readDouble();

        mPause = in.readByte() != 0;
        // Nullable Doubles go through writeValue and readValue, which keep null distinct from a
        // number.
        mTrainingDistance = (Double)in.readValue(null);
        mLapDistance = (Double)in.readValue(null);
        mBatteryCurrent = (Double)in.readValue(null);
        mBatteryCapacity = (Double)in.readValue(null);
        mBatteryCapacityPercentage = (Double)in.readValue(null);
        mBatteryTimeLeft = (Double)in.readValue(null);
        mGrade5 = (Double)in.readValue(null);
        mGrade10 = (Double)in.readValue(null);
        mGrade15 = (Double)in.readValue(null);
        mStepCounter = (Double)in.readValue(null);
        mTrainingStepCounter = (Double)in.readValue(null);
        mRunningCadence = (Double)in.readValue(null);
        mDebugValue = (Double)in.readValue(null);
        mSport = in.readInt();
        mTrainerState = in.readInt();
        mTrainerMode = in.readInt();
        mTrainerSource = in.readInt();
        mTrainerTarget = (Double)in.readValue(null);
        mTrainerResistance = (Double)in.readValue(null);
        mTrainerNextSource = in.readInt();
        mTrainerCanStep = in.readByte() != 0;
        mTrainerName = in.readString();
        mTrainerDeviceId = in.readLong();
        mTrainerIsBluetooth = in.readByte() != 0;
        mCourseTrainingId = in.readLong();
        mCourseDistance = (Double)in.readValue(null);
        mCourseLength = (Double)in.readValue(null);
        mCourseGrade = (Double)in.readValue(null);
        mCourseDifficulty = in.readDouble();

        mPressureHistory = in.readParcelable(History.class.getClassLoader());
        mPressureAtSeaLevelHistory = in.readParcelable(History.class.getClassLoader());
        mPressureElevationHistory = in.readParcelable(History.class.getClassLoader());
        mLocationSpeedHistory = in.readParcelable(History.class.getClassLoader());
        mLocationElevationHistory = in.readParcelable(History.class.getClassLoader());
        mHumidityHistory = in.readParcelable(History.class.getClassLoader());
        mTemperatureHistory = in.readParcelable(History.class.getClassLoader());

        int size = in.readInt();
        // Each user block is its id followed by eight histories in fixed order. append suits this
        // because writeToParcel emits keys in ascending order.
        mUsers.clear();
        for (int i = 0; i < size; i++) {
            long userId = in.readLong();
            User user = new User();
            user.mHeartRateHistory = in.readParcelable(History.class.getClassLoader());
            user.mPowerHistory = in.readParcelable(History.class.getClassLoader());
            user.mPowerZeroHistory = in.readParcelable(History.class.getClassLoader());
            user.mPedalPowerBalanceHistory = in.readParcelable(History.class.getClassLoader());
            user.mCadenceHistory = in.readParcelable(History.class.getClassLoader());
            user.mCadenceZeroHistory = in.readParcelable(History.class.getClassLoader());
            user.mWheelSpeedHistory = in.readParcelable(History.class.getClassLoader());
            user.mCalorieHistory = in.readParcelable(History.class.getClassLoader());
            mUsers.append(userId, user);
        }
    }

    /**
     * Collects the seven shared histories, then eight per user, so two users give 23 entries; the
     * capacity of 20 is only an initial size.
     */
    public ArrayList<History> getHistoryList() {
        ArrayList<History> list = new ArrayList<>(20);

        list.add(mLocationSpeedHistory);
        list.add(mLocationElevationHistory);

        list.add(mPressureHistory);
        list.add(mPressureAtSeaLevelHistory);
        list.add(mPressureElevationHistory);

        list.add(mHumidityHistory);
        list.add(mTemperatureHistory);

        for (int i = 0; i < mUsers.size(); i++) {
            User user = mUsers.valueAt(i);

            list.add(user.mHeartRateHistory);
            list.add(user.mPowerHistory);
            list.add(user.mPowerZeroHistory);
            list.add(user.mPedalPowerBalanceHistory);
            list.add(user.mCadenceHistory);
            list.add(user.mCadenceZeroHistory);
            list.add(user.mWheelSpeedHistory);
            list.add(user.mCalorieHistory);
        }

        return list;
    }

	/**
	 * Restarts all training and lap counters from now and calls resetTraining on every history
	 * through getHistoryList.
	 */
	public void startTraining() {
		long now = System.currentTimeMillis();
		mTrainingStartedAt = now;
        mTrainingStoppedAt = 0;
        mTrainingPauseTime = 0;
        mLapStartedAt = now;
        mLapPauseTime = 0;
        
        // When already paused, the pause counts as beginning now, so the next resume adds only the
        // time since this start.
        if (mPause) {
        	mTrainingPausedAt = now;
        	mLapPausedAt = now;
        }
        else {
        	mTrainingPausedAt = 0;
        	mLapPausedAt = 0;
        }

        mTrainingDistance = null;
		mLapDistance = null;

        mTrainingElevationGain = 0;
        mTrainingElevationLoss = 0;
        mLapElevationGain = 0;
        mLapElevationLoss = 0;

        mTrainingStepCounter = null;
        mStepCounter = null;

		for (History history: getHistoryList()) {
			history.resetTraining();
		}
	}

    /**
     * addPauseTime runs first so any open pause is folded into the totals before a new pause start
     * is stamped; pausing twice therefore keeps the first interval.
     */
    public void pauseTraining() {
		long now = System.currentTimeMillis();
		addPauseTime(now);
		mTrainingPausedAt = now;
		mLapPausedAt = now;
        mPause = true;
    }

    /**
     * Closes the open pause. For example, paused at 10,000 ms and resumed at 25,000 ms adds 15,000
     * ms to both the training and the lap pause totals.
     */
    public void resumeTraining() {
        long now = System.currentTimeMillis();
        addPauseTime(now);
        mPause = false;
    }

    public void stopTraining() {
        long now = System.currentTimeMillis();
        // Must run before mTrainingStoppedAt is set, because addPauseTime only accumulates while
        // the stop stamp is still zero.
        addPauseTime(now);
        mTrainingStoppedAt = now;
    }

	/**
	 * Starts a new lap at now without touching training totals; if paused, the lap's pause also
	 * starts now.
	 */
	public void startLap() {
		long now = System.currentTimeMillis();
		mLapStartedAt = now;
        mLapPauseTime = 0;
        mLapPausedAt = mPause ? now : 0;

		mLapDistance = null;

        mLapElevationGain = 0;
        mLapElevationLoss = 0;

		for (History history: getHistoryList()) {
			history.resetLap();
		}
	}
	
	/**
	 * Adds the open pause interval to both totals only for a training that has started and not
	 * stopped. It then clears both pause stamps in every case, so no interval is counted twice.
	 */
	private void addPauseTime(long now) {
		if (mTrainingStartedAt > 0 && mTrainingStoppedAt == 0) {
			if (mTrainingPausedAt > 0) {
				mTrainingPauseTime += now - mTrainingPausedAt;
			}
			if (mLapPausedAt > 0) {
				mLapPauseTime += now - mLapPausedAt;
			}
		}
		mTrainingPausedAt = 0;
		mLapPausedAt = 0;
	}
	
	/**
	 * Returns null when no user has been created for mUserId yet.
	 */
	public User getCurrentUser() {
		return mUsers.get(mUserId);
	}

    /**
     * On first access for an id, creates and stores a user with empty histories.
     */
    public User getUser(long userId) {
        User user = mUsers.get(userId);
        if (user == null) {
            user = new User();
            mUsers.put(userId, user);
        }
        return user;
    }

    public boolean getPause() {
        return mPause;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mUserId);
        out.writeLong(mTimestamp);
        out.writeParcelable(mLocation, flags);
        out.writeLong(mTrainingStartedAt);
        out.writeLong(mTrainingPausedAt);
        out.writeLong(mTrainingStoppedAt);
        out.writeLong(mTrainingPauseTime);
        out.writeLong(mLapStartedAt);
        out.writeLong(mLapPausedAt);
        out.writeLong(mLapPauseTime);
        out.writeDouble(mTrainingElevationGain);
        out.writeDouble(mTrainingElevationLoss);
        out.writeDouble(mLapElevationGain);
        out.writeDouble(mLapElevationLoss);

        out.writeByte((byte) (mPause ? 1 : 0));
        out.writeValue(mTrainingDistance);
        out.writeValue(mLapDistance);
        out.writeValue(mBatteryCurrent);
        out.writeValue(mBatteryCapacity);
        out.writeValue(mBatteryCapacityPercentage);
        out.writeValue(mBatteryTimeLeft);
        out.writeValue(mGrade5);
        out.writeValue(mGrade10);
        out.writeValue(mGrade15);
        out.writeValue(mStepCounter);
        out.writeValue(mTrainingStepCounter);
        out.writeValue(mRunningCadence);
        out.writeValue(mDebugValue);
        out.writeInt(mSport);
        out.writeInt(mTrainerState);
        out.writeInt(mTrainerMode);
        out.writeInt(mTrainerSource);
        out.writeValue(mTrainerTarget);
        out.writeValue(mTrainerResistance);
        out.writeInt(mTrainerNextSource);
        out.writeByte((byte) (mTrainerCanStep ? 1 : 0));
        out.writeString(mTrainerName);
        out.writeLong(mTrainerDeviceId);
        out.writeByte((byte) (mTrainerIsBluetooth ? 1 : 0));
        out.writeLong(mCourseTrainingId);
        out.writeValue(mCourseDistance);
        out.writeValue(mCourseLength);
        out.writeValue(mCourseGrade);
        out.writeDouble(mCourseDifficulty);

        out.writeParcelable(mPressureHistory, flags);
        out.writeParcelable(mPressureAtSeaLevelHistory, flags);
        out.writeParcelable(mPressureElevationHistory, flags);
        out.writeParcelable(mLocationSpeedHistory, flags);
        out.writeParcelable(mLocationElevationHistory, flags);
        out.writeParcelable(mHumidityHistory, flags);
        out.writeParcelable(mTemperatureHistory, flags);

        // The count comes first so the reader knows how many id-plus-eight-histories blocks
        // follow.
        out.writeInt(mUsers.size());
        for (int i = 0; i < mUsers.size(); i++) {
            long userId = mUsers.keyAt(i);
            out.writeLong(userId);
            User user = mUsers.valueAt(i);
            out.writeParcelable(user.mHeartRateHistory, flags);
            out.writeParcelable(user.mPowerHistory, flags);
            out.writeParcelable(user.mPowerZeroHistory, flags);
            out.writeParcelable(user.mPedalPowerBalanceHistory, flags);
            out.writeParcelable(user.mCadenceHistory, flags);
            out.writeParcelable(user.mCadenceZeroHistory, flags);
            out.writeParcelable(user.mWheelSpeedHistory, flags);
            out.writeParcelable(user.mCalorieHistory, flags);
        }
    }

    /**
     * Includes the pause still in progress, measured to the stop stamp or else to mTimestamp. For
     * example, 60,000 ms of closed pauses plus a pause from 500,000 to a timestamp of 530,000
     * gives 90,000 ms.
     */
    public long getTrainingPauseTime() {
        if (mTrainingPausedAt > 0) {
            if (mTrainingStoppedAt > 0) {
                return mTrainingStoppedAt - mTrainingPausedAt + mTrainingPauseTime;
            }
            return mTimestamp - mTrainingPausedAt + mTrainingPauseTime;
        }
        else
            return mTrainingPauseTime;
    }

    /**
     * Moving time in seconds: elapsed milliseconds minus closed pauses, frozen at the pause start
     * while paused. Started at 1,000,000 with timestamp 1,600,000 and 100,000 ms of pauses, this
     * gives 500.0 s.
     */
    public double getTrainingDuration() {
        long duration;
        if (mTrainingStartedAt > 0) {
            if (mTrainingStoppedAt > 0) {
                duration = mTrainingStoppedAt - mTrainingStartedAt - mTrainingPauseTime;
            }
            else if (mTrainingPausedAt > 0) {
                duration = mTrainingPausedAt - mTrainingStartedAt - mTrainingPauseTime;
            }
            else {
                duration = mTimestamp - mTrainingStartedAt - mTrainingPauseTime;
            }
        }
        else {
            duration = 0;
        }
        return 0.001 * duration;
    }

    /**
     * Wall time in seconds with pauses included, measured to the stop stamp or else to mTimestamp.
     */
    public double getTrainingElapsedTime() {
        long elapsedTime;
        if (mTrainingStartedAt > 0) {
            if (mTrainingStoppedAt > 0) {
                elapsedTime = mTrainingStoppedAt - mTrainingStartedAt;
            }
            else {
                elapsedTime = mTimestamp - mTrainingStartedAt;
            }
        }
        else {
            elapsedTime = 0;
        }
        return 0.001 * elapsedTime;
    }

    /**
     * Unlike getTrainingPauseTime, the open pause is measured to the caller's now rather than to
     * mTimestamp.
     */
    public long getLapPauseTime(long now) {
        if (mLapPausedAt > 0) {
            return now - mLapPausedAt + mLapPauseTime;
        }
        else
            return mLapPauseTime;
    }

    /**
     * Lap moving time in seconds; a stopped training ends the lap at the training stop stamp.
     */
    public double getLapDuration() {
        long duration;
        if (mLapStartedAt > 0) {
            if (mTrainingStoppedAt > 0) {
                duration = mTrainingStoppedAt - mLapStartedAt - mLapPauseTime;
            }
            else if (mLapPausedAt > 0) {
                duration = mLapPausedAt - mLapStartedAt - mLapPauseTime;
            }
            else {
                duration = mTimestamp - mLapStartedAt - mLapPauseTime;
            }
        }
        else {
            duration = 0;
        }
        return 0.001 * duration;
    }

    /**
     * Lap wall time in seconds with pauses included, ending at the training stop stamp once
     * stopped.
     */
    public double getLapElapsedTime() {
        long elapsedTime;
        if (mLapStartedAt > 0) {
            if (mTrainingStoppedAt > 0) {
                elapsedTime = mTrainingStoppedAt - mLapStartedAt;
            }
            else {
                elapsedTime = mTimestamp - mLapStartedAt;
            }
        }
        else {
            elapsedTime = 0;
        }
        return 0.001 * elapsedTime;
    }
}

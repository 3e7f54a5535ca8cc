/*
 * Turns a FusionModel snapshot into a DbRecord and saves it through the service's database
 * repository, one record per writeRecord call. startTraining sets the training, lap and user ids
 * and restarts the counter, startLap replaces only the lap id, and stopTraining zeroes them all,
 * after which writeRecord writes nothing. The fields are volatile so that values set from another
 * thread are seen by writeRecord, which SensorFusion calls from its timer thread.
 */
package no.fenvavex.android.bikecomputer.service;

import no.fenvavex.android.bikecomputer.Sample;
import no.fenvavex.android.bikecomputer.helpers.SportProfile;
import no.fenvavex.android.bikecomputer.sql.DbRecord;

public class SqlLogger {

    private final BackgroundService mService;
    private volatile long mTrainingId, mLapId, mUserId;
    private volatile int mCounter = 0;

    public SqlLogger(BackgroundService service) {
        mService = service;
    }

    public void startTraining(long trainingId, long lapId, long userId) {
        mTrainingId = trainingId;
        mLapId = lapId;
        mUserId = userId;
        mCounter = 0;
    }

    public void startLap(long lapId) {
        mLapId = lapId;
    }

    public void stopTraining() {
        mTrainingId = 0L;
        mLapId = 0L;
        mUserId = 0L;
        mCounter = 0;
    }

    public void writeRecord(FusionModel model) {
        // A record is written only while both the training id and the lap id are positive.
        if (mTrainingId <= 0 || mLapId <= 0) return;

        // Serialize data
        DbRecord record = new DbRecord();
        record.mCreatedAt = System.currentTimeMillis();
        record.mTrainingId = mTrainingId;
        record.mLapId = mLapId;
        // Sequence number within the training: the first record gets 0, the next 1, and so on.
        record.mCounter = mCounter++;
        if (model.mLocation != null) {
            record.mLatitude = model.mLocation.getLatitude();
            record.mLongitude = model.mLocation.getLongitude();
            record.mAltitude = model.mLocation.getAltitude();
            record.mLocationAccuracy = (double) model.mLocation.getAccuracy();
            record.mSpeed = (double) model.mLocation.getSpeed();
        }
        record.mPause = model.getPause();
        record.mDistance = model.mTrainingDistance;
        // The user is chosen by the logger's own user id, not by the model's mUserId.
        FusionModel.User user = model.getUser(mUserId);
        boolean usesGps = SportProfile.of(mService.mSport).mUsesGps;
        if (usesGps) {
            record.mBarometricPressure = model.mPressureHistory.getCurrent();
            record.mPressureElevation = model.mPressureElevationHistory.getCurrent();
            record.mPressureAtSeaLevel = model.mPressureAtSeaLevelHistory.getTrainingAvg();
        } else if (record.mSpeed == null) {
            // Indoor without location: use the wheel speed if it is no older
            // than 3 seconds.
            Sample wheel = user.mWheelSpeedHistory.mSamples.peekFirst();
            // Uses the same 3-second freshness limit as SensorFusion; an older wheel sample leaves
            // the speed null.
            if (wheel != null && (System.nanoTime() * 1e-9) - wheel.mTime <= 3.0) {
                record.mSpeed = wheel.mValue;
            }
        }
        // The 5-unit grade window is the one logged.
        record.mGrade = model.mGrade5;
        record.mHumidity = model.mHumidityHistory.getCurrent();
        record.mTemperature = model.mTemperatureHistory.getCurrent();
        record.mHeartRate = user.mHeartRateHistory.getCurrent();
        // Instantaneous values, including zero power and cadence.
        record.mPower = user.mPowerZeroHistory.getCurrent();
        record.mPedalPowerBalance = user.mPedalPowerBalanceHistory.getCurrent();
        record.mCadence = user.mCadenceZeroHistory.getCurrent();
        record.mStepCounter = model.mStepCounter;
        record.mRunningCadence = model.mRunningCadence;

        mService.mDatabaseRepository.saveRecord(record);
    }
}

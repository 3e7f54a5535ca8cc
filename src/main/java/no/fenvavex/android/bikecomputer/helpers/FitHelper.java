/*
 * Exports one stored training as a FIT activity file. It writes a file ID message, then the stored
 * records in cursor order with a lap message after the records of each lap, and finally one
 * session message. createFitFile owns the FileEncoder for one export, and every write* method uses
 * that shared field, so they can only run inside createFitFile. Times are converted from Unix
 * milliseconds to seconds since the FIT epoch, and positions from degrees to semicircles. On a
 * runtime failure the partial file is closed and deleted before the exception is rethrown.
 */
package no.fenvavex.android.bikecomputer.helpers;

import com.garmin.fit.DateTime;
import com.garmin.fit.EventMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.LapMesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SubSport;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.service.BackgroundService;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbLap;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;

public class FitHelper {
    private final BackgroundService mService;
    /**
     * Unix milliseconds of the FIT epoch, computed once per instance; every timestamp is written
     * as an offset from it.
     */
    private final long mGarminEpoch;

    /**
     * Non-null only while createFitFile is running; the finally block clears it.
     */
    private FileEncoder mFileEncoder;

    public FitHelper(BackgroundService service) {
        mService = service;

        // Set garmin epoch.
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar months start at 0, so 11 here means December.
        calendar.set(1989, 11, 31, 0, 0, 0);
        // set() with date and time fields leaves the millisecond field from the current time, so
        // it is cleared here to make the epoch exact.
        calendar.set(Calendar.MILLISECOND, 0);
        mGarminEpoch = calendar.getTimeInMillis();
    }

    public void createFitFile(long trainingId)
            throws FitRuntimeException {
        File file = mService.mFileHelper.getFitFile(trainingId);

        MyLog.i("Creating fit-file: " + file);
        // The encoder is created before the try, so a failure in this constructor propagates
        // without the discard step.
        mFileEncoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);

        try {
            writeMessages(trainingId);
            // A RuntimeException from writing or from this close leads to the same discard path.
            mFileEncoder.close();
        } catch (RuntimeException e) {
            // The catch runs before the finally block, so discard still sees the encoder it has to
            // close.
            discard(file);
            throw e;
        } finally {
            // Cleared on both the success and the failure path, so the encoder is not kept after
            // the export.
            mFileEncoder = null;
        }

        MyLog.i("Fit-file complete: " + file.length() + " bytes");
    }

    private void writeMessages(long trainingId) {
        // Write header.
        writeFileIdMesg();

        // Write records.
        DbTraining training = mService.mDatabaseRepository.getTraining(trainingId);
        // Laps are loaded up front so that each record's lap can be looked up by ID while records
        // stream from the cursor.
        ArrayList<DbLap> laps = mService.mDatabaseRepository.loadTrainingLaps(trainingId);
        // A one-element array lets the anonymous listener replace the current lap, since a
        // captured local variable must be effectively final.
        DbLap[] currentLap = new DbLap[] {null};
        mService.mDatabaseRepository.loadTrainingRecords(trainingId, new DatabaseRepository.CursorListener<DbRecord>() {
            @Override
            public void addRow(DbRecord record) {
                // Find any new lap.
                if (currentLap[0] == null || currentLap[0].mId != record.mLapId) {
                    // A record whose lap ID is not among the loaded laps keeps the current lap and
                    // triggers no lap message. Only for the first record does an unknown ID fall
                    // back to the first loaded lap, or to none if there are no laps. Example with
                    // laps 1 and 2 and records on laps 1, 1, 2, 9, 2: lap 1 is written before the
                    // third record, the record on 9 stays in lap 2, and lap 2 is written after the
                    // loop.
                    DbLap lap = DbLap.findById(laps, record.mLapId);

                    // Write last lap (if any).
                    if (lap != null || currentLap[0] == null) {
                        // Each lap message follows its own records, so a lap is written only when
                        // the next lap begins or when the records end.
                        if (currentLap[0] != null)
                            writeLapMesg(training, currentLap[0]);

                        // Get new lap (if any).
                        currentLap[0] = lap != null ? lap : (laps.isEmpty() ? null : laps.get(0));
                    }
                }

                // Write the record.
                writeRecordMesg(training, record);
            }
        });

        // Write last lap.
        if (currentLap[0] != null)
            writeLapMesg(training, currentLap[0]);

        // Write footer.
        writeSessionMesg(training);
    }

    private void discard(File file) {
        // Close the file.
        try {
            mFileEncoder.close();
        } catch (RuntimeException e) {
            MyLog.e("Could not close the incomplete fit-file " + file + ": " + e);
        }

        // Delete the file.
        if (file.exists() && !file.delete())
            MyLog.e("Could not delete the incomplete fit-file " + file);
    }

    /**
     * Scales ±180 degrees onto the signed 32-bit range. Example: 90 degrees gives 2147483647 * 90
     * / 180 = 1073741823.5, which is truncated to 1073741823.
     */
    private static int degreesToSemicircles(double degrees) {
        return (int) (Integer.MAX_VALUE * degrees / 180.0);
    }

    /**
     * Integer division drops the sub-second part, so a time 1500 ms after the epoch becomes 1 s.
     */
    private DateTime timeToGarminDateTime(long t) {
        return new DateTime((t - mGarminEpoch) / 1000L);
    }

    private void writeFileIdMesg() {
        FileIdMesg mesg = new FileIdMesg();
        mesg.setManufacturer(255);
        mesg.setProduct(1);
        mesg.setSerialNumber(1L);
        // The creation time is the moment of export, not the start of the training.
        mesg.setTimeCreated(timeToGarminDateTime(System.currentTimeMillis()));
        mesg.setType(com.garmin.fit.File.ACTIVITY);
        mFileEncoder.write(mesg);
    }

    private void writeRecordMesg(DbTraining training, DbRecord record) {
        RecordMesg mesg = new RecordMesg();
        mesg.setTimestamp(timeToGarminDateTime(record.mCreatedAt));
        // Each absent value is passed as null, so only the sensors that recorded a value fill
        // their fields.
        mesg.setPositionLat(record.mLatitude != null ? degreesToSemicircles(record.mLatitude) : null);
        mesg.setPositionLong(record.mLongitude != null ? degreesToSemicircles(record.mLongitude) : null);
        mesg.setAltitude(record.mAltitude != null ? record.mAltitude.floatValue() : null);
        // Values are rounded to the nearest integer before being narrowed. Accuracy, heart rate
        // and cadence become short, and temperature becomes byte.
        mesg.setGpsAccuracy(record.mLocationAccuracy != null ? (short) Math.round(record.mLocationAccuracy) : null);
        // Recorded in millibar (hPa); FIT wants pascal.
        mesg.setAbsolutePressure(record.mBarometricPressure != null ? Math.round(record.mBarometricPressure * 100.0) : null);
        mesg.setHeartRate(record.mHeartRate != null ? (short) Math.round(record.mHeartRate) : null);
        mesg.setDistance(record.mDistance != null ? record.mDistance.floatValue() : null);
        mesg.setPower(record.mPower != null ? (int) Math.round(record.mPower) : null);
        mesg.setTemperature(record.mTemperature != null ? (byte) Math.round(record.mTemperature) : null);
        // Recorded as a fraction; FIT wants percent.
        mesg.setGrade(record.mGrade != null ? (float) (record.mGrade * 100.0) : null);
        // Cycling sports use the cadence field and other sports the running cadence, so only one
        // of the two stored cadences reaches the file.
        Double cadence = SportProfile.of(training.mSport).isCycling() ? record.mCadence : record.mRunningCadence;
        mesg.setCadence(cadence != null ? (short) Math.round(cadence) : null);
        mFileEncoder.write(mesg);
    }

    private void writeLapMesg(DbTraining training, DbLap lap) {
        LapMesg mesg = new LapMesg();
        mesg.setSport(SportHelper.convertSportToFit(training.mSport));
        mesg.setSubSport(fitSubSport(training));
        // A lap that is still running has no stop time, so its start time is used as the
        // timestamp.
        mesg.setTimestamp(timeToGarminDateTime(lap.mStoppedAt != null ? lap.mStoppedAt : lap.mStartedAt));
        mesg.setStartTime(timeToGarminDateTime(lap.mStartedAt));
        Long elapsedTime = lap.getElapsedTime();
        Long duration = lap.getDuration();
        // Elapsed time and duration are scaled by 0.001 to seconds, so 90500 becomes 90.5. Elapsed
        // time fills the total elapsed time and duration fills the timer time.
        mesg.setTotalElapsedTime(elapsedTime != null ? (float) (elapsedTime * 0.001f) : null);
        mesg.setTotalTimerTime(duration != null ? (float) (duration * 0.001f) : null);
        mesg.setTotalDistance(lap.mDistance != null ? lap.mDistance.floatValue() : null);
        mesg.setTotalAscent(lap.mElevationGain != null ? (int) Math.round(lap.mElevationGain) : null);
        mFileEncoder.write(mesg);
    }

    private void writeSessionMesg(DbTraining training) {
        SessionMesg mesg = new SessionMesg();
        mesg.setSport(SportHelper.convertSportToFit(training.mSport));
        mesg.setSubSport(fitSubSport(training));
        // Same fields as the lap message, but taken from the training totals instead of from a
        // single lap.
        mesg.setTimestamp(timeToGarminDateTime(training.mStoppedAt != null ? training.mStoppedAt : training.mStartedAt));
        mesg.setStartTime(timeToGarminDateTime(training.mStartedAt));
        Long elapsedTime = training.getElapsedTime();
        Long duration = training.getDuration();
        mesg.setTotalElapsedTime(elapsedTime != null ? (float) (elapsedTime * 0.001f) : null);
        mesg.setTotalTimerTime(duration != null ? (float) (duration * 0.001f) : null);
        mesg.setTotalDistance(training.mDistance != null ? training.mDistance.floatValue() : null);
        mesg.setTotalAscent(training.mElevationGain != null ? (int) Math.round(training.mElevationGain) : null);
        mFileEncoder.write(mesg);
    }

    /**
     * The sub sport depends on both the sport and on whether the training has a track.
     */
    private static SubSport fitSubSport(DbTraining training) {
        return SportProfile.of(training.mSport).fitSubSport(TrainingHelper.hasTrack(training));
    }

    private void writeEventMesg() {
        EventMesg mesg = new EventMesg();
        mesg.setTimestamp(timeToGarminDateTime(System.currentTimeMillis()));
        mFileEncoder.write(mesg);
    }
}

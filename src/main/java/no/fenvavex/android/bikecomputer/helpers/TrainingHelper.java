/*
 * Maintains stored trainings from their laps and records: merging several trainings into a new
 * one, rebuilding lap and training totals from the records, retiming records for a chosen average
 * speed and reversing a route. Merge and reverse both end in repairTraining, which recomputes
 * distances, pause time, elevation gain, start, stop, track and polyline, then saves training,
 * laps and records. A track is 21 points resampled evenly along the route in Earth-centred
 * coordinates. Two trainings count as the same route when the RMS distance between their tracks is
 * below a cutoff that grows with distance. The encoded polyline also feeds a Static Maps image
 * URL.
 */
package no.fenvavex.android.bikecomputer.helpers;

import android.location.Location;
import android.text.TextUtils;
import android.util.Range;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import ds.system.math.GlobalFlight;
import ds.system.math.MathTools;
import ds.system.math.Vector3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbLap;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;

import okhttp3.HttpUrl;

public class TrainingHelper {
    /**
     * Grades are rounded to whole percent and clamped to plus or minus this value, so
     * SpeedGradeTable needs 2*15+1 = 31 entries.
     */
    final static int MaxSpeedGrade = 15;
    /**
     * Speed factors for grades -15 % to +15 %, indexed by grade percent + MaxSpeedGrade; index 15
     * (grade 0) holds 1.0, so a flat stretch keeps avgSpeed unchanged.
     */
    final static double[] SpeedGradeTable = new double[] { 0.626, 0.75, 0.913, 1.05, 1.168, 1.224, 1.303, 1.269, 1.255,
            1.223, 1.196, 1.142, 1.102, 1.07, 1.034, 1.0, 0.935, 0.856, 0.775, 0.697, 0.643, 0.599, 0.555, 0.513, 0.481,
            0.468, 0.45, 0.436, 0.408, 0.385, 0.371, };

    /**
     * Titles that matchTrainings never copies, compared without regard to case.
     */
    private static final String[] mCommonTitles = new String[] { "Morning Ride", "Lunch Ride", "Afternoon Ride",
            "Night Ride", "Morning Run", "Afternoon Run", "Night Run", "Morning Walk", "Afternoon Walk", "Lunch Activity", };

    /**
     * Builds a new training from the given ones and returns its id; the source trainings are
     * copied, not changed. Totals are left at zero here and filled in by repairTraining from the
     * copied records.
     */
    public static long mergeTrainings(MainActivity activity, long[] trainingIds) {
        MyLog.d("TrainingHelper.mergeTrainings(" + Arrays.toString(trainingIds) + ")");
        final DatabaseRepository db = activity.mDatabaseRepository;
        final long t0 = System.nanoTime();
        final DbTraining newTraining = new DbTraining();
        newTraining.mStartedAt = System.currentTimeMillis();
        newTraining.mPauseTime = 0;
        newTraining.mElevationGain = newTraining.mDistance = 0.0;
        newTraining.mTitle = activity.getString(R.string.mergeTrainings_title);
        newTraining.mDescription = activity.getString(R.string.mergeTrainings_description);
        // The training is stored before the loop because every copied lap and record takes
        // newTraining.mId.
        db.saveTraining(newTraining);

        // Starts at 0 so the first non-null stop time wins the max; mStartedAt started at the
        // current time so the earliest start wins the min.
        newTraining.mStoppedAt = 0l;
        for (long id : trainingIds) {
            // Maps each source lap id to its copy's id for this source training only, so records
            // point at the copied laps; a record whose lap is not in the map gets a null lap id.
            final HashMap<Long, Long> lapLookup = new HashMap<>();
            final DbTraining trainingCopy = db.getTraining(id);
            if (newTraining.mSport == 0) {
                newTraining.mSport = trainingCopy.mSport;
            }
            if (newTraining.mUserId == null) {
                newTraining.mUserId = trainingCopy.mUserId;
            }
            if (newTraining.mGearId == null) {
                newTraining.mGearId = trainingCopy.mGearId;
            }
            newTraining.mStartedAt = Math.min(trainingCopy.mStartedAt, newTraining.mStartedAt);
            if (trainingCopy.mStoppedAt != null) {
                newTraining.mStoppedAt = Math.max(trainingCopy.mStoppedAt, newTraining.mStoppedAt);
            }
            // The title and description already hold resource strings, so the source's text is
            // used only when those resources are empty.
            if (TextUtils.isEmpty(newTraining.mTitle)) {
                newTraining.mTitle = trainingCopy.mTitle;
            }
            if (TextUtils.isEmpty(newTraining.mDescription)) {
                newTraining.mDescription = trainingCopy.mDescription;
            }
            final ArrayList<DbLap> laps = db.loadTrainingLaps(id);
            for (DbLap lap : laps) {
                final DbLap newLap = new DbLap(lap);
                newLap.mTrainingId = newTraining.mId;
                db.saveLap(newLap);
                lapLookup.put(lap.mId, newLap.mId);
            }
            final ArrayList<DbRecord> newRecords = new ArrayList<>();
            db.loadTrainingRecords(id, new DatabaseRepository.CursorListener<DbRecord>() {
                @Override
                public void addRow(DbRecord record) {
                    final DbRecord newRecord = new DbRecord(record);
                    newRecord.mTrainingId = newTraining.mId;
                    newRecord.mLapId = lapLookup.get(record.mLapId);
                    newRecords.add(newRecord);
                }
            });
            final long t2 = System.nanoTime();
            db.saveRecords(newRecords);
            final long t3 = System.nanoTime();
            MyLog.d("db.saveRecords " + (t3-t2)*1e-9 + " seconds");
        }
        db.saveTraining(newTraining);
        final long t1 = System.nanoTime();
        MyLog.d("TrainingHelper.mergeTrainings used " + (t1 - t0) * 1e-9 + " seconds");

        // Recomputes distance, pause time, elevation gain, stop time, track and polyline from the
        // merged records; matchTrainings needs the track and distance set here.
        TrainingHelper.repairTraining(db, newTraining);

        // Look for a matching training and adapt the title:
        DbTraining matchTraining = TrainingHelper.matchTrainings(db, newTraining);
        if (matchTraining != null) {
            newTraining.mTitle = matchTraining.mTitle;
        }
        // Saved again so a title taken from a matching training is stored.
        db.saveTraining(newTraining);

        return newTraining.mId;
    }

    /**
     * Repairs every training with no stop time, then fills a missing track or polyline for any
     * training. A repaired training already has both set unless it has no records.
     */
    public static void repairTrainings(DatabaseRepository db) {
        ArrayList<DbTraining> trainings = db.getTrainings();
        for (DbTraining training : trainings) {
            if (training.mStoppedAt == null) {
                repairTraining(db, training);
            }
            if (training.mTrack == null || training.mPolyline == null) {
                calculateTrackAndPolyline(db, training);
            }
        }
    }

    /**
     * Computes only the missing one of track and polyline, and stores nothing when the training
     * has no positioned records.
     */
    private static void calculateTrackAndPolyline(DatabaseRepository db, DbTraining training) {
        ArrayList<LatLng> records = db.loadTrainingRecordsAsLatLng(training.mId);
        if (records.size() > 0) {
            if (training.mTrack == null) {
                MyLog.d("calculateTrack(" + training.mId + ")");
                training.mTrack = calculateTrack(records);
            }
            if (training.mPolyline == null) {
                MyLog.d("createPolyLine(" + training.mId + ")");
                training.mPolyline = createPolyLine(records);
            }
            db.saveTraining(training);
        }
    }

    public static void repairTraining(DatabaseRepository db, DbTraining training) {
        ArrayList<DbLap> laps = db.loadTrainingLaps(training.mId);
        ArrayList<DbRecord> records = db.loadTrainingRecords(training.mId);
        repairTraining(db, training, laps, records);
    }

    /**
     * Rebuilds all lap and training totals from the records in list order and rewrites each
     * record's mDistance as the cumulative training distance. Steps are counted only between
     * consecutive records of the same lap, so nothing is added across a lap change: records at 0
     * and +120 m in lap 1 followed by one in lap 2 leave that third record at 120.
     */
    public static void repairTraining(DatabaseRepository db, DbTraining training,
                                      ArrayList<DbLap> laps, ArrayList<DbRecord> records) {
        MyLog.i("repairTraining(" + training.mId + ")");
        final long now = System.currentTimeMillis();

        HashMap<Long, DbLap> lapHashMap = new HashMap<>();
        for (DbLap lap : laps) {
            // Long.MAX_VALUE marks a lap that no record has touched yet; the lap's minimum start
            // is then found by comparison.
            lap.mStartedAt = Long.MAX_VALUE;
            lap.mStoppedAt = null;
            lap.mPauseTime = 0;
            lap.mDistance = 0.0;
            lap.mElevationGain = 0.0;
            lapHashMap.put(lap.mId, lap);
        }
        float[] result = new float[1];
        double trainingDistance = 0;
        DbRecord lastRecord = null;
        // Holds the previous record's stored distance before it is overwritten, since
        // record.mDistance is replaced with the cumulative value at the end of each pass.
        Double lastRecordedDistance = null;
        for (DbRecord record : records) {
            Double recordedDistance = record.mDistance;
            DbLap lap = lapHashMap.get(record.mLapId);
            if (lap.mStartedAt > record.mCreatedAt) {
                lap.mStartedAt = record.mCreatedAt;
            }
            if (lap.mStoppedAt == null || lap.mStoppedAt < record.mCreatedAt) {
                lap.mStoppedAt = record.mCreatedAt;
            }
            if (lastRecord != null && Objects.equals(lastRecord.mLapId, record.mLapId)) {
                long dt = record.mCreatedAt - lastRecord.mCreatedAt;
                // Time counts as pause only when both ends of the step are paused.
                if (lastRecord.mPause && record.mPause) {
                    lap.mPauseTime += dt;
                }
                // A GPS step is used when both records have a position; otherwise the step is the
                // increase of the stored distances.
                if (lastRecord.mLatitude != null && lastRecord.mLongitude != null && record.mLatitude != null && record.mLongitude != null) {
                    android.location.Location.distanceBetween(
                            lastRecord.mLatitude, lastRecord.mLongitude,
                            record.mLatitude, record.mLongitude, result);
                    double distance = result[0];
                    trainingDistance += distance;
                    lap.mDistance += distance;
                }
                else {
                    double distance = recordedDistanceStep(lastRecordedDistance, recordedDistance);
                    trainingDistance += distance;
                    lap.mDistance += distance;
                }
                Double lastAltitude = lastRecord.getBestElevation();
                Double altitude = record.getBestElevation();
                if (lastAltitude != null && altitude != null) {
                    // Only climbs add to the gain; descents count as 0.
                    lap.mElevationGain += Math.max(0.0, altitude - lastAltitude);
                }
            }
            record.mDistance = trainingDistance;
            lastRecord = record;
            lastRecordedDistance = recordedDistance;
        }
        training.mStartedAt = Long.MAX_VALUE;
        training.mStoppedAt = null;
        training.mPauseTime = 0;
        training.mDistance = 0.0;
        training.mElevationGain = 0.0;
        for (DbLap lap : laps) {
            // A lap without records gets the current time as its start. If there are no laps at
            // all, the training gets the current time as its start and keeps a null stop.
            if (lap.mStartedAt == Long.MAX_VALUE) {
                lap.mStartedAt = now;
            }
            if (training.mStartedAt > lap.mStartedAt) {
                training.mStartedAt = lap.mStartedAt;
            }
            if (lap.mStoppedAt != null && (training.mStoppedAt == null || training.mStoppedAt < lap.mStoppedAt)) {
                training.mStoppedAt = lap.mStoppedAt;
            }
            training.mPauseTime += lap.mPauseTime;
            training.mDistance += lap.mDistance;
            training.mElevationGain += lap.mElevationGain;
        }
        if (training.mStartedAt == Long.MAX_VALUE) {
            training.mStartedAt = now;
        }

        List<LatLng> latLngs = DbRecord.convertRecordsToLatLng(records);
        training.mTrack = calculateTrack(latLngs);
        training.mPolyline = createPolyLine(latLngs);

        final long t1 = System.currentTimeMillis();
        MyLog.d("RepairTraining calculations: " + (t1-now)*1e-3);
        db.saveTraining(training);
        db.saveLaps(laps);
        db.saveRecords(records);
        MyLog.d("RepairTraining save: " + (System.currentTimeMillis()-t1)*1e-3);
    }

    /**
     * Returns the non-negative increase between two stored distances, or 0 when either is null.
     * For example, 230 then 250 gives 20, and 250 then 230 gives 0.
     */
    static double recordedDistanceStep(Double lastRecordedDistance, Double recordedDistance) {
        if (lastRecordedDistance != null && recordedDistance != null) {
            return Math.max(0.0, recordedDistance - lastRecordedDistance);
        }
        return 0.0;
    }

    public static void recalculateSpeed(DatabaseRepository db, long trainingId, double avgSpeed) {
        DbTraining training = db.getTraining(trainingId);
        ArrayList<DbLap> laps = db.loadTrainingLaps(trainingId);
        ArrayList<DbRecord> records = db.loadTrainingRecords(trainingId);
        recalculateSpeed(db, training, laps, records, avgSpeed);
    }

    /**
     * Rewrites every record time as if ridden at avgSpeed adjusted by grade, starting at
     * training.mStartedAt: each record gets the time at which it is reached. Paused records, and
     * records without distance or elevation, get the current timer, speed 0 and do not become
     * lastRecord.
     */
    public static void recalculateSpeed(DatabaseRepository db, DbTraining training,
                                        ArrayList<DbLap> laps, ArrayList<DbRecord> records,
                                        double avgSpeed) {
        MyLog.i("recalculateSpeed(" + training.mId + ")");
        DbRecord lastRecord = null;
        long timer = training.mStartedAt;
        DbLap lastLap = null;
        for (DbRecord record : records) {
            record.mSpeed = 0.0;
            Double altitude = record.getBestElevation();
            // Only records that are not paused and have both distance and elevation advance the
            // timer and become lastRecord. The first such record gets speed 0 and the start time.
            if (!record.mPause && record.mDistance != null && altitude != null) {
                if (lastRecord != null) {
                    Double lastAltitude = lastRecord.getBestElevation();
                    double distance = record.mDistance - lastRecord.mDistance;
                    Double grade = record.mGrade;
                    // A stored grade wins; otherwise the grade is derived from the elevation
                    // change when the step is longer than 0.01, to avoid dividing by almost zero.
                    if (grade == null && lastAltitude != null) {
                        double dAltitude = altitude - lastAltitude;
                        if (distance > 0.01) {
                            grade = dAltitude / distance;
                        }
                    }
                    if (grade == null) {
                        grade = 0.0;
                    }
                    // Example: a grade of 0.032 rounds to 3, giving index 18 and factor 0.775, so
                    // speed = 0.775 * avgSpeed.
                    int i = (int) Math.round(grade * 100);
                    i = MathTools.clamp(i, -MaxSpeedGrade, +MaxSpeedGrade);
                    double speed = SpeedGradeTable[i + MaxSpeedGrade] * avgSpeed;
                    record.mSpeed = speed;
                    // A lap starts at the timer value of its first timed step, and the previous
                    // lap stops there.
                    if (lastLap == null || lastLap.mId != record.mLapId) {
                        DbLap lap = DbLap.findById(laps, record.mLapId);
                        lap.mStartedAt = timer;
                        if (lastLap != null) {
                            lastLap.mStoppedAt = timer;
                        }
                        lastLap = lap;
                    }
                    // The timer advances by the time needed for this step. For example, 100 at
                    // speed 5 adds 1000 * 100 / 5 = 20000; that is milliseconds when distance is
                    // in metres and speed in metres per second.
                    timer += 1000 * distance / speed;
                }
                lastRecord = record;
            }
            record.mCreatedAt = timer;
        }
        training.mStoppedAt = timer;
        if (lastLap != null) {
            lastLap.mStoppedAt = timer;
        }
        db.saveTraining(training);
        db.saveLaps(laps);
        db.saveRecords(records);
    }

    public static void reverseDirection(DatabaseRepository db, long trainingId) {
        DbTraining training = db.getTraining(trainingId);
        ArrayList<DbLap> laps = db.loadTrainingLaps(trainingId);
        ArrayList<DbRecord> records = db.loadTrainingRecords(trainingId);
        // The places are walked backwards over the same times, so every grade changes sign. The
        // repair rebuilds distances, totals, track and polyline from them.
        for (int i = 0, j = records.size() - 1; i < j; ++i, --j) {
            // Only position, altitude, pressure elevation and grade are swapped; time, pause flag
            // and lap stay at each index.
            DbRecord a = records.get(i), b = records.get(j);
            Double latitude = a.mLatitude, longitude = a.mLongitude, altitude = a.mAltitude, pressureElevation = a.mPressureElevation, grade = a.mGrade;
            a.mLatitude = b.mLatitude; a.mLongitude = b.mLongitude; a.mAltitude = b.mAltitude; a.mPressureElevation = b.mPressureElevation; a.mGrade = b.mGrade;
            b.mLatitude = latitude; b.mLongitude = longitude; b.mAltitude = altitude; b.mPressureElevation = pressureElevation; b.mGrade = grade;
        }
        for (DbRecord record : records) {
            if (record.mGrade != null)
                record.mGrade = -record.mGrade;
        }
        repairTraining(db, training, laps, records);
    }

    /**
     * Sent as the key query parameter of every map URL.
     */
    private static final String mGoogleCloudPlatformApiKey = "YOUR_GOOGLE_MAPS_API_KEY";
    /**
     * Shared base URL; each call copies it into its own builder before adding parameters.
     */
    private static final HttpUrl mBaseStaticMapUrl = HttpUrl.parse("https://maps.googleapis.com/maps/api/staticmap");
    /**
     * The dark path colour used by createTrainingMapUrl, with full alpha added.
     */
    public static final int ROUTE_COLOR_DARK = 0xFF66CBE6;

    public static boolean hasTrack(DbTraining training) {
        return !TextUtils.isEmpty(training.mPolyline);
    }

    /**
     * @return Array of Cartesian coordinate in [m] around the earth center
     */
    public static Vector3d[] calculateTrack(String polyline) {
        if (TextUtils.isEmpty(polyline)) {
            return null;
        }
        List<LatLng> records = PolyUtil.decode(polyline);
        return calculateTrack(records);
    }

    /**
     * Converts each position to Earth-centred coordinates at height 0 and sums the chord lengths,
     * then resamples 21 points at equal fractions of the total distance. Each sample takes the
     * first point whose cumulative distance reaches the target, so cumulative distances 0, 100 and
     * 300 (step 15) give points 0, then point 1 for samples 1 to 6, then point 2 from sample 7 on.
     * A single point fills all 21 entries. Returns null for an empty list.
     */
    public static Vector3d[] calculateTrack(List<LatLng> records) {
        final int count = records.size();
        if (count == 0) {
            return null;
        }
        Vector3d[] points = new Vector3d[count];
        double[] distances = new double[count];
        double distance = 0;
        for (int i=0; i<count; i++) {
            LatLng pos = records.get(i);
            points[i] = GlobalFlight.gpsToEcef(pos.latitude, pos.longitude, 0);
            if (i > 0) {
                distance += points[i-1].distance(points[i]);
            }
            distances[i] = distance;
        }
        Vector3d[] track = new Vector3d[21];
        final double dd = distance / (track.length-1);
        for (int i=0, j=0; i<track.length; i++) {
            final double d = i*dd;
            // j only moves forward because targets rise, and it stops at the last point so
            // rounding at the end cannot overrun.
            while (j<(count-1) && distances[j] < d) {
                j++;
            }
            track[i] = points[j];
        }
        return track;
    }

    /**
     * @return RMS distance between tracks [m]
     */
    public static double compareTracks(Vector3d[] track1, Vector3d[] track2) {
        // Returns -1 when either track is null or empty, or when the lengths differ. Otherwise it
        // sums distance2 over matching points and returns the square root of the mean; tracks 10
        // apart at every point score 10.
        if (track1 == null || track2 == null) {
            return -1;
        }
        if (track1.length == 0 || track1.length != track2.length) {
            return -1;
        }
        double sum = 0;
        for (int i=0; i<track1.length; i++) {
            sum += track1[i].distance2(track2[i]);
        }
        return Math.sqrt(sum / track1.length);
    }

    public static ArrayList<DbTraining> similarTrainings(DatabaseRepository db, DbTraining training) {
        MyLog.d("similarTrainings(" + training.mId + ")");
        ArrayList<DbTraining> list = new ArrayList<>();
        if (training.mTrack == null || training.mDistance == null) {
            return list;
        }
        // The cutoff grows with distance: a distance of 20000 gives 10 + 1000 = 1010.
        double cutOff = 10.0 + training.mDistance*0.05;

        ArrayList<DbTraining> trainings = db.getTrainings();
        for (int i=0; i<trainings.size(); i++) {
            DbTraining t = trainings.get(i);
            if (t.mId != training.mId && t.mTrack != null) {
                double score = TrainingHelper.compareTracks(training.mTrack, t.mTrack);
                if (score < cutOff) {
                    list.add(t);
                }
            }
        }
        MyLog.d("Found " + list.size() + " similar trainings");
        return list;
    }

    /**
     * Returns the training with the lowest track score below the same cutoff as similarTrainings,
     * skipping the training itself and any training with an empty or common title. The comparison
     * is strict, so on a tie the first one found is kept; returns null when nothing qualifies.
     */
    public static DbTraining matchTrainings(DatabaseRepository db, DbTraining training) {
        MyLog.d("matchTrainings(" + training.mId + ")");
        if (training.mTrack == null || training.mDistance == null) {
            return null;
        }
        double bestScore = 10.0 + training.mDistance*0.05;
        DbTraining bestTraining = null;

        ArrayList<DbTraining> trainings = db.getTrainings();
        for (int i=0; i<trainings.size(); i++) {
            DbTraining t = trainings.get(i);
            if (t.mId != training.mId && t.mTrack != null && !TextUtils.isEmpty(t.mTitle)) {
                double score = TrainingHelper.compareTracks(training.mTrack, t.mTrack);
                if (score < bestScore && !isCommonTitle(t.mTitle)) {
                    bestScore = score;
                    bestTraining = t;
                }
            }
        }
        if (bestTraining != null) {
            MyLog.d("Found matching training " + bestTraining.mId + " (" + bestTraining.mTitle + ") with score: " + bestScore);
        }
        else {
            MyLog.d("No matching training found");
        }
        return bestTraining;
    }

    /**
     * An empty title counts as common, so it is never copied.
     */
    private static boolean isCommonTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return true;
        }
        for (String t : mCommonTitles) {
            if (title.equalsIgnoreCase(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null polyline. The dark variant changes the path colour and adds one
     * repeated style parameter per entry of mDarkMapStyles.
     */
    public static String createTrainingMapUrl(String polyLine, int width, int height, int scale, boolean dark) {
        if (polyLine == null) {
            return null;
        }
        String path = (dark ? "color:0x66cbe6" : "color:0x0000ff") + "|weight:5|enc:" + polyLine;
        HttpUrl.Builder builder = mBaseStaticMapUrl.newBuilder()
                .addQueryParameter("size", width + "x" + height)
                .addQueryParameter("scale", String.valueOf(scale))
                .addQueryParameter("key", mGoogleCloudPlatformApiKey)
                .addQueryParameter("path", path);
        if (dark) {
            for (String style : mDarkMapStyles) {
                builder.addQueryParameter("style", style);
            }
        }
        return builder.build().toString();
    }

    /**
     * Simplifies with tolerance 4, 8, 16 and so on, doubling until fewer than 400 points remain,
     * and encodes that result. Returns null for an empty list.
     */
    public static String createPolyLine(List<LatLng> records) {
        if (records.size() == 0) {
            return null;
        }
        double tolerance = 4.0;
        while (true) {
            final List<LatLng> simplified = PolyUtil.simplify(records, tolerance);
            if (simplified.size() < 400) {
                return PolyUtil.encode(simplified);
            }
            tolerance += tolerance;
        }
    }

    /**
     * Each range runs from the first paused record of a run to the first following record that is
     * not paused. A run still open at the end closes at the last record. For pause flags false,
     * true, true, false, true this gives ranges (1,3) and (4,4). Fewer than two records give no
     * ranges, even if one is paused.
     */
    public static List<Range<DbRecord>> findPauses(List<DbRecord> records) {
        final List<Range<DbRecord>> pauses = new ArrayList<>();
        if (records.size() < 2) {
            return pauses;
        }
        DbRecord startPause = records.get(0);
        if (!startPause.mPause) {
            startPause = null;
        }
        for (int i=1; i<records.size(); i++) {
            DbRecord record = records.get(i);
            if (startPause == null && record.mPause) {
                startPause = record;
            }
            else if (startPause != null && !record.mPause) {
                DbRecord endPause = record;
                pauses.add(new Range<>(startPause, endPause));
                startPause = null;
            }
        }
        if (startPause != null) {
            DbRecord endPause = records.get(records.size()-1);
            pauses.add(new Range<>(startPause, endPause));
        }
        return pauses;
    }

    /**
     * Static Maps style rules appended one by one when dark is set.
     */
    private static final String[] mDarkMapStyles = {
            "element:geometry|color:0x1d2c4d",
            "element:labels.text.fill|color:0x8ec3b9",
            "element:labels.text.stroke|color:0x1a3646",
            "feature:administrative.country|element:geometry.stroke|color:0x4b6878",
            "feature:administrative.land_parcel|element:labels.text.fill|color:0x64779e",
            "feature:administrative.province|element:geometry.stroke|color:0x4b6878",
            "feature:landscape.man_made|element:geometry.stroke|color:0x334e87",
            "feature:landscape.natural|element:geometry|color:0x023e58",
            "feature:poi|element:geometry|color:0x283d6a",
            "feature:poi|element:labels.text.fill|color:0x6f9ba5",
            "feature:poi|element:labels.text.stroke|color:0x1d2c4d",
            "feature:poi.park|element:geometry.fill|color:0x023e58",
            "feature:poi.park|element:labels.text.fill|color:0x3c7680",
            "feature:road|element:geometry|color:0x304a7d",
            "feature:road|element:labels.text.fill|color:0x98a5be",
            "feature:road|element:labels.text.stroke|color:0x1d2c4d",
            "feature:road.highway|element:geometry|color:0x2c6675",
            "feature:road.highway|element:geometry.stroke|color:0x255763",
            "feature:road.highway|element:labels.text.fill|color:0xb0d5ce",
            "feature:road.highway|element:labels.text.stroke|color:0x023e58",
            "feature:transit|element:labels.text.fill|color:0x98a5be",
            "feature:transit|element:labels.text.stroke|color:0x1d2c4d",
            "feature:transit.line|element:geometry.fill|color:0x283d6a",
            "feature:transit.station|element:geometry|color:0x3a4762",
            "feature:water|element:geometry|color:0x0e1626",
            "feature:water|element:labels.text.fill|color:0x4e6d70",
    };

}

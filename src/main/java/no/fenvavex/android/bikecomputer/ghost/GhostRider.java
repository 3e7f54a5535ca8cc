package no.fenvavex.android.bikecomputer.ghost;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import ds.system.math.GlobalFlight;
import ds.system.math.Vector3d;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.LifeCycleListener;
import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.SensorListener;
import no.fenvavex.android.bikecomputer.helpers.SportProfile;
import no.fenvavex.android.bikecomputer.service.FusionModel;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbRecord;

/**
 * Runs a recorded training as a ghost against the rider. A one-second timer moves the ghost along
 * the track by elapsed time, and the rider is placed on the same track, by location or by
 * distance, to report the gap.
 */
public class GhostRider implements LifeCycleListener, SensorListener {
  // Squared radius (75 m in ECEF) used to match a rider position to a ghost
  // record.
  private static final double InRange2 = 75 * 75;

  private final ArrayList<GhostListener> mGhostListeners = new ArrayList<GhostListener>();
  private Timer mTimer;
  /**
   * The rider's gap to the ghost in milliseconds. It is null while no gap is known, for example
   * when the rider is out of range or has no location.
   */
  private Long mTimeBehind;
  public final ArrayList<GhostRecord> mGhostRecords = new ArrayList<GhostRecord>();
  public final ArrayList<LatLng> mGhostPoints = new ArrayList<LatLng>();
  public long mTrainingId;
  public Location mLastLocation = null;
  // The ghost profile built from the training records, see GhostTrack.
  private GhostTrack mTrack;

  // Compares rider and ghost; the rider's position comes from distance or
  // GPS, see GhostDistanceSource.
  private final GhostRace mRace = new GhostRace();
  private int mGhostIndex = 0;
  private int mStartIndex = 0;
  /**
   * Where the next location search starts. It only moves forward between resets, so an earlier
   * part of the track that passes the same spot is never matched again.
   */
  private int mLastGoodIndex = 0;
  private long mStartTime;
  /**
   * now minus mTimeOffset gives the time on the ghost track.
   */
  private long mTimeOffset;
  public boolean mIsEnabled = false;
  private final MainActivity mActivity;

  public GhostRider(MainActivity activity) {
    mActivity = activity;
  }

  public void enableGhost(long trainingId) {
    mTrainingId = trainingId;
    loadTraining(mTrainingId);
    // With fewer than two records the ghost stays disabled, and listeners are not notified.
    mIsEnabled = mGhostRecords.size() >= 2;
    // reset runs after mIsEnabled is set, because it returns early while the ghost is disabled.
    reset();
    if (mIsEnabled) {
      for (GhostListener ghostListener : mGhostListeners) {
        ghostListener.onGhostEnabled(mIsEnabled);
      }
      mActivity.mSensorFusion.addSensorListener(this, History.SensorType.LOCATION);
      enableTimer();
      mActivity.showToast("GhostRider enabled", 0);
    }
  }

  public void disableGhost() {
    // The timer is stopped first. A tick already posted to the UI thread then finds mTrack null
    // and returns.
    disableTimer();
    mActivity.mSensorFusion.removeSensorListener(this);
    mIsEnabled = false;
    mTrainingId = 0;
    mTimeBehind = null;
    mGhostRecords.clear();
    mGhostPoints.clear();
    mTrack = null;
    mRace.reset();
    for (GhostListener ghostListener : mGhostListeners) {
      ghostListener.onGhostEnabled(mIsEnabled);
    }
  }

  public void reset() {
    if (!mIsEnabled || mTrack == null) {
      return;
    }

    mRace.reset();

    // Which source the rider's position is taken from, see
    // GhostDistanceSource.
    FusionModel fusionModel = mActivity.mSensorFusion.mModel;
    GhostDistanceSource.Source source = sourceOf(fusionModel);

    if (source == GhostDistanceSource.Source.LOCATION) {
      mStartIndex = 0;
      if (mLastLocation != null && mTrack.hasPositions()) {
        // Find the patch of the ghost track that is closest to our location
        int closestIndex = findNearestRecordByLocationInRange(mLastLocation, 0);
        // Without a record within 75 m, the ghost starts at the first record.
        if (closestIndex >= 0) {
          mStartIndex = closestIndex;
        }
      }
      mStartTime = mGhostRecords.get(mStartIndex).mCreatedAt;
    } else {
      // Start the ghost at the rider's distance along the track.
      double distance = mTrack.clampDistance(riderDistance(fusionModel, source));
      mStartIndex = mTrack.indexAtDistance(distance);
      mStartTime = mTrack.timeAtDistance(distance);
    }
    mGhostIndex = mStartIndex;

    mLastGoodIndex = mStartIndex;

    // Maps the current time to the time on the ghost track.
    mTimeOffset = System.currentTimeMillis() - mStartTime;

    // Publishes the start position at once instead of waiting for the next tick.
    updateGhostPosition();
  }

  public void addGhostListener(GhostListener ghostListener) {
    // Duplicates are ignored. The listener is told the current state even if it was already
    // registered.
    if (!mGhostListeners.contains(ghostListener)) {
      mGhostListeners.add(ghostListener);
    }
    ghostListener.onGhostEnabled(mIsEnabled);
  }

  public void removeGhostListener(GhostListener ghostListener) {
    mGhostListeners.remove(ghostListener);
  }

  static long timeBehind(long ghostSpotTime, long riderSpotTime) {
    return GhostRace.timeBehind(ghostSpotTime, riderSpotTime);
  }

  public Double getGapSeconds() {
    if (!mIsEnabled || mTimeBehind == null) {
      return null;
    }
    // Milliseconds to seconds, e.g. 2500 becomes 2.5.
    return mTimeBehind * 0.001;
  }

  private void loadTraining(long trainingId) {
    MyLog.d("GhostRider.loadTraining(" + trainingId + ")");

    ArrayList<GhostRecord> tmpGhostRecords = new ArrayList<GhostRecord>();
    mActivity.mDatabaseRepository.loadTrainingRecords(trainingId, new DatabaseRepository.CursorListener<DbRecord>() {
      @Override
      public void addRow(DbRecord recordItem) {
        if (recordItem.mDistance == null) {
          // Without a distance a record can't be placed on the track.
          return;
        }
        GhostRecord ghostRecord = new GhostRecord();
        ghostRecord.mCreatedAt = recordItem.mCreatedAt;
        if (ghostRecord.mCreatedAt == 0) {
          // Estimate the time from the distance at a fixed speed
          ghostRecord.mCreatedAt = Math.round(recordItem.mDistance * 119.99999999999999);
        }

        Double altitude = recordItem.getBestElevation();
        ghostRecord.mAltitude = altitude != null ? altitude : Double.NaN;

        ghostRecord.mDistance = recordItem.mDistance;

        if (recordItem.mLatitude != null && recordItem.mLongitude != null) {
          ghostRecord.mEcef = GlobalFlight.gpsToEcef(recordItem.mLatitude, recordItem.mLongitude, 0);
          ghostRecord.mLatLng = new LatLng(recordItem.mLatitude, recordItem.mLongitude);
        }
        tmpGhostRecords.add(ghostRecord);
      }
    });

    // When any record has a position, drop the records without one.
    ArrayList<GhostRecord> tmpRecords = GhostTrack.usableRecords(tmpGhostRecords);

    // Fill missing common data like altitude
    GhostTrack.fillMissingAltitudes(tmpRecords);

    {
      // Save ghost points for drawing into the map for example
      mGhostPoints.clear();
      // mGhostPoints holds only the recorded points, taken before interpolation.
      for (GhostRecord ghostRecord : tmpRecords) {
        if (ghostRecord.mLatLng != null) {
          mGhostPoints.add(ghostRecord.mLatLng);
        }
      }
    }

    int numInterpolations = 0;
    GhostRecord prevRecord = null;
    mGhostRecords.clear();
    for (GhostRecord newRecord : tmpRecords) {
      if (prevRecord != null) {
        // Adds about one record per second. A deltaT of 3400 ms rounds to 3 steps, which gives 2
        // added records at 1/3 and 2/3 of the way between the pair. Under 500 ms, or with a
        // negative gap, the step count is 0 and nothing is added.
        long deltaT = newRecord.mCreatedAt - prevRecord.mCreatedAt;
        // Round to nearest
        long numInterpolationsBetweenPoints = (long) ((long) (deltaT + 500) / 1e3);
        // With 0 steps this is infinite, but the loop below doesn't run then.
        double fNewRecordWeight = 1.0 / numInterpolationsBetweenPoints;
        for (long i = 1 ; i < numInterpolationsBetweenPoints ; i++) {
          GhostRecord interpolatedRecord = new GhostRecord();
          double fPrevRecordWeight = 1.0 - (i * fNewRecordWeight);
          interpolatedRecord.mCreatedAt = Math.round(prevRecord.mCreatedAt * fPrevRecordWeight + newRecord.mCreatedAt * (i * fNewRecordWeight));
          interpolatedRecord.mAltitude = prevRecord.mAltitude * fPrevRecordWeight + newRecord.mAltitude * (i * fNewRecordWeight);
          interpolatedRecord.mDistance = prevRecord.mDistance * fPrevRecordWeight + newRecord.mDistance * (i * fNewRecordWeight);
          // A position is only interpolated between two positioned records. usableRecords makes
          // every record positioned whenever any one is.
          if (prevRecord.mLatLng != null && newRecord.mLatLng != null) {
            double interpolatedLatitude = prevRecord.mLatLng.latitude * fPrevRecordWeight + newRecord.mLatLng.latitude * (i * fNewRecordWeight);
            double interpolatedLongitude = prevRecord.mLatLng.longitude * fPrevRecordWeight + newRecord.mLatLng.longitude * (i * fNewRecordWeight);
            interpolatedRecord.mLatLng = new LatLng(interpolatedLatitude, interpolatedLongitude);
            interpolatedRecord.mEcef = GlobalFlight.gpsToEcef(interpolatedLatitude, interpolatedLongitude, 0);
          }
          mGhostRecords.add(interpolatedRecord);
          numInterpolations++;
        }
      }
      mGhostRecords.add(newRecord);
      prevRecord = newRecord;
    }
    // GhostTrack rejects an empty list, so a training with no usable records leaves mTrack null.
    mTrack = mGhostRecords.isEmpty() ? null : new GhostTrack(mGhostRecords);
    //noinspection ConstantConditions
    MyLog.d("GhostRider: " + mGhostRecords.size() + " records, " + numInterpolations + " of them interpolated, " + (mTrack == null || !mTrack.hasPositions() ? "without" : "with") + " positions");
  }

  /**
   * Returns the index of the closest record within 75 m, searching from searchStartIndex, or -1 if
   * none is in range. Only the first patch in range counts: the search stops at the first point
   * out of range after entering it, so a later pass by the same spot is ignored. Records without
   * mEcef neither start nor end a patch.
   */
  private int findNearestRecordByLocationInRange(Location queryLoc, int searchStartIndex) {
    // Create an ECEF version of the location for fast and easy distance
    // calculation
    Vector3d queryEcef = GlobalFlight.gpsToEcef(queryLoc.getLatitude(), queryLoc.getLongitude(), 0);

    // Whether a point in range has been seen yet
    boolean haveEnteredRange = false;

    // Best so far
    int closestIndex = -1;
    double closestDistance2 = Double.MAX_VALUE;

    // Find the patch of the ghost track that is closest to our location
    for (int index = searchStartIndex; index < mGhostRecords.size(); index++) {
      GhostRecord ghostRecord = mGhostRecords.get(index);
      if (ghostRecord.mEcef != null) {
        // This is a squared distance, compared against InRange2 so no square root is needed.
        double distance2 = queryEcef.distance2(ghostRecord.mEcef);
        if (distance2 < InRange2) {
          haveEnteredRange = true;
          if (distance2 < closestDistance2) {
            closestDistance2 = distance2;
            closestIndex = index;
          }
        } else if (haveEnteredRange) {
          // We have been in range before this out of range point.
          // We are hence not going to be more in range, so break
          return closestIndex;
        }
        // We have not yet been in range
      }
    }
    return closestIndex;
  }

  private GhostDistanceSource.Source sourceOf(FusionModel fusionModel) {
    return GhostDistanceSource.of(SportProfile.of(fusionModel.mSport).mUsesGps, fusionModel.mCourseTrainingId, fusionModel.mCourseDistance, mTrainingId);
  }

  // The distance the rider has covered along the track, see
  // GhostDistanceSource.
  private double riderDistance(FusionModel fusionModel, GhostDistanceSource.Source source) {
    // A training counts as running once it has started and has not yet stopped.
    boolean isTraining = fusionModel.mTrainingStartedAt > 0 && fusionModel.mTrainingStoppedAt == 0;
    return GhostDistanceSource.distance(source, fusionModel.mCourseDistance, isTraining,
            fusionModel.mTrainingDistance, mTrack.startDistance());
  }

  /**
   * Restores the state written by onSaveInstanceState, so the keys must match. The timer starts in
   * onResume and the location listener in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) throws Exception {
    if (savedInstanceState != null) {
      mIsEnabled = savedInstanceState.getBoolean("ghostRider.isEnabled");
      mTrainingId = savedInstanceState.getLong("ghostRider.trainingId");
      mTimeOffset = savedInstanceState.getLong("ghostRider.timeOffset");
      if (mTrainingId > 0) {
        loadTraining(mTrainingId);
      }
      if (mTrack == null || mTrack.size() < 2) {
        mIsEnabled = false;
      }
      if (mTrack != null) {
        // Falls back to the track's start when no start time was saved.
        mStartTime = savedInstanceState.getLong("ghostRider.startTime", mTrack.startTime());
      }
      if (savedInstanceState.getBoolean("ghostRider.finished")) {
        // The finished race isn't rerun, the final gap is restored as it was
        // reported last.
        mRace.restoreFinish(new GhostRace.Result(
                0.0, savedInstanceState.getLong("ghostRider.finish.timeBehind"), 0,
                savedInstanceState.getLong("ghostRider.finish.finishTime"), true));
      }
    }
  }

  @Override
  public void onStart() throws Exception {
    mActivity.mSensorFusion.addSensorListener(this, History.SensorType.LOCATION);
  }

  @Override
  public void onStop() throws Exception {
    mActivity.mSensorFusion.removeSensorListener(this);
  }

  @Override
  public void onResume() throws Exception {
    if (mIsEnabled) {
      enableTimer();
    }
  }

  private void enableTimer() {
    // Only one timer exists at a time; repeated enables keep the running one.
    if (mTimer == null) {
      mTimer = new Timer();
      // Runs at once, then every 1000 ms on the timer's own thread.
      mTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          updateClocks();
        }
      }, 0, 1000);
    }
  }

  private void disableTimer() {
    if (mTimer != null) {
      mTimer.cancel();
      mTimer.purge();
      // A cancelled Timer can't take new tasks, so it is dropped and enableTimer makes a new one.
      mTimer = null;
    }
  }

  @Override
  public void onPause() throws Exception {
    disableTimer();
  }

  @Override
  public void onDestroy() throws Exception {
  }

  /**
   * The keys mirror onCreate. The finish result is saved so that a finished race is restored
   * rather than rerun.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) throws Exception {
    savedInstanceState.putBoolean("ghostRider.isEnabled", mIsEnabled);
    savedInstanceState.putLong("ghostRider.trainingId", mTrainingId);
    savedInstanceState.putLong("ghostRider.timeOffset", mTimeOffset);
    savedInstanceState.putLong("ghostRider.startTime", mStartTime);
    GhostRace.Result finish = mRace.finish();
    savedInstanceState.putBoolean("ghostRider.finished", finish != null);
    if (finish != null) {
      savedInstanceState.putLong("ghostRider.finish.timeBehind", finish.mTimeBehind);
      savedInstanceState.putLong("ghostRider.finish.finishTime", finish.mFinishTime);
    }
  }

  @Override
  public void onRequestPermissionsResult(String[] requestPermissionsResult, int[] grantResult) throws Exception {
  }

  private void updateClocks() {
    // Listener calls and UI work happen on the UI thread, not on the timer thread.
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        updateGhostPosition();
      }
    });
  }

  private void updateGhostPosition() {
    if (!mIsEnabled || mTrack == null) {
      return;
    }

    long now = System.currentTimeMillis();
    long nowOnTrack = now - mTimeOffset;
    if (!mActivity.isTraining()) {
      // The ghost is only allowed to run when training is running.
      // Otherwise the ghost will run (and might have finished already)
      // before the user clicks "start"
      nowOnTrack = 0;
    }

    // With nowOnTrack at 0, this holds the ghost at the first record timed after 0.
    mGhostIndex = mTrack.indexAtTime(nowOnTrack);

    GhostRecord ghostRecord = mGhostRecords.get(mGhostIndex);

    for (GhostListener ghostListener : mGhostListeners) {
      ghostListener.onGhostPosition(ghostRecord);
    }

    FusionModel fusionModel = mActivity.mSensorFusion.mModel;
    GhostDistanceSource.Source source = sourceOf(fusionModel);
    if (source == GhostDistanceSource.Source.LOCATION) {
      // The rider is matched to the track by location.
      updateByLocation(ghostRecord, nowOnTrack);
    } else {
      // The rider is placed on the track by distance.
      updateByDistance(fusionModel, source, nowOnTrack);
    }
  }

  private void updateByDistance(FusionModel fm, GhostDistanceSource.Source source, long nowOnTrack) {
    // The rider's position along the track, interpolated between records,
    // see riderDistance.
    GhostRecord riderRecord = mTrack.recordAtDistance(riderDistance(fm, source));
    for (GhostListener ghostListener : mGhostListeners) {
      ghostListener.onUserPosition(riderRecord);
    }
    reportRace(riderRecord, nowOnTrack);
  }

  private void updateByLocation(GhostRecord ghostRecord, long nowOnTrack) {
    if (mLastLocation == null || !mTrack.hasPositions()) {
      mTimeBehind = null;
      return;
    }

    // Searching from mLastGoodIndex keeps the match moving forward along the track.
    int recordIndex = findNearestRecordByLocationInRange(mLastLocation, mLastGoodIndex);

    if (recordIndex >= 0) {
      // User is not far away from any point of the ghost record
      mLastGoodIndex = recordIndex;

      // Get info about our own position
      GhostRecord userGhostRecord = mGhostRecords.get(mLastGoodIndex);
      for (GhostListener ghostListener : mGhostListeners) {
        ghostListener.onUserPosition(userGhostRecord);
      }

      reportRace(userGhostRecord, nowOnTrack);
    } else {
      mTimeBehind = null;
      // Get info about the euclideanDistance between user and the ghost
      float[] tmp = new float[1];
      // ghostRecord has a position here. With hasPositions true, usableRecords kept only
      // positioned records, and interpolation gave each added record a position too.
      Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                               ghostRecord.mLatLng.latitude, ghostRecord.mLatLng.longitude,
                               tmp);
      double euclideanDistance = tmp[0];
      for (GhostListener ghostListener : mGhostListeners) {
        ghostListener.onGhostOutOfRange(euclideanDistance);
      }
    }
  }

  // Compare the rider's progress with the ghost's and report the result.
  private void reportRace(GhostRecord riderRecord, long nowOnTrack) {
    GhostRace.Result race = mRace.update(mTrack, nowOnTrack, mStartTime,
            riderRecord.mDistance, riderRecord.mCreatedAt);
    mTimeBehind = race.mTimeBehind;
    for (GhostListener ghostListener : mGhostListeners) {
      ghostListener.onGhostInRange(race.mDistanceToGhost, race.mTimeBehind,
              race.mTimeToFinish, race.mFinishTime);
    }
  }

  @Override
  public void setLocation(Location location) {
    mLastLocation = location;
  }

  @Override
  public void setLocationAddress(Address address) {
    // Ignore
  }

  @Override
  public void setValue(History history, History.SensorType type, long userId) {
    // Ignore
  }

  @Override
  public void setValue(Double value, History.SensorType type, long userId) {
    // Ignore
  }
}

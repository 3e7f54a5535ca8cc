package no.fenvavex.android.bikecomputer.ghost;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile a GhostRider runs along: the records of a training, turned into
 * a track the rider and the ghost follow.
 */
public final class GhostTrack {
  private final List<GhostRecord> mRecords;
  private final boolean mHasPositions;

  /**
   * The list is held, not copied, and mHasPositions is taken once, here. Records must be ordered
   * by mCreatedAt and by non-decreasing mDistance for the searches below.
   */
  public GhostTrack(List<GhostRecord> records) {
    if (records.isEmpty()) {
      throw new IllegalArgumentException("A ghost track needs at least one record");
    }
    mRecords = records;
    mHasPositions = hasPositions(records);
  }

  public int size() {
    return mRecords.size();
  }

  public GhostRecord get(int i) {
    return mRecords.get(i);
  }

  public boolean hasPositions() {
    return mHasPositions;
  }

  public double startDistance() {
    return mRecords.get(0).mDistance;
  }

  public double endDistance() {
    return mRecords.get(mRecords.size() - 1).mDistance;
  }

  public long startTime() {
    return mRecords.get(0).mCreatedAt;
  }

  public long endTime() {
    return mRecords.get(mRecords.size() - 1).mCreatedAt;
  }

  public double clampDistance(double distance) {
    return Math.max(startDistance(), Math.min(endDistance(), distance));
  }

  // The track is finished when the distance reaches its end.
  public boolean isFinished(double distance) {
    return distance >= endDistance();
  }

  // The index of the first record after the given time, or the last index
  // when there is none.
  public int indexAtTime(long time) {
    // Binary search that keeps the answer in [begin, end]. end starts at the last index, so the
    // result never goes past it. With times 0, 1000 and 2000: time 1000 gives 2, time -1 gives 0,
    // and time 5000 gives 2.
    int begin = 0;
    int end = mRecords.size() - 1;
    while (begin != end) {
      int center = (begin + end) >>> 1;
      if (mRecords.get(center).mCreatedAt <= time) {
        begin = center + 1;
      } else {
        end = center;
      }
    }
    return begin;
  }

  // The ghost's distance down the track at a moment, interpolated between
  // records.
  public double distanceAtTime(long time) {
    int index = indexAtTime(time);
    GhostRecord next = mRecords.get(index);
    // At the first record or past the last one
    if (index == 0 || time >= next.mCreatedAt) {
      return next.mDistance;
    }
    GhostRecord prev = mRecords.get(index - 1);
    double gf = (double) (time - prev.mCreatedAt) / (next.mCreatedAt - prev.mCreatedAt);
    return prev.mDistance + (next.mDistance - prev.mDistance) * gf;
  }

  // The index of the first record at or beyond the given distance, or the
  // last index when there is none.
  public int indexAtDistance(double distance) {
    // Lower bound: with distances 0, 10, 10 and 20, distance 10 gives 1, the first of the ties.
    int start = 0;
    int stop = mRecords.size() - 1;
    while (start < stop) {
      int mid = (start + stop) >>> 1;
      if (mRecords.get(mid).mDistance < distance) {
        start = mid + 1;
      } else {
        stop = mid;
      }
    }
    return start;
  }

  // The moment the run passed a distance, interpolated between records. The
  // distance is clamped to the track.
  public long timeAtDistance(double distance) {
    double position = clampDistance(distance);
    int index = indexAtDistance(position);
    GhostRecord prev = mRecords.get(index);
    // Past this check after.mDistance < position < prev.mDistance, so fraction never divides by
    // zero. With after at (1000 ms, 10 m) and prev at (3000 ms, 30 m), distance 15 gives fraction
    // 0.25 and 1500 ms.
    if (index == 0 || prev.mDistance == position) {
      // At the first record or exactly on a record
      return prev.mCreatedAt;
    }
    GhostRecord after = mRecords.get(index - 1);
    return Math.round(after.mCreatedAt
            + fraction(after, prev, position) * (prev.mCreatedAt - after.mCreatedAt));
  }

  // A record at a distance down the track: time, altitude and position
  // interpolated between the surrounding records.
  public GhostRecord recordAtDistance(double distance) {
    double position = clampDistance(distance);
    int index = indexAtDistance(position);
    GhostRecord next = mRecords.get(index);
    // At the first record or exactly on a record
    if (index == 0 || next.mDistance == position) {
      return next;
    }
    GhostRecord prev = mRecords.get(index - 1);

    // Interpolate record
    //
    // prev (x1) -> next (x2)
    // x2 - x1 = 100%
    // currentValue - x1 = fraction %
    double fraction = fraction(prev, next, position);
    GhostRecord currentRecord = new GhostRecord();

    currentRecord.mDistance = position;
    currentRecord.mCreatedAt = Math.round(prev.mCreatedAt + (next.mCreatedAt-prev.mCreatedAt) * fraction);
    currentRecord.mAltitude = prev.mAltitude + (next.mAltitude-prev.mAltitude) * fraction;

    if (prev.mLatLng != null && next.mLatLng != null) {
      currentRecord.mLatLng = new LatLng(
        prev.mLatLng.latitude + (next.mLatLng.latitude-prev.mLatLng.latitude) * fraction,
        prev.mLatLng.longitude + (next.mLatLng.longitude-prev.mLatLng.longitude) * fraction);
      }
    return currentRecord;
  }

  // Where a distance lies between two records, from 0 at one to 1 at the
  // other.
  private static double fraction(GhostRecord one, GhostRecord other, double distance) {
    // The two records' distances must differ. Both callers only pass records that strictly bracket
    // the distance.
    return (distance - one.mDistance) / (other.mDistance - one.mDistance);
  }

  // The records usable as a ghost profile, in the order they were recorded:
  // when any record has a position, the records without one are dropped.
  public static ArrayList<GhostRecord> usableRecords(List<GhostRecord> records) {
    // All or none: the result has a position either on every record or on none.
    boolean hasPositions = hasPositions(records);
    ArrayList<GhostRecord> usable = new ArrayList<GhostRecord>(records.size());
    for (GhostRecord record : records) {
      if (hasPositions && record.mLatLng == null) {
        continue;
      }
      usable.add(record);
    }
    return usable;
  }

  // Gaps in the altitude get the last known value, leading gaps the first
  // known one. A track without any altitude gets 0 everywhere.
  public static void fillMissingAltitudes(List<GhostRecord> records) {
    int firstKnown = -1;
    double lastKnown = Double.NaN;
    for (int i = 0; i < records.size(); i++) {
      GhostRecord record = records.get(i);
      // Leading gaps stay NaN here, since lastKnown isn't set yet, and are filled below. For
      // example, NaN, 5, NaN, 7 becomes 5, 5, 5, 7.
      if (Double.isNaN(record.mAltitude)) {
        record.mAltitude = lastKnown;
      } else {
        lastKnown = record.mAltitude;
        if (firstKnown < 0) {
          firstKnown = i;
        }
      }
    }
    double leading = firstKnown >= 0 ? records.get(firstKnown).mAltitude : 0;
    for (int i = 0, n = firstKnown >= 0 ? firstKnown : records.size(); i < n; i++) {
      records.get(i).mAltitude = leading;
    }
  }

  private static boolean hasPositions(List<GhostRecord> records) {
    for (GhostRecord record : records) {
      if (record.mLatLng != null) {
        return true;
      }
    }
    return false;
  }
}

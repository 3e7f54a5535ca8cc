/*
 * Maps rows of the Training table to and from DbTraining objects, and offers list helpers for
 * sorting, filtering and searching trainings. Reading takes a cursor whose columns follow the
 * Columns order, and writing builds ContentValues keyed by column name. The GPS track is kept as
 * an array of Vector3d points and stored in one blob column, using a length-prefixed binary format
 * that setTrack and getTrackAsByteArray share. The static helpers either reorder the given list in
 * place or return a new filtered list.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import ds.system.math.Vector3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import no.fenvavex.android.bikecomputer.MyLog;

public class DbTraining extends DbTable {
	/**
	 * Gives the table name, the column projection and a factory that turns a cursor row into a
	 * DbTraining.
	 */
	public final static TableInfo TableInfo = new TableInfo() {
		@Override
		public String getTableName() {
			return TABLE_NAME;
		}

		@Override
		public String[] getColumns() {
			return Columns;
		}

		@Override
		public DbTable createInstance(Cursor cursor) {
			return new DbTraining(cursor);
		}
	};

	public final static String TABLE_NAME = "Training";
	public final static String COLUMN_NAME_TYPE = "Type";
	public final static String COLUMN_NAME_SPORT = "Sport";
	public final static String COLUMN_NAME_USER_ID = "UserId";
	public final static String COLUMN_NAME_GEAR_ID = "GearId";
	public final static String COLUMN_NAME_STARTED_AT = "StartedAt";
	public final static String COLUMN_NAME_STOPPED_AT = "StoppedAt";
	public final static String COLUMN_NAME_PAUSE_TIME = "PauseTime";
	public final static String COLUMN_NAME_TITLE = "Title";
	public final static String COLUMN_NAME_DESCRIPTION = "Description";
	public final static String COLUMN_NAME_STRAVA_ACTIVITY_ID = "StravaActivityId";
	public final static String COLUMN_NAME_STRAVA_ROUTE_ID = "StravaAthleteId";
	public final static String COLUMN_NAME_STRAVA_UPDATED_AT = "StravaUpdatedAt";
	public final static String COLUMN_NAME_STRAVA_STREAMS_AT = "StravaStreamsAt";
	public final static String COLUMN_NAME_STRAVA_VISIBILITY = "StravaVisibility";
	public final static String COLUMN_NAME_DISTANCE = "Distance";
	public final static String COLUMN_NAME_ELEVATION_GAIN = "ElevationGain";
	public final static String COLUMN_NAME_CALORIES = "Calories";
	public final static String COLUMN_NAME_POLYLINE = "Polyline";
	public final static String COLUMN_NAME_TRACK = "Track";

	public final static String COLUMN_NAME_BIKE_ID_OBSOLETE = "BikeId";
	public final static String COLUMN_NAME_ELAPSED_TIME_OBSOLETE = "ElapsedTime";
	public final static String COLUMN_NAME_DURATION_OBSOLETE = "Duration";

	/**
	 * The cursor constructor reads columns by position in exactly this order, so a change here
	 * needs the same change there.
	 */
	public final static String[] Columns = new String[] {
			_ID, COLUMN_NAME_TYPE, COLUMN_NAME_SPORT, COLUMN_NAME_USER_ID, COLUMN_NAME_GEAR_ID, // 4
			COLUMN_NAME_STARTED_AT, COLUMN_NAME_STOPPED_AT, COLUMN_NAME_PAUSE_TIME, COLUMN_NAME_TITLE,
			COLUMN_NAME_DESCRIPTION, // 9
			COLUMN_NAME_STRAVA_ACTIVITY_ID, COLUMN_NAME_STRAVA_ROUTE_ID, COLUMN_NAME_STRAVA_UPDATED_AT,
			COLUMN_NAME_STRAVA_STREAMS_AT, COLUMN_NAME_STRAVA_VISIBILITY, // 14
			COLUMN_NAME_DISTANCE, COLUMN_NAME_ELEVATION_GAIN, COLUMN_NAME_CALORIES, COLUMN_NAME_POLYLINE,
			COLUMN_NAME_TRACK // 19
	};

	public final static int TYPE_TRAINING = 0; // training
	public final static int TYPE_ROUTE = 1; // route

	public final static int SPORT_UNKNOWN = 0; // unknown
	public final static int SPORT_CYCLING = 1; // cycling
	public final static int SPORT_RUNNING = 2; // running
	public final static int SPORT_HIKING = 3; // hiking
	public final static int SPORT_WALKING = 4; // walking
	public final static int SPORT_INDOOR_CYCLING = 5; // indoor cycling

	public final static int TRACK_LENGTH = 21;

	/**
	 * Holds TYPE_TRAINING or TYPE_ROUTE; filterByType matches on this value.
	 */
	public int mType = TYPE_TRAINING;
	public int mSport = SPORT_UNKNOWN;
	/**
	 * Boxed fields map SQL NULL to null in both directions, while primitive fields always read and
	 * write a number.
	 */
	public Long mUserId;
	public Long mGearId;
	public long mStartedAt;
	public Long mStoppedAt;
	public long mPauseTime;
	public String mTitle;
	public String mDescription;
	public Long mStravaActivityId;
	public Long mStravaRouteId;
	public Long mStravaUpdatedAt;
	public Long mStravaStreamsAt;
	public String mStravaVisibility;
	public Double mDistance;
	public Double mElevationGain;
	public Double mCalories;
	public String mPolyline;
	public Vector3d[] mTrack;

	public DbTraining() {
	}

	/**
	 * Reads by index and expects the cursor to use the Columns projection. Each nullable column is
	 * checked with isNull first, so a NULL stays null instead of turning into a number.
	 */
	public DbTraining(Cursor cursor) {
		int i = 0;
		mId = cursor.getLong(i++);
		mType = cursor.getInt(i++);
		mSport = cursor.getInt(i++);
		mUserId = cursor.isNull(i) ? null : cursor.getLong(i);
		// The index is advanced on its own line because the conditional above uses i twice.
		++i;
		mGearId = cursor.isNull(i) ? null : cursor.getLong(i);
		++i;
		mStartedAt = cursor.getLong(i++);
		mStoppedAt = cursor.isNull(i) ? null : cursor.getLong(i);
		++i;
		mPauseTime = cursor.getLong(i++);

		mTitle = cursor.getString(i++);
		mDescription = cursor.getString(i++);
		mStravaActivityId = cursor.isNull(i) ? null : cursor.getLong(i);
		++i;

		mStravaRouteId = cursor.isNull(i) ? null : cursor.getLong(i);
		++i;
		mStravaUpdatedAt = cursor.isNull(i) ? null : cursor.getLong(i);
		++i;
		mStravaStreamsAt = cursor.isNull(i) ? null : cursor.getLong(i);
		++i;
		mStravaVisibility = cursor.getString(i++);

		mDistance = cursor.isNull(i) ? null : cursor.getDouble(i);
		++i;

		mElevationGain = cursor.isNull(i) ? null : cursor.getDouble(i);
		++i;
		mCalories = cursor.isNull(i) ? null : cursor.getDouble(i);
		++i;
		mPolyline = cursor.isNull(i) ? null : cursor.getString(i);
		++i;
		// The last column is the track blob, which setTrack decodes.
		setTrack(cursor.isNull(i) ? null : cursor.getBlob(i));
	}

	@Override
	public ContentValues toValues() {
		ContentValues values = new ContentValues();

		values.put(COLUMN_NAME_TYPE, mType);
		values.put(COLUMN_NAME_SPORT, mSport);
		values.put(COLUMN_NAME_USER_ID, mUserId);
		values.put(COLUMN_NAME_GEAR_ID, mGearId);
		values.put(COLUMN_NAME_STARTED_AT, mStartedAt);
		values.put(COLUMN_NAME_STOPPED_AT, mStoppedAt);
		values.put(COLUMN_NAME_PAUSE_TIME, mPauseTime);
		values.put(COLUMN_NAME_TITLE, mTitle);
		values.put(COLUMN_NAME_DESCRIPTION, mDescription);
		values.put(COLUMN_NAME_STRAVA_ACTIVITY_ID, mStravaActivityId);
		values.put(COLUMN_NAME_STRAVA_ROUTE_ID, mStravaRouteId);
		values.put(COLUMN_NAME_STRAVA_UPDATED_AT, mStravaUpdatedAt);
		values.put(COLUMN_NAME_STRAVA_STREAMS_AT, mStravaStreamsAt);
		values.put(COLUMN_NAME_STRAVA_VISIBILITY, mStravaVisibility);
		values.put(COLUMN_NAME_DISTANCE, mDistance);
		values.put(COLUMN_NAME_ELEVATION_GAIN, mElevationGain);
		values.put(COLUMN_NAME_CALORIES, mCalories);
		values.put(COLUMN_NAME_POLYLINE, mPolyline);
		// A null track writes NULL; otherwise the track is encoded in the same format setTrack
		// reads.
		values.put(COLUMN_NAME_TRACK, getTrackAsByteArray());

		return values;
	}

	/**
	 * Gives null until the training has a stop time, and otherwise stop minus start in the units
	 * the times are stored in.
	 */
	public Long getElapsedTime() {
		if (mStoppedAt == null)
			return null;

		return mStoppedAt - mStartedAt;
	}

	/**
	 * Elapsed time less pauses: started 1000, stopped 5000 and paused 500 gives 3500.
	 */
	public Long getDuration() {
		if (mStoppedAt == null)
			return null;

		return mStoppedAt - mStartedAt - mPauseTime;
	}

	/**
	 * The blob holds a big-endian int count followed by three doubles (x, y, z) per point. Any
	 * read error is logged and leaves the track null.
	 */
	private void setTrack(byte[] buffer) {
		if (buffer == null) {
			mTrack = null;
			return;
		}

		try (ByteArrayInputStream bais = new ByteArrayInputStream(buffer)) {
			try (DataInputStream dis = new DataInputStream(bais)) {
				int n = dis.readInt();
				// The array is sized from the count before any point is read, so a truncated blob
				// throws EOFException partway and the catch clears the half-filled array.
				mTrack = new Vector3d[n];
				for (int i = 0; i < n; ++i)
					mTrack[i] = new Vector3d(dis.readDouble(), dis.readDouble(), dis.readDouble());
			}
		} catch (IOException ex) {
			MyLog.sendException(ex);
			mTrack = null;
		}
	}

	/**
	 * Capacity is 4 bytes for the count plus 24 per point, for example 4 + 2 * 24 = 52 bytes for
	 * two points.
	 */
	private byte[] getTrackAsByteArray() {
		if (mTrack == null)
			return null;

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(4 + mTrack.length * (3 * 8))) {
			try (DataOutputStream dos = new DataOutputStream(baos)) {
				dos.writeInt(mTrack.length);
				for (int i = 0; i < mTrack.length; ++i) {
					Vector3d pos = mTrack[i];
					dos.writeDouble(pos.x);
					dos.writeDouble(pos.y);
					dos.writeDouble(pos.z);
				}
				// Closing the data stream flushes it, so every written byte is in baos before
				// toByteArray copies it.
				dos.close();
				return baos.toByteArray();
			}
		} catch (IOException ex) {
			MyLog.sendException(ex);
			return null;
		}
	}

	/**
	 * Sorts in place, newest first; the arguments are swapped in Long.compare to reverse the
	 * order.
	 */
	public static void orderByStartedAtDesc(ArrayList<DbTraining> list) {
		Collections.sort(list, new Comparator<DbTraining>() {
			@Override
			public int compare(DbTraining lhs, DbTraining rhs) {
				return Long.compare(rhs.mStartedAt, lhs.mStartedAt);
			}
		});
	}

	public static void orderByTitleAsc(ArrayList<DbTraining> list) {
		Collections.sort(list, new Comparator<DbTraining>() {
			@Override
			public int compare(DbTraining lhs, DbTraining rhs) {
				// A null title is treated as empty, so untitled trainings sort before titled ones.
				String trhs = rhs.mTitle != null ? rhs.mTitle : "";
				String tlhs = lhs.mTitle != null ? lhs.mTitle : "";
				int c = tlhs.compareToIgnoreCase(trhs);
				if (c != 0)
					return c;

				// if title is the same, order by id descending
				return Long.compare(rhs.mId, lhs.mId);
			}
		});
	}

	/** filter trainings */
	public static ArrayList<DbTraining> filterByType(ArrayList<DbTraining> list, int type) {
		// Returns a new list that keeps the original order; the input list is not changed.
		ArrayList<DbTraining> filtered = new ArrayList<>(list.size());
		for (DbTraining item : list)
			if (item.mType == type)
				filtered.add(item);
		return filtered;
	}

	public static ArrayList<DbTraining> filterBySearchQuery(ArrayList<DbTraining> list, String query) {
		// The query is lowercased once here with the default locale, because the single-item
		// overload expects a lowercased query.
		query = query.toLowerCase(Locale.getDefault());
		ArrayList<DbTraining> filtered = new ArrayList<>(list.size());
		for (DbTraining item : list)
			if (filterBySearchQuery(item, query))
				filtered.add(item);
		return filtered;
	}

	/**
	 * A null or empty title never matches. Otherwise this is a case-insensitive substring test, so
	 * the query "ride" matches the title "Morning Ride".
	 */
	public static boolean filterBySearchQuery(DbTraining training, String query) {
		// filter by query title
		if (TextUtils.isEmpty(training.mTitle))
			return false;
		if (training.mTitle.toLowerCase(Locale.getDefault()).indexOf(query) >= 0)
			return true;

		return false;
	}
}

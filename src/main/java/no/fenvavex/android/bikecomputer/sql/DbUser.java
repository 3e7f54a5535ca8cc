/*
 * Maps rows of the User table to and from DbUser objects. It covers body data, birth date,
 * heart-rate zones and linked Strava account details. Heart-rate zones are stored as a
 * length-prefixed binary blob, and auth scopes as a single comma-joined string; each has a pair of
 * helpers so that reading and writing use the same format. The birth date is kept as three ints
 * with a 1-based month and converted to and from GregorianCalendar.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

import no.fenvavex.android.bikecomputer.MyLog;

public class DbUser extends DbTable {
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
			return new DbUser(cursor);
		}
	};

	public final static String TABLE_NAME = "User";
	public final static String COLUMN_NAME_NAME = "Name";
	public final static String COLUMN_NAME_FIRSTNAME = "Firstname";
	public final static String COLUMN_NAME_LASTNAME = "Lastname";
	public final static String COLUMN_NAME_GENDER = "Gender";
	public final static String COLUMN_NAME_BODY_WEIGHT = "BodyWeight";
	public final static String COLUMN_NAME_BODY_HEIGHT = "BodyHeight";
	public final static String COLUMN_NAME_MAX_HEART_RATE = "MaxHeartRate";
	public final static String COLUMN_NAME_VO2MAX = "VO2Max";
	public final static String COLUMN_NAME_YEAR_OF_BIRTH = "YearOfBirth";
	public final static String COLUMN_NAME_MONTH_OF_BIRTH = "MonthOfBirth";
	public final static String COLUMN_NAME_DAY_OF_BIRTH = "DayOfBirth"; // 9
	public final static String COLUMN_NAME_HEART_RATE_ZONES = "HeartRateZones";
	public final static String COLUMN_NAME_STRAVA_ATHLETE_ID = "StravaAthleteId";
	public final static String COLUMN_NAME_STRAVA_UPDATED_AT = "StravaUpdatedAt";
	public final static String COLUMN_NAME_STRAVA_PROFILE_PICTURE = "StravaProfilePicture";
	public final static String COLUMN_NAME_CITY = "City";
	public final static String COLUMN_NAME_STATE = "State";
	public final static String COLUMN_NAME_COUNTRY = "Country";
	public final static String COLUMN_NAME_FTP = "Ftp";
	public final static String COLUMN_NAME_STRAVA_REFRESH_TOKEN = "StravaRefreshToken";
	public final static String COLUMN_NAME_STRAVA_AUTH_SCOPE = "StravaAuthScope";

	/**
	 * This order differs from the order the constants are declared in, for example first and last
	 * name come after the Strava update time. The cursor constructor follows this array, not the
	 * declarations.
	 */
	public final static String[] Columns = new String[] {
		_ID, COLUMN_NAME_NAME, COLUMN_NAME_GENDER, COLUMN_NAME_BODY_WEIGHT, COLUMN_NAME_BODY_HEIGHT,	// 5
		COLUMN_NAME_MAX_HEART_RATE, COLUMN_NAME_VO2MAX,	// 7
		COLUMN_NAME_YEAR_OF_BIRTH, COLUMN_NAME_MONTH_OF_BIRTH, COLUMN_NAME_DAY_OF_BIRTH,	// 10
		COLUMN_NAME_HEART_RATE_ZONES, COLUMN_NAME_STRAVA_ATHLETE_ID, COLUMN_NAME_STRAVA_UPDATED_AT,	// 13
		COLUMN_NAME_FIRSTNAME, COLUMN_NAME_LASTNAME, COLUMN_NAME_CITY, COLUMN_NAME_STATE, COLUMN_NAME_COUNTRY,	// 18
		COLUMN_NAME_FTP, COLUMN_NAME_STRAVA_REFRESH_TOKEN, COLUMN_NAME_STRAVA_AUTH_SCOPE, COLUMN_NAME_STRAVA_PROFILE_PICTURE // 22
	};

	public static final int GENDER_MALE = 0;
	public static final int GENDER_FEMALE = 1;

	public String mName;
	public int mGender = GENDER_MALE;
	public Double mBodyWeight;
	public Double mBodyHeight;
	public Integer mMaxHeartRate;
	public Double mVO2Max;
	/**
	 * A new user gets 1 January 1975 as birth date until one is set.
	 */
	public int mYearOfBirth = 1975;
	public int mMonthOfBirth = 1;
	public int mDayOfBirth = 1;
	public int[] mHeartRateZones;
	public Long mStravaAthleteId;
	public Long mStravaUpdatedAt;
	public String mFirstname;
	public String mLastname;
	public String mCity;
	public String mState;
	public String mCountry;
	public Integer mFtp;
	public String mStravaRefreshToken;
	public String[] mStravaAuthScopes;
	public String mStravaProfilePicture;

	public DbUser() {
	}

	/**
	 * Reads by position in the Columns order. Nullable numeric columns are checked with isNull so
	 * that NULL stays null.
	 */
	public DbUser(Cursor cursor) {
		int i = 0;
		mId = cursor.getLong(i++);
		mName = cursor.getString(i++);
		mGender = cursor.getInt(i++);
		mBodyWeight = cursor.isNull(i) ? null : cursor.getDouble(i);
		++i;
		mBodyHeight = cursor.isNull(i) ? null : cursor.getDouble(i);
		++i;
		mMaxHeartRate = cursor.isNull(i) ? null : cursor.getInt(i);
		++i;
		mVO2Max = cursor.isNull(i) ? null : cursor.getDouble(i);
		++i;
		mYearOfBirth = cursor.getInt(i++);
		mMonthOfBirth = cursor.getInt(i++);
		mDayOfBirth = cursor.getInt(i++);
		// The blob is decoded into mHeartRateZones, and a NULL column gives null.
		setHeartRateZones(cursor.isNull(i) ? null : cursor.getBlob(i));
		++i;
		mStravaAthleteId = cursor.isNull(i) ? null : cursor.getLong(i);
		++i;
		mStravaUpdatedAt = cursor.isNull(i) ? null : cursor.getLong(i);
		++i;
		mFirstname = cursor.getString(i++);
		mLastname = cursor.getString(i++);
		mCity = cursor.getString(i++);
		mState = cursor.getString(i++);
		mCountry = cursor.getString(i++);
		mFtp = cursor.isNull(i) ? null : cursor.getInt(i);
		++i;
		mStravaRefreshToken = cursor.getString(i++);
		// The comma-joined scope string is split back into an array.
		mStravaAuthScopes = decodeScopes(cursor.getString(i++));
		mStravaProfilePicture = cursor.getString(i++);
	}

	@Override
	public ContentValues toValues() {
		ContentValues values = new ContentValues();

		values.put(COLUMN_NAME_NAME, mName);
		values.put(COLUMN_NAME_GENDER, mGender);
		values.put(COLUMN_NAME_BODY_WEIGHT, mBodyWeight);
		values.put(COLUMN_NAME_BODY_HEIGHT, mBodyHeight);
		values.put(COLUMN_NAME_MAX_HEART_RATE, mMaxHeartRate);
		values.put(COLUMN_NAME_VO2MAX, mVO2Max);
		values.put(COLUMN_NAME_YEAR_OF_BIRTH, mYearOfBirth);
		values.put(COLUMN_NAME_MONTH_OF_BIRTH, mMonthOfBirth);
		values.put(COLUMN_NAME_DAY_OF_BIRTH, mDayOfBirth);
		values.put(COLUMN_NAME_HEART_RATE_ZONES, getHeartRateZonesAsByteArray());
		values.put(COLUMN_NAME_STRAVA_ATHLETE_ID, mStravaAthleteId);
		values.put(COLUMN_NAME_STRAVA_UPDATED_AT, mStravaUpdatedAt);
		values.put(COLUMN_NAME_FIRSTNAME, mFirstname);
		values.put(COLUMN_NAME_LASTNAME, mLastname);
		values.put(COLUMN_NAME_CITY, mCity);
		values.put(COLUMN_NAME_STATE, mState);
		values.put(COLUMN_NAME_COUNTRY, mCountry);
		values.put(COLUMN_NAME_FTP, mFtp);
		values.put(COLUMN_NAME_STRAVA_REFRESH_TOKEN, mStravaRefreshToken);
		values.put(COLUMN_NAME_STRAVA_AUTH_SCOPE, encodeScopes(mStravaAuthScopes));
		values.put(COLUMN_NAME_STRAVA_PROFILE_PICTURE, mStravaProfilePicture);

		return values;
	}

	/**
	 * A scope must not contain a comma to survive a round trip. An empty string gives a
	 * one-element array holding an empty string.
	 */
	private String[] decodeScopes(String encodedScopes) {
		if (encodedScopes != null)
			return encodedScopes.split(",");
		return null;
	}

	/**
	 * Inverse of decodeScopes: an array holding "read" and "activity:read" becomes
	 * "read,activity:read".
	 */
	private String encodeScopes(String[] scopes) {
		if (scopes != null)
			return TextUtils.join(",", scopes);
		return null;
	}

	/**
	 * The month here is 1-based, as stored in the table.
	 */
	public void setDateOfBirth(int year, int month, int day) {
		mYearOfBirth = year;
		mMonthOfBirth = month;
		mDayOfBirth = day;
	}

	public void setDateOfBirth(GregorianCalendar date) {
		mYearOfBirth = date.get(Calendar.YEAR);
		// Calendar months are 0-based, so March (2) is stored as 3.
		mMonthOfBirth = date.get(Calendar.MONTH) + 1;
		mDayOfBirth = date.get(Calendar.DAY_OF_MONTH);
	}

	public GregorianCalendar getDateOfBirth() {
		// Converts the stored 1-based month back to the 0-based month that Calendar uses.
		return new GregorianCalendar(mYearOfBirth, mMonthOfBirth - 1, mDayOfBirth);
	}

	/**
	 * Sorts in place by name, ignoring case.
	 */
	public static void orderByName(ArrayList<DbUser> list) {
		Collections.sort(list, new Comparator<DbUser>() {
			@Override
			public int compare(DbUser lhs, DbUser rhs) {
				return lhs.mName.compareToIgnoreCase(rhs.mName);
			}
		});
	}

	/**
	 * The field is reset first, so a NULL blob leaves no zones. The format is a big-endian int
	 * count followed by one int per zone, and a read error is logged.
	 */
	private void setHeartRateZones(byte[] buffer) {
		mHeartRateZones = null;
		if (buffer == null)
			return;

		try {
			try (ByteArrayInputStream bais = new ByteArrayInputStream(buffer)) {
				try (DataInputStream dis = new DataInputStream(bais)) {
					int n = dis.readInt();
					mHeartRateZones = new int[n];
					for (int i = 0; i < n; ++i)
						mHeartRateZones[i] = dis.readInt();
				}
			}
		} catch (IOException ex) {
			MyLog.sendException(ex);
		}
	}

	/**
	 * Capacity is 4 bytes for the count plus 4 per zone, for example 24 bytes for five zones. A
	 * write error is logged and gives null.
	 */
	private byte[] getHeartRateZonesAsByteArray() {
		if (mHeartRateZones == null)
			return null;

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(4 + mHeartRateZones.length * 4)) {
			try (DataOutputStream dos = new DataOutputStream(baos)) {
				dos.writeInt(mHeartRateZones.length);
				for (int i = 0; i < mHeartRateZones.length; ++i)
					dos.writeInt(mHeartRateZones[i]);
				// Closing flushes the data stream before the bytes are copied out.
				dos.close();
				return baos.toByteArray();
			}
		} catch (IOException ex) {
			MyLog.sendException(ex);
		}
		return null;
	}
}

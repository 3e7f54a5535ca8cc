/*
 * Holds one sample of sensor readings with a timestamp and a pause flag; the floats start as NaN
 * so that an unset reading differs from zero.
 */
package no.fenvavex.android.bikecomputer.sql;

public final class RecordRow {
	public long mCreatedAt;
	public boolean mPause;
	/**
	 * Use Float.isNaN to test these fields, because NaN never compares equal to itself.
	 */
	public float mHeartRate = Float.NaN;
	public float mPower = Float.NaN;
	public float mCadence = Float.NaN;
	public float mPedalPowerBalance = Float.NaN;
	public float mSpeed = Float.NaN;
	public float mAltitude = Float.NaN;
	public float mPressureElevation = Float.NaN;
	public float mBarometricPressure = Float.NaN;
	public float mGrade = Float.NaN;
	public float mHumidity = Float.NaN;
	public float mTemperature = Float.NaN;
	public float mDistance = Float.NaN;
	public float mStepCounter = Float.NaN;
	public float mRunningCadence = Float.NaN;
}

/*
 * Gson model of a Strava photo. The boxed Long ids stay null when the JSON omits them, while the
 * primitive fields fall back to false or 0.
 */
package no.fenvavex.android.bikecomputer.strava.api.v3.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class Photo {
	@SerializedName("athlete_id")
	public Long mAthleteId;
	@SerializedName("activity_id")
	public Long mActivityId;
	@SerializedName("default_photo")
	public boolean mIsDefaultPhoto;
	@SerializedName("sizes")
	public Map<String, int[]> mSizes;
	@SerializedName("source")
	public int mSource;
	@SerializedName("unique_id")
	public String mUniqueId;
	@SerializedName("urls")
	public Map<String, String> mUrls;
}

/*
 * Gson model of a Strava OAuth token response: token type, expiry time, refresh and access tokens,
 * a state string and a summary of the athlete.
 */
package no.fenvavex.android.bikecomputer.strava.api.v3.model;

import com.google.gson.annotations.SerializedName;
import com.strava.api.v3.model.SummaryAthlete;

public class OAuthTokenExchange {
	@SerializedName("token_type")
	public String mTokenType;
	@SerializedName("expires_at")
	public int mExpiresAt;
	@SerializedName("refresh_token")
	public String mRefreshToken;
	@SerializedName("access_token")
	public String mAccessToken;
	@SerializedName("state")
	public String mState;
	@SerializedName("athlete")
	public SummaryAthlete mAthlete;
}

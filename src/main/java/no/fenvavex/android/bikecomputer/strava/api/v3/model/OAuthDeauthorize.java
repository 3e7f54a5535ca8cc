/*
 * Gson model holding the access token sent in a Strava deauthorization request.
 */
package no.fenvavex.android.bikecomputer.strava.api.v3.model;

import com.google.gson.annotations.SerializedName;

public class OAuthDeauthorize {
	@SerializedName("access_token")
	public String mAccessToken;
}

/*
 * Builds requests for Strava's REST API v3 and its OAuth token endpoints and runs them
 * asynchronously on the service's OkHttpClient, reporting each outcome through an ApiCallback. API
 * calls go through get() or straight to authorized(), which reads the shared mAuthorization,
 * refreshes an expired access token before sending, and saves a rotated refresh token to the
 * current user. send() then adds the User-Agent, reads the whole body and parses it with Gson into
 * the requested Type. Network errors arrive with status 0, and HTTP errors with the server's
 * message and code.
 */
package no.fenvavex.android.bikecomputer.strava;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.strava.api.v3.model.DetailedActivity;
import com.strava.api.v3.model.DetailedAthlete;
import com.strava.api.v3.model.DetailedGear;
import com.strava.api.v3.model.Route;
import com.strava.api.v3.model.StreamSet;
import com.strava.api.v3.model.SummaryActivity;
import com.strava.api.v3.model.UpdatableActivity;
import com.strava.api.v3.model.Upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.service.BackgroundService;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.strava.api.v3.model.OAuthDeauthorize;
import no.fenvavex.android.bikecomputer.strava.api.v3.model.OAuthTokenExchange;
import no.fenvavex.android.bikecomputer.strava.api.v3.model.Photo;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls Strava's API v3 and OAuth endpoints over the service's OkHttpClient, with Gson. Callbacks
 * run on OkHttp's threads. A single object that is not found (404) is answered with
 * onSuccess(null, 404). The server comes from the default preference "strava.server" (Strava's own
 * when unset), so that a run can point the app at another server.
 */
public class StravaApiClient {
    /**
     * Key in the default SharedPreferences; server() reads it on every request, so a change
     * applies from the next call without a new client.
     */
    public static final String SERVER_PREFERENCE = "strava.server";
    private static final String DEFAULT_SERVER = "https://www.strava.com";
    /**
     * Content type of the JSON body that updateActivityById sends with its PUT.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * On the paths in send() and authorized(), exactly one of these is called per request, usually
     * on an OkHttp thread; the not-logged-in failure from authorized() runs on the caller's
     * thread. statusCode is 0 when no HTTP response arrived.
     */
    public interface ApiCallback<T> {
        void onFailure(Exception e, int statusCode);

        void onSuccess(T result, int statusCode);
    }

    /**
     * Only the refresh token and the scopes are stored with the user; the access token is fetched
     * again when it is missing or has expired.
     */
    static class Authorization {
        /**
         * Stays null after the restoring constructor until a refresh fills it.
         */
        String mAccessToken;
        /**
         * Expiry in seconds since the epoch, checked against System.currentTimeMillis() / 1000; 0
         * counts as expired.
         */
        long mExpiresAt;
        String mRefreshToken;
        String[] mScopes;

        /**
         * Takes the tokens from an authorization-code exchange; an empty or null scope stores
         * null, because "".split(",") would give an array with one empty entry.
         */
        Authorization(OAuthTokenExchange result, String scope) {
            update(result);
            mScopes = TextUtils.isEmpty(scope) ? null : scope.split(",");
        }

        /**
         * Restores a stored login from the refresh token alone, so the first API call refreshes
         * before it sends.
         */
        Authorization(String refreshToken, String[] scopes) {
            mRefreshToken = refreshToken;
            mScopes = scopes;
        }

        boolean hasRefreshToken() {
            return !TextUtils.isEmpty(mRefreshToken);
        }

        /**
         * The access token and expiry are always replaced, but a response without a refresh token
         * keeps the old one, so a refresh that does not rotate the token cannot erase it.
         */
        void update(OAuthTokenExchange result) {
            mAccessToken = result.mAccessToken;
            mExpiresAt = result.mExpiresAt;
            if (!TextUtils.isEmpty(result.mRefreshToken))
                mRefreshToken = result.mRefreshToken;
        }

        void clear() {
            mAccessToken = null;
            mExpiresAt = 0;
            mRefreshToken = null;
            mScopes = null;
        }

        /**
         * The comparison is strict: with mExpiresAt 1000 and the clock at second 1000, the token
         * already counts as expired, and an empty token is never valid.
         */
        boolean hasValidAccessToken() {
            return !TextUtils.isEmpty(mAccessToken) && mExpiresAt > System.currentTimeMillis() / 1000;
        }
    }

    /**
     * Package-private and not assigned in this class; authorized() copies it into a local once per
     * request.
     */
    Authorization mAuthorization;
    private final BackgroundService mService;
    private final String mUserAgent;
    private final Gson mGson = new Gson();

    public StravaApiClient(BackgroundService service, String userAgent) {
        mService = service;
        mUserAgent = userAgent;
    }

    static String server(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_PREFERENCE, DEFAULT_SERVER);
    }

    private String server() {
        return server(mService);
    }

    /**
     * HttpUrl.get throws IllegalArgumentException for a malformed server preference, on the
     * caller's thread before any request is made.
     */
    private HttpUrl.Builder api(String path) {
        return HttpUrl.get(server() + "/api/v3/" + path).newBuilder();
    }

    public void getActivityById(long id, boolean includeAllEfforts, ApiCallback<DetailedActivity> callback) {
        get(api("activities/" + id).addQueryParameter("include_all_efforts", String.valueOf(includeAllEfforts)), DetailedActivity.class, callback);
    }

    /**
     * The eleven stream types go in one comma-separated keys parameter.
     */
    public void getActivityStreams(long id, ApiCallback<StreamSet> callback) {
        get(api("activities/" + id + "/streams")
                .addQueryParameter("keys", "time,distance,latlng,altitude,velocity_smooth,heartrate,cadence,watts,temp,moving,grade_smooth")
                .addQueryParameter("key_by_type", "true"), StreamSet.class, callback);
    }

    /**
     * The anonymous TypeToken subclass keeps ArrayList<Photo> at runtime, so Gson builds Photo
     * elements instead of generic maps.
     */
    public void getPhotosByActivityId(long id, int size, ApiCallback<ArrayList<Photo>> callback) {
        get(api("activities/" + id + "/photos").addQueryParameter("size", String.valueOf(size)),
                new TypeToken<ArrayList<Photo>>() {}.getType(), callback);
    }

    public void updateActivityById(long id, UpdatableActivity body, ApiCallback<DetailedActivity> callback) {
        authorized(new Request.Builder().url(api("activities/" + id).build()).put(RequestBody.create(JSON, mGson.toJson(body))),
                DetailedActivity.class, callback);
    }

    /**
     * Booleans are sent as "1" or "0". OkHttp reads the file when it writes the request body on
     * its own thread, not when this method runs.
     */
    public void createUpload(File file, String fileName, String name, String description, boolean trainer, boolean commute,
            String dataType, String externalId, ApiCallback<Upload> callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .addFormDataPart("trainer", trainer ? "1" : "0")
                .addFormDataPart("commute", commute ? "1" : "0")
                .addFormDataPart("data_type", dataType)
                .addFormDataPart("external_id", externalId);
        // Name and description parts are added only when non-null, so absent values send no part
        // at all.
        if (name != null)
            body.addFormDataPart("name", name);
        if (description != null)
            body.addFormDataPart("description", description);
        authorized(new Request.Builder().url(api("uploads").build()).post(body.build()), Upload.class, callback);
    }

    public void getUploadById(long uploadId, ApiCallback<Upload> callback) {
        get(api("uploads/" + uploadId), Upload.class, callback);
    }

    public void getLoggedInAthlete(ApiCallback<DetailedAthlete> callback) {
        get(api("athlete"), DetailedAthlete.class, callback);
    }

    public void getRoutesByAthleteId(long athleteId, int page, int perPage, ApiCallback<ArrayList<Route>> callback) {
        get(api("athletes/" + athleteId + "/routes").addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("per_page", String.valueOf(perPage)), new TypeToken<ArrayList<Route>>() {}.getType(), callback);
    }

    public void getLoggedInAthleteActivities(int page, int perPage, ApiCallback<ArrayList<SummaryActivity>> callback) {
        get(api("athlete/activities").addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("per_page", String.valueOf(perPage)), new TypeToken<ArrayList<SummaryActivity>>() {}.getType(), callback);
    }

    public void getRouteById(long id, ApiCallback<Route> callback) {
        get(api("routes/" + id), Route.class, callback);
    }

    /**
     * The response is handed over as a raw JsonArray, with no model class.
     */
    public void getRouteStreams(long id, ApiCallback<JsonArray> callback) {
        get(api("routes/" + id + "/streams"), JsonArray.class, callback);
    }

    public void getGearById(String gearId, ApiCallback<DetailedGear> callback) {
        get(api("gear/" + gearId), DetailedGear.class, callback);
    }

    /** The picture's stream is open only while onSuccess runs. */
    public void downloadPicture(String url, final ApiCallback<InputStream> callback) {
        // Sends no Authorization header, only the User-Agent, and uses the url as given rather
        // than joining it to the server preference.
        final Request request = new Request.Builder().url(url).header("User-Agent", mUserAgent).build();
        mService.mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e, 0);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing r after the callback returns also closes its byte stream; a non-2xx
                // reply becomes a failure carrying that code.
                try (Response r = response) {
                    if (r.isSuccessful())
                        callback.onSuccess(r.body().byteStream(), r.code());
                    else
                        callback.onFailure(new IOException("Picture download failed: HTTP " + r.code()), r.code());
                }
            }
        });
    }

    /**
     * Goes straight to send(), since no access token exists yet while the code from the OAuth
     * redirect is being exchanged.
     */
    public void tokenExchange(String code, ApiCallback<OAuthTokenExchange> callback) {
        send(new Request.Builder().url(server() + "/oauth/token").post(new FormBody.Builder()
                .add("client_id", StravaClient.CLIENT_ID)
                .add("client_secret", StravaClient.CLIENT_SECRET)
                .add("code", code)
                .add("grant_type", "authorization_code").build()), OAuthTokenExchange.class, callback);
    }

    /**
     * Bypasses authorized() so that a refresh never triggers another refresh.
     */
    public void refreshAccessToken(ApiCallback<OAuthTokenExchange> callback) {
        send(new Request.Builder().url(server() + "/oauth/token").post(new FormBody.Builder()
                .add("client_id", StravaClient.CLIENT_ID)
                .add("client_secret", StravaClient.CLIENT_SECRET)
                .add("grant_type", "refresh_token")
                .add("refresh_token", mAuthorization.mRefreshToken).build()), OAuthTokenExchange.class, callback);
    }

    /**
     * Sends the current access token as a form field as it stands, without checking its expiry.
     */
    public void deauthorize(ApiCallback<OAuthDeauthorize> callback) {
        send(new Request.Builder().url(server() + "/oauth/deauthorize").post(new FormBody.Builder()
                .add("access_token", mAuthorization.mAccessToken).build()), OAuthDeauthorize.class, callback);
    }

    private <T> void get(HttpUrl.Builder url, Type type, ApiCallback<T> callback) {
        authorized(new Request.Builder().url(url.build()).get(), type, callback);
    }

    /**
     * Sends the request with the access token, refreshing the token first when it is missing or
     * has expired. A rotated refresh token is saved to the user that held the old one.
     */
    private <T> void authorized(final Request.Builder request, final Type type, final ApiCallback<T> callback) {
        // One local copy, so the checks, the update after a refresh and the header all use the
        // same object even if mAuthorization is replaced meanwhile.
        final Authorization authorization = mAuthorization;
        if (authorization == null || !authorization.hasRefreshToken()) {
            // No request is made; the failure is reported at once with 401.
            callback.onFailure(new IOException("Not logged in to Strava"), 401);
            return;
        }
        if (authorization.hasValidAccessToken()) {
            send(request.header("Authorization", "Bearer " + authorization.mAccessToken), type, callback);
            return;
        }
        // Kept before the refresh because update() may overwrite mRefreshToken, and
        // saveRefreshToken needs the old value to find the matching stored token.
        final String oldRefreshToken = authorization.mRefreshToken;
        refreshAccessToken(new ApiCallback<OAuthTokenExchange>() {
            @Override
            public void onFailure(Exception e, int statusCode) {
                // A failed refresh fails the original request, with the token endpoint's status
                // code.
                callback.onFailure(e, statusCode);
            }

            @Override
            public void onSuccess(OAuthTokenExchange result, int statusCode) {
                authorization.update(result);
                // Saved before the retried request goes out, so a rotated token is kept even if
                // that request fails.
                saveRefreshToken(oldRefreshToken, authorization.mRefreshToken);
                send(request.header("Authorization", "Bearer " + authorization.mAccessToken), type, callback);
            }
        });
    }

    /**
     * Writes only if the token changed, the service has a user, and that user's stored token still
     * equals the one this refresh started from, so a stored token that no longer matches is left
     * alone.
     */
    private void saveRefreshToken(String oldRefreshToken, String refreshToken) {
        if (Objects.equals(oldRefreshToken, refreshToken) || mService.mUserId == null)
            return;
        DbUser user = mService.mDatabaseRepository.getUser(mService.mUserId);
        if (user != null && Objects.equals(user.mStravaRefreshToken, oldRefreshToken)) {
            user.mStravaRefreshToken = refreshToken;
            mService.mDatabaseRepository.saveUser(user);
        }
    }

    /**
     * OAuth and API requests alike pass through here.
     */
    private <T> void send(Request.Builder request, final Type type, final ApiCallback<T> callback) {
        mService.mOkHttpClient.newCall(request.header("User-Agent", mUserAgent).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e, 0);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Read before the try so the catch can report the real status code.
                final int code = response.code();
                T result;
                try (Response r = response) {
                    // The body is read for error replies as well, so errorMessage can use it.
                    String body = r.body().string();
                    // Tested before isSuccessful(), since 404 is not a success code; its body is
                    // dropped and the result is null.
                    if (code == 404) {
                        result = null;
                    } else if (!r.isSuccessful()) {
                        callback.onFailure(new IOException(errorMessage(code, body)), code);
                        return;
                    } else {
                        // Gson returns null for an empty body, so onSuccess can also get null with
                        // a 2xx code.
                        result = mGson.fromJson(body, type);
                    }
                } catch (IOException | RuntimeException e) {
                    MyLog.sendException(e);
                    callback.onFailure(e, code);
                    return;
                }
                // Called outside the try, so an exception thrown by the callback is not caught and
                // turned into a second, onFailure call.
                callback.onSuccess(result, code);
            }
        });
    }

    /**
     * Uses the "message" field of a JSON error body: {"message":"Authorization Error"} with 401
     * gives "Authorization Error (HTTP 401)". An empty, non-JSON or non-object body falls back to
     * the generic text.
     */
    private String errorMessage(int code, String body) {
        try {
            JsonObject json = mGson.fromJson(body, JsonObject.class);
            if (json != null && json.has("message"))
                return json.get("message").getAsString() + " (HTTP " + code + ")";
        } catch (RuntimeException e) {
            // not JSON: fall back to the status code
        }
        return "Strava request failed (HTTP " + code + ")";
    }
}

/*
 * Bridges the activity and the background service for Strava work, in both directions, over the
 * activity's local broadcast manager. Outgoing calls first check that the current user holds
 * Strava credentials, then broadcast a "BackgroundService.Intent" carrying a command code and ids.
 * Without credentials, the same code and id go to listeners as an error instead. Results come back
 * as "BackgroundService.StravaEvent.Intent" broadcasts, which are shown to the user and passed to
 * every registered StravaListener, but only between onResume and onPause. Login opens the Strava
 * OAuth page in another app, and logout is just another command.
 */
package no.fenvavex.android.bikecomputer.strava;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.HashSet;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbUser;

public class StravaClientReceiver {
    /**
     * Listeners get both service results and the local "Please log in" errors; adding the same
     * listener twice keeps one entry.
     */
    private final HashSet<StravaListener> mStravaListeners = new HashSet<>();
    private final MainActivity mActivity;
    /**
     * Allows one login toast per login or logout call, while listeners are still told on every
     * failed check.
     */
    private boolean mShowStravaLoginMessage = true;
    private final BroadcastReceiver mStravaEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other event value, including the -1 used when the extra is missing, matches no
            // case and is ignored.
            switch (intent.getIntExtra("event", -1)) {
                case 1: { // error
                    int command = intent.getIntExtra("command", 0);
                    long id = intent.getLongExtra("id", 0);
                    String errorMessage = intent.getStringExtra("message");
                    MyLog.i("Strava event error (" + command + ":" + id + "): " + errorMessage);
                    // Messages over 80 characters go into a dismissable dialog and shorter ones
                    // into a short toast; e.g. an 81-character message gets the dialog, an
                    // 80-character one a toast.
                    if (errorMessage.length() > 80) {
                        showErrorMessage(errorMessage);
                    } else {
                        mActivity.showToast(errorMessage, Toast.LENGTH_SHORT);
                    }
                    for (StravaListener stravaListener : mStravaListeners) {
                        stravaListener.onStravaError(command, id, errorMessage);
                    }
                }
                break;
                case 2: { // success
                    int command = intent.getIntExtra("command", 0);
                    long id = intent.getLongExtra("id", 0);
                    String message = intent.getStringExtra("message");
                    // An empty or absent message is only logged, with no toast, but listeners are
                    // still called with it.
                    if (TextUtils.isEmpty(message)) {
                        MyLog.i("Strava event success (" + command + ":" + id + ")");
                    } else {
                        MyLog.i("Strava event success (" + command + ":" + id + "): " + message);
                        mActivity.showToast(message, Toast.LENGTH_SHORT);
                    }
                    for (StravaListener stravaListener : mStravaListeners) {
                        stravaListener.onStravaSuccess(command, id, message);
                    }
                }
            }
        }
    };

    public StravaClientReceiver(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * Pair with onPause; events broadcast while this receiver is unregistered are not queued for
     * it, so they never reach the listeners.
     */
    public void onResume() {
        mActivity.mLocalBroadcastManager.registerReceiver(mStravaEventReceiver, new IntentFilter("BackgroundService.StravaEvent.Intent"));
    }

    public void onPause() {
        mActivity.mLocalBroadcastManager.unregisterReceiver(mStravaEventReceiver);
    }

    public void addStravaListener(StravaListener listener) {
        mStravaListeners.add(listener);
    }

    public void removeStravaListener(StravaListener listener) {
        mStravaListeners.remove(listener);
    }

    /**
     * True only with a current user that has a Strava athlete id and a non-empty refresh token.
     */
    public boolean hasAuthorization() {
        DbUser user = mActivity.getCurrentUser();
        return user != null && user.mStravaAthleteId != null && !TextUtils.isEmpty(user.mStravaRefreshToken);
    }

    /**
     * Gate for every outgoing command except logout; on failure it reports the caller's own
     * command code and id, so listeners handle it like an error sent back by the service.
     */
    private boolean checkAuthorization(int command, long id) {
        if (hasAuthorization()) {
            return true;
        }
        if (mShowStravaLoginMessage) {
            mActivity.showToast("Please log in to Strava", Toast.LENGTH_LONG);
            mShowStravaLoginMessage = false;
        }
        for (StravaListener stravaListener : mStravaListeners) {
            stravaListener.onStravaError(command, id, "Please log in to Strava");
        }
        return false;
    }

    private void showErrorMessage(String message) {
        new AlertDialog.Builder(mActivity)
            .setTitle(R.string.stravaErrorTitle)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    /**
     * Each command method follows one pattern: the code given to checkAuthorization is the same
     * one put in the "command" extra, so a local failure and a service result share one key.
     */
    public void uploadTrainingToStrava(long trainingId) {
        if (checkAuthorization(20, trainingId)) {
            Intent intent = new Intent("BackgroundService.Intent");
            intent.putExtra("command", 20);
            intent.putExtra("trainingId", trainingId);
            mActivity.mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The Strava activity id travels under the "trainingId" extra, the same key that upload and
     * sync-to use for a local training id.
     */
    public void syncTrainingFromStrava(long stravaActivityId) {
        if (checkAuthorization(23, stravaActivityId)) {
            Intent intent = new Intent("BackgroundService.Intent");
            intent.putExtra("command", 23);
            intent.putExtra("trainingId", stravaActivityId);
            mActivity.mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    public void syncTrainingToStrava(long trainingId) {
        if (checkAuthorization(24, trainingId)) {
            Intent intent = new Intent("BackgroundService.Intent");
            intent.putExtra("command", 24);
            intent.putExtra("trainingId", trainingId);
            mActivity.mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Listeners see id 0 on an authorization failure, since no single item is involved.
     */
    public void getLoggedInAthleteActivitiesFromStrava(long after) {
        if (checkAuthorization(26, 0)) {
            Intent intent = new Intent("BackgroundService.Intent");
            intent.putExtra("command", 26);
            intent.putExtra("after", after);
            mActivity.mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    public void getLoggedInAthleteRoutesFromStrava() {
        if (checkAuthorization(28, 0)) {
            Intent intent = new Intent("BackgroundService.Intent");
            intent.putExtra("command", 28);
            mActivity.mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * As with activities, the route id is sent under the "trainingId" extra.
     */
    public void syncRouteFromStrava(long stravaRouteId) {
        if (checkAuthorization(29, stravaRouteId)) {
            Intent intent = new Intent("BackgroundService.Intent");
            intent.putExtra("command", 29);
            intent.putExtra("trainingId", stravaRouteId);
            mActivity.mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    public void getLoggedInAthleteFromStrava() {
        if (checkAuthorization(32, 0)) {
            Intent intent = new Intent("BackgroundService.Intent");
            intent.putExtra("command", 32);
            mActivity.mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Gear uses its own "gearId" extra rather than "trainingId".
     */
    public void syncGearFromStrava(long gearId) {
        if (checkAuthorization(33, gearId)) {
            Intent intent = new Intent("BackgroundService.Intent");
            intent.putExtra("command", 33);
            intent.putExtra("gearId", gearId);
            mActivity.mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The state "/" + userId is appended to the redirect URI, so with userId 42 the redirect path
     * ends in "/42". Resetting the flag lets the login toast show again.
     */
    public void login(long userId) {
        mShowStravaLoginMessage = true;
        authorize("/" + userId, StravaClient.DEFAULT_SCOPES);
    }

    /**
     * A null state becomes "" so the redirect URI is used unchanged. The builder encodes each
     * query value, and the scopes are joined with commas, e.g. scopes a and b become "a,b".
     */
    private void authorize(String state, String[] scopes) {
        if (state == null) {
            state = "";
        }
        Uri uri = Uri.parse(StravaApiClient.server(mActivity) + "/oauth/mobile/authorize").buildUpon()
            .appendQueryParameter("client_id", StravaClient.CLIENT_ID)
            .appendQueryParameter("redirect_uri", StravaClient.REDIRECT_URI + state)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("approval_prompt", "auto")
            .appendQueryParameter("scope", TextUtils.join(",", scopes))
            .build();
        // The authorization result returns through the redirect URI, not through this method.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mActivity.startActivity(intent);
    }

    /**
     * Sends the logout command without an authorization check, and re-enables the login toast for
     * the next failed check.
     */
    public void logout(long userId) {
        mShowStravaLoginMessage = true;
        Intent intent = new Intent("BackgroundService.Intent");
        intent.putExtra("command", 34);
        intent.putExtra("userId", userId);
        mActivity.mLocalBroadcastManager.sendBroadcast(intent);
    }
}

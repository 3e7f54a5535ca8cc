/*
 * Callbacks for outcomes of background Strava commands, keyed by command code and id.
 */
package no.fenvavex.android.bikecomputer.strava;

public interface StravaListener {
    void onStravaSuccess(int command, long id, String message);
    void onStravaError(int command, long id, String errorMessage);
}

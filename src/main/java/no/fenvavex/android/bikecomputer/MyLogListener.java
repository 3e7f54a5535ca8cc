/*
 * Receiver for every MyLog message; initLog is called on each addListener before any onLog.
 */
package no.fenvavex.android.bikecomputer;

public interface MyLogListener {
    void initLog();
    void onLog(int priority, String tag, String msg);
}

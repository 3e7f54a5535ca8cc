/*
 * Lifecycle callbacks that service components implement; onStartAgain defaults to doing nothing.
 */
package no.fenvavex.android.bikecomputer.service;

public interface ServiceCycleListener {
    void onCreate() throws Exception;

    void onStart() throws Exception;

    default void onStartAgain() throws Exception {}

    void onDestroy() throws Exception;

    void onRequestPermissionsResult(String[] permissions, int[] grantResults);
}

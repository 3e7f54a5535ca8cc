/*
 * Activity lifecycle and permission-result callbacks that components implement to have these
 * events forwarded; every method may throw, so callers must handle Exception.
 */
package no.fenvavex.android.bikecomputer;

import android.os.Bundle;

public interface LifeCycleListener {
    void onCreate(Bundle savedInstanceState) throws Exception;
    void onStart() throws Exception;
    void onStop()  throws Exception;
    void onResume()  throws Exception;
    void onPause()  throws Exception;
    void onDestroy() throws Exception;
    void onSaveInstanceState(Bundle savedInstanceState) throws Exception;
    void onRequestPermissionsResult(String permissions[], int[] grantResults) throws Exception;
}

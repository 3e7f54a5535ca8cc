/*
 * Lifecycle callbacks implemented by the custom views in this package, each marked for the UI
 * thread; the implementations here subscribe and unsubscribe in onStart/onStop or
 * onResume/onPause.
 */
package no.fenvavex.android.bikecomputer.ui.views;

import android.os.Bundle;

import androidx.annotation.UiThread;

public interface SensorViewInterface {

    @UiThread
    void onCreateView(Bundle savedInstanceState);

    @UiThread
    void onSaveInstanceState(Bundle savedInstanceState);

    @UiThread
    void onStart();

    @UiThread
    void onStop();

    @UiThread
    void onResume();

    @UiThread
    void onPause();

    @UiThread
    void onDestroy();

    @UiThread
    void onLowMemory();

}

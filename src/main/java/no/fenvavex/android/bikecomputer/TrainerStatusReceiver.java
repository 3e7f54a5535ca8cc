/*
 * Keeps the latest trainer status for the activity and passes it on to registered listeners. While
 * the activity is resumed, a local broadcast receiver takes status parcels from intents and hands
 * them to update. Update stores and forwards a status only when it is non-null and not equal to
 * the current one. Each resume and each new listener also asks the activity for a fresh status.
 */
package no.fenvavex.android.bikecomputer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;

public class TrainerStatusReceiver implements LifeCycleListener {

    final private MainActivity mActivity;
    final private ArrayList<Listener> mListeners = new ArrayList<>();
    private TrainerStatus mStatus = new TrainerStatus();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields null, which update ignores.
            update( intent.getParcelableExtra("status") );
        }
    };

    public TrainerStatusReceiver(MainActivity activity) {
        mActivity = activity;
    }

    public TrainerStatus getStatus() {
        return mStatus;
    }

    public void addListener(Listener listener) {
        if( !mListeners.contains(listener) ) mListeners.add(listener);
        // A new listener gets the cached status at once, even if it was already registered, and a
        // fresh status follows through the broadcast path.
        listener.onTrainerStatus( mStatus );
        mActivity.requestTrainerStatus();
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void update(TrainerStatus status) {
        if( status != null && !status.equals(mStatus) ) {
            mStatus = status;
            // Iterates over a copy so a listener may add or remove listeners from inside its
            // callback.
            for( Listener listener : new ArrayList<>(mListeners) ) {
                listener.onTrainerStatus(status);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
        // Paired with the unregister in onPause, so no status is delivered while the activity is
        // paused.
        mActivity.mLocalBroadcastManager.registerReceiver(mReceiver, new IntentFilter("TrainerController.Status"));
        mActivity.requestTrainerStatus();
    }

    @Override
    public void onPause() {
        mActivity.mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
    }


    public interface Listener {
        void onTrainerStatus(TrainerStatus status);
    }

    static Intent command(int command) {
        Intent intent = new Intent("BackgroundService.Intent");
        intent.putExtra("command", command);
        return intent;
    }
}

package no.fenvavex.android.bikecomputer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.fenvavex.android.bikecomputer.dashboard.data.HistoryRefill;
import no.fenvavex.android.bikecomputer.dashboard.data.TileDataStore;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbLap;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.sql.RecordRow;

/**
 * Loads the history refills the {@link TileDataStore} asks for and applies them.
 *
 * On each tick the store is asked for a pending {@link HistoryRefill.Request}; the
 * record rows of the gap, the training's lap starts and its rider are read off the
 * main thread, and the result is handed back to the store on the main thread.
 */
public class HistoryRefiller implements LifeCycleListener {
    /**
     * One shared thread for all instances, so loads run one at a time. Daemon so it never keeps
     * the process alive.
     */
    private static final ExecutorService Loader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "HistoryRefill");
        thread.setDaemon(true);
        return thread;
    });

    private final MainActivity mActivity;
    private final Handler mMainThread = new Handler(Looper.getMainLooper());
    /**
     * Only touched on the main thread; mDestroyed is volatile because the loader thread reads it.
     */
    private boolean mLoading;
    private volatile boolean mDestroyed;

    public HistoryRefiller(MainActivity activity) {
        mActivity = activity;
    }

    public void onTick() {
        if (mLoading || mDestroyed)
            return;
        TileDataStore store = mActivity.mTileData;
        DatabaseRepository repository = mActivity.mDatabaseRepository;
        HistoryRefill.Request request = store.pendingRefill();
        if (request == null || repository == null)
            return;

        // Captured on the main thread; used when the training has no rider of its own.
        long riderId = mActivity.mCurrentUserId != null ? mActivity.mCurrentUserId : 0L;
        // Cleared in apply, so each refiller has at most one refill in flight.
        mLoading = true;
        Loader.execute(() -> {
            // A task queued before onDestroy skips the database work. It still posts, and apply
            // then returns early.
            HistoryRefill.Result result = mDestroyed ? null : load(repository, request, riderId);
            mMainThread.post(() -> apply(store, request, result));
        });
    }

    /**
     * Reads the record rows of the gap, the lap starts and the rider of the training.
     *
     * Is null when it failed.
     */
    private HistoryRefill.Result load(DatabaseRepository repository, HistoryRefill.Request request, long fallbackRiderId) {
        try {
            ArrayList<RecordRow> records =
                    repository.loadTrainingRecordRows(request.mTrainingId, request.mGap.afterTimestamp(), request.mGap.beforeTimestamp());
            ArrayList<DbLap> laps = repository.loadTrainingLaps(request.mTrainingId);
            // Lap starts keep the order loadTrainingLaps returns.
            long[] lapStarts = new long[laps.size()];
            for (int i = 0; i < lapStarts.length; i++)
                lapStarts[i] = laps.get(i).mStartedAt;
            DbTraining training = repository.getTraining(request.mTrainingId);
            // Falls back when the training is missing or has no user.
            long riderId = (training != null && training.mUserId != null) ? training.mUserId : fallbackRiderId;
            return new HistoryRefill.Result(records, lapStarts, riderId);
        } catch (Exception e) {
            MyLog.e("History refill of training " + request.mTrainingId + " failed: " + e);
            // Failures during shutdown are not reported.
            if (!mDestroyed)
                MyLog.sendException(e);
            return null;
        }
    }

    private void apply(TileDataStore store, HistoryRefill.Request request, HistoryRefill.Result result) {
        // Cleared before the destroyed check so the flag never stays set.
        mLoading = false;
        if (mDestroyed)
            return;
        if (result == null) {
            // Give up on the gap rather than polling for it again.
            store.dropRefill(request);
            return;
        }
        // Null means the result is out of date.
        HistoryRefill.Summary summary = store.applyRefill(request, result);
        MyLog.d("History refill of training " + request.mTrainingId + " (" + request.mGap + "): " + (summary != null ? summary : "out of date"));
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
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        mDestroyed = true;
        // Drops only this handler's pending posts. A load still running may post later, and apply
        // ignores it.
        mMainThread.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
    }
}

package no.fenvavex.android.bikecomputer;

/**
 * Serializes trainer commands: at most one write is in flight, and only the latest desired
 * state is kept. A write that does not complete within {@link #IN_FLIGHT_TIMEOUT_MS} is
 * treated as completed; a send that fails is retried after {@link #RETRY_DELAY_MS}.
 */
public class TrainerCommandArbiter {

    public static final long RETRY_DELAY_MS = 400L;
    public static final long IN_FLIGHT_TIMEOUT_MS = 5_000L;

    public interface Transport {
        boolean canSend();

        boolean send(int mode, double target);
    }

    public interface Scheduler {
        void postDelayed(Runnable runnable, long delay);

        void cancel(Runnable runnable);
    }

    private final Transport mTransport;
    private final Scheduler mScheduler;

    /**
     * Desired state. A null target is sent as 0.0.
     */
    private int mMode = TrainerControl.MODE_FREE;
    private Double mTarget;
    private boolean mDirty;
    private boolean mInFlight;
    private long mInFlightSince;
    private boolean mRetryScheduled;

    public TrainerCommandArbiter(Transport transport, Scheduler scheduler) {
        mTransport = transport;
        mScheduler = scheduler;
    }

    /** The trainer's desired state; pending until it has been sent to the trainer. */
    public void set(int mode, Double target) {
        mMode = mode;
        mTarget = target;
        mDirty = true;
        pump();
    }

    /** The transport became ready: send the desired state again. */
    public void onTransportReady() {
        // Marks the state dirty even if nothing changed, so the current state is resent once the
        // transport is ready.
        mDirty = true;
        pump();
    }

    /** The current write completed. */
    public void onCompleted() {
        mInFlight = false;
        pump();
    }

    public boolean isPending() {
        // Pending while a change is unsent, a write is unacknowledged, or a retry is queued.
        return mDirty || mInFlight || mRetryScheduled;
    }

    /** Forget the trainer's desired state. */
    public void clear() {
        mMode = TrainerControl.MODE_FREE;
        mTarget = null;
        mDirty = false;
        // dispose() also drops the in-flight flag, so a later set() sends at once.
        dispose();
    }

    /** Stop the retry machinery; the desired state stays. */
    public void dispose() {
        mScheduler.cancel(mRetryRunnable);
        mRetryScheduled = false;
        mInFlight = false;
    }

    private void pump() {
        // Nothing changed, or the transport is not ready; onTransportReady() restarts the pump.
        if (!mDirty || !mTransport.canSend()) {
            return;
        }
        if (mInFlight) {
            // Wait for the write in flight to complete; after the timeout it is treated as
            // completed and the latest desired state is sent.
            if (now() - mInFlightSince < IN_FLIGHT_TIMEOUT_MS) {
                scheduleRetry();
                return;
            }
            mInFlight = false;
        }
        if (mTransport.send(mMode, mTarget != null ? mTarget : 0.0)) {
            mDirty = false;
            mInFlight = true;
            mInFlightSince = now();
        } else {
            // A failed send keeps mDirty, so the retry sends the latest desired state.
            scheduleRetry();
        }
    }

    private void scheduleRetry() {
        // At most one retry is queued at a time.
        if (mRetryScheduled) {
            return;
        }
        mRetryScheduled = true;
        mScheduler.postDelayed(mRetryRunnable, RETRY_DELAY_MS);
    }

    private final Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            mRetryScheduled = false;

            pump();
        }
    };

    /**
     * Overridable clock for the in-flight timeout.
     */
    protected long now() {
        return System.currentTimeMillis();
    }
}

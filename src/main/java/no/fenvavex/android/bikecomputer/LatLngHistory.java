/*
 * Keeps a newest-first deque of timestamped map positions and drops those older than the time
 * window on each add; null positions are not stored but still trigger pruning.
 */
package no.fenvavex.android.bikecomputer;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayDeque;

public class LatLngHistory {
    public class LatLngSample {
        public LatLngSample(double time, LatLng value) {
            mTime = time;
            mValue = value;
        }
        public final double mTime;
        public final LatLng mValue;
    }

    public final double mTimeWindow;
    public final ArrayDeque<LatLngSample> mSamples = new ArrayDeque<>();

    public LatLngHistory(double timeWindow) {
        mTimeWindow = timeWindow;
    }

    public LatLngHistory() {
        this(60.0);
    }

    public void add(double t, double lat, double lng) {
        add(t, new LatLng(lat, lng));
    }

    public void add(double t, LatLng value) {
        if (value != null)
            mSamples.addFirst(new LatLngSample(t, value));
        prune(t);
    }

    public void prune(double t) {
        double t0 = t - mTimeWindow;
        // The oldest samples sit at the tail, so pruning stops at the first one inside the window
        // and relies on time-ordered adds; with window 60 and t=100, samples before 40 are
        // removed.
        for (LatLngSample s = mSamples.peekLast(); s != null && s.mTime < t0; s = mSamples.peekLast())
            mSamples.pollLast();
    }
}

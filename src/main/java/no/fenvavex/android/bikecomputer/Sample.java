/*
 * Immutable pair of a timestamp and a numeric value, stored by SampleHistory.
 */
package no.fenvavex.android.bikecomputer;

public class Sample {
    public Sample(double time, double value) {
        mTime = time;
        mValue = value;
    }
    public final double mTime;
    public final double mValue;
}

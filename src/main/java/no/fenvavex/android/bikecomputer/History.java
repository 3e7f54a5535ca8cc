/*
 * Extends the windowed sample store with statistics for one sensor. Each add integrates the value
 * over time with the trapezoid rule into training and lap totals, tracks the training and lap
 * minimum and maximum, and recomputes plain averages over the last 3 to 300 seconds of retained
 * samples. Training and lap figures survive pruning and are cleared only by resetTraining and
 * resetLap, while the current value and the windowed averages follow the retained samples.
 * Averages longer than the time window can only cover what pruning kept, so with the 60-second
 * default the 300-second average equals the 60-second one.
 */
package no.fenvavex.android.bikecomputer;

import android.os.Parcel;
import android.os.Parcelable;

public class History extends SampleHistory implements Parcelable {
    // Types of sensor data
    public enum SensorType {
        WHEEL_SPEED, HEARTRATE, CADENCE, CADENCE_ZERO, POWER, POWER_ZERO, PEDAL_POWER_BALANCE, GPS_SPEED, GPS_ELEVATION, GPS_SATELLITES, GPS_ACCURACY, GPS_BEARING,
        GRADE5, GRADE10, GRADE15, CLOCK, TRAINING_DURATION, TRAINING_ELAPSED_TIME, LAP_DURATION, LAP_ELAPSED_TIME, TRAINING_DISTANCE, LAP_DISTANCE, BAROMETRIC_PRESSURE,
        BAROMETRIC_PRESSURE_AT_SEALEVEL, BAROMETRIC_ELEVATION, TEMPERATURE, HUMIDITY, CALORIES, TRAINING_ELEVATION_GAIN, TRAINING_ELEVATION_LOSS,
        LAP_ELEVATION_GAIN, LAP_ELEVATION_LOSS, LOCATION, LOCATION_ADDRESS, BATTERY_CURRENT, BATTERY_CAPACITY, BATTERY_TIME_LEFT, BATTERY_CAPACITY_PERCENTAGE,
        STEP_COUNTER, RUNNING_CADENCE, DEBUG_VALUE, GHOST_GAP, VAM, TRAINER_TARGET_POWER, TRAINER_TARGET_GRADE, TRAINER_RESISTANCE, POWER_TARGET_DELTA, POWER_PER_KG }

    /**
     * Sum of trapezoid areas over unpaused intervals since the last reset, and the time those
     * intervals span; their ratio is the time-weighted average.
     */
    private double mTrainingIntegral = 0.0;
    private double mTrainingTime = 0.0;
    private Double mTrainingAvg;
    private Double mTrainingMax;
    private Double mTrainingMin;
    private double mLapIntegral = 0.0;
    private double mLapTime = 0.0;
    private Double mLapAvg;
    private Double mLapMax;
    private Double mLapMin;
    /**
     * Last value passed to add, null included; the windowed averages below are rebuilt on every
     * add and cleared by prune once no samples remain.
     */
    private Double mCurrent;
    private Double mAverage3;
    private Double mAverage5;
    private Double mAverage10;
    private Double mAverage15;
    private Double mAverage30;
    private Double mAverage60;
    private Double mAverage300;

    // Length in seconds of the window each plain average is taken over.
    public enum Average {
        AVERAGE_3(3), AVERAGE_5(5), AVERAGE_10(10), AVERAGE_15(15), AVERAGE_30(30), AVERAGE_60(60), AVERAGE_300(300);

        Average(int seconds) {
            mSeconds = seconds;
        }

        /**
         * add uses its own hard-coded limits and getAvg maps by constant, so a new window needs
         * changes in both places.
         */
        public final int mSeconds;
    }

    /**
     * timeWindow is how far back, in the time unit of t, samples are retained.
     */
    public History(double timeWindow) {
        super(timeWindow);
    }

    public History() {
        this(60.0);
    }

    public void add(double t, float value, boolean pause) {
        add(t, Double.valueOf(value), pause);
    }

    public void add(double t, Double value, boolean pause) {
        if (value != null) {
            // Newest retained sample, read before super.add inserts the new one, so it opens the
            // interval being integrated.
            Sample previous = mSamples.peekFirst();
            if (previous != null) {
                double dt = t - previous.mTime;
                // Trapezoid area: a previous value of 200 at t=10 and a new 220 at t=12 give dt 2
                // and dv 420, so that interval alone averages 210.
                double dv = 0.5 * dt * (value + previous.mValue);
                // A paused sample still counts toward minimum, maximum and the windowed averages;
                // only the interval ending at it is left out of the totals.
                if (!pause) {
                    mTrainingIntegral += dv;
                    mTrainingTime += dt;
                    mLapIntegral += dv;
                    mLapTime += dt;
                }
            }

            if (mTrainingMax == null || mTrainingMax < value)
                mTrainingMax = value;
            if (mTrainingMin == null || mTrainingMin > value)
                mTrainingMin = value;
            if (mLapMax == null || mLapMax < value)
                mLapMax = value;
            if (mLapMin == null || mLapMin > value)
                mLapMin = value;
        }
        // Inserts the sample and prunes; a null value only prunes.
        super.add(t, value);

        // Set even when value is null, so getCurrent reports null while the averages still reflect
        // the older samples.
        mCurrent = value;
        double avg3 = 0;
        int avg3Count = 0;
        double avg5 = 0;
        int avg5Count = 0;
        double avg10 = 0;
        int avg10Count = 0;
        double avg15 = 0;
        int avg15Count = 0;
        double avg30 = 0;
        int avg30Count = 0;
        double avg60 = 0;
        int avg60Count = 0;
        double avg300 = 0;
        int avg300Count = 0;
        // Counts samples rather than weighting them by time, measured back from t; at t=100 with
        // values 10, 20 and 30 at times 100, 98 and 95, the 3-second average is 15 and the
        // 5-second one is 20.
        for (Sample s : mSamples) {
            double dt = t - s.mTime;
            if (dt <= 3.0) {
                avg3 += s.mValue;
                avg3Count++;
            }
            if (dt <= 5.0) {
                avg5 += s.mValue;
                avg5Count++;
            }
            if (dt <= 10.0) {
                avg10 += s.mValue;
                avg10Count++;
            }
            if (dt <= 15.0) {
                avg15 += s.mValue;
                avg15Count++;
            }
            if (dt <= 30.0) {
                avg30 += s.mValue;
                avg30Count++;
            }
            if (dt <= 60.0) {
                avg60 += s.mValue;
                avg60Count++;
            }
            if (dt <= 300.0) {
                avg300 += s.mValue;
                avg300Count++;
            }
        }
        mAverage3 = (avg3Count > 0) ? avg3 / avg3Count : null;
        mAverage5 = (avg5Count > 0) ? avg5 / avg5Count : null;
        mAverage10 = (avg10Count > 0) ? avg10 / avg10Count : null;
        mAverage15 = (avg15Count > 0) ? avg15 / avg15Count : null;
        mAverage30 = (avg30Count > 0) ? avg30 / avg30Count : null;
        mAverage60 = (avg60Count > 0) ? avg60 / avg60Count : null;
        mAverage300 = (avg300Count > 0) ? avg300 / avg300Count : null;
    }

    @Override
    public void prune(double t) {
        super.prune(t);
        // Only the sample-based values are cleared; training and lap figures are kept.
        if (mSamples.size() == 0) {
            mCurrent = null;
            mAverage3 = null;
            mAverage5 = null;
            mAverage10 = null;
            mAverage15 = null;
            mAverage30 = null;
            mAverage60 = null;
            mAverage300 = null;
        }
    }

    public void resetTraining() {
        mTrainingIntegral = 0.0;
        mTrainingTime = 0.0;
        mTrainingAvg = null;
        mTrainingMax = null;
        mTrainingMin = null;
        // Starting a new training also starts a new lap.
        resetLap();
    }

    public void resetLap() {
        mLapIntegral = 0.0;
        mLapTime = 0.0;
        mLapAvg = null;
        mLapMax = null;
        mLapMin = null;
    }

    public Double getAvg(Average average) {
        // A null argument makes the switch throw NullPointerException.
        switch (average) {
            case AVERAGE_3:
                return mAverage3;
            case AVERAGE_5:
                return mAverage5;
            case AVERAGE_10:
                return mAverage10;
            case AVERAGE_15:
                return mAverage15;
            case AVERAGE_30:
                return mAverage30;
            case AVERAGE_60:
                return mAverage60;
            case AVERAGE_300:
                return mAverage300;
        }
        return null;
    }

    public Double getAvg3() {
        return mAverage3;
    }

    public Double getAvg5() {
        return mAverage5;
    }

    public Double getAvg10() {
        return mAverage10;
    }

    public Double getAvg15() {
        return mAverage15;
    }

    public Double getAvg30() {
        return mAverage30;
    }

    public Double getAvg60() {
        return mAverage60;
    }

    public Double getAvg300() {
        return mAverage300;
    }

    public Double getCurrent() {
        return mCurrent;
    }

    /**
     * Time-weighted mean, unlike the windowed averages, which count samples equally.
     */
    public Double getTrainingAvg() {
        if (mTrainingTime > 0.0)
            return mTrainingIntegral / mTrainingTime;
        return null;
    }

    /**
     * Integral of value over unpaused time, e.g. watts over seconds gives joules; null until an
     * unpaused interval with positive duration has been added.
     */
    public Double getTrainingTotal() {
        if (mTrainingTime > 0.0)
            return mTrainingIntegral;
        return null;
    }

    /**
     * Same as the training figures, but since the last resetLap.
     */
    public Double getLapAvg() {
        if (mLapTime > 0.0)
            return mLapIntegral / mLapTime;
        return null;
    }

    public Double getLapTotal() {
        if (mLapTime > 0.0)
            return mLapIntegral;
        return null;
    }

    public Double getTrainingMax() {
        return mTrainingMax;
    }

    public Double getTrainingMin() {
        return mTrainingMin;
    }

    public Double getLapMax() {
        return mLapMax;
    }

    public Double getLapMin() {
        return mLapMin;
    }

    /**
     * super(0.0) gives a zero time window and no samples are carried over, so the restored object
     * holds only statistics; reads must stay in the exact order writeToParcel uses.
     */
    private History(Parcel in) {
        super(0.0);
        mTrainingIntegral = in.readDouble();
        mTrainingTime = in.readDouble();
        mTrainingAvg = (Double) in.readValue(null);
        mTrainingMax = (Double) in.readValue(null);
        mTrainingMin = (Double) in.readValue(null);
        mLapIntegral = in.readDouble();
        mLapTime = in.readDouble();
        mLapAvg = (Double) in.readValue(null);
        mLapMax = (Double) in.readValue(null);
        mLapMin = (Double) in.readValue(null);
        mCurrent = (Double) in.readValue(null);
        mAverage3 = (Double) in.readValue(null);
        mAverage5 = (Double) in.readValue(null);
        mAverage10 = (Double) in.readValue(null);
        mAverage15 = (Double) in.readValue(null);
        mAverage30 = (Double) in.readValue(null);
        mAverage60 = (Double) in.readValue(null);
        mAverage300 = (Double) in.readValue(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue and readValue are paired for the nullable Double fields so that null survives the
     * round trip.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(mTrainingIntegral);
        out.writeDouble(mTrainingTime);
        out.writeValue(mTrainingAvg);
        out.writeValue(mTrainingMax);
        out.writeValue(mTrainingMin);
        out.writeDouble(mLapIntegral);
        out.writeDouble(mLapTime);
        out.writeValue(mLapAvg);
        out.writeValue(mLapMax);
        out.writeValue(mLapMin);
        out.writeValue(mCurrent);
        out.writeValue(mAverage3);
        out.writeValue(mAverage5);
        out.writeValue(mAverage10);
        out.writeValue(mAverage15);
        out.writeValue(mAverage30);
        out.writeValue(mAverage60);
        out.writeValue(mAverage300);
    }

    /**
     * Required by Parcelable to rebuild History objects from a Parcel.
     */
    public static final Parcelable.Creator<History> CREATOR = new Parcelable.Creator<History>() {
        @Override
        public History createFromParcel(Parcel in) {
            return new History(in);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };
}

/*
 * Draws a bar chart of average speed at each road grade for one gear, using its recent trainings.
 * The constructor sets up the chart once with one X axis, one Y axis and a single bar trace. bind
 * scans every training and loads the records of those that match this gear and are recent enough.
 * Each record is put into a whole-percent grade bucket from -10 to +10. The bucket sums become
 * averages in km/h. The card is hidden when no bucket gets data.
 */
package no.fenvavex.android.bikecomputer.ui.gear.card;

import androidx.cardview.widget.CardView;

import ds.system.math.SummaryStatistics;

import java.text.DecimalFormat;
import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.ui.chart.AxisX;
import no.fenvavex.android.bikecomputer.ui.chart.AxisY;
import no.fenvavex.android.bikecomputer.ui.chart.BarTrace;
import no.fenvavex.android.bikecomputer.ui.chart.ChartView;
import no.fenvavex.android.bikecomputer.ui.training.card.TrainingCard;

public class SpeedGradeCard extends TrainingCard {

    private final ChartView mChartView;
    /**
     * There are 2 × 10 + 1 = 21 buckets, from -MaxGrade to +MaxGrade percent inclusive.
     */
    static final int MaxGrade = 10;
    private MainActivity mActivity;

    public SpeedGradeCard(MainActivity activity, CardView cardview) {
        super(cardview);
        mActivity = activity;
        mChartView = cardview.findViewById(R.id.chart);
        mChartView.mChart.mHeader = new ChartView.Header(mChartView);
        mChartView.mChart.mHeader.mTitle = "Velocity vs Grade";
        // X axis
        AxisX axisX = new AxisX(mChartView);
        axisX.mDecimalFormat = new DecimalFormat("#");
        axisX.mNumSteps = 11;
        // Both margins are scaled by display density, so they stay the same physical size on every
        // screen.
        axisX.mMarginLeft = 20 * mChartView.mDisplayDensity;
        axisX.mMarginRight = 20 * mChartView.mDisplayDensity;
        mChartView.mChart.mAxisX.add(axisX);
        // Y axis
        AxisY axisY = new AxisY(mChartView);
        axisY.mNumSteps = 6;
        axisY.mDecimalFormat = new DecimalFormat("#");
        mChartView.mViewMaxRelativeX = 1;
        mChartView.mViewMaxRelativeY = 1.25f;
        mChartView.mChart.mAxisY.add(axisY);
        // Trace
        BarTrace trace = new BarTrace(mChartView);
        trace.mLinePaint.setColor(0xff82c269);
        trace.mFillPaint.setColor(0x3082c269);
        trace.mAxisX = axisX;
        trace.mAxisY = axisY;

        mChartView.mChart.mTraces.add(trace);
    }

    public void bind(DbGear gear) {
        // Only trainings from the last 90 days
        long minStartedAt = System.currentTimeMillis() - 7776000000L;
        // Bucket index is grade + MaxGrade, so index 0 holds -10 % and index 20 holds +10 %. The
        // arrays are final so the anonymous listener can add to them.
        final double[] speeds = new double[1 + 2 * MaxGrade];
        final int[] count = new int[1 + 2 * MaxGrade];
        ArrayList<DbTraining> trainings = mActivity.mDatabaseRepository.getTrainings();
        for (DbTraining training : trainings) {
            if (training.mGearId != null && training.mGearId == gear.mId && training.mStartedAt > minStartedAt) {
                mActivity.mDatabaseRepository.loadTrainingRecords(training.mId, new DatabaseRepository.CursorListener<DbRecord>() {
                    @Override
                    public void addRow(DbRecord record) {
                        // Records missing speed or grade, and paused records, are left out.
                        if (record.mSpeed != null && record.mGrade != null && !record.mPause) {
                            // Grade is a fraction. 0.034 becomes 3.4, rounds to 3 and goes to
                            // index 13, while -0.055 becomes -5.5, rounds to -5 and goes to index
                            // 5.
                            int grade = (int)Math.round(record.mGrade * 100);
                            // Grades steeper than ±10 % are dropped, not clamped into the end
                            // buckets.
                            if (grade < -MaxGrade || grade > MaxGrade) return;
                            speeds[grade + MaxGrade] += record.mSpeed;
                            count[grade + MaxGrade]++;
                        }
                    }
                });
            }
        }
        ChartView.Trace trace = mChartView.mChart.mTraces.get(0);
        trace.mDataX = new float[1 + 2 * MaxGrade];
        trace.mDataY = new float[1 + 2 * MaxGrade];
        boolean hasData = false;
        for (int i = 0; i < trace.mDataX.length; i++) {
            // X runs from -10 to +10 in steps of one.
            trace.mDataX[i] = (float) i - MaxGrade;
            if (count[i] > 0) {
                // m/s to km/h
                trace.mDataY[i] = (float) (3.6 * speeds[i] / count[i]);
                hasData = true;
            }
        }
        // Returning here skips the statistics and the redraw when nothing qualified.
        if (!hasData) {
            setVisibility(false);
            return;
        }
        setVisibility(true);

        trace.mStatsX = new SummaryStatistics(trace.mDataX);
        trace.mStatsY = new SummaryStatistics(trace.mDataY);
        // The Y minimum is forced to 0, replacing the smallest computed value.
        trace.mStatsY.mMinValue = 0;

        // Asks the chart to redraw with the new data.
        mChartView.invalidate();
    }
}

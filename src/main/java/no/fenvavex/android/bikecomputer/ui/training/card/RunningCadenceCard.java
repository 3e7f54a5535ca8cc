/*
 * Plots running cadence against distance as a line chart. The constructor sets up the header, axes
 * and one line trace. bind first hides the card for cycling sports, using SportProfile, and then
 * keeps only records carrying both running cadence and distance. It counts those, allocates the
 * trace arrays to that count and fills them in record order. The card is also hidden when no
 * record qualifies.
 */
package no.fenvavex.android.bikecomputer.ui.training.card;

import androidx.cardview.widget.CardView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.SportProfile;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.ui.chart.AxisX;
import no.fenvavex.android.bikecomputer.ui.chart.AxisY;
import no.fenvavex.android.bikecomputer.ui.chart.ChartView;
import no.fenvavex.android.bikecomputer.ui.chart.LineTrace;

public class RunningCadenceCard extends TrainingCard {

    private final ChartView mChartView;

    public RunningCadenceCard(CardView cardView) {
        super(cardView);
        mChartView = (ChartView) cardView.findViewById(R.id.chart);

        // header
        mChartView.mChart.mHeader = new ChartView.Header(mChartView);
        mChartView.mChart.mHeader.mTitle = "Running cadence";

        // axis x
        AxisX axisX = new AxisX(mChartView);
        axisX.mDecimalFormat = new DecimalFormat("#.##");
        mChartView.mChart.mAxisX.add(axisX);

        // axis y
        AxisY axisY = new AxisY(mChartView);
        axisY.mNumSteps = 6;
        axisY.mDecimalFormat = new DecimalFormat("#");
        mChartView.mViewMaxRelativeY = 1.25f;
        mChartView.mChart.mAxisY.add(axisY);

        // trace
        LineTrace trace = new LineTrace(mChartView);
        trace.mLinePaint.setColor(0xfff89a39);
        trace.mFillPaint.setColor(0x30f89a39);
        trace.mAxisX = axisX;
        trace.mAxisY = axisY;
        mChartView.mChart.mTraces.add(trace);
    }

    public void bind(DbTraining training, ArrayList<DbRecord> records) {
        // The sport check comes before any scanning, so a cycling training never reaches the
        // record loops.
        SportProfile sportProfile = SportProfile.of(training.mSport);
        if (sportProfile.isCycling()) {
            setVisibility(false);
            return;
        }

        int recordsWithRunningCadence = 0;
        for (DbRecord record : records) {
            // The same condition is used in the fill loop below. Keeping them equal keeps the
            // arrays exactly full.
            if (record.mRunningCadence != null && record.mDistance != null) {
                recordsWithRunningCadence++;
            }
        }
        if (recordsWithRunningCadence == 0) {
            setVisibility(false);
            return;
        }
        ChartView.Trace trace = mChartView.mChart.mTraces.get(0);
        trace.mDataX = new float[recordsWithRunningCadence];
        trace.mDataY = new float[recordsWithRunningCadence];
        int index = 0;
        for (DbRecord record : records) {
            if (record.mRunningCadence != null && record.mDistance != null) {
                // Distance is scaled by 0.001 for the X value, so 2500 is plotted at 2.5, next to
                // the cadence value.
                trace.mDataX[index] = 0.001f * record.mDistance.floatValue();
                trace.mDataY[index] = record.mRunningCadence.floatValue();
                index++;
            }
        }
        trace.invalidate();
        mChartView.invalidate();
    }
}

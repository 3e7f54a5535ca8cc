/*
 * Builds a line chart titled "Power" and fills it with power plotted against distance for one
 * training. The constructor sets up the header, a two-decimal X axis, a whole-number Y axis and
 * one line trace. bind keeps only records that have both power and distance. It counts them, sizes
 * the trace arrays to that count and fills them in record order, so the points follow the order of
 * the list. The card is hidden when no record qualifies.
 */
package no.fenvavex.android.bikecomputer.ui.training.card;

import androidx.cardview.widget.CardView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.ui.chart.AxisX;
import no.fenvavex.android.bikecomputer.ui.chart.AxisY;
import no.fenvavex.android.bikecomputer.ui.chart.ChartView;
import no.fenvavex.android.bikecomputer.ui.chart.LineTrace;

public class PowerCurveCard extends TrainingCard {

    private final ChartView mChartView;

    public PowerCurveCard(CardView cardView) {
        super(cardView);
        mChartView = (ChartView) cardView.findViewById(R.id.chart);

        // header
        mChartView.mChart.mHeader = new ChartView.Header(mChartView);
        mChartView.mChart.mHeader.mTitle = "Power";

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
        trace.mLinePaint.setColor(0xfffdd93a);
        trace.mFillPaint.setColor(0x30fdd93a);
        trace.mAxisX = axisX;
        trace.mAxisY = axisY;
        mChartView.mChart.mTraces.add(trace);
    }

    public void bind(DbTraining training, ArrayList<DbRecord> records) {
        long duration = training.mStoppedAt - training.mStartedAt;
        Math.log(1);

        int recordsWithPower = 0;
        for (DbRecord record : records) {
            if (record.mPower != null && record.mDistance != null) {
                recordsWithPower++;
            }
        }
        // With nothing to plot, the card is hidden and the trace keeps whatever data it had
        // before.
        if (recordsWithPower == 0) {
            setVisibility(false);
            return;
        }
        ChartView.Trace trace = mChartView.mChart.mTraces.get(0);
        // The arrays are sized by the count above. The fill loop must keep the same condition so
        // that index ends exactly at recordsWithPower.
        trace.mDataX = new float[recordsWithPower];
        trace.mDataY = new float[recordsWithPower];
        int index = 0;
        for (DbRecord record : records) {
            if (record.mPower != null && record.mDistance != null) {
                // The X value is distance scaled by 0.001, so 2500 is plotted at 2.5.
                trace.mDataX[index] = 0.001f * record.mDistance.floatValue();
                trace.mDataY[index] = record.mPower.floatValue();
                index++;
            }
        }
        trace.invalidate();
        mChartView.invalidate();
    }
}

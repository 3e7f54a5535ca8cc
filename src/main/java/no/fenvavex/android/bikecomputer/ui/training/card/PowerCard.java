/*
 * Plots power against distance as a line chart for one training. The constructor sets up the
 * header, axes and a single line trace. bind uses only records that carry both power and distance.
 * It counts them first, allocates the trace arrays to that exact size and then fills them in
 * record order. The card is hidden when no record qualifies.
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

public class PowerCard extends TrainingCard {

    private final ChartView mChartView;

    public PowerCard(CardView cardView) {
        super(cardView);
        mChartView = (ChartView) cardView.findViewById(R.id.chart);

        // header
        mChartView.mChart.mHeader = new ChartView.Header(mChartView);
        mChartView.mChart.mHeader.mTitle = "Power";

        // axis x
        AxisX axisX = new AxisX(mChartView);
        // X labels show up to two decimals, fitting the scaled distances set in bind.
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
        // The count sizes the arrays exactly. It must use the same condition as the fill loop
        // below, or index would run past the arrays or leave unfilled zeros at the end.
        int recordsWithPower = 0;
        for (DbRecord record : records) {
            if (record.mPower != null && record.mDistance != null) {
                recordsWithPower++;
            }
        }
        if (recordsWithPower == 0) {
            setVisibility(false);
            return;
        }
        ChartView.Trace trace = mChartView.mChart.mTraces.get(0);
        trace.mDataX = new float[recordsWithPower];
        trace.mDataY = new float[recordsWithPower];
        int index = 0;
        for (DbRecord record : records) {
            if (record.mPower != null && record.mDistance != null) {
                // Distance is scaled by 0.001 for the X value, so 2500 is plotted at 2.5.
                trace.mDataX[index] = 0.001f * record.mDistance.floatValue();
                trace.mDataY[index] = record.mPower.floatValue();
                index++;
            }
        }
        trace.invalidate();
        mChartView.invalidate();
    }
}

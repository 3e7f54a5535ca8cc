/*
 * Shows elevation against distance as a line chart on a training card. The constructor sets up the
 * card's ChartView with a header, one x axis, one y axis and a single line trace. bind fills that
 * trace from the records for which getBestElevation and distance are both non-null. Unlike
 * cadence, elevation is shown for every sport, and the card hides only when no record qualifies.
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

public class ElevationCard extends TrainingCard {

    private final ChartView mChartView;

    public ElevationCard(CardView cardView) {
        super(cardView);
        mChartView = cardView.findViewById(R.id.chart);

        mChartView.mChart.mHeader = new ChartView.Header(mChartView);
        mChartView.mChart.mHeader.mTitle = "Elevation";

        AxisX axisX = new AxisX(mChartView);
        // Distance labels show at most two decimals, e.g. 7.25.
        axisX.mDecimalFormat = new DecimalFormat("#.##");
        mChartView.mChart.mAxisX.add(axisX);

        AxisY axisY = new AxisY(mChartView);
        // Six y-axis steps with whole-number labels, e.g. 123.
        axisY.mNumSteps = 6;
        axisY.mDecimalFormat = new DecimalFormat("#");
        mChartView.mViewMaxRelativeY = 1.25F;
        mChartView.mChart.mAxisY.add(axisY);

        LineTrace lineTrace = new LineTrace(mChartView);
        // No colours are set here, so the trace keeps LineTrace's default paints.
        lineTrace.mAxisX = axisX;
        lineTrace.mAxisY = axisY;
        mChartView.mChart.mTraces.add(lineTrace);
    }

    /**
     * There is no sport check here; only missing data hides this card.
     */
    public void bind(DbTraining dbTraining, ArrayList<DbRecord> dbRecords) {
        // Count number of records having elevation
        int numPoints = 0;
        // The first pass counts records so the arrays are sized exactly. The fill loop must apply
        // the same filter, and getBestElevation must give the same null or non-null result on each
        // call for the two passes to agree.
        for (DbRecord dbRecord : dbRecords) {
            if (dbRecord.getBestElevation() == null || dbRecord.mDistance == null) continue;
            numPoints++;
        }
        if (numPoints == 0) { setVisibility(false); return; }

        ChartView.Trace trace = mChartView.mChart.mTraces.get(0);
        trace.mDataX = new float[numPoints];
        trace.mDataY = new float[numPoints];
        int index = 0;
        for (DbRecord dbRecord : dbRecords) {
            if (dbRecord.getBestElevation() == null || dbRecord.mDistance == null) continue;
            // Distance is scaled by 0.001, e.g. 8400 becomes 8.4 on the x axis.
            trace.mDataX[index] = dbRecord.mDistance.floatValue() * 0.001F;
            trace.mDataY[index] = dbRecord.getBestElevation().floatValue();
            index++;
        }

        // The trace is invalidated after its arrays change, and then the view is asked to redraw.
        trace.invalidate();
        mChartView.invalidate();
    }
}

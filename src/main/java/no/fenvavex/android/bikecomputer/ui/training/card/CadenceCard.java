/*
 * Shows cadence against distance as a line chart on a training card. The constructor sets up the
 * card's ChartView with a header, one x axis, one y axis and a single line trace. bind then fills
 * that trace from the training's records, using only records that have both cadence and distance.
 * The card hides itself for sports whose profile is not cycling, or when no record qualifies.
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

public class CadenceCard extends TrainingCard {

    /**
     * The chart from the card layout; its one trace, added in the constructor, is the one bind
     * fills.
     */
    private final ChartView mChartView;

    public CadenceCard(CardView cardView) {
        super(cardView);
        mChartView = cardView.findViewById(R.id.chart);

        mChartView.mChart.mHeader = new ChartView.Header(mChartView);
        mChartView.mChart.mHeader.mTitle = "Cadence";

        AxisX axisX = new AxisX(mChartView);
        // Distance labels show at most two decimals, e.g. 12.5 km is shown as 12.5.
        axisX.mDecimalFormat = new DecimalFormat("#.##");
        mChartView.mChart.mAxisX.add(axisX);

        AxisY axisY = new AxisY(mChartView);
        // Six y-axis steps with whole-number labels.
        axisY.mNumSteps = 6;
        axisY.mDecimalFormat = new DecimalFormat("#");
        mChartView.mViewMaxRelativeY = 1.25F;
        mChartView.mChart.mAxisY.add(axisY);

        LineTrace lineTrace = new LineTrace(mChartView);
        // The line is opaque, and the fill is the same colour with an alpha of 0x30.
        lineTrace.mLinePaint.setColor(0xFFF89A39);
        lineTrace.mFillPaint.setColor(0x30F89A39);
        lineTrace.mAxisX = axisX;
        lineTrace.mAxisY = axisY;
        mChartView.mChart.mTraces.add(lineTrace);
    }

    public void bind(DbTraining dbTraining, ArrayList<DbRecord> dbRecords) {
        // Cadence is only charted for cycling sports; other sports hide the card before any record
        // is read.
        if (!SportProfile.of(dbTraining.mSport).isCycling()) { setVisibility(false); return; }

        // Count number of records having cadence
        int numPoints = 0;
        // Two passes: the first counts qualifying records so the arrays are sized exactly, and the
        // second fills them. Both passes must use the same filter, or index runs past the end or
        // leaves trailing zeros.
        for (DbRecord dbRecord : dbRecords) {
            if (dbRecord.mCadence == null || dbRecord.mDistance == null) continue;
            numPoints++;
       }
        // With nothing to plot, the card is hidden and the trace keeps whatever data it had.
        if (numPoints == 0) { setVisibility(false); return; }

        // Trace 0 is the LineTrace added in the constructor.
        ChartView.Trace trace = mChartView.mChart.mTraces.get(0);
        trace.mDataX = new float[numPoints];
        trace.mDataY = new float[numPoints];
        int index = 0;
        for (DbRecord dbRecord : dbRecords) {
            if (dbRecord.mCadence == null || dbRecord.mDistance == null) continue;
            // Distance is scaled by 0.001, e.g. 15320 becomes 15.32 on the x axis.
            trace.mDataX[index] = dbRecord.mDistance.floatValue() * 0.001F;
            trace.mDataY[index] = dbRecord.mCadence.floatValue();
            index++;
        }

        // The trace is invalidated after its arrays change, and then the view is asked to redraw.
        trace.invalidate();
        mChartView.invalidate();
    }
}

/*
 * Draws a user's heart rate zones as a bar chart with one coloured bar per zone, x values 1 to n
 * labelled "Zone n" and a y axis in bpm. The constructor builds the chart once with a single x
 * axis, y axis and bar trace, and bind fills that trace from the user's zone array and redraws. A
 * user without zones hides the card instead.
 */
package no.fenvavex.android.bikecomputer.ui.user.card;

import androidx.cardview.widget.CardView;

import ds.system.math.SummaryStatistics;

import java.text.DecimalFormat;
import java.util.Locale;

import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.ui.chart.AxisX;
import no.fenvavex.android.bikecomputer.ui.chart.AxisY;
import no.fenvavex.android.bikecomputer.ui.chart.BarTrace;
import no.fenvavex.android.bikecomputer.ui.chart.ChartView;
import no.fenvavex.android.bikecomputer.ui.training.card.TrainingCard;

public class HeartRateZonesCard extends TrainingCard {
    // One bar color per zone, zone 1 first
    private final static int[] mColors = new int[]{
            0x66CBE6,
            0x82C269,
            0xFDD93A,
            0xF89A39,
            0xEE5544};

    private final ChartView mChartView;

    public HeartRateZonesCard(CardView cardView) {
        super(cardView);

        mChartView = cardView.findViewById(R.id.chart);
        mChartView.mChart.mHeader = new ChartView.Header(mChartView);
        mChartView.mChart.mHeader.mTitle = "Heart rate zones";

        // Labels are rounded to whole numbers, so an x value of 3.0 reads "Zone 3".
        AxisX xAxis = new AxisX(mChartView) {
            @Override
            protected String formatValue(float value) {
                return String.format(Locale.getDefault(), "Zone %d", Math.round(value));
            }
        };
        // Margins are given in density-independent units and converted to pixels; at density 2
        // each side gets 60 px.
        xAxis.mMarginLeft = 30f * mChartView.mDisplayDensity;
        xAxis.mMarginRight = 30f * mChartView.mDisplayDensity;
        mChartView.mChart.mAxisX.add(xAxis);

        AxisY yAxis = new AxisY(mChartView);
        yAxis.mLabel = "bpm";
        yAxis.mNumSteps = 6;
        // The pattern shows whole bpm values with no decimals.
        yAxis.mDecimalFormat = new DecimalFormat("#");
        mChartView.mViewMaxRelativeY = 1.25f;
        mChartView.mChart.mAxisY.add(yAxis);

        BarTrace trace = new BarTrace(mChartView);
        trace.mShowValueAsText = true;
        trace.mLinePaint.setColor(0xFFEE5544);
        trace.mFillPaint.setColor(0x30EE5544);
        trace.mAxisX = xAxis;
        trace.mAxisY = yAxis;
        mChartView.mChart.mTraces.add(trace);
    }

    public void bind(DbUser user) {
        if (user != null && user.mHeartRateZones != null) {
            int numZones = user.mHeartRateZones.length;
            // One x step per zone, so each bar gets its own label.
            mChartView.mChart.mAxisX.get(0).mNumSteps = numZones;

            ChartView.Trace trace = mChartView.mChart.mTraces.get(0);
            trace.mDataX = new float[numZones];
            trace.mDataY = new float[numZones];
            trace.mColor = new int[numZones];

            for (int i = 0; i < numZones; i++) {
                // Bars sit at 1 to n rather than 0 to n-1 so the labels read from Zone 1; for
                // three zones the x data is 1, 2, 3.
                trace.mDataX[i] = i + 1;
                trace.mDataY[i] = user.mHeartRateZones[i];
                trace.mColor[i] = mColors[i];
            }

            // Statistics are recomputed from the new arrays on every bind.
            trace.mStatsX = new SummaryStatistics(trace.mDataX);
            trace.mStatsY = new SummaryStatistics(trace.mDataY);
            // Overrides the minimum taken from the data with 0, so the y range starts at zero
            // instead of at the lowest zone value.
            trace.mStatsY.mMinValue = 0;

            // Asks the chart to redraw with the new data.
            mChartView.invalidate();

        } else {
            // Both a null user and a user without zones hide the whole card.
            setVisibility(false);
        }
    }
}

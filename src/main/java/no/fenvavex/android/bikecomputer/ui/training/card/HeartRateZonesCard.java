/*
 * Shows, as a bar chart, how a training's heart-rate samples split across the user's heart-rate
 * zones. The constructor builds the chart once, with a header, a zone-labelled X axis, a
 * percentage Y axis and one bar trace. bind then fills that trace. It counts each usable sample
 * into a zone, turns the counts into shares of all counted samples and gives each bar a colour by
 * its zone index. The card is hidden when the user has no zones or no record carries a heart rate.
 */
package no.fenvavex.android.bikecomputer.ui.training.card;

import androidx.cardview.widget.CardView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.ui.chart.AxisX;
import no.fenvavex.android.bikecomputer.ui.chart.AxisY;
import no.fenvavex.android.bikecomputer.ui.chart.BarTrace;
import no.fenvavex.android.bikecomputer.ui.chart.ChartView;

public class HeartRateZonesCard extends TrainingCard {

    /**
     * Per-bar colours copied into trace.mColor by zone index in bind, so bar i takes entry i.
     */
    private static final int[] mColors = new int[]{0x66cbe6, 0x82c269, 0xfdd93a, 0xf89a39, 0xee5544};

    private final ChartView mChartView;

    public HeartRateZonesCard(CardView cardView) {
        super(cardView);
        mChartView = (ChartView) cardView.findViewById(R.id.chart);

        // header
        mChartView.mChart.mHeader = new ChartView.Header(mChartView);
        mChartView.mChart.mHeader.mTitle = "Heart rate zones";

        // axis x
        AxisX axisX = new AxisX(mChartView) {
            @Override
            protected String formatValue(float value) {
                // bind sets the X values to 1-based zone numbers, so the value 3.0 becomes the
                // label "Zone 3".
                return String.format(Locale.getDefault(), "Zone %d", Math.round(value));
            }
        };
        axisX.mMarginLeft = 30.0f * mChartView.mDisplayDensity;
        axisX.mMarginRight = 30.0f * mChartView.mDisplayDensity;
        mChartView.mChart.mAxisX.add(axisX);

        // axis y
        AxisY axisY = new AxisY(mChartView);
        axisY.mNumSteps = 6;
        // The % pattern multiplies by 100, so a share of 0.25 from bind is labelled "25 %".
        axisY.mDecimalFormat = new DecimalFormat("# %");
        mChartView.mViewMaxRelativeY = 1.25f;
        mChartView.mChart.mAxisY.add(axisY);

        // trace
        BarTrace trace = new BarTrace(mChartView);
        trace.mShowValueAsText = true;
        trace.mLinePaint.setColor(0xffee5544);
        trace.mFillPaint.setColor(0x30ee5544);
        trace.mAxisX = axisX;
        trace.mAxisY = axisY;
        mChartView.mChart.mTraces.add(trace);
    }

    public void bind(DbUser user, ArrayList<DbRecord> records) {
        if (user == null || user.mHeartRateZones == null) {
            setVisibility(false);
            return;
        }

        int[] zoneAmounts = new int[user.mHeartRateZones.length];
        // One X-axis step per zone, so every bar gets its own label.
        mChartView.mChart.mAxisX.get(0).mNumSteps = zoneAmounts.length;
        int recordsWithHeartRate = 0;
        for (DbRecord record : records) {
            // A missing or non-positive heart rate is skipped and left out of the denominator, so
            // shares cover only real readings.
            if (record.mHeartRate == null || record.mHeartRate < 1) {
                continue;
            }
            // Zones act as ascending upper bounds, and a reading above every bound falls into the
            // last zone. With bounds {120,140,160,180,200}, a reading of 150 stops at index 2
            // ("Zone 3") and 210 ends at index 4.
            int zoneIdx = user.mHeartRateZones.length - 1;
            for (int i = 0; i < user.mHeartRateZones.length; i++) {
                if (record.mHeartRate <= user.mHeartRateZones[i]) {
                    zoneIdx = i;
                    break;
                }
            }
            zoneAmounts[zoneIdx]++;
            recordsWithHeartRate++;
        }
        // Reached only when no record had a usable reading, which also keeps the division below
        // from being by zero.
        if (recordsWithHeartRate == 0) {
            setVisibility(false);
            return;
        }

        ChartView.Trace trace = mChartView.mChart.mTraces.get(0);
        trace.mDataX = new float[zoneAmounts.length];
        trace.mDataY = new float[zoneAmounts.length];
        trace.mColor = new int[zoneAmounts.length];
        for (int i = 0; i < zoneAmounts.length; i++) {
            trace.mDataX[i] = i + 1;
            // Each bar is its zone's share of the counted readings, so the bars sum to 1.
            trace.mDataY[i] = (float) zoneAmounts[i] / (float) recordsWithHeartRate;
            trace.mColor[i] = mColors[i];
        }
        trace.invalidate();

        mChartView.invalidate();
    }
}

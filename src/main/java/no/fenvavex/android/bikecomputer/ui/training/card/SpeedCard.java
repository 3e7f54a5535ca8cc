/*
 * Shows a training's speed plotted against distance on a chart card. The constructor sets up one X
 * axis, one Y axis and a single line trace bound to both. bind fills that trace from the records
 * that carry both speed and distance, converting the units, or hides the card when no record
 * qualifies. bind takes trace index 0, so it depends on the constructor having added the trace
 * first.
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

public class SpeedCard extends TrainingCard
{
  private final ChartView mChartView;

  public SpeedCard(CardView cardView)
  {
    super(cardView);

    mChartView = (ChartView) cardView.findViewById(R.id.chart);

    mChartView.mChart.mHeader = new ChartView.Header(mChartView);
    mChartView.mChart.mHeader.mTitle = "Velocity";

    AxisX axisX;
    axisX = new AxisX(mChartView);
    axisX.mDecimalFormat = new DecimalFormat("#.##");
    mChartView.mChart.mAxisX.add(axisX);

    AxisY axisY;
    axisY = new AxisY(mChartView);
    axisY.mNumSteps = 6;
    axisY.mDecimalFormat = new DecimalFormat("#");
    mChartView.mViewMaxRelativeY = 1.25f;
    mChartView.mChart.mAxisY.add(axisY);

    LineTrace trace;
    trace = new LineTrace(mChartView);
    // The line colour is opaque, and the fill uses the same RGB with alpha 0x30, so the area under
    // the line is translucent.
    trace.mLinePaint.setColor(0xFF82C269);
    trace.mFillPaint.setColor(0x3082C269);
    trace.mAxisX = axisX;
    trace.mAxisY = axisY;
    mChartView.mChart.mTraces.add(trace);
  }

  public void bind(DbTraining training, ArrayList<DbRecord> records)
  {
    //////////////////////////////////////////////////
    // determine length of important records (speed vs distance)
    int numImportantRecords = 0;
    // The first pass only counts, so the arrays can be sized exactly. The filter in the second
    // pass must stay identical to this one, or index i would overrun the arrays or leave trailing
    // zero points.
    for (DbRecord record : records)
    {
      if (record.mSpeed != null && record.mDistance != null)
      {
        ++numImportantRecords;
      }
    }

    if (numImportantRecords == 0)
    {
      setVisibility(false);
      return;
    }

    // Index 0 is the LineTrace that the constructor added.
    ChartView.Trace trace = mChartView.mChart.mTraces.get(0);
    trace.mDataX = new float[numImportantRecords];
    trace.mDataY = new float[numImportantRecords];

    //////////////////////////////////////////////////
    // fill speed data (speed vs distance)
    int i = 0;
    for (DbRecord record : records)
    {
      // Example: a record at 2500 m and 5 m/s becomes the point (2.5 km, 18 km/h).
      if (record.mSpeed != null && record.mDistance != null)
      {
        // convert m to km
        trace.mDataX[i] = record.mDistance.floatValue() * 0.001f;

        // convert m/s to km/h
        trace.mDataY[i] = record.mSpeed.floatValue() * 3.6f;
        ++i;
      }
    }

    // The data arrays were replaced, so both the trace and the view are invalidated for the chart
    // to redraw.
    trace.invalidate();
    mChartView.invalidate();
  }
}

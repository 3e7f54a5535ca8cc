/*
 * Plots elevation against distance on a touch-enabled chart with one marker placed at a fixed
 * spot. bind hides the card when the training distance is missing or below 10. Otherwise it fills
 * the single line trace, in two passes, from the records that have both a best elevation and a
 * distance.
 */
package no.fenvavex.android.bikecomputer.ui.training.card;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.ui.chart.AxisX;
import no.fenvavex.android.bikecomputer.ui.chart.AxisY;
import no.fenvavex.android.bikecomputer.ui.chart.ChartView;
import no.fenvavex.android.bikecomputer.ui.chart.LineTrace;

public class TestCard extends TrainingCard
{
  private final ChartView mChartView;

  public TestCard(CardView cardView)
  {
    super(cardView);

    mChartView = (ChartView) cardView.findViewById(R.id.chart);

    //////////////////////////////////////////////////
    // set up X and Y axes
    AxisX axisX;
    axisX = new AxisX(mChartView);
    // The label matches bind, which converts distance to kilometres.
    axisX.mLabel = "km";
    mChartView.mChart.mAxisX.add(axisX);

    AxisY axisY;
    axisY = new AxisY(mChartView);
    axisY.mNumSteps = 6;
    mChartView.mChart.mAxisY.add(axisY);

    //////////////////////////////////////////////////
    // set up touch
    mChartView.mEnableTouch = true;
    mChartView.mViewMaxRelativeX = 0.5f;
    mChartView.mViewMaxRelativeY = 1.25f;

    //////////////////////////////////////////////////
    // elevation trace
    LineTrace  trace;
    trace = new LineTrace(mChartView);
    trace.mAxisX = axisX;
    trace.mAxisY = axisY;
    mChartView.mChart.mTraces.add(trace);

    //////////////////////////////////////////////////
    // position marker on elevation trace
    ChartView.Marker marker;
    marker = new ChartView.Marker(mChartView);
    marker.mAxisX = axisX;
    marker.mAxisY = axisY;
    marker.mSizeX = mChartView.mDisplayDensity * 12.f;
    marker.mSizeY = mChartView.mDisplayDensity * 12.f;
    // The drawable is resolved against the card context's theme.
    marker.mDrawable = cardView.getResources().getDrawable(R.drawable.ghost_marker, cardView.getContext().getTheme());
    // The position is given in axis units. bind never moves the marker, so it stays at (10, 150).
    marker.mPositionX=10.f;
    marker.mPositionY=150.f;
    mChartView.mChart.mMarkers.add(marker);
  }

  public void bind(DbTraining training, ArrayList<DbRecord> records)
  {
    // The null check comes first, so the comparison never unboxes a null distance.
    if (training.mDistance==null || training.mDistance < 10)
    {
      setVisibility(false);
      return;
    }
    
    //////////////////////////////////////////////////
    // determine length of important records (elevation vs distance!)
    int numImportantRecords = 0;
    for (DbRecord record : records)
    {
      // This condition must match the one in the fill loop, or index i would run past the arrays
      // sized from this count.
      if (record.getBestElevation() != null && record.mDistance != null)
      {
        ++numImportantRecords;
      }
    }

    // Index 0 is the LineTrace from the constructor.
    ChartView.Trace trace = mChartView.mChart.mTraces.get(0);
    trace.mDataX = new float[numImportantRecords];
    trace.mDataY = new float[numImportantRecords];

    //////////////////////////////////////////////////
    // fill elevation data ( elevation vs distance)
    int i = 0;
    for (DbRecord record : records)
    {
      if (record.getBestElevation() != null && record.mDistance != null)
      {
        // convert m to km
        trace.mDataX[i] = record.mDistance.floatValue() * 0.001f;
        
        // Elevation is plotted exactly as getBestElevation returns it, with no unit conversion.
        trace.mDataY[i] = record.getBestElevation().floatValue();
        ++i;
      }
    }

    trace.invalidate();
    mChartView.invalidate();
  }
}

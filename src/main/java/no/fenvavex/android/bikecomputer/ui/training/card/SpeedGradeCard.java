/*
 * Averages speed per road-grade bucket and shows the result as a bar chart. bind sums speed and
 * counts samples in 21 whole-percent buckets from -10 to +10, skipping paused records and records
 * without speed or grade. It then writes one bar per bucket in km/h and sets the trace statistics,
 * or hides the card if no record landed in any bucket.
 */
package no.fenvavex.android.bikecomputer.ui.training.card;

import androidx.cardview.widget.CardView;

import ds.system.math.SummaryStatistics;

import java.text.DecimalFormat;
import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.ui.chart.AxisX;
import no.fenvavex.android.bikecomputer.ui.chart.AxisY;
import no.fenvavex.android.bikecomputer.ui.chart.BarTrace;
import no.fenvavex.android.bikecomputer.ui.chart.ChartView;

public class SpeedGradeCard extends TrainingCard
{
  /**
   * Buckets run from -MaxGrade to +MaxGrade percent, which gives 2 * MaxGrade + 1 = 21 slots.
   */
  static final int MaxGrade = 10;
  private final ChartView mChartView;

  public SpeedGradeCard(CardView cardView)
  {
    super(cardView);

    mChartView = (ChartView) cardView.findViewById(R.id.chart);

    mChartView.mChart.mHeader = new ChartView.Header(mChartView);
    mChartView.mChart.mHeader.mTitle = "Velocity vs Grade";

    AxisX axisX;
    axisX = new AxisX(mChartView);
    axisX.mDecimalFormat = new DecimalFormat("#");
    axisX.mNumSteps = 11;
    // The margins are scaled by display density, so they are 20 dp on every screen.
    axisX.mMarginLeft = 20 * mChartView.mDisplayDensity;
    axisX.mMarginRight = 20 * mChartView.mDisplayDensity;
    mChartView.mChart.mAxisX.add(axisX);

    AxisY axisY;
    axisY = new AxisY(mChartView);
    axisY.mNumSteps = 6;
    axisY.mDecimalFormat = new DecimalFormat("#");
    mChartView.mViewMaxRelativeX = 1.f;
    mChartView.mViewMaxRelativeY = 1.25f;
    mChartView.mChart.mAxisY.add(axisY);

    BarTrace trace;
    trace = new BarTrace(mChartView);
    trace.mLinePaint.setColor(0xFF82C269);
    trace.mFillPaint.setColor(0x3082C269);
    trace.mAxisX = axisX;
    trace.mAxisY = axisY;
    mChartView.mChart.mTraces.add(trace);
  }

  public void bind(ArrayList<DbRecord> records)
  {
    //////////////////////////////////////////////////
    // sum up speed per grade bucket (in percent)
    double[] totalSpeed = new double[2 * MaxGrade + 1];
    int[] count = new int[2 * MaxGrade + 1];
    boolean hasRecord = false;
    for (DbRecord record : records)
    {
      if (record.mSpeed == null || record.mGrade == null)
      {
        continue;
      }
      if (record.mPause)
      {
        continue;
      }
      // mGrade is a fraction. For example, 0.034 becomes 3.4 and rounds to 3, which is bucket 13.
      // A grade of -0.105 rounds to -10 because Math.round rounds halves upward, so it is still
      // kept.
      int grade = (int) Math.round(100.0 * record.mGrade);
      // Steeper grades are dropped rather than clamped into the end buckets.
      if (grade < -MaxGrade || grade > MaxGrade)
      {
        continue;
      }
      totalSpeed[grade + MaxGrade] += record.mSpeed;
      ++count[grade + MaxGrade];
      hasRecord = true;
    }

    if (!hasRecord)
    {
      setVisibility(false);
      return;
    }

    ChartView.Trace trace = mChartView.mChart.mTraces.get(0);
    // Every grade gets an X value, even an empty one. Empty buckets keep the array default of 0
    // km/h.
    trace.mDataX = new float[2 * MaxGrade + 1];
    trace.mDataY = new float[2 * MaxGrade + 1];

    //////////////////////////////////////////////////
    // fill average speed per grade (speed vs grade)
    for (int i = 0; i < 2 * MaxGrade + 1; ++i)
    {
      trace.mDataX[i] = i - MaxGrade;
      if (count[i] > 0)
      {
        // convert m/s to km/h
        trace.mDataY[i] = (float) (3.6 * totalSpeed[i] / count[i]);
      }
    }

    trace.mStatsX = new SummaryStatistics(trace.mDataX);
    trace.mStatsY = new SummaryStatistics(trace.mDataY);
    // The Y minimum is pinned to 0 after the statistics are computed, so the bars are measured
    // from zero instead of from the slowest bucket.
    trace.mStatsY.mMinValue = 0.f;

    mChartView.invalidate();
  }
}

/*
 * Draws the current route's altitude profile as one filled line chart, with the route distance
 * scaled by 0.001 on X and altitude on Y. The constructor adds one X axis, one right-aligned Y
 * axis and one white trace to the inherited chart. When the context is a MainActivity, it then
 * loads the route points held by the activity's sensor fusion. While the ghost rider is off,
 * onStart registers the view as a route listener and shows it. Each routeChanged rebuilds the
 * trace arrays and redraws, and onStop unregisters the view again.
 */
package no.fenvavex.android.bikecomputer.ghost;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;

import ds.system.math.SummaryStatistics;

import java.text.DecimalFormat;
import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.RouteListener;
import no.fenvavex.android.bikecomputer.service.RoutePoint;
import no.fenvavex.android.bikecomputer.ui.chart.AxisX;
import no.fenvavex.android.bikecomputer.ui.chart.AxisY;
import no.fenvavex.android.bikecomputer.ui.chart.ChartView;
import no.fenvavex.android.bikecomputer.ui.chart.LineTrace;
import no.fenvavex.android.bikecomputer.ui.views.SensorViewInterface;

public class ElevationView2 extends ChartView
    implements SensorViewInterface, RouteListener {

  public float mMinAltitude;
  public float mMaxAltitude;
  public float mMinDistance;
  public float mMaxDistance;

  private final MainActivity mActivity;
  private final AxisX mAxisX;
  private final AxisY mAxisY;
  private final LineTrace mTrace;

  private boolean mIsEnabled = false;


  public ElevationView2(Context context) {
    this(context, null);
  }

  public ElevationView2(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ElevationView2(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public ElevationView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    // Any other kind of context leaves this null, and the constructor then skips loading route
    // points.
    mActivity = (context instanceof MainActivity) ? (MainActivity) context : null;

    mAxisX = new AxisX(this);
    mAxisX.mDecimalFormat = new DecimalFormat("#.##");
    mChart.mAxisX.add(mAxisX);

    mAxisY = new AxisY(this);
    mAxisY.mAlignLeft = false;
    mAxisY.mNumSteps = 6;
    mAxisY.mDecimalFormat = new DecimalFormat("#");
    mViewMaxRelativeY = 1.25f;
    mChart.mAxisY.add(mAxisY);

    mTrace = new LineTrace(this);
    mTrace.mLinePaint.setColor(Color.WHITE);
    // ARGB white with alpha 0x30 out of 0xFF, so the area under the line is filled translucently
    // while the line itself stays opaque.
    mTrace.mFillPaint.setColor(0x30FFFFFF);
    // The trace is tied to this view's own axes, so its data is laid out against them rather than
    // against any other axis in the chart.
    mTrace.mAxisX = mAxisX;
    mTrace.mAxisY = mAxisY;
    mChart.mTraces.add(mTrace);


    if (mActivity != null) {
      bind(mActivity.mSensorFusion.mRouteModel.mRoutePoints);
    }
  }

  @Override
  public void onCreateView(Bundle savedInstanceState) {
    super.onCreateView(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onStart() {
    // The listener is added only while the ghost rider is off, and in that case the view is hidden
    // with GONE; onStop removes the listener in both cases.
    if (!mActivity.mGhostRider.mIsEnabled) {
      mActivity.mSensorFusion.addRouteListener(this);
    }
    setVisibility(mActivity.mGhostRider.mIsEnabled ? GONE : VISIBLE);
  }

  @Override
  public void onStop() {
    mActivity.mSensorFusion.removeRouteListener(this);
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public void onLowMemory() {
  }


  /**
   * Rebuilds the trace from the route points: X is each point's distance times 0.001, so 2500
   * becomes 2.5, and Y is the altitude unchanged.
   */
  private void bind(ArrayList<RoutePoint> points) {

    int n = points.size();

    // TODO reuse existing arrays if possible
    mTrace.mDataX = new float[n];
    mTrace.mDataY = new float[n];

    for (int i = 0; i < n; ++ i) {
      RoutePoint point = points.get(i);
      mTrace.mDataX[i] = (float) (0.001 * point.mDistance);
      mTrace.mDataY[i] = (float) point.mAltitude;
    }

    // An empty route leaves zero-length arrays and returns before any statistics are built.
    if (n == 0) {
      mIsEnabled = false;
      return;
    }

    mTrace.mStatsX = new SummaryStatistics(mTrace.mDataX);
    mTrace.mStatsY = new SummaryStatistics(mTrace.mDataY);

    // the distance axis always starts at zero
    mTrace.mStatsX.mMinValue = 0;

    // The X span runs from zero up to the largest scaled distance, so a route whose last point is
    // at 800 (0.8 after scaling) gives a span below 1 and clears the enabled flag.
    if (mTrace.mStatsX.mMaxValue - mTrace.mStatsX.mMinValue < 1) {
      mIsEnabled = false;
    }
  }

  @Override
  public void routeChanged() {
    // The route is reread from the activity's route model on every change, then invalidate
    // schedules a redraw with the new arrays.
    bind(mActivity.mSensorFusion.mRouteModel.mRoutePoints);
    invalidate();
  }


}

/*
 * Draws a ghost training's elevation profile as a filled line chart, with distance across and
 * altitude up, and places markers at the ghost's and the user's current positions. One finger pans
 * it along the distance axis and two fingers zoom it. processRecords copies the ghost records into
 * parallel float buffers and sets the full and initial viewing ranges. The ghost callbacks move
 * the markers and, after three seconds without touch, recentre the view on the user; touch
 * handlers change the viewing distance range, and onDraw maps both ranges to pixels. Each change
 * to the viewing distances is followed by recomputing the matching buffer indices with
 * findNearestRecordByDistance.
 */
package no.fenvavex.android.bikecomputer.ghost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ds.system.math.Color;
import ds.system.math.MathTools;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.ui.views.SensorViewInterface;

public class GhostElevationView extends View implements SensorViewInterface, GhostListener {

  /**
   * Smallest altitude span processRecords will show; a flatter profile gets a fixed span of 10
   * around its lowest altitude.
   */
  private static final float MIN_ALTITUDE_SPAN = 10.f;
  private static final int[] mAxisYSteps = new int[] { 5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000, 10000 };

  // This view might not be attached to an activity.
  private final MainActivity mActivity;

  /**
   * Parallel arrays filled by processRecords, where index i holds the distance and altitude of
   * record i; distances must be ascending for the binary search in findNearestRecordByDistance.
   */
  public float[] mDistanceBuffer;
  public float[] mAltitudeBuffer;

  // Max span of altitudes
  public float mMinAltitude, mMaxAltitude;
  // Max span of distances
  public float mMinDistance, mMaxDistance;
  // User data
  public float mUserAltitude;
  // Ghost data
  public float mGhostDistance, mGhostAltitude;

  // Viewing range distances
  private float mViewMinDistance, mViewMaxDistance;
  // Viewing range altitudes
  private float mViewMinAltitude, mViewMaxAltitude;
  // Length in pixels of one density independent pixel
  private final float mDisplayDensity;

  // Event time (uptime based) of the last touch event on this view.
  private long mLastTouchEvent = 0;

  private final Path mAltitudeLinePath = new Path();
  private final Path mAltitudeFillPath = new Path();
  private final Path mAxisXPath = new Path();

  private final Paint mAltitudeFillPaint;
  private final Paint mAltitudeLinePaint;
  private final Paint mBackgroundPaint;
  private final Paint mAxisPaint;
  private final Paint mAxisTextPaint;

  private final Paint mAxisYTextPaint;

  // Indices into the altitude/distance buffers that define
  // the current viewing range limits.
  private int mViewMinIndex, mViewMaxIndex;

  /**
   * Negative means no user position has arrived yet, so drawUserMarker draws nothing.
   */
  public float mUserDistance = -1.f;

  // True while the ghost is enabled and there is profile data to show.
  private boolean mIsEnabled = false;

  /**
   * Begin points anchor a gesture and end points hold the latest finger positions; scrolling and
   * zooming are computed from anchor to current, not step by step.
   */
  private final PointF mPointer0Begin = new PointF();
  private final PointF mPointer0End = new PointF();
  private final PointF mPointer1Begin = new PointF();
  private final PointF mPointer1End = new PointF();

  /**
   * End colours of the x-axis gradient, blended by how far along the whole route each axis segment
   * starts.
   */
  private Color mAxisXColor0 = Color.argb_8888(0xff3333ff);
  private Color mAxisXColor1 = Color.argb_8888(0xffddddff);

  private final Rect mTempBounds = new Rect();

  /**
   * Viewing range captured at the gesture anchor, so each move recomputes the range from this
   * fixed base.
   */
  private float mViewMaxDistanceAtGesture;
  private float mViewMinDistanceAtGesture;

  private final Drawable mGhostDrawable;
  private final Drawable mLocationDrawable;
  /**
   * About 120 dp worth of samples, e.g. 240 at density 2; longer visible stretches are downsampled
   * to this count before drawing.
   */
  private final int mMaxSamples;
  /**
   * Scratch buffers allocated once at mMaxSamples, so drawing does not allocate for the
   * downsampled profile.
   */
  public final float[] mDistanceBuffer2;
  public final float[] mAltitudeBuffer2;
  /**
   * Training whose records are loaded; onGhostEnabled compares it to skip reprocessing the same
   * training.
   */
  private long mTrainingId;

  public GhostElevationView(Context context) {
    this(context, null);
  }

  public GhostElevationView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GhostElevationView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public GhostElevationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    this.mActivity = context instanceof MainActivity ? (MainActivity) context : null;

    // Both flags must be set for onSaveInstanceState and onCreateView to be reached through the
    // framework's state saving.
    setSaveEnabled(true);
    setSaveFromParentEnabled(true);

    mDisplayDensity = getResources().getDisplayMetrics().density;

    mAltitudeFillPaint = new Paint();
    mAltitudeFillPaint.setColor(0xff000000);
    mAltitudeFillPaint.setStyle(Paint.Style.FILL);

    mAltitudeLinePaint = new Paint();
    mAltitudeLinePaint.setColor(0xffffffff);
    mAltitudeLinePaint.setStrokeWidth(2f * mDisplayDensity);
    mAltitudeLinePaint.setAntiAlias(true);
    mAltitudeLinePaint.setStyle(Paint.Style.STROKE);

    mBackgroundPaint = new Paint();

    mAxisPaint = new Paint();
    mAxisPaint.setColor(0xff8888ff);
    mAxisPaint.setStrokeWidth(2f * mDisplayDensity);
    mAxisPaint.setStyle(Paint.Style.STROKE);
    mAxisTextPaint = new Paint();
    mAxisTextPaint.setTextAlign(Paint.Align.CENTER);
    mAxisTextPaint.setTextSize(10.f * mDisplayDensity);
    mAxisTextPaint.setColor(0xffffffff);

    mAxisYTextPaint = new Paint();
    mAxisYTextPaint.setTextAlign(Paint.Align.RIGHT);
    mAxisYTextPaint.setTextSize(10.f * mDisplayDensity);
    mAxisYTextPaint.setColor(0xffffffff);

    mGhostDrawable = context.getResources().getDrawable(R.drawable.ghost_marker, context.getTheme());
    mLocationDrawable = context.getResources().getDrawable(R.drawable.location_marker, context.getTheme());

    // Scaling by density keeps the sample count roughly proportional to the view's physical size
    // rather than its pixel count.
    mMaxSamples = Math.round(120 * mDisplayDensity);
    mDistanceBuffer2 = new float[mMaxSamples];
    mAltitudeBuffer2 = new float[mMaxSamples];

    // isInEditMode is true in the layout editor, where no ghost data exists, so loading is skipped
    // there.
    if (false == isInEditMode()) {
      MyLog.d("GhostElevationView.MaxSamples = " + mMaxSamples);
      // Loads the current ghost at construction so the profile is ready before any listener
      // callback; mIsEnabled stays false until onGhostEnabled.
      if (mActivity.mGhostRider.mIsEnabled) {
        processRecords(mActivity.mGhostRider.mGhostRecords);
        mTrainingId = mActivity.mGhostRider.mTrainingId;
      }
    }
  }

  /**
   * Restores the viewing range from saved state.
   */
  @Override
  public void onCreateView(Bundle savedInstanceState) {
    // Views without an id (-1) have no stable key and are neither saved nor restored.
    if (null == savedInstanceState || -1 == getId())
      return;
    // The view's resource name goes into each key so several instances in one bundle don't
    // overwrite each other; the stored values are the defaults when a key is absent.
    String viewId = getResources().getResourceName(getId());
    mViewMinDistance = savedInstanceState.getFloat("ghostElevationView." + viewId + ".viewMinDistance", mViewMinDistance);
    mViewMaxDistance = savedInstanceState.getFloat("ghostElevationView." + viewId + ".viewMaxDistance", mViewMaxDistance);
    mViewMinAltitude = savedInstanceState.getFloat("ghostElevationView." + viewId + ".viewMinAltitude", mViewMinAltitude);
    mViewMaxAltitude = savedInstanceState.getFloat("ghostElevationView." + viewId + ".viewMaxAltitude", mViewMaxAltitude);
    // Indices are not saved, so they are rebuilt from the restored distances.
    mViewMinIndex = findNearestRecordByDistance(mViewMinDistance);
    mViewMaxIndex = findNearestRecordByDistance(mViewMaxDistance);
  }

  /**
   * Saves the viewing range.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    if (-1 == getId())
      return;
    String viewId = getResources().getResourceName(getId());
    savedInstanceState.putFloat("ghostElevationView." + viewId + ".viewMinDistance", mViewMinDistance);
    savedInstanceState.putFloat("ghostElevationView." + viewId + ".viewMaxDistance", mViewMaxDistance);
    savedInstanceState.putFloat("ghostElevationView." + viewId + ".viewMinAltitude", mViewMinAltitude);
    savedInstanceState.putFloat("ghostElevationView." + viewId + ".viewMaxAltitude", mViewMaxAltitude);
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onStart() {
    // Listens for ghost updates only while a ghost is enabled; otherwise the view is removed from
    // layout with GONE.
    if (mActivity.mGhostRider.mIsEnabled) {
      mActivity.mGhostRider.addGhostListener(this);
    }
    setVisibility(mActivity.mGhostRider.mIsEnabled ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onStop() {
    // Removed unconditionally, covering the case where onStart registered it.
    mActivity.mGhostRider.removeGhostListener(this);
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public void onLowMemory() {
  }

  @Override
  public void onGhostEnabled(boolean isEnabled) {
    // Set before processRecords because processRecords may reset it to false for a profile too
    // flat or short to draw.
    mIsEnabled = isEnabled;
    // A new training id means new records; the same training re-enabled skips reprocessing and
    // only repeats the span check processRecords would have made.
    if (isEnabled && mActivity.mGhostRider.mTrainingId != mTrainingId) {
      processRecords(mActivity.mGhostRider.mGhostRecords);
      mTrainingId = mActivity.mGhostRider.mTrainingId;
    } else if (isEnabled && (mMaxDistance - mMinDistance < 1f || mMaxAltitude - mMinAltitude < 1f)) {
      mIsEnabled = false;
    }
    invalidate();
  }

  @Override
  public void onGhostPosition(GhostRecord ghostRecord) {
    mGhostDistance = (float) ghostRecord.mDistance;
    mGhostAltitude = (float) ghostRecord.mAltitude;
    invalidate();
  }

  @Override
  public void onUserPosition(GhostRecord record) {
    mUserDistance = (float) record.mDistance;
    mUserAltitude = (float) record.mAltitude;
    // Auto-follow is paused for 3000 ms after the last touch so it does not fight the user's
    // panning; mLastTouchEvent uses the same uptime clock.
    if (SystemClock.uptimeMillis() - mLastTouchEvent > 3000) {
      scrollToTarget(mUserDistance);
    }
    invalidate();

  }

  /**
   * Keeps the current visible width and places the target a quarter of the way in from the left,
   * then shifts the window back inside the route. Example: view 0..1000 m and target 2000 m give
   * 1750..2750; with mMaxDistance 2500 the right border of 250 shifts it to 1500..2500. The right
   * shift is applied last, so it wins when the window is wider than the route.
   */
  private void scrollToTarget(float distance) {
    float dDistance = mViewMaxDistance - mViewMinDistance;
    mViewMinDistance = distance - .25f * dDistance;
    mViewMaxDistance = distance + .75f * dDistance;
    float leftBorder = mMinDistance - mViewMinDistance;
    if (leftBorder > 0) {
      mViewMinDistance += leftBorder;
      mViewMaxDistance += leftBorder;
    }
    float rightBorder = mViewMaxDistance - mMaxDistance;
    if (rightBorder > 0) {
      mViewMinDistance -= rightBorder;
      mViewMaxDistance -= rightBorder;
    }
    mViewMinIndex = findNearestRecordByDistance(mViewMinDistance);
    mViewMaxIndex = findNearestRecordByDistance(mViewMaxDistance);
  }

  @Override
  public void onGhostInRange(double euclidianDistance, long absoluteBehind, long relativeBehind, long finishTime) {
  }

  @Override
  public void onGhostOutOfRange(double euclidianDistance) {
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (false == mIsEnabled)
      return false;
    // Stops a scrolling parent from taking the gesture once this view has started handling it.
    getParent().requestDisallowInterceptTouchEvent(true);
    int pointerIndex = event.getActionIndex();
    event.getPointerId(pointerIndex);
    int action = event.getActionMasked();
    int pointerCount = event.getPointerCount();
    // Used by onUserPosition to pause auto-follow while the user is interacting.
    mLastTouchEvent = event.getEventTime();
    switch (action) {
    case MotionEvent.ACTION_DOWN:
      mPointer0Begin.x = event.getX(0);
      mPointer0Begin.y = event.getY(0);
      // A new gesture starts from the current range; later moves are measured from this anchor.
      mViewMinDistanceAtGesture = mViewMinDistance;
      mViewMaxDistanceAtGesture = mViewMaxDistance;
      break;
    case MotionEvent.ACTION_MOVE:
      if (pointerCount == 1) {
        mPointer0End.x = event.getX(0);
        mPointer0End.y = event.getY(0);
        scrollByDistance();
      } else if (pointerCount == 2) {
        mPointer0End.x = event.getX(0);
        mPointer0End.y = event.getY(0);
        mPointer1End.x = event.getX(1);
        mPointer1End.y = event.getY(1);
        zoomAndPanByDistance();
      }
      break;
    // A second finger resets both anchors and the base range so the pinch starts from the current
    // view.
    case MotionEvent.ACTION_POINTER_DOWN:
      if (pointerCount == 2) {
        mPointer0Begin.x = event.getX(0);
        mPointer0Begin.y = event.getY(0);
        mPointer1Begin.x = event.getX(1);
        mPointer1Begin.y = event.getY(1);
        mViewMinDistanceAtGesture = mViewMinDistance;
        mViewMaxDistanceAtGesture = mViewMaxDistance;
      }
      break;
    // pointerCount still includes the lifting finger, so 2 means one finger remains; that finger
    // becomes the new single-finger anchor and the base range is reset, so panning continues
    // without a jump.
    case MotionEvent.ACTION_POINTER_UP:
      if (pointerCount == 2) {
        if (pointerIndex == 0) {
          mPointer0Begin.x = event.getX(1);
          mPointer0Begin.y = event.getY(1);
        } else {
          mPointer0Begin.x = event.getX(0);
          mPointer0Begin.y = event.getY(0);
        }
        mViewMinDistanceAtGesture = mViewMinDistance;
        mViewMaxDistanceAtGesture = mViewMaxDistance;
      }
    }
    invalidate();
    return true;
  }

  /**
   * Converts the horizontal drag since the anchor into a fraction of the view width and shifts the
   * base range by that fraction of its span. Example: width 500 px, drag from 300 to 200 px, span
   * 1000 m gives dx 0.2 and a shift of +200 m, so dragging left shows farther distances.
   */
  private void scrollByDistance() {
    float dx = (mPointer0Begin.x - mPointer0End.x) / getWidth();
    float dDistance = dx * (mViewMaxDistanceAtGesture - mViewMinDistanceAtGesture);
    mViewMinDistance = mViewMinDistanceAtGesture + dDistance;
    mViewMaxDistance = mViewMaxDistanceAtGesture + dDistance;
    boolean slide = false;
    if (mViewMinDistance < mMinDistance) {
      dx = mMinDistance - mViewMinDistance;
      mViewMinDistance += dx;
      mViewMaxDistance += dx;
      slide = true;
    }
    if (mViewMaxDistance > mMaxDistance) {
      dx = mMaxDistance - mViewMaxDistance;
      mViewMinDistance += dx;
      mViewMaxDistance += dx;
      slide = true;
    }
    // After clamping, the anchor moves to the current finger so that dragging back responds at
    // once instead of first having to undo the overshoot.
    if (slide) {
      mPointer0Begin.x = mPointer0End.x;
      mViewMinDistanceAtGesture = mViewMinDistance;
      mViewMaxDistanceAtGesture = mViewMaxDistance;
    }
    mViewMinIndex = findNearestRecordByDistance(mViewMinDistance);
    mViewMaxIndex = findNearestRecordByDistance(mViewMaxDistance);
  }

  /**
   * x0 and x1 are the route distances under the two fingers at the anchor; s is the new span that
   * keeps them under the fingers' current positions. Example: width 1000, base 0..1000 m, fingers
   * from 200 and 400 to 100 and 500 px give x0 200, x1 400, s 500, so the view becomes 150..650
   * and 400 m lands at 500 px.
   */
  private void zoomAndPanByDistance() {
    float x0 = mViewMinDistanceAtGesture + (mPointer0Begin.x / getWidth()) * (mViewMaxDistanceAtGesture - mViewMinDistanceAtGesture);
    float x1 = mViewMinDistanceAtGesture + (mPointer1Begin.x / getWidth()) * (mViewMaxDistanceAtGesture - mViewMinDistanceAtGesture);
    float x0b = mViewMinDistance;
    float x1b = mViewMaxDistance;
    float s = (x1 - x0) * getWidth() / (mPointer1End.x - mPointer0End.x);
    mViewMinDistance = x0 - (mPointer0End.x / getWidth()) * s;
    mViewMaxDistance = x0 + (1.f - mPointer0End.x / getWidth()) * s;
    float dx;
    boolean slide = false;
    if (mViewMinDistance < mMinDistance) {
      dx = mMinDistance - mViewMinDistance;
      mViewMinDistance += dx;
      mViewMaxDistance += dx;
      slide = true;
    }
    if (mViewMaxDistance > mMaxDistance) {
      dx = mMaxDistance - mViewMaxDistance;
      mViewMinDistance += dx;
      mViewMaxDistance += dx;
      slide = true;
    }
    // When the zoomed span is wider than the whole route, shifting cannot fit it, so any edge
    // still outside falls back to its value before this move.
    if (mViewMinDistance < mMinDistance) {
      mViewMinDistance = x0b;
    }
    if (mViewMaxDistance > mMaxDistance) {
      mViewMaxDistance = x1b;
    }
    if (slide) {
      mPointer0Begin.x = mPointer0End.x;
      mPointer1Begin.x = mPointer1End.x;
      mViewMinDistanceAtGesture = mViewMinDistance;
      mViewMaxDistanceAtGesture = mViewMaxDistance;
    }
    mViewMinIndex = findNearestRecordByDistance(mViewMinDistance);
    mViewMaxIndex = findNearestRecordByDistance(mViewMaxDistance);
  }

  @Override
  public void onDraw(Canvas canvas) {
    int w = getWidth(), h = getHeight();
    // Reserves a 32 dp strip on the right for the altitude axis and 20 dp at the bottom for the
    // distance axis; w2 by h2 is the plot area.
    float w2 = w - 32 * mDisplayDensity;
    float h2 = h - 20 * mDisplayDensity;
    if (mIsEnabled) {
      canvas.save();
      canvas.clipRect(0, 0, w2, h2);
      drawBackground(canvas, w2, h2);
      drawGhostElevation(canvas, w2, h2);
      canvas.restore();
      canvas.save();
      // Each axis is drawn in its own translated, clipped strip, so the axis methods use
      // coordinates local to that strip.
      canvas.translate(0, h2);
      canvas.clipRect(0, 0, w2, h - h2);
      drawAxisX(canvas, w2, h2);
      canvas.restore();
      canvas.save();
      canvas.translate(w2, 0);
      canvas.clipRect(0, 0, w - w2, h);
      drawAxisY(canvas, w - w2, h2);
      canvas.restore();
      // Markers are drawn after the clips are restored, so a marker near the plot edge can extend
      // over the axis strips.
      drawGhostMarker(canvas, w2, h2);
      drawUserMarker(canvas, w2, h2);
    } else {
      canvas.drawColor(0xff330033);
    }
  }

  private void drawGhostMarker(Canvas canvas, float w, float h) {
    float dx = mViewMaxDistance - mViewMinDistance;
    float dy = mViewMaxAltitude - mViewMinAltitude;
    // Maps distance linearly onto 0..w and altitude onto h..0, since canvas y grows downward; the
    // marker is a 12 dp square centred on that point.
    float x = Math.round(w * (mGhostDistance - mViewMinDistance) / dx);
    float y = h - Math.round(h * (mGhostAltitude - mViewMinAltitude) / dy);
    float dw2 = 6 * mDisplayDensity;
    float dh2 = 6 * mDisplayDensity;
    mGhostDrawable.setBounds(Math.round(x - dw2), Math.round(y - dh2), Math.round(x + dw2), Math.round(y + dh2));
    mGhostDrawable.draw(canvas);
  }

  private void drawUserMarker(Canvas canvas, float w, float h) {
    if (mUserDistance >= 0.f) {
      float dx = mViewMaxDistance - mViewMinDistance;
      float dy = mViewMaxAltitude - mViewMinAltitude;
      float x = Math.round(w * (mUserDistance - mViewMinDistance) / dx);
      float y = h - Math.round(h * (mUserAltitude - mViewMinAltitude) / dy);
      float dw2 = 6 * mDisplayDensity;
      float dh2 = 6 * mDisplayDensity;
      mLocationDrawable.setBounds(Math.round(x - dw2), Math.round(y - dh2), Math.round(x + dw2), Math.round(y + dh2));
      mLocationDrawable.draw(canvas);
    }
  }

  private void drawBackground(Canvas canvas, float w, float h) {
    canvas.drawColor(0xff330033);
  }

  /**
   * Draws one sample beyond each end of the visible index range so the line reaches the plot
   * edges. mViewMaxIndex + 1 is an exclusive end, capped at the buffer length.
   */
  private void drawGhostElevation(Canvas canvas, float w, float h) {
    float scaleY = h / (mViewMaxAltitude - mViewMinAltitude);
    float scaleX = w / (mViewMaxDistance - mViewMinDistance);
    // The fill outline starts at the bottom-left corner, follows the profile and ends at the
    // bottom-right, so filling it shades the area under the line.
    mAltitudeFillPath.moveTo(0, h);
    int first = mViewMinIndex - 1;
    if (first < 0)
      first = mViewMinIndex;
    int last = mViewMaxIndex + 1;
    if (last >= mDistanceBuffer.length)
      last = mDistanceBuffer.length;
    float[] xbuf = mDistanceBuffer;
    float[] ybuf = mAltitudeBuffer;
    int n = last - first;
    // When the visible stretch has more than mMaxSamples points, both arrays are downsampled into
    // the scratch buffers and the loop then runs over those from index 0.
    if (n > mMaxSamples) {
      xbuf = MathTools.downsample(mDistanceBuffer, first, n, mDistanceBuffer2, 0, mMaxSamples);
      ybuf = MathTools.downsample(mAltitudeBuffer, first, n, mAltitudeBuffer2, 0, mMaxSamples);
      first = 0;
      last = mMaxSamples;
    }

    for (int i = first; i < last; i++) {
      float x = (xbuf[i] - mViewMinDistance) * scaleX;
      float y = (ybuf[i] - mViewMinAltitude) * scaleY;
      y = h - y;
      if (i == first)
        mAltitudeLinePath.moveTo(x, y);
      else
        mAltitudeLinePath.lineTo(x, y);
      mAltitudeFillPath.lineTo(x, y);
    }

    mAltitudeFillPath.lineTo(w, h);

    // A vertical gradient from light grey at the top to near black at the bottom, built each draw
    // because h can change.
    mBackgroundPaint.setShader(new LinearGradient(0.f, 0.f, 0f, h - 1, 0xffa0a0a0, 0xff101010, Shader.TileMode.CLAMP));
    canvas.drawPath(mAltitudeFillPath, mBackgroundPaint);
    canvas.drawPath(mAltitudeLinePath, mAltitudeLinePaint);

    // Both paths are fields reused every frame, so they are emptied after drawing; otherwise each
    // frame would add to the previous profile.
    mAltitudeLinePath.rewind();
    mAltitudeFillPath.rewind();
  }

  private void drawAxisX(Canvas canvas, float w, float h) {
    // Y is the axis line's offset in pixels from the top of the bottom strip.
    float Y = mDisplayDensity * 2; // Value in pixels on axis
    int d0 = (int) (mMinDistance * 0.001f); // Lower limit in kilometers
    int d1 = (int) (mMaxDistance * 0.001f) + 1; // Upper limit in kilometers
    // Distance step in kilometers
    int ds = 1;
    float dvd = (mViewMaxDistance - mViewMinDistance) * 0.001f;
    // Doubles the kilometre step until at most 8 steps span the visible range. Example: 30 km
    // visible goes 1, 2, 4 and stops at 4, since 30 / 4 = 7.5.
    while (dvd / ds > 8f) {
      ds += ds;
    }
    // Rounds the first tick down to a multiple of the step so labels fall on round values such as
    // 0, 4, 8.
    d0 = (d0 / ds) * ds; // Make d0 a multiple of ds
    // Draw axis with ticks every ds kilometers, but only for
    // the ticks that are inside the visible range.
    for (int d = d0; d < d1; d += ds) {
      float X0 = d * 1000 - mViewMinDistance; // Start distance relative to the view
      float X1 = (d + ds) * 1000 - mViewMinDistance; // End distance relative to the view
      float u0 = w * X0 / (mViewMaxDistance - mViewMinDistance); // Start in pixels
      float u1 = w * X1 / (mViewMaxDistance - mViewMinDistance); // End in pixels
      // Calculate color from start distance
      float t = (d * 1000 - mMinDistance) / (mMaxDistance - mMinDistance);
      int color = Color.blend(mAxisXColor0, mAxisXColor1, t).toARGB();
      // A segment is drawn if its start or end lies within the strip, or if it spans the whole
      // width; segments fully off-screen are skipped.
      if ((u0 >= 0.f && u0 <= w) || (u1 >= 0.f && u1 <= w) || (u0 < 0 && u1 > w)) {
        float um = .5f * (u0 + u1);
        // Draw tick.
        mAxisPaint.setColor(color);
        mAxisXPath.rewind();
        // Each segment is a horizontal line with a 3.5 dp tick at its midpoint and a 5 dp tick at
        // its end, labelled at its start with the start kilometre.
        mAxisXPath.moveTo(u0, Y);
        mAxisXPath.lineTo(um, Y);
        mAxisXPath.lineTo(um, Y + 3.5f * mDisplayDensity);
        mAxisXPath.moveTo(um, Y);
        mAxisXPath.lineTo(u1, Y);
        mAxisXPath.lineTo(u1, Y + 5f * mDisplayDensity);
        canvas.drawPath(mAxisXPath, mAxisPaint);
        canvas.drawText(Integer.toString(d), u0, Y + 15f * mDisplayDensity, mAxisTextPaint);
      }
    }
  }

  /**
   * Draws the vertical axis line, then splits the route's full altitude range into thirds and
   * draws four segments whose labels run from the minimum to the maximum. Example: min 100 and max
   * 190 give da 30 and labels 100, 130, 160, 190.
   */
  private void drawAxisY(Canvas canvas, float w, float h) {
    float dx = 3.f * mDisplayDensity;
    mAxisXPath.rewind();
    mAxisXPath.moveTo(dx, canvas.getHeight());
    mAxisXPath.lineTo(dx, h);
    canvas.drawPath(mAxisXPath, mAxisPaint);
    float a0, a1, u0, u1, um;

    // Uses the route's altitude range rather than the viewing range, so the labels stay fixed
    // while their pixel positions follow the viewing range.
    float da = (mMaxAltitude - mMinAltitude) / 3.f;
    for (int i = 0; i < 4; i++) {
      a0 = mMinAltitude + i * da;
      a1 = a0 + da;
      u0 = h - h * (a0 - mViewMinAltitude) / (mViewMaxAltitude - mViewMinAltitude);
      u1 = h - h * (a1 - mViewMinAltitude) / (mViewMaxAltitude - mViewMinAltitude);
      um = .5f * (u0 + u1);
      mAxisXPath.rewind();
      mAxisXPath.moveTo(dx + 5f * mDisplayDensity, u0);
      mAxisXPath.lineTo(dx, u0);
      mAxisXPath.lineTo(dx, um);
      mAxisXPath.lineTo(dx + 3.5f * mDisplayDensity, um);
      mAxisXPath.moveTo(dx, um);
      mAxisXPath.lineTo(dx, u1);
      canvas.drawPath(mAxisXPath, mAxisPaint);
      String text = Integer.toString(Math.round(a0));
      mAxisYTextPaint.getTextBounds(text, 0, text.length(), mTempBounds);
      // Right-aligned 1 dp from the strip's edge; subtracting the bounds' exact centre Y centres
      // the text vertically on its tick.
      canvas.drawText(text, w - 1f * mDisplayDensity, u0 - mTempBounds.exactCenterY(), mAxisYTextPaint);
    }
  }

  /**
   * Copies the ghost records into the parallel buffers, finds the altitude and distance extremes,
   * and resets the view to the whole route. Empty input leaves the sentinel extremes, so dx is
   * negative and the view stays disabled.
   */
  private void processRecords(ArrayList<GhostRecord> records) {
    int numGhostRecords = records.size();
    mAltitudeBuffer = new float[numGhostRecords];
    mDistanceBuffer = new float[numGhostRecords];
    for (int i = 0; i < numGhostRecords; i++) {
      GhostRecord gr = records.get(i);
      mAltitudeBuffer[i] = (float) gr.mAltitude;
      mDistanceBuffer[i] = (float) gr.mDistance;
    }
    mMinAltitude = Float.MAX_VALUE;
    mMaxAltitude = -Float.MAX_VALUE;
    for (float altitude : mAltitudeBuffer) {
      if (altitude < mMinAltitude)
        mMinAltitude = altitude;
      if (altitude > mMaxAltitude)
        mMaxAltitude = altitude;
    }
    mMinDistance = Float.MAX_VALUE;
    mMaxDistance = -Float.MAX_VALUE;
    for (float distance : mDistanceBuffer) {
      if (distance < mMinDistance)
        mMinDistance = distance;
      if (distance > mMaxDistance)
        mMaxDistance = distance;
    }
    float dx = mMaxDistance - mMinDistance;
    float dy = mMaxAltitude - mMinAltitude;

    // Viewing distance range
    mViewMinDistance = mMinDistance;
    mViewMaxDistance = mMaxDistance;
    // Viewing altitude range
    mViewMinAltitude = mMinAltitude;
    // Adds 10 % of the altitude span above the highest point so the line does not touch the top
    // edge.
    mViewMaxAltitude = mMaxAltitude + .1f * dy;// Add some padding to top
    // Written as a negated >= so that any value failing the comparison also takes the minimum
    // span.
    if (false == (dy >= MIN_ALTITUDE_SPAN)) {
      // set a minimum viewing span
      mViewMinAltitude = mMinAltitude - 5.f;
      mViewMaxAltitude = mMinAltitude + 5.f;
    }
    // Viewing index
    mViewMinIndex = findNearestRecordByDistance(mViewMinDistance);
    mViewMaxIndex = findNearestRecordByDistance(mViewMaxDistance);

    if (dx < 1f || dy < 1f) {
      // Too little distance or altitude variation to draw a profile
      mIsEnabled = false;
    }
  }

  /**
   * @return Buffer index of the first record beyond the given distance
   */
  private int findNearestRecordByDistance(final float x) {
    if (null == mDistanceBuffer) {
      return 0;
    }
    int n0 = 0;
    int n1 = mDistanceBuffer.length - 1;
    while (n0 != n1) {
      int m = (n0 + n1) >> 1;
      if (mDistanceBuffer[m] > x)
        n1 = m;
      else
        n0 = m + 1;
    }
    return n0;
  }

}

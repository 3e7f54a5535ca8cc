/*
 * Draws a route's altitude-versus-distance profile with a distance axis below and an altitude axis
 * to the right, and lets the user drag with one finger or pinch with two to scroll and zoom along
 * distance. processRecords copies the route points into parallel distance and altitude arrays,
 * finds their full ranges and resets the visible window; routeChanged repeats this on route
 * updates. Touch handlers recompute the distance window from the values captured when the gesture
 * started, clamp it to the route range and map its edges to array indices by binary search. onDraw
 * then renders only those indices, downsampled when there are too many. The window is saved to and
 * restored from a Bundle, and onStart registers for route updates only while the ghost rider is
 * off.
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
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ds.system.math.Color;
import ds.system.math.MathTools;

import java.util.ArrayList;
import java.util.Locale;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.RouteListener;
import no.fenvavex.android.bikecomputer.service.RoutePoint;
import no.fenvavex.android.bikecomputer.ui.views.SensorViewInterface;

/**
 * Outside edit mode the constructor and the lifecycle methods dereference mActivity, so the view
 * must then be created with a MainActivity context.
 */
public class ElevationView extends View implements SensorViewInterface, RouteListener {
    /**
     * Pixels per dp; every stroke width, text size, margin and tick length below is multiplied by
     * it.
     */
    private final float mDisplayDensity;

    private final MainActivity mActivity;
    private final Paint mAltitudeFillPaint;
    private final Paint mAltitudeLinePaint;
    private final Paint mBackgroundPaint;
    private final Paint mAxisPaint;
    private final Paint mAxisTextPaint;
    private final Paint mAxisYTextPaint;

    private long mLastTouchEvent = 0;

    /**
     * Altitude of each route point, index-aligned with mDistanceBuffer; processRecords allocates
     * both arrays again on each call.
     */
    public float[] mAltitudeBuffer;
    /**
     * Distance of each route point; findNearestRecordByDistance binary-searches it, so its results
     * are only meaningful while values are in nondecreasing order.
     */
    public float[] mDistanceBuffer;

    /**
     * Full-route bounds set by processRecords; scrolling and zooming keep the visible distance
     * window inside mMinDistance..mMaxDistance.
     */
    public float mMinDistance;
    public float mMaxDistance;
    public float mMinAltitude;
    public float mMaxAltitude;

    /**
     * Visible window; gestures change only the distance pair, while the altitude pair stays as
     * processRecords or a restored Bundle set it.
     */
    private float mViewMinDistance;
    private float mViewMaxDistance;
    private float mViewMinAltitude;
    private float mViewMaxAltitude;

    /**
     * Array indices for the window edges, recomputed after every change of the distance window so
     * drawElevation can skip points outside it.
     */
    private int mViewMinIndex;
    private int mViewMaxIndex;

    /**
     * Window snapshot taken at gesture start or re-anchor; each move event derives the new window
     * from this and the total pointer movement, so small per-event deltas never accumulate.
     */
    private float mViewMaxDistanceAtGesture;
    private float mViewMinDistanceAtGesture;

    private final Path mAltitudeLinePath = new Path();
    private final Path mAltitudeFillPath = new Path();
    private final Path mAxisXPath = new Path();

    private boolean mIsEnabled = false;

    private final PointF mPointer0Begin = new PointF();
    private final PointF mPointer0End = new PointF();
    private final PointF mPointer1Begin = new PointF();
    private final PointF mPointer1End = new PointF();
    private final Color mAxisXColor0 = Color.argb_8888(0xff5555ff);
    private final Color mAxisXColor1 = Color.argb_8888(0xffbbbbff);
    private final Rect mTempBounds = new Rect();
    /**
     * Cap on plotted points, 120 per dp of density: at density 3 it is 360.
     */
    private final int mMaxSamples;
    /**
     * Scratch arrays that receive downsampled data in drawElevation, allocated once so drawing
     * does not allocate per frame.
     */
    public final float[] mDistanceBuffer2;
    public final float[] mAltitudeBuffer2;

    // Candidate tick steps for the distance axis, in units of 100 m
    private static final int[] mAxisSteps = new int[]{1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000};

    public ElevationView(final Context context) {
        this(context, null);
    }

    public ElevationView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ElevationView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ElevationView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Null when the context is not a MainActivity.
        mActivity = context instanceof MainActivity ? (MainActivity)context : null;

        setSaveEnabled(true);
        setSaveFromParentEnabled(true);

        mDisplayDensity = getResources().getDisplayMetrics().density;

        mAltitudeFillPaint = new Paint();
        mAltitudeFillPaint.setColor(0xff000000);
        mAltitudeFillPaint.setStyle(Paint.Style.FILL);

        mAltitudeLinePaint = new Paint();
        mAltitudeLinePaint.setColor(0xffffffff);
        mAltitudeLinePaint.setStrokeWidth(mDisplayDensity * 2);
        mAltitudeLinePaint.setAntiAlias(true);
        mAltitudeLinePaint.setStyle(Paint.Style.STROKE);

        mBackgroundPaint = new Paint();

        mAxisPaint = new Paint();
        mAxisPaint.setStrokeWidth(mDisplayDensity * 2);
        mAxisPaint.setStyle(Paint.Style.STROKE);

        mAxisTextPaint = new Paint();
        mAxisTextPaint.setTextAlign(Paint.Align.CENTER);
        final float textSize = 10 * mDisplayDensity;
        mAxisTextPaint.setTextSize(textSize);
        mAxisTextPaint.setColor(0xffffffff);

        mAxisYTextPaint = new Paint();
        mAxisYTextPaint.setTextAlign(Paint.Align.RIGHT);
        mAxisYTextPaint.setTextSize(textSize);
        mAxisYTextPaint.setColor(0xffffffff);

        mMaxSamples = Math.round(120 * mDisplayDensity);
        mDistanceBuffer2 = new float[mMaxSamples];
        mAltitudeBuffer2 = new float[mMaxSamples];


        // isInEditMode is true in the layout preview, where no activity model exists, so route
        // data is loaded only at runtime.
        if (!isInEditMode()) {
            MyLog.d("ElevationView.MaxSamples = " + mMaxSamples);
            processRecords(mActivity.mSensorFusion.mRouteModel.mRoutePoints);
        }
    }


    /**
     * Restores the window written by onSaveInstanceState; missing keys keep the current values,
     * and indices are recomputed because they are not stored.
     */
    @Override
    public void onCreateView(final Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            return;
        }

        // getResourceName needs a real id, so views without one (View.NO_ID is -1) neither save
        // nor restore; the name in each key keeps several instances apart.
        if (getId() == -1) {
            return;
        }

        final String viewId = getResources().getResourceName(getId());

        mViewMinDistance = savedInstanceState.getFloat("elevationView." + viewId + ".viewMinDistance", mViewMinDistance);
        mViewMaxDistance = savedInstanceState.getFloat("elevationView." + viewId + ".viewMaxDistance", mViewMaxDistance);
        mViewMinAltitude = savedInstanceState.getFloat("elevationView." + viewId + ".viewMinAltitude", mViewMinAltitude);
        mViewMaxAltitude = savedInstanceState.getFloat("elevationView." + viewId + ".viewMaxAltitude", mViewMaxAltitude);

        mViewMinIndex = findNearestRecordByDistance(mViewMinDistance);
        mViewMaxIndex = findNearestRecordByDistance(mViewMaxDistance);
    }


    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {

        if (getId() == -1) {
            return;
        }

        final String viewId = getResources().getResourceName(getId());

        savedInstanceState.putFloat("elevationView." + viewId + ".viewMinDistance", mViewMinDistance);
        savedInstanceState.putFloat("elevationView." + viewId + ".viewMaxDistance", mViewMaxDistance);
        savedInstanceState.putFloat("elevationView." + viewId + ".viewMinAltitude", mViewMinAltitude);
        savedInstanceState.putFloat("elevationView." + viewId + ".viewMaxAltitude", mViewMaxAltitude);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onLowMemory() {

    }


    /**
     * onStop removes the listener without checking, which covers both branches here.
     */
    @Override
    public void onStart() {
        // No route updates while the ghost rider is enabled.
        if (!mActivity.mGhostRider.mIsEnabled) {
            mActivity.mSensorFusion.addRouteListener(this);
        }
        // Hide the view while the ghost rider is enabled.
        setVisibility(mActivity.mGhostRider.mIsEnabled ? GONE : VISIBLE);
    }


    @Override
    public void onStop() {
        mActivity.mSensorFusion.removeRouteListener(this);
    }


    /**
     * Keeps the window width and puts targetDistance a quarter of the way in from the left, then
     * shifts the window back inside the route. Example: window 0..1000, target 2000, route 0..2200
     * gives 1750..2750, which exceeds the end by 550, so it becomes 1200..2200.
     */
    private void scrollToTarget(final float targetDistance) {
        final float viewDistance = (mViewMaxDistance - mViewMinDistance);
        mViewMinDistance = targetDistance - 0.25f * viewDistance;
        mViewMaxDistance = targetDistance + 0.75f * viewDistance;

        float dDistance;

        dDistance = mMinDistance - mViewMinDistance;
        if (dDistance > 0) {
            mViewMinDistance += dDistance;
            mViewMaxDistance += dDistance;
        }

        dDistance = mViewMaxDistance - mMaxDistance;
        if (dDistance > 0) {
            mViewMinDistance -= dDistance;
            mViewMaxDistance -= dDistance;
        }

        mViewMinIndex = findNearestRecordByDistance(mViewMinDistance);
        mViewMaxIndex = findNearestRecordByDistance(mViewMaxDistance);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Returning false while disabled lets the event go to other handlers; an empty or too-flat
        // route sets mIsEnabled false.
        if (!mIsEnabled) {
            return false;
        }

        // Stops scrolling parents from intercepting the drag or pinch once this view has accepted
        // it.
        getParent().requestDisallowInterceptTouchEvent(true);

        final int index = event.getActionIndex();

        event.getPointerId(index);
        final int action = event.getActionMasked();
        final int pointerCount = event.getPointerCount();
        mLastTouchEvent = event.getEventTime();

        switch (action) {
            // A one-finger gesture starts: remember the touch point and the window it will be
            // measured against.
            case MotionEvent.ACTION_DOWN:
                mPointer0Begin.x = event.getX(0);
                mPointer0Begin.y = event.getY(0);
                mViewMinDistanceAtGesture = mViewMinDistance;
                mViewMaxDistanceAtGesture = mViewMaxDistance;
                break;

            // Only the change to exactly two pointers starts a pinch; a third finger changes
            // nothing here.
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

            // index is the pointer going up, so the remaining finger becomes pointer 0;
            // re-snapshotting the window lets the one-finger scroll continue from the current view
            // without a jump.
            case MotionEvent.ACTION_POINTER_UP:
                if (pointerCount == 2) {
                    if (index == 0) {
                        mPointer0Begin.x = event.getX(1);
                        mPointer0Begin.y = event.getY(1);
                    } else {
                        mPointer0Begin.x = event.getX(0);
                        mPointer0Begin.y = event.getY(0);
                    }

                    mViewMinDistanceAtGesture = mViewMinDistance;
                    mViewMaxDistanceAtGesture = mViewMaxDistance;
                }
                break;

            // One pointer scrolls, two pointers zoom and pan; moves with more pointers are
            // ignored.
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

            case MotionEvent.ACTION_UP:
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Converts the horizontal drag into a fraction of the view width and then into distance.
     * Example: width 1000 px, window 0..2000, finger moved 250 px left gives drx 0.25, shift 500,
     * window 500..2500. A rightward drag gives a negative shift.
     */
    private void scrollByDistance() {
        // Scroll dx
        final float drx = (mPointer0Begin.x - mPointer0End.x) / (float)getWidth();
        float dDistance = drx * (mViewMaxDistanceAtGesture - mViewMinDistanceAtGesture);

        mViewMinDistance = mViewMinDistanceAtGesture + dDistance;
        mViewMaxDistance = mViewMaxDistanceAtGesture + dDistance;

        // Keep the view inside the route range.
        boolean slide = false;
        if (mViewMinDistance < mMinDistance) {
            dDistance = mMinDistance - mViewMinDistance;

            mViewMinDistance += dDistance;
            mViewMaxDistance += dDistance;

            slide = true;
        }

        if (mViewMaxDistance > mMaxDistance) {
            dDistance = mMaxDistance - mViewMaxDistance;

            mViewMinDistance += dDistance;
            mViewMaxDistance += dDistance;

            slide = true;
        }

        // After a clamp the gesture is re-anchored at the current finger position, so reversing
        // direction moves the view at once instead of first using up the overshoot.
        if (slide) {
            mPointer0Begin.x = mPointer0End.x;
            mViewMinDistanceAtGesture = mViewMinDistance;
            mViewMaxDistanceAtGesture = mViewMaxDistance;
        }

        mViewMinIndex = findNearestRecordByDistance(mViewMinDistance);
        mViewMaxIndex = findNearestRecordByDistance(mViewMaxDistance);
    }

    /**
     * Maps both starting finger x positions to route distances under the starting window, then
     * picks a window width that makes those two distances span the current finger gap. Finger 0's
     * distance is then pinned under its current x. Example: width 1000, window 0..1000, fingers
     * began at 200 and 400 px (distances 200 and 400) and are now at 100 and 500 px; width =
     * 200*1000/400 = 500, fixedX 0.1, window 150..650.
     */
    private void zoomAndPanByDistance() {

        // Rescale
        final float d0BeginDistance = mViewMinDistanceAtGesture + (mViewMaxDistanceAtGesture - mViewMinDistanceAtGesture) * mPointer0Begin.x / getWidth();
        final float d1BeginDistance = mViewMinDistanceAtGesture + (mViewMaxDistanceAtGesture - mViewMinDistanceAtGesture) * mPointer1Begin.x / getWidth();

        final float dDistanceBegin = d1BeginDistance - d0BeginDistance;
        final float dxEnd = mPointer1End.x - mPointer0End.x;
        // Fingers at the same x would make the width calculation divide by zero, so this event
        // leaves the view as it is.
        if (dxEnd == 0) {
            return;
        }


        final float dDistance = dDistanceBegin * getWidth() / dxEnd;

        final float old1MinDistance = mViewMinDistance;
        final float old1MaxDistance = mViewMaxDistance;

        // Pan
        final float fixedX = mPointer0End.x / (float)getWidth();

        mViewMinDistance = d0BeginDistance - dDistance * fixedX;
        mViewMaxDistance = d0BeginDistance + dDistance * (1 - fixedX);

        // Keep the view inside the route range.
        boolean slide = false;
        if (mViewMinDistance < mMinDistance) {
            final float dSlide = mMinDistance - mViewMinDistance;
            mViewMinDistance += dSlide;
            mViewMaxDistance += dSlide;

            slide = true;
        }

        if (mViewMaxDistance > mMaxDistance) {
            final float dSlide = mMaxDistance - mViewMaxDistance;
            mViewMinDistance += dSlide;
            mViewMaxDistance += dSlide;

            slide = true;
        }

        // If the window is wider than the route, one edge still spills over after both shifts;
        // that edge goes back to its value before this event, which bounds the zoom-out.
        if (mViewMinDistance < mMinDistance) {
            mViewMinDistance = old1MinDistance;
        }

        if (mViewMaxDistance > mMaxDistance) {
            mViewMaxDistance = old1MaxDistance;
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

    /**
     * Splits the view into the chart at top left, a 20 dp distance-axis strip below it and a 32 dp
     * altitude-axis strip to its right; each part is translated and clipped so its helper draws in
     * local coordinates.
     */
    @Override
    public void onDraw(final Canvas canvas) {

        final int altitudeWidth = getWidth();
        final int altitudeHeight = getHeight();

        final float axisWidth = altitudeWidth - 32 * mDisplayDensity;
        final float axisHeight = altitudeHeight - 20 * mDisplayDensity;

        // 1. Elevation
        canvas.save();
        canvas.clipRect(0, 0, axisWidth, axisHeight);
        drawBackground(canvas, axisWidth, axisHeight);
        drawElevation(canvas, axisWidth, axisHeight);
        canvas.restore();

        // 2. Axis X
        canvas.save();
        canvas.translate(0, axisHeight);
        canvas.clipRect(0, 0, axisWidth, altitudeHeight - axisHeight);
        drawAxisX(canvas, axisWidth, axisHeight);
        canvas.restore();

        // 3. Axis Y
        canvas.save();
        canvas.translate(axisWidth, 0);
        canvas.clipRect(0, 0, (altitudeWidth - axisWidth), altitudeHeight);
        // The chart height is passed separately so the altitude ticks use the same vertical scale
        // as the plotted profile.
        drawAxisY(canvas, altitudeWidth - axisWidth, altitudeHeight, axisHeight);
        canvas.restore();
    }

    private void drawBackground(final Canvas canvas, 
                                final float width, 
                                final float height) {
        canvas.drawColor(0xff330033);
    }


    /**
     * Maps distance to x via xScale from mViewMinDistance and altitude to y with the axis flipped,
     * so mViewMinAltitude lands on the bottom edge.
     */
    private void drawElevation(final Canvas canvas, 
                               final float width, 
                               final float height) {
        final float yScale = height / (mViewMaxAltitude - mViewMinAltitude);
        final float xScale = width / (mViewMaxDistance - mViewMinDistance);

        // Include one point before/after for correct rendering outside chart.
        int i0 = mViewMinIndex - 1;
        if (i0 < 0) {
            i0 = 0;
        }

        int i1 = mViewMaxIndex + 2;
        if (i1 > mDistanceBuffer.length) {
            i1 = mDistanceBuffer.length;
        }

        float xDistance;

        float[] pDistanceBuffer = mDistanceBuffer;
        float[] pAltitudeBuffer = mAltitudeBuffer;
        int nChartSamples = i1 - i0;
        // Example: at density 3, a visible range of 5000 points is reduced to 360, and the loop
        // then reads the scratch arrays from index 0.
        if (nChartSamples > mMaxSamples) {
            // Downsample the visible range to at most mMaxSamples points
            pDistanceBuffer = MathTools.downsample(mDistanceBuffer, i0, nChartSamples, mDistanceBuffer2, 0, mMaxSamples);
            pAltitudeBuffer = MathTools.downsample(mAltitudeBuffer, i0, nChartSamples, mAltitudeBuffer2, 0, mMaxSamples);
            i0 = 0;
            i1 = mMaxSamples;
        }

        xDistance = 0; // Avoid compile warning

        for (int i=i0; i<i1; i++) {
            xDistance = (pDistanceBuffer[i] - mViewMinDistance) * xScale;
            final float yAltitude = height - ((pAltitudeBuffer[i] - mViewMinAltitude) * yScale);

            // The fill path starts on the bottom edge below the first point so the filled area
            // includes the region under the line; the line path starts at the point itself.
            if (i == i0) {
                mAltitudeFillPath.moveTo(xDistance, height);
                mAltitudeLinePath.moveTo(xDistance, yAltitude);
            }
            else {
                mAltitudeLinePath.lineTo(xDistance, yAltitude);
            }

            mAltitudeFillPath.lineTo(xDistance, yAltitude);
        }

        // Drops to the bottom edge under the last point; filling the path then closes it back to
        // its start along the bottom.
        mAltitudeFillPath.lineTo(xDistance, height);

        // The area under the line is painted with mBackgroundPaint and this vertical gradient,
        // rebuilt every frame to match the current height.
        mBackgroundPaint.setShader(new LinearGradient(0, 0, 0, height - 1, 0xffa0a0a0, 0xff101010, Shader.TileMode.CLAMP));

        canvas.drawPath(mAltitudeFillPath, mBackgroundPaint);
        canvas.drawPath(mAltitudeLinePath, mAltitudeLinePaint);

        // rewind clears the reused paths so the next frame starts empty.
        mAltitudeLinePath.rewind();
        mAltitudeFillPath.rewind();
    }

    /**
     * Ticks are counted in steps of 100 distance units, and labels show tick × 0.1, i.e. distance
     * / 1000. The step is the first entry of mAxisSteps for which the visible window spans at most
     * 8 steps. Example: a 3000-wide window gives dvd 30; steps 1 and 2 give 30 and 15, step 5
     * gives 6, so ticks fall every 500 with one-decimal labels 0.5, 1.0. If none fits, the last
     * step remains.
     */
    private void drawAxisX(final Canvas canvas, 
                           final float width, 
                           final float height) {

        mAxisPaint.setShader(new LinearGradient(0, 0, width - 1, 0, mAxisXColor0.toARGB(), mAxisXColor1.toARGB(), Shader.TileMode.CLAMP));

        final float y0 = 2 * mDisplayDensity;
        mAxisXPath.rewind();
        mAxisXPath.moveTo(0, y0);
        mAxisXPath.lineTo(width - 1, y0);

        final int decimeters = 100;
        final int minTick = (int)(mMinDistance / (float)decimeters);
        final int maxTick = 1 + (int)(mMaxDistance / (float)decimeters);
        final float dvd = (mViewMaxDistance - mViewMinDistance) / (float)decimeters;
        final float eps = 8.0f;

        int step = 1;
        for (int s = 0; s < mAxisSteps.length; s++) {
            step = mAxisSteps[s];
            if ((dvd / step) <= eps) {
                break;
            }
        }

        // Rounds down to a multiple of step so ticks sit on the step grid: minTick 7 with step 5
        // starts at 5.
        final int firstTick = minTick / step * step;

        // Walks the whole route's tick range and skips positions outside the strip; each step adds
        // a shorter unlabeled tick at its midpoint.
        for (int d = firstTick; d < maxTick; d += step) {
            final float dv0 = d * decimeters - mViewMinDistance;
            final float dv1 = (d + step) * decimeters - mViewMinDistance;
            final float x0 = width * dv0 / (mViewMaxDistance - mViewMinDistance);
            final float x1 = width * dv1 / (mViewMaxDistance - mViewMinDistance);
            final float x01 = (x0 + x1) * 0.5f;

            if ((x0 >= 0) && (x0 <= width)) {
                mAxisXPath.moveTo(x0, y0);
                mAxisXPath.lineTo(x0, y0 + 5 * mDisplayDensity);

                // Short steps: one decimal
                if (step < 10) {
                    canvas.drawText(String.format(Locale.getDefault(),"%.1f", 0.1 * (double)d), x0, y0 + 15 * mDisplayDensity, mAxisTextPaint);
                }
                // Longer steps: no decimals
                else {
                    canvas.drawText(String.format(Locale.getDefault(),"%.0f", 0.1 * (double)d), x0, y0 + 15 * mDisplayDensity, mAxisTextPaint);
                }
            }

            if ((x01 >= 0) && (x01 <= width)) {
                mAxisXPath.moveTo(x01, y0);
                mAxisXPath.lineTo(x01, y0 + 3.5f * mDisplayDensity);
            }
        }

        canvas.drawPath(mAxisXPath, mAxisPaint);
    }

    /**
     * Divides the full altitude range into 3 equal parts and draws 4 labeled ticks from
     * mMinAltitude to mMaxAltitude, each with a short tick halfway to the next. Heights come from
     * the view altitude window and chartHeight to match the chart. Example: altitudes 100..400
     * with view 100..430 and chartHeight 300 put tick 200 at y = 300 − 300·100/330 ≈ 209.
     */
    private void drawAxisY(final Canvas canvas, 
                           final float width, 
                           final float height, 
                           final float chartHeight) {
        // Reuses the path and paint from drawAxisX; the rewind below clears the distance-axis path
        // that was already drawn.
        mAxisPaint.setShader(new LinearGradient(0, height - 1, 0, 0, mAxisXColor0.toARGB(), mAxisXColor1.toARGB(), Shader.TileMode.CLAMP));

        final float linesHeight = 5 * mDisplayDensity;
        final float smallHeight = 3.5f * mDisplayDensity;

        final float x0 = 3 * mDisplayDensity;
        mAxisXPath.rewind();
        mAxisXPath.moveTo(x0, 0);
        mAxisXPath.lineTo(x0, height - 1);

        final float dAltitude = mMaxAltitude - mMinAltitude;
        final float dViewAltitude = mViewMaxAltitude - mViewMinAltitude;

        // Under half a unit of view range (for example an empty route, where every bound is 0) no
        // ticks are drawn, which avoids dividing by a near-zero span.
        if (dViewAltitude >= 0.5f) {
            final int n = 3;
            final float da = dAltitude / n;

            for (int i = 0; i < n + 1; i++) {
                final float a0 = mMinAltitude + i * da;
                final float a1 = a0 + da;

                final float y0 = chartHeight - chartHeight * (a0 - mViewMinAltitude) / dViewAltitude;
                final float y1 = chartHeight - chartHeight * (a1 - mViewMinAltitude) / dViewAltitude;
                final float y01 = (y0 + y1) * 0.5f;

                mAxisXPath.moveTo(x0, y0);
                mAxisXPath.lineTo(x0 + linesHeight, y0);

                mAxisXPath.moveTo(x0, y01);
                mAxisXPath.lineTo(x0 + smallHeight, y01);

                final String text = Integer.toString(Math.round(a0));

                mAxisYTextPaint.getTextBounds(text, 0, text.length(), mTempBounds);

                // Subtracting exactCenterY from the baseline centers the label vertically on its
                // tick.
                canvas.drawText(text, width - 1 * mDisplayDensity, y0 - mTempBounds.exactCenterY(), mAxisYTextPaint);
            }
        }


        canvas.drawPath(mAxisXPath, mAxisPaint);
    }

    /**
     * Sets the view to the whole route, with 10% headroom above the highest point: altitudes
     * 100..200 give a view of 100..210.
     */
    private void processRecords(ArrayList<RoutePoint> routePoints) {

        final int n = routePoints.size();
        mAltitudeBuffer = new float[n];
        mDistanceBuffer = new float[n];

        for (int i = 0; i < n; i++) {
            final RoutePoint routePoint = routePoints.get(i);
            mAltitudeBuffer[i] = (float)routePoint.mAltitude;
            mDistanceBuffer[i] = (float)routePoint.mDistance;
        }

        // An empty route zeroes every bound and index and disables touch, so later index lookups
        // and drawing use an empty range.
        if (n == 0) {
            mMinAltitude = 0;
            mMaxAltitude = 0;
            mMinDistance = 0;
            mMaxDistance = 0;

            mViewMinAltitude = 0;
            mViewMaxAltitude = 0;
            mViewMinDistance = 0;
            mViewMaxDistance = 0;
            mViewMinIndex = 0;
            mViewMaxIndex = 0;

            mIsEnabled = false;

            return;
        }

        // Starting from the extreme float values lets the first sample set both minimum and
        // maximum.
        mMinAltitude = Float.MAX_VALUE;
        mMaxAltitude = -Float.MAX_VALUE;

        for (final float a : mAltitudeBuffer) {
            if (a < mMinAltitude) {
                mMinAltitude = a;
            }
            if (a > mMaxAltitude) {
                mMaxAltitude = a;
            }
        }

        mMinDistance = Float.MAX_VALUE;
        mMaxDistance = -Float.MAX_VALUE;

        for (final float d : mDistanceBuffer) {
            if (d < mMinDistance) {
                mMinDistance = d;
            }
            if (d > mMaxDistance) {
                mMaxDistance = d;
            }
        }

        // The distance range always starts at 0, overriding the scanned minimum, so the axis
        // begins at 0 even when the first point lies farther along.
        mMinDistance = 0;

        float dDistance = mMaxDistance - mMinDistance;
        float dAltitude = mMaxAltitude - mMinAltitude;

        mViewMinDistance = mMinDistance;
        mViewMaxDistance = mMaxDistance;
        mViewMinAltitude = mMinAltitude;
        mViewMaxAltitude = mMaxAltitude + dAltitude * 0.1f;

        mViewMinIndex = findNearestRecordByDistance(mViewMinDistance);
        mViewMaxIndex = findNearestRecordByDistance(mViewMaxDistance);

        // Range too small?
        if ((dDistance < 1) || (dAltitude < 1)) {
            mIsEnabled = false;
        } else {
            mIsEnabled = true;
        }
    }

    /**
     * Binary search for the first index whose distance exceeds the argument, capped at the last
     * index. Example: for [0, 10, 20, 30], 15 gives 2, 30 and 100 give 3, and −5 gives 0. A null
     * or empty buffer gives 0.
     */
    private int findNearestRecordByDistance(final float distance) {

        if (mDistanceBuffer == null || mDistanceBuffer.length == 0) {
            return 0;
        }

        int i0 = 0;
        int i1 = (mDistanceBuffer.length - 1);

        while (i0 != i1) {
            final int mid = (i0 + i1) >> 1;

            if (mDistanceBuffer[mid] > distance) {
                i1 = mid;
            } else {
                i0 = mid + 1;
            }
        }

        return i0;
    }

    /**
     * Rebuilding the buffers also resets the window to the full route, so any zoom or scroll is
     * lost on each update.
     */
    @Override
    public void routeChanged() {
        processRecords(mActivity.mSensorFusion.mRouteModel.mRoutePoints);
        invalidate();
    }
}

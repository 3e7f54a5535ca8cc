/*
 * Draws a chart of traces and markers over stacked X and Y axes, with an optional title header,
 * and lets the user pan and pinch-zoom the X range by touch. The visible window is kept as
 * fractions from 0 to 1 of each axis's data range, and traces and markers map data to pixels
 * through these fractions. The touch handlers change the fractions and call invalidate. onDraw
 * first rebuilds axis statistics from the traces, then lays out the header, axes and plot with
 * nested canvas save, translate, clip and restore steps, drawing markers after traces so they sit
 * on top. onSaveInstanceState and onCreateView carry the window fractions through a Bundle.
 */
package no.fenvavex.android.bikecomputer.ui.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import ds.system.math.SummaryStatistics;

import java.text.DecimalFormat;
import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;

public class ChartView extends View {
	
	/**
	 * Holds the traces, markers, axes and header that onDraw renders; callers fill its lists, and
	 * the instance stays the same for the view's lifetime.
	 */
	public final Chart mChart = new Chart();
	/**
	 * While false, onTouchEvent returns false, so the gesture passes on and touch never changes
	 * the window.
	 */
	public boolean mEnableTouch = false;
	
	private long mLastTouchEvent = 0;
	/**
	 * Begin points are gesture anchors in view pixels; end points are the latest finger positions
	 * from ACTION_MOVE.
	 */
	private final PointF mPointer0Begin = new PointF();
	private final PointF mPointer0End = new PointF();
	private final PointF mPointer1Begin = new PointF();
	private final PointF mPointer1End = new PointF();
	
	/**
	 * Visible window as fractions of each axis's statistics range: 0 is the data minimum and 1 the
	 * maximum, so 0 and 1 show everything. The touch code keeps the X pair within [0, 1].
	 */
	public float mViewMinRelativeX = 0;
	public float mViewMaxRelativeX = 1;
	public float mViewMinRelativeY = 0;
	public float mViewMaxRelativeY = 1;
	/**
	 * Copy of the X window taken when the current anchor was set; pan and zoom are computed from
	 * this copy rather than step by step, so rounding error does not build up over a gesture.
	 */
	public float mViewMinRelativeAtGestureX;
	public float mViewMaxRelativeAtGestureX;

	protected final int mBackgroundColor;
	protected final int mChartBackgroundColor;
	protected final int mHeaderColor;
	
	/**
	 * Null when the view is hosted by any other context.
	 */
	protected final MainActivity mActivity;
	public final float mDisplayDensity;
	
	
	public ChartView(Context context) {
		this(context, null);
	}
	

	public ChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}
	
	
	public ChartView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mActivity = context instanceof MainActivity ? ((MainActivity)context) : null;
		mDisplayDensity = getResources().getDisplayMetrics().density;
		mBackgroundColor = ContextCompat.getColor(context, R.color.lineChartViewBackground);
		mChartBackgroundColor = ContextCompat.getColor(context, R.color.lineChartViewChartBackground);
		mHeaderColor = ContextCompat.getColor(context, R.color.lineChartViewHeader);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEnableTouch) {
			return false;
		}
		
		// Stops a scrolling parent from taking over the gesture once the chart handles touch.
		getParent().requestDisallowInterceptTouchEvent(true);
		
		int actionIndex = event.getActionIndex();
		event.getPointerId(actionIndex);
		int maskedAction = event.getActionMasked();
		int pointerCount = event.getPointerCount();
		mLastTouchEvent = event.getEventTime();
		
		switch (maskedAction) {
			case MotionEvent.ACTION_DOWN: {
				mPointer0Begin.x = event.getX(0);
				mPointer0Begin.y = event.getY(0);
				// A new gesture starts, so the anchor and the window it refers to are recorded
				// together.
				mViewMinRelativeAtGestureX = mViewMinRelativeX;
				mViewMaxRelativeAtGestureX = mViewMaxRelativeX;
			} break;
			
			case MotionEvent.ACTION_MOVE: {
				if (pointerCount == 1) {
					mPointer0End.x = event.getX(0);
					mPointer0End.y = event.getY(0);
					scrollByAxisX();
				} else if (pointerCount == 2) {
					mPointer0End.x = event.getX(0);
					mPointer0End.y = event.getY(0);
					mPointer1End.x = event.getX(1);
					mPointer1End.y = event.getY(1);
					zoomAndPanByX();
				}
			} break;
			
			// When a second finger lands, both fingers are anchored against the current window, so
			// the zoom starts from what is on screen without a jump.
			case MotionEvent.ACTION_POINTER_DOWN: {
				if (pointerCount == 2) {
					mPointer0Begin.x = event.getX(0);
					mPointer0Begin.y = event.getY(0);
					mPointer1Begin.x = event.getX(1);
					mPointer1Begin.y = event.getY(1);
					mViewMinRelativeAtGestureX = mViewMinRelativeX;
					mViewMaxRelativeAtGestureX = mViewMaxRelativeX;
				}
			} break;
			
			// pointerCount still counts the finger going up, so 2 means one will remain. That
			// finger becomes the one-finger anchor and the window is copied again, so panning
			// continues from the zoomed state.
			case MotionEvent.ACTION_POINTER_UP: {
				if (pointerCount == 2) {
					if (actionIndex == 0) {
						mPointer0Begin.x = event.getX(1);
						mPointer0Begin.y = event.getY(1);
					} else {
						mPointer0Begin.x = event.getX(0);
						mPointer0Begin.y = event.getY(0);
					}
					mViewMinRelativeAtGestureX = mViewMinRelativeX;
					mViewMaxRelativeAtGestureX = mViewMaxRelativeX;
				}
			} break;
			
			default:
				break;
		}
		
		invalidate();
		
		return true;
	}
	
	
	/**
	 * Converts the finger's travel into a shift of the window. The travel is a fraction of the
	 * view width, scaled by the window width. Example: window 0.2..0.6 on a 1000 px view, finger
	 * moves 250 px left, giving drx 0.25 and dValue 0.1, so the window becomes 0.3..0.7.
	 */
	private void scrollByAxisX() {
		float drx = (mPointer0Begin.x - mPointer0End.x) / getWidth();
		float dValue = drx * (mViewMaxRelativeAtGestureX - mViewMinRelativeAtGestureX);
		mViewMinRelativeX = mViewMinRelativeAtGestureX + dValue;
		mViewMaxRelativeX = mViewMaxRelativeAtGestureX + dValue;
		
		boolean slide = false;
		// Hitting an edge shifts the whole window back, so its width is kept. Example: 0.7..1.1
		// becomes 0.6..1.
		if (mViewMinRelativeX < 0) {
			mViewMaxRelativeX -= mViewMinRelativeX;
			mViewMinRelativeX = 0;
			slide = true;
		}
		if (mViewMaxRelativeX > 1) {
			mViewMinRelativeX -= mViewMaxRelativeX - 1;
			mViewMaxRelativeX = 1;
			slide = true;
		}
		// After an edge is hit, the anchor moves to the current finger, so dragging back moves the
		// window at once instead of first taking back the overshoot.
		if (slide) {
			mPointer0Begin.x = mPointer0End.x;
			mViewMinRelativeAtGestureX = mViewMinRelativeX;
			mViewMaxRelativeAtGestureX = mViewMaxRelativeX;
		}
	}
	
	
	/**
	 * Keeps the data values that lay under each finger at the gesture start under those fingers
	 * now. The window width and its left edge are solved from the two finger positions.
	 */
	private void zoomAndPanByX() {
		float pdx = mPointer1End.x - mPointer0End.x;
		float bdx = mPointer1Begin.x - mPointer0Begin.x;
		// Both the start and the current finger spacing must exceed 2 px with the same sign. This
		// avoids dividing by a tiny pdx and skips frames where the fingers have crossed.
		if ((pdx > 2 && bdx > 2) || (pdx < -2 && bdx < -2)) { 
			float dValue0 = mViewMinRelativeAtGestureX + mPointer0Begin.x * (mViewMaxRelativeAtGestureX - mViewMinRelativeAtGestureX) / getWidth();
			float dValue1 = mViewMinRelativeAtGestureX + mPointer1Begin.x * (mViewMaxRelativeAtGestureX - mViewMinRelativeAtGestureX) / getWidth();
			// Example: on a 1000 px view showing 0..1, fingers start at 400 and 600 px (0.4 and
			// 0.6) and move to 300 and 700 px. s is 0.2*1000/400 = 0.5 and r0x is 0.3, so the
			// window becomes 0.25..0.75.
			float s = (dValue1 - dValue0) * getWidth() / pdx;
			
			float oldViewMinRelativeX = mViewMinRelativeX;
			float oldViewMaxRelativeX = mViewMaxRelativeX;
			float r0x = mPointer0End.x / getWidth();
			mViewMinRelativeX = dValue0 - s * r0x;
			mViewMaxRelativeX = dValue0 + (1 - r0x) * s;
			// Each end is clamped on its own, so unlike panning the window gets narrower when it
			// reaches an edge.
			if (mViewMinRelativeX < 0) {
				mViewMinRelativeX = 0;
			}
			if (mViewMaxRelativeX > 1) {
				mViewMaxRelativeX = 1;
			}
			if (mViewMinRelativeX < 0) {
				mViewMinRelativeX = oldViewMinRelativeX;
			}
			if (mViewMaxRelativeX > 1) {
				mViewMaxRelativeX = oldViewMaxRelativeX;
			}
		}
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
		final float chartWidth = width - getPaddingLeft() - getPaddingRight();
		final float chartHeight = height - getPaddingTop() - getPaddingBottom();
		
		// Statistics are rebuilt on every frame so axis ranges follow the data; each trace reuses
		// its own cached stats until Trace.invalidate is called.
		mChart.computeStatistics();
		
		canvas.drawColor(mBackgroundColor);
		
		// Padding is applied once here, and all later layout works in coordinates inside the
		// padding.
		canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop());
			canvas.clipRect(0, 0, chartWidth, chartHeight);
			drawChartLayout(canvas, chartWidth, chartHeight);
		canvas.restore();
	}
	

	protected void drawChartLayout(Canvas canvas, float width, float height) {
		// The footer height is zero, so the footer clip is empty and the chart area reaches the
		// bottom edge.
		final float footerHeightPadding = 0 * mDisplayDensity;
		float chartHeight = height - footerHeightPadding;
		
		canvas.drawColor(mChartBackgroundColor);
		
		float headerHeight = 0;
		if (mChart.mHeader != null) {
			// With a header, the chart area starts below its measured height; without one it
			// starts at the top.
			headerHeight = mChart.mHeader.measureHeight();
			canvas.save();
				canvas.clipRect(0, 0, width, headerHeight);
				mChart.mHeader.drawHeader(canvas, width, headerHeight);
			canvas.restore();
			chartHeight -= headerHeight;
		}
		
		canvas.save();
			canvas.translate(0, headerHeight);
			drawChartLayout2(canvas, width, chartHeight);
		canvas.restore();
		
		canvas.save();
			canvas.translate(0, height - footerHeightPadding);
			canvas.clipRect(0, 0, width, footerHeightPadding);
			drawFooter(canvas, width, footerHeightPadding);
		canvas.restore();
	}
	

	protected void drawChartLayout2(Canvas canvas, float width, float height) {
		// Each Y axis takes a 30 dp column and each X axis an 18 dp row; the plot gets whatever
		// space is left.
		float axisYWidth = 30 * mDisplayDensity;
		float axisXHeight = 18 * mDisplayDensity;
		float chartWidth = width - mChart.mAxisY.size() * axisYWidth;
		float chartHeight = height - mChart.mAxisX.size() * axisXHeight;
		
		// topX is the total height of the top-aligned X axes. The Y axis columns start below it so
		// they line up with the plot.
		float topX = 0;
		for (AxisX a : mChart.mAxisX) {
			if (!a.mAlignBottom) {
				topX += axisXHeight;
			}
		}
		
		float lx = 0;
		float rx = 0;
		// Left-aligned Y axes stack inward from the left edge and right-aligned ones from the
		// right edge. lx ends as the total width of the left columns and becomes the plot's left
		// offset.
		for (AxisY a : mChart.mAxisY) {
			canvas.save();
				if (a.mAlignLeft) {
					canvas.translate(lx, topX);
					lx += axisYWidth;
				} else {
					canvas.translate(width - rx - axisYWidth, topX);
					rx += axisYWidth;
				}
				canvas.clipRect(0, 0, axisYWidth, chartHeight);
				// Axis margins move the drawn scale inward. Traces and markers use the same
				// margins in drawChart, so data lines up with the tick labels.
				canvas.translate(0, a.mMarginTop);
				a.drawAxis(canvas, axisYWidth, chartHeight - a.mMarginTop - a.mMarginBottom);
			canvas.restore();
		}
		
		float ty = 0;
		float by = 0;
		// Bottom-aligned X axes stack upward from the bottom and top-aligned ones downward from
		// the top. All are shifted right by lx to sit under the plot.
		for (AxisX a : mChart.mAxisX) {
			canvas.save();
				if (a.mAlignBottom) {
					canvas.translate(lx, height - ty - axisXHeight);
					ty += axisXHeight;
				} else {
					canvas.translate(lx, by);
					by += axisXHeight;
				}
				// The clip starts 10 px left of the plot so a label at the first tick can reach
				// into the left Y axis column.
				canvas.clipRect(-10, 0, chartWidth, axisXHeight);
				canvas.translate(a.mMarginLeft, 0);
				a.drawAxis(canvas, chartWidth - a.mMarginLeft - a.mMarginRight, axisXHeight);
			canvas.restore();
		}
		
		canvas.save();
			// After the loops, by equals topX, so the plot sits right of the left Y axes and below
			// the top X axes.
			canvas.translate(lx, by);
			canvas.clipRect(0, 0, chartWidth, chartHeight);
			drawChart(canvas, chartWidth, chartHeight);
		canvas.restore();
	}
	

	protected void drawFooter(Canvas canvas, float width, float height) {
		canvas.drawColor(mHeaderColor);
	}
	
	
	protected void drawChart(Canvas canvas, float width, float height) {
		// Only the first Y axis draws grid lines across the plot, and they are drawn before the
		// traces so traces cover them.
		if (mChart.mAxisY.size() > 0) {
			AxisY a = mChart.mAxisY.get(0);
			a.drawChartLines(canvas, width, height);
		}
		
		for (Trace trace : mChart.mTraces) {
			canvas.save();
				// Each trace or marker gets the plot area reduced by the margins of its own axes,
				// matching the extent those axes were drawn with.
				canvas.translate(trace.mAxisX.mMarginLeft, trace.mAxisY.mMarginTop);
				float localWidth = width - trace.mAxisX.mMarginLeft - trace.mAxisX.mMarginRight;
				float localHeight = height - trace.mAxisY.mMarginTop - trace.mAxisY.mMarginBottom;
				trace.drawTrace(canvas, localWidth, localHeight);
			canvas.restore();
		}
		
		for (Marker marker : mChart.mMarkers) {
			canvas.save();
				canvas.translate(marker.mAxisX.mMarginLeft, marker.mAxisY.mMarginTop);
				float localWidth = width - marker.mAxisX.mMarginLeft - marker.mAxisX.mMarginRight;
				float localHeight = height - marker.mAxisY.mMarginTop - marker.mAxisY.mMarginBottom;
				marker.drawMarker(canvas, localWidth, localHeight);
			canvas.restore();
		}
	}
	

	public static class Chart {
		public final ArrayList<Trace> mTraces = new ArrayList<>();
		public final ArrayList<Marker> mMarkers = new ArrayList<>();
		public final ArrayList<AxisX> mAxisX = new ArrayList<>();
		public final ArrayList<AxisY> mAxisY = new ArrayList<>();
		public Header mHeader;
		
		
		/**
		 * Clears every axis's statistics and lets each trace rebuild the statistics of the axes it
		 * uses. An axis shared by several traces gets each trace's stats in turn, in mTraces
		 * order.
		 */
		public void computeStatistics() {
			for (Axis a : mAxisX) {
				a.mStats = null;
			}
			for (Axis a : mAxisY) {
				a.mStats = null;
			}
			for (Trace trace : mTraces) {
				trace.computeStatistics();
			}
		}
	}
	
	
	/**
	 * One data series: mDataX and mDataY are parallel arrays, and mDataX must be ascending because
	 * findNearestIndexByValueX does a binary search on it.
	 */
	public static abstract class Trace {
		public final ChartView mChartView;
		public float[] mDataX;
		public float[] mDataY;
		public AxisX mAxisX;
		public AxisY mAxisY;
		public SummaryStatistics mStatsX;
		public SummaryStatistics mStatsY;
		public int[] mColor;
		
		
		public Trace(ChartView chartView) {
			mChartView = chartView;
		}
		
		
		/**
		 * Call after replacing or editing mDataX or mDataY; otherwise the cached statistics are
		 * reused on every following frame.
		 */
		public void invalidate() {
			mStatsX = null;
			mStatsY = null;
		}
		
		
		/**
		 * The trace's own stats are computed only when cleared, but the axis stats are rebuilt on
		 * each call from the axis's current stats and this trace's stats.
		 */
		private void computeStatistics() {
			if (mStatsX == null) {
				mStatsX = new SummaryStatistics(mDataX);
			}
			if (mStatsY == null) {
				mStatsY = new SummaryStatistics(mDataY);
			}
			if (mAxisX != null) {
				mAxisX.mStats = new SummaryStatistics(mAxisX.mStats, mStatsX);
			}
			if (mAxisY != null) {
				mAxisY.mStats = new SummaryStatistics(mAxisY.mStats, mStatsY);
			}
		}
		
		
		/**
		 * Returns the first index whose x is greater than value, or the last index if none is.
		 * Example: data 0, 1, 2, 3 with value 1.5 gives 2, and value 5 gives 3. Null or empty data
		 * gives 0.
		 */
		public int findNearestIndexByValueX(float value) {
			if (mDataX == null || mDataX.length == 0) {
				return 0;
			}
			
			int l = 0;
			int r = mDataX.length - 1;
			while (l != r) {
				int i = (l + r) >> 1;
				if (mDataX[i] > value) {
					r = i;
				} else {
					l = i + 1;
				}
			}
			return l;
		}
		
		
		protected abstract void drawTrace(Canvas c, float width, float height);
	}
	
	
	/**
	 * Draws a drawable centred on a data point (mPositionX, mPositionY), 10 dp square by default,
	 * in the same window mapping as the traces.
	 */
	public static class Marker {
		public final ChartView mChartView;
		public AxisX mAxisX;
		public AxisY mAxisY;
		public Drawable mDrawable;
		public float mPositionX;
		public float mPositionY;
		public float mSizeX;
		public float mSizeY;
		
		
		public Marker(ChartView chartView) {
			mChartView = chartView;
			mSizeX = 10 * mChartView.mDisplayDensity;
			mSizeY = 10 * mChartView.mDisplayDensity;
		}
		
		
		protected void drawMarker(Canvas canvas, float width, float height) {
			// Both axes also need stats at draw time; computeStatistics sets them only for axes
			// that some trace uses.
			if (mAxisX == null || mAxisY == null) {
				return;
			}
			
			if (mDrawable != null) {
				float dValueX = (mAxisX.mStats.mMaxValue - mAxisX.mStats.mMinValue);
				float viewMinValueX = mAxisX.mStats.mMinValue + mChartView.mViewMinRelativeX * dValueX;
				float viewMaxValueX = mAxisX.mStats.mMinValue + mChartView.mViewMaxRelativeX * dValueX;
				float dValueY = mAxisY.mStats.mMaxValue - mAxisY.mStats.mMinValue;
				float viewMinValueY = mAxisY.mStats.mMinValue + mChartView.mViewMinRelativeY * dValueY;
				float viewMaxValueY = mAxisY.mStats.mMinValue + mChartView.mViewMaxRelativeY * dValueY;
				float scaleX = viewMaxValueX - viewMinValueX;
				float scaleY = viewMaxValueY - viewMinValueY;
				// Example: x stats 0..100 with window 0.25..0.75 give a visible range of 25..75;
				// on a 500 px plot, position 50 maps to 250 px. y is subtracted from height
				// because canvas y grows downward.
				float x = Math.round((mPositionX - viewMinValueX) / scaleX * width);
				float y = height - Math.round((mPositionY - viewMinValueY) / scaleY * height);
				float w2 = 0.5f * mSizeX;
				float h2 = 0.5f * mSizeY;
				mDrawable.setBounds(
						Math.round(x - w2),
						Math.round(y - h2),
						Math.round(x + w2),
						Math.round(y + h2));
				mDrawable.draw(canvas);
			}
		}
	}
	
	
	/**
	 * Base for axis drawers: holds the merged statistics, white label text at 10 dp and a number
	 * format.
	 */
	protected static abstract class Axis {
		public final ChartView mChartView;
		public SummaryStatistics mStats;
		public Paint mTextPaint = new Paint();
		protected final Rect mTempBounds = new Rect();
		public String mLabel;
		/**
		 * Prints at most two decimals and no trailing zeros, so 3.14159 shows as 3.14 and 2.0 as
		 * 2.
		 */
		public DecimalFormat mDecimalFormat = new DecimalFormat("#.##");
		public int mNumSteps;
		
		
		public Axis(ChartView chartView) {
			mChartView = chartView;
			mTextPaint.setColor(0xFFFFFFFF);
			mTextPaint.setTextSize(10 * mChartView.mDisplayDensity);
		}
		
		
		protected String formatValue(float value) {
			return mDecimalFormat.format(value);
		}
		
		
		protected abstract void drawAxis(Canvas c, float width, float height);
	}
	
	
	/**
	 * Centred chart title with top and bottom margins; an empty or null title takes no space.
	 */
	public static class Header {
		public final ChartView mChartView;
		public String mTitle;
		public Paint mTextPaint = new Paint();
		protected final Rect mTempBounds = new Rect();
		public float mMarginTop;
		public float mMarginBottom;
		
		
		public Header(ChartView chartView) {
			mChartView = chartView;
			mTextPaint.setColor(0xFFFFFFFF);
			mTextPaint.setTextSize(12 * mChartView.mDisplayDensity);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			mMarginTop = 5 * mChartView.mDisplayDensity;
			mMarginBottom = 10 * mChartView.mDisplayDensity;
		}
		
		
		/**
		 * getTextBounds gives a negative top for text above the baseline, so subtracting it adds
		 * the text height. Example: margins of 10 and 20 px with top -17 give 47 px.
		 */
		private float measureHeight() {
			if (TextUtils.isEmpty(mTitle)) {
				return 0;
			}
			
			mTextPaint.getTextBounds(mTitle, 0, mTitle.length(), mTempBounds);
			
			return mMarginTop + mMarginBottom - mTempBounds.top;
		}
		
		
		protected void drawHeader(Canvas c, float width, float height) {
			if (TextUtils.isEmpty(mTitle)) {
				return;
			}
			mTextPaint.getTextBounds(mTitle, 0, mTitle.length(), mTempBounds);
			// Placing the baseline at mMarginTop minus the bounds top puts the top of the text at
			// mMarginTop; the centre alignment set in the constructor centres it on width/2.
			c.drawText(mTitle, 0.5f * width, mMarginTop - mTempBounds.top, mTextPaint);
		}
	}
	
	
	/**
	 * Restores the window fractions under keys built from this view's resource name, so several
	 * charts on one screen do not collide. Missing keys keep the current values, and a view
	 * without an id restores nothing.
	 */
	public void onCreateView(Bundle savedInstanceState) {
		if (savedInstanceState != null && getId() != View.NO_ID) {
			String viewId = getResources().getResourceName(getId());
			mViewMinRelativeX = savedInstanceState.getFloat("chartView." + viewId + ".viewMinRelativeX", mViewMinRelativeX);
			mViewMaxRelativeX = savedInstanceState.getFloat("chartView." + viewId + ".viewMaxRelativeX", mViewMaxRelativeX);
			mViewMinRelativeY = savedInstanceState.getFloat("chartView." + viewId + ".viewMinRelativeY", mViewMinRelativeY);
			mViewMaxRelativeY = savedInstanceState.getFloat("chartView." + viewId + ".viewMaxRelativeY", mViewMaxRelativeY);
		}
	}
	
	
	/**
	 * Saves the four window fractions under the same keys onCreateView reads; a view without an id
	 * is not saved.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (getId() == View.NO_ID) {
			return;
		}
		
		String viewId = getResources().getResourceName(getId());
		savedInstanceState.putFloat("chartView." + viewId + ".viewMinRelativeX", mViewMinRelativeX);
		savedInstanceState.putFloat("chartView." + viewId + ".viewMaxRelativeX", mViewMaxRelativeX);
		savedInstanceState.putFloat("chartView." + viewId + ".viewMinRelativeY", mViewMinRelativeY);
		savedInstanceState.putFloat("chartView." + viewId + ".viewMaxRelativeY", mViewMaxRelativeY);
	}
}

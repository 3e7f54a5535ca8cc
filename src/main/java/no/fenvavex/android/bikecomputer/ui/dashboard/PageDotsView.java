/*
 * Draws one dot per page, spaced evenly and centred in the view, with the selected dot larger and
 * in the accent colour. It draws nothing when there is only one page or none. The fragment drives
 * it through setCount() and setSelected().
 */
package no.fenvavex.android.bikecomputer.ui.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import no.fenvavex.android.bikecomputer.R;

/**
 * Minimal "page j of n" indicator - one dot per page, the selected one larger
 * in the accent colour.
 */
public class PageDotsView extends View {
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private final float mSelectedRadius;
	private final float mSpacing;
	private int mCount;
	private int mSelected;

	public PageDotsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 3 * density;
		mSelectedRadius = 4 * density;
		mSpacing = 14 * density;
		mDotPaint.setColor(ContextCompat.getColor(context, R.color.trainingCardText2));
		// Partly transparent, so the unselected dots sit back from the selected one.
		mDotPaint.setAlpha(110);
		mSelectedPaint.setColor(ContextCompat.getColor(context, R.color.trainingCardAction));
	}

	public void setCount(int count) {
		mCount = count;
		invalidate();
	}

	public void setSelected(int selected) {
		// Scrolling calls this on every step, so an unchanged value skips the redraw.
		if (mSelected == selected) {
			return;
		}
		mSelected = selected;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCount <= 1) {
			return;
		}
		// Centres the row of dot centres; with 3 dots, 14px spacing and a 100px width they fall at
		// 36, 50 and 64.
		float startX = (getWidth() - ((mCount - 1) * mSpacing)) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			float x = startX + (i * mSpacing);
			if (i == mSelected) {
				canvas.drawCircle(x, y, mSelectedRadius, mSelectedPaint);
			} else {
				canvas.drawCircle(x, y, mRadius, mDotPaint);
			}
		}
	}
}

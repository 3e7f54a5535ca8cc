package no.fenvavex.android.bikecomputer.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

/** Draws one page at layout size in the preview's coordinate space, scaled down to fit the preview, with a fold line
 *  where a taller page would leave the screen. */
public class PagePreviewView extends ViewGroup
{
    private final int mPageWidth;
    private final int mViewportHeight;
    private final boolean mFixedHeight;
    private final View mPage;
    private final FoldLine mFoldLine;
    private int mPageHeight;
    private float mScale = 1f;

    public PagePreviewView(Context context, View page, boolean fixedHeight, int pageWidth, int viewportHeight)
    {
        super(context);
        mPage = page;
        mFixedHeight = fixedHeight;
        // Clamped to at least 1 because onMeasure divides by it; a zero width would make the scale
        // infinite.
        mPageWidth = Math.max(1, pageWidth);
        mViewportHeight = Math.max(1, viewportHeight);
        mFoldLine = new FoldLine(context);
        // Captured by the outline provider below to turn the 10 dp corner radius into pixels.
        float density = getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.BLACK);
        // With the rounded outline, this clips the scaled page to the card's rounded corners.
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline)
            {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), density * 10f);
            }
        });
        // Pivot at the top-left so the scaled page shrinks toward (0, 0), where onLayout places
        // it; a centred pivot would shift it off the card.
        mPage.setPivotX(0);
        mPage.setPivotY(0);
        addView(mPage);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Preview width over page width; a 360 px card showing a 1080 px page gives 0.333.
        mScale = (float) width / mPageWidth;
        int pageWidthSpec = MeasureSpec.makeMeasureSpec(mPageWidth, MeasureSpec.EXACTLY);

        // The page is measured against the screen height it would have, not the preview's.
        if (mPage instanceof PageContentLayout) {
            ((PageContentLayout) mPage).setViewportHeight(mViewportHeight);
        }

        if (mFixedHeight) {
            mPageHeight = mViewportHeight;
        } else {
            // This first pass only reads the page's natural height; the exact measure below is the
            // one that counts.
            mPage.measure(pageWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int natural = mPage.getMeasuredHeight();
            // Show the full height when the page needs a fold, otherwise the screen height.
            mPageHeight = mFoldLine.isNeeded(natural, mViewportHeight) ? natural : mViewportHeight;
        }
        // The page is always measured at its full page size; the scale only changes how it is
        // drawn.
        mPage.measure(pageWidthSpec, MeasureSpec.makeMeasureSpec(mPageHeight, MeasureSpec.EXACTLY));
        mPage.setScaleX(mScale);
        mPage.setScaleY(mScale);
        // The card is as tall as the scaled page: a 1920 px page at 0.333 gives 640 px.
        setMeasuredDimension(width, Math.round(mPageHeight * mScale));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Laid out unscaled; setScaleX and setScaleY shrink it when drawn.
        mPage.layout(0, 0, mPageWidth, mPageHeight);
    }

    // A preview card is a CARD, not a screen, so its page must not accept touches.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning true for every event keeps all touches from reaching the page.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        // A fixed-height page, or one no taller than the screen, has no fold.
        if (!mFixedHeight && mPageHeight > mViewportHeight) {
            // The fold sits at the screen height in preview pixels: 1920 × 0.333 = 640 px.
            mFoldLine.draw(canvas, mViewportHeight * mScale, getWidth(), 1f);
        }
    }
}

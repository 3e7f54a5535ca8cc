package no.fenvavex.android.bikecomputer.dashboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The vertical column of a dashboard page. When a viewport height is known,
 * unweighted rows are sized to a common height so that a whole number of
 * rows fills the viewport, squeezing them down to a minimum height if
 * needed. Without a viewport height the children are laid out as a plain
 * vertical column.
 */
public class PageContentLayout extends LinearLayout {
    /** Rows are not squeezed below this height. */
    private static final int MIN_ROW_HEIGHT_DP = 88;

    /**
     * 0 means unset, so the height spec decides instead.
     */
    private int mViewportHeight;
    /** The children's natural heights, measured unconstrained. */
    private int[] mNaturalHeights = new int[0];
    /** The measure width the naturals were captured at - a change re-captures. */
    private int mCapturedWidthSpec;
    private boolean mNaturalsCaptured;
    /** A child that is not a page row and must not be resized. */
    private View mTrailingView;

    public PageContentLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** The viewport height for row sizing - 0 falls back to an exact height spec, if any. */
    public void setViewportHeight(int viewportHeight) {
        mViewportHeight = viewportHeight;
    }

    /** Marks a child as outside the row scheme (resized only by its own LayoutParams). */
    public void setTrailingView(View view) {
        mTrailingView = view;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Any change to the children makes the captured natural heights stale.
        mNaturalsCaptured = false;
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        mNaturalsCaptured = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewportHeight = viewportHeight(heightMeasureSpec);
        if (viewportHeight > 0) {
            // Capture the natural heights only when the children or the width
            // changed, starting from wrap-content heights so an earlier sizing
            // doesn't distort them.
            if (!mNaturalsCaptured || mCapturedWidthSpec != widthMeasureSpec) {
                resetRowHeights();
                // An unspecified height lets every row take its wrap-content height, which becomes
                // its natural height.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // mNaturalsCaptured stays false here, so the next measure retries the capture.
                if (getMeasuredWidth() <= 0) {
                    // Degenerate measuring at width 0 - keep the unconstrained
                    // measurement and capture nothing.
                    return;
                }
                captureNaturalHeights();
                // The naturals depend on the width spec, so a new width triggers a fresh capture.
                mCapturedWidthSpec = widthMeasureSpec;
            }
            sizeRows(viewportHeight, widthMeasureSpec);
        }
        // The final pass measures with the real spec against the row heights just set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int viewportHeight(int heightMeasureSpec) {
        if (mViewportHeight > 0)
            return mViewportHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            return MeasureSpec.getSize(heightMeasureSpec);
        return 0;
    }

    /** Every unweighted row goes back to wrap content before the natural heights are measured. */
    private void resetRowHeights() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (child != mTrailingView && params instanceof LinearLayout.LayoutParams
                    && ((LinearLayout.LayoutParams) params).weight <= 0) {
                ((LinearLayout.LayoutParams) params).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                remeasure(child);
            }
        }
    }

    private void remeasure(View view) {
        // Force the re-measure of the whole subtree even when the cached
        // specs look unchanged.
        view.forceLayout();
        if (!(view instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++)
            remeasure(group.getChildAt(i));
    }

    private void captureNaturalHeights() {
        mNaturalHeights = new int[getChildCount()];
        for (int i = 0; i < getChildCount(); i++)
            mNaturalHeights[i] = getChildAt(i).getMeasuredHeight();
        mNaturalsCaptured = true;
    }

    /**
     * Divides the viewport among the rows visible per screen. The tallest
     * sized row's natural height is the base unit; rows are squeezed to the
     * divided height only when that stays at or above the minimum row height
     * (or the unit, if smaller), otherwise they keep the unit height.
     */
    private void sizeRows(int viewportHeight, int widthMeasureSpec) {
        int unit = 0;
        // Both bounds are checked because the child count and the captured array can differ in
        // length.
        for (int oldRow = 0; oldRow < getChildCount() && oldRow < mNaturalHeights.length; oldRow++) {
            if (isSized(oldRow))
                unit = Math.max(unit, mNaturalHeights[oldRow]);
        }
        // If no sized row has a natural height, the layout is left untouched.
        if (unit == 0)
            return;

        // A trailing view that isn't a child of this layout hasn't been
        // measured here, so measure it to subtract its height.
        if (mTrailingView != null && mTrailingView.getParent() != this)
            mTrailingView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int trailingHeight = mTrailingView == null ? 0
                : mTrailingView.getMeasuredHeight() + verticalMargins(mTrailingView);

        int available = viewportHeight - getPaddingTop() - getPaddingBottom() - trailingHeight;
        // Rounding up asks for one row more only when whole units leave a gap. Example: available
        // 1010, unit 300 gives (1010 - 1) / 300 + 1 = 4 rows per screen and equalHeight 252, with
        // 2 pixels left over.
        int rowsPerScreen = Math.max(1, (available - 1) / unit + 1);
        int equalHeight = available / rowsPerScreen;
        // When the unit is itself below the minimum, the minimum becomes the unit, so equalHeight
        // would have to be both below and at or above it. Such rows are never squeezed and keep
        // the unit height.
        boolean squeeze = equalHeight < unit && equalHeight >= Math.min(unit, dp(MIN_ROW_HEIGHT_DP));
        int height = squeeze ? equalHeight : unit;
        // Squeezing floors the division - the leftover pixels grow the first
        // rows by one each, so a screen of rows fills the available height.
        int leftover = squeeze ? (available - rowsPerScreen * equalHeight) : 0;
        int oldRow = 0;
        for (int i = 0; i < getChildCount() && i < mNaturalHeights.length; i++) {
            if (!isSized(i))
                continue;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getChildAt(i).getLayoutParams();
            // The leftover pixels go to the first sized rows of the whole page, not of each
            // screen. Leftover is always below rowsPerScreen, so at most one screen of rows grows.
            int rowHeight = height + (oldRow < leftover ? 1 : 0);
            // A row is re-measured only when its height actually changes, which avoids needless
            // subtree invalidation.
            if (params.height != rowHeight) {
                params.height = rowHeight;
                remeasure(getChildAt(i));
            }
            oldRow++;
        }
    }

    /** Only plain page rows take part - weighted rows, the trailing view and rows with no natural height are left alone. */
    private boolean isSized(int child) {
        View view = getChildAt(child);
        if (view == mTrailingView || mNaturalHeights[child] <= 0)
            return false;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return !(params instanceof LinearLayout.LayoutParams)
                || ((LinearLayout.LayoutParams) params).weight == 0;
    }

    private int verticalMargins(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams))
            return 0;
        return ((ViewGroup.MarginLayoutParams) params).topMargin
                + ((ViewGroup.MarginLayoutParams) params).bottomMargin;
    }

    private int dp(int value) {
        return DashboardPageBuilder.dp(getContext(), value);
    }
}

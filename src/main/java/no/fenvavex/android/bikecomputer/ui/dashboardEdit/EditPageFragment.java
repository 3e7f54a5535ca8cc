package no.fenvavex.android.bikecomputer.ui.dashboardEdit;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.DashboardPageBuilder;
import no.fenvavex.android.bikecomputer.dashboard.FoldLine;
import no.fenvavex.android.bikecomputer.dashboard.PageContentLayout;
import no.fenvavex.android.bikecomputer.dashboard.PageLayout;
import no.fenvavex.android.bikecomputer.dashboard.SensorCapabilities;
import no.fenvavex.android.bikecomputer.dashboard.TileStyle;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TileMath;
import no.fenvavex.android.bikecomputer.sql.DbDashboardPage;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;
import no.fenvavex.android.bikecomputer.ui.views.SensorValueView;

/**
 * Edits one page of one dashboard configuration.
 *
 * Layout state lives in {@link PageLayout} and is saved as JSON on the page. Dragging a tile is
 * live: other tiles move out of the way while the drag is in progress, and nothing is persisted
 * until the drop completes.
 */
public class EditPageFragment extends BaseFragment {
    public static final String NAME = EditPageFragment.class.getSimpleName();

    public static final String ARG_DASHBOARD_ID = "dashboardId";
    public static final String ARG_PAGE_ID = "pageId";

    /**
     * Entries are parsed with Integer.parseInt, so each must be a whole number of seconds. Index 0
     * is the window given to a new rolling average.
     */
    private static final String[] AverageWindows = {"3", "5", "10", "15", "30", "60", "300"};
    /**
     * Parallel to BackgroundNames: the spinner shows the name and stores the value at the same
     * index.
     */
    private static final String[] Backgrounds = {"default", "lap", "training", "avg30"};
    private static final String[] BackgroundNames = {"Default", "Lap", "Training", "Avg 30s"};

    @SuppressWarnings({"unused", "RedundantSuppression"})
    private long mDashboardId;
    private long mPageId;
    private DbDashboardPage mPage;
    private PageLayout mLayout;
    private PageCanvas mPageCanvas;
    private PageContentLayout mGridContainer;
    /** The scrollable parent of the page canvas. */
    private ScrollView mScrollView;

    /** Tile currently being dragged. Non-null <=> a live drag is in progress. */
    private PageLayout.Tile mDragTile;
    /** Layout before the current drag started — the session's start state for drag-back and swaps. */
    private PageLayout mDragBackup;
    /** The tile a swap preview is currently exchanging with the dragged tile, null for the slide layout. */
    private PageLayout.Tile mSwapPartner;

    public static EditPageFragment newInstance(long dashboardId, long pageId) {
        EditPageFragment fragment = new EditPageFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DASHBOARD_ID, dashboardId);
        args.putLong(ARG_PAGE_ID, pageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDashboardId = getArguments().getLong(ARG_DASHBOARD_ID);
        mPageId = getArguments().getLong(ARG_PAGE_ID);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_edit_page, container, false);

        // Forget any tile views from a previous attach.
        mTileViews.clear();

        // The page canvas mirrors the training page's viewport height and fold line; it scrolls
        // vertically when the content is taller than the viewport.
        mScrollView = view.findViewById(R.id.scroll_view);
        int viewport = DashboardPageBuilder.trainingViewportHeight(mActivity);
        mPageCanvas = new PageCanvas(mActivity, viewport);
        mPageCanvas.setOnDragListener((v, event) -> onPageDragEvent(event));

        mGridContainer = new PageContentLayout(mActivity);
        mGridContainer.setViewportHeight(viewport);

        // The controls row follows the grid, matching the running dashboard.
        View controls = createControlsRow();
        mGridContainer.setTrailingView(controls);

        mPageCanvas.addView(mGridContainer);
        mPageCanvas.addView(controls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mScrollView.addView(mPageCanvas, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        view.findViewById(R.id.add_tile).setOnClickListener(v ->
                TilePickerDialog.show(mActivity, this::addTile));

        loadPage();

        // Without a loaded page there is nothing to edit; leave the screen.
        if (mPage == null) {
            // Posted so that back navigation runs after view creation has finished.
            view.post(() -> mActivity.onBackPressed());
        } else {
            render();
        }
        return view;
    }

    private void loadPage() {
        mPage = mActivity.mDatabaseRepository.loadDashboardPage(mPageId);
        if (mPage != null) {
            mLayout = PageLayout.fromJson(mPage.mLayout);
        }
    }

    private void save() {
        if (mPage == null) {
            return;
        }
        // User edits pin the layout; seed is reserved for untouched default layouts.
        mLayout.mSeed = 0;
        mPage.mLayout = mLayout.toJson();
        mActivity.mDatabaseRepository.saveDashboardPage(mPage);
        // Reload the open dashboard pages so edits show immediately.
        mActivity.loadCurrentDashboardPages();
    }

    private void updateTitle() {
        if (mPage != null) {
            mActivity.setTitle(mPage.mName);
        } else {
            mActivity.setTitle(R.string.fragment_editPage_title);
        }
    }

    private void render() {
        if (mPage == null) {
            return;
        }
        // A page with a full-height tile is one viewport tall; other pages stay their natural
        // height inside the scrollable canvas.
        boolean fixed = mLayout.hasFullHeightTile();
        mPageCanvas.setFixedHeight(fixed);
        // When fixed, the grid gets weight 1 and zero height, so it fills what the controls row
        // leaves of the viewport.
        mGridContainer.setLayoutParams(fixed
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mGridContainer.removeAllViews();
        int margin = DashboardPageBuilder.dp(mActivity, 1);
        for (int rowIndex = 0; rowIndex < mLayout.mRows.size(); rowIndex++) {
            ArrayList<PageLayout.Tile> row = mLayout.mRows.get(rowIndex);
            // A row holding only a full-height tile is added without a row wrapper and takes the
            // remaining height. findTileViewAt recognises it as a direct TileHost child.
            if (row.size() == 1 && row.get(0).isFullHeight()) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
                lp.setMargins(margin, margin, margin, margin);
                mGridContainer.addView(tileView(row.get(0)), lp);
                continue;
            }
            LinearLayout rowLayout = new LinearLayout(mActivity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            for (PageLayout.Tile tile : row) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, tile.rowSpan());
                lp.setMargins(margin, margin, margin, margin);
                rowLayout.addView(tileView(tile), lp);
            }
            // The filler view takes the unused span, so a lone half-width tile stays half the row
            // wide instead of stretching across it.
            int empty = PageLayout.emptySpan(row);
            if (empty > 0) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, empty);
                lp.setMargins(margin, margin, margin, margin);
                rowLayout.addView(new View(mActivity), lp);
            }
            mGridContainer.addView(rowLayout);
        }
        // Drop views of tiles that are no longer in the layout.
        mTileViews.keySet().removeIf(tile -> mLayout.indexOf(tile) == null);
    }

    /** Tile views reused across re-renders. */
    private final HashMap<PageLayout.Tile, TileHost> mTileViews = new HashMap<>();

    private TileHost tileView(PageLayout.Tile tile) {
        TileHost host = mTileViews.get(tile);
        if (host == null) {
            host = createTileHost(tile);
            mTileViews.put(tile, host);
        }
        // A view can have only one parent, and hosts are reused across renders. Each host is
        // therefore detached from its previous row before the caller adds it again.
        ViewGroup oldParent = (ViewGroup) host.getParent();
        if (oldParent != null) {
            oldParent.removeView(host);
        }
        // During a drag the dragged tile's slot is invisible.
        boolean hidden = (mDragTile == tile);
        host.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        return host;
    }

    private TileHost createTileHost(PageLayout.Tile tile) {
        TileHost host = new TileHost(mActivity);
        host.setTag(tile);
        // The training-page tile as a static preview.
        host.addView(DashboardPageBuilder.createPreviewTile(mActivity, tile),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        tile.isFullHeight() ? ViewGroup.LayoutParams.MATCH_PARENT
                                : ViewGroup.LayoutParams.WRAP_CONTENT));

        // Touch feedback on top of the tile.
        GradientDrawable ripple = new GradientDrawable();
        ripple.setColor(Color.WHITE);
        ripple.setCornerRadius(16 * getResources().getDisplayMetrics().density);
        host.setForeground(new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), null, ripple));

        host.setOnClickListener(v -> showTileDialog(tile, v.getWidth()));
        host.setOnLongClickListener(v -> startTileDrag(tile, v));
        return host;
    }

    /** Mirrors the controls row of the training page, faded out beneath the tiles. */
    private static final float CONTROLS_ALPHA = 0.45f;

    private View createControlsRow() {
        TileHost row = new TileHost(mActivity);
        row.setAlpha(CONTROLS_ALPHA);
        row.addView(DashboardPageBuilder.buildControlsRow(mActivity));
        return row;
    }

    private void addTile(PageLayout.Tile tile) {
        if (mPage == null || !isAdded()) {
            return;
        }
        mLayout.insertTile(tile);
        save();
        render();
        // Scroll the new tile into view.
        TileHost added = mTileViews.get(tile);
        if (added != null) {
            // Posted so the rectangle is requested after the render's layout pass has given the
            // host a size.
            added.post(() -> added.requestRectangleOnScreen(new Rect(0, 0, added.getWidth(), added.getHeight()), false));
        }
    }

    private void replaceTile(PageLayout.Tile oldTile, PageLayout.Tile newTile) {
        if (mPage == null || !isAdded()) {
            return;
        }
        int[] pos = mLayout.indexOf(oldTile);
        if (pos == null) {
            return;
        }
        ArrayList<PageLayout.Tile> row = mLayout.mRows.get(pos[0]);
        row.set(pos[1], newTile);

        // A shared row must not exceed two spans (e.g. when a half-width tile is switched to full
        // width): give the tile its own row.
        if (row.size() > 1 && mLayout.totalSpan(row) > 2) {
            row.remove(pos[1]);
            ArrayList<PageLayout.Tile> own = new ArrayList<>();
            own.add(newTile);
            // A tile that led the row goes above the remaining tile; otherwise it goes below. For
            // example, [A, B] with B switched to full width becomes [[A], [B]].
            mLayout.mRows.add(pos[1] == 0 ? pos[0] : pos[0] + 1, own);
        }
        save();
        render();
    }

    private void deleteTile(PageLayout.Tile tile) {
        mLayout.removeTile(tile);
        save();
        render();
    }

    // ---- drag & drop ----

    /** Distance from the scroll view's top/bottom edge within which auto-scroll starts. */
    private static final int AUTO_SCROLL_EDGE_DP = 72;
    /** Maximum auto-scroll step per frame, scaled by edge proximity. */
    private static final int AUTO_SCROLL_MAX_STEP_DP = 16;

    private float mDragX;
    private float mDragY;
    private int mAutoScrollStep;
    private boolean mAutoScrolling;
    @Nullable
    private Runnable mDragLocationUpdate;

    private boolean startTileDrag(PageLayout.Tile tile, View anchor) {
        // Only one drag runs at a time. Returning false leaves the long press unconsumed.
        if (mDragTile != null) {
            return false;
        }
        // mDragTile and the backup are set before startDragAndDrop, so the canvas accepts the
        // ACTION_DRAG_STARTED that the call triggers. On failure both are reset, so a later long
        // press can start a new drag.
        mDragBackup = copyLayout();
        mDragTile = tile;
        mSwapPartner = null;
        anchor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // The clip carries no data and the local state is null; the dragged tile is tracked in
        // mDragTile.
        boolean started = anchor.startDragAndDrop(ClipData.newPlainText("tile", ""),
                new View.DragShadowBuilder(anchor), null, 0);
        if (!started) {
            mDragTile = null;
            mDragBackup = null;
        }
        return started;
    }

    /** Drag events are delivered to the page canvas, in canvas coordinates. */
    private boolean onPageDragEvent(@NonNull DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Only a drag started by startTileDrag is accepted. Returning false here means the
                // canvas gets no location or drop events for that drag.
                return mDragTile != null;

            case DragEvent.ACTION_DRAG_LOCATION:
                // The live update is coalesced to one per posted callback.
                mDragX = event.getX();
                mDragY = event.getY();
                updateAutoScroll();
                // Location events can arrive faster than layout passes. Only the latest
                // coordinates are kept, and a single posted callback applies them, so a burst of
                // events costs one re-render. The callback clears the field before it runs, so the
                // next event can post again.
                if (mDragLocationUpdate == null) {
                    mDragLocationUpdate = () -> {
                        mDragLocationUpdate = null;
                        updateDragLocation();
                    };
                    mPageCanvas.post(mDragLocationUpdate);
                }
                return true;

            // Clearing mDragTile here is what keeps the drop. The ACTION_DRAG_ENDED that follows
            // finds no drag in progress, so endTileDrag returns without restoring mDragBackup. A
            // drag that ends without a drop on the canvas still has mDragTile set, and it rolls
            // the layout back to the state before the drag.
            case DragEvent.ACTION_DROP:
                mAutoScrollStep = 0;
                mDragTile = null;
                mDragBackup = null;
                mSwapPartner = null;
                save();
                render();
                return true;

            case DragEvent.ACTION_DRAG_EXITED:
                // Just stop auto-scroll; the next location event updates the preview.
                mAutoScrollStep = 0;
                return true;

            case DragEvent.ACTION_DRAG_ENDED:
                mAutoScrollStep = 0;
                endTileDrag();
                return true;

            default:
                return true;
        }
    }

    private void updateDragLocation() {
        if (mDragTile == null) {
            return;
        }
        // drag coords are relative to the canvas; grid rows are positioned relative to the grid
        float gridX = mDragX - mGridContainer.getLeft();
        float gridY = mDragY - mGridContainer.getTop();

        View over = findTileViewAt(gridX, gridY);
        // The filler views in rows carry no tag, so hovering one gives null, the same as a gap.
        PageLayout.Tile overTile = (over != null) ? (PageLayout.Tile) over.getTag() : null;

        if (overTile == mDragTile) {
            // still over the dragged tile: nothing changes
            return;
        } else if (mSwapPartner != null && overTile == mSwapPartner) {
            // finger traveled into the swap partner -> cancel the swap
            restoreLayout(mDragBackup);
            mSwapPartner = null;
            render();
            return;
        } else if (overTile != null && isSwapCandidate(overTile)) {
            previewSwap(overTile);
            render();
            return;
        } else if (mSwapPartner != null) {
            // hovering a gap inside the grid: keep the current swap until some tile becomes hovered
            boolean inTileGap = (overTile == null && gridY >= 0 && gridY <= mGridContainer.getHeight());
            if (inTileGap) {
                return;
            }
            // outside the grid: drop the swap preview
            restoreLayout(mDragBackup);
            mSwapPartner = null;
            render();
            return;
        }

        // No swap is active at this point, so the slide layout follows the finger.
        int[] pos = computeDropPosition(gridX, gridY);
        if (pos == null) {
            return; // no-op position: keep the current preview, don't re-render
        }
        int[] current = mLayout.indexOf(mDragTile);
        if (current != null && current[0] == pos[0] && current[1] == pos[1]) {
            return;
        }
        moveTileTo(mDragTile, pos[0], pos[1]);
        render();
    }

    /**
     * Auto-scrolls while the finger is near the top or bottom edge of the scroll view. The step
     * grows linearly with edge proximity up to {@link #AUTO_SCROLL_MAX_STEP_DP}.
     */
    private void updateAutoScroll() {
        float density = getResources().getDisplayMetrics().density;
        float edge = AUTO_SCROLL_EDGE_DP * density;
        float maxStep = AUTO_SCROLL_MAX_STEP_DP * density;
        // This is the finger's position within the visible part of the scroll view.
        float viewportY = mDragY - mScrollView.getScrollY();
        int height = mScrollView.getHeight();
        if (viewportY < edge) {
            // The step grows linearly from 0 at the inner limit of the edge band to maxStep at the
            // view edge. Example at density 2: edge is 144 px and maxStep is 32 px, so a finger 72
            // px below the top gives -round(72 * 32 / 144) = -16 px per frame.
            mAutoScrollStep = -Math.round((edge - viewportY) * maxStep / edge);
        } else if (viewportY > height - edge) {
            mAutoScrollStep = Math.round((viewportY - (height - edge)) * maxStep / edge);
        } else {
            mAutoScrollStep = 0;
        }
        // mAutoScrolling keeps a single postOnAnimation chain alive. Location events only update
        // mAutoScrollStep, which the running chain reads on every frame.
        if (mAutoScrollStep != 0 && !mAutoScrolling) {
            mAutoScrolling = true;
            mScrollView.postOnAnimation(this::autoScrollStep);
        }
    }

    private void autoScrollStep() {
        // The chain also ends when the drag is over or the view is destroyed, since onDestroyView
        // nulls mScrollView.
        if (mAutoScrollStep == 0 || mDragTile == null || mScrollView == null) {
            mAutoScrolling = false;
            return;
        }
        int before = mScrollView.getScrollY();
        mScrollView.scrollBy(0, mAutoScrollStep);
        int applied = mScrollView.getScrollY() - before;
        // scrollBy stops at the scroll range, so no movement means the top or bottom was reached.
        // The chain ends, and the next location event that asks for a step starts it again.
        if (applied == 0) {
            mAutoScrolling = false; // reached the scroll limit
            return;
        }
        // content moved under the finger: shift drag coords accordingly and update the hover state
        mDragY += applied;
        updateDragLocation();
        mScrollView.postOnAnimation(this::autoScrollStep);
    }

    /**
     * Live drop target while dragging, as {@code {row, index}}. The area below the last row
     * targets the end of the last row.
     */
    private int[] computeDropPosition(float x, float y) {
        int rowCount = mGridContainer.getChildCount();
        if (rowCount == 0) {
            // An empty grid sends the tile to a new first row.
            return new int[]{0, 0};
        }
        // A tile of two spans or of full height cannot share a row, so it only ever gets a new row
        // above or below. A span below 1 counts as 1.
        boolean dragBlock = mDragTile.isFullHeight() || Math.max(1, mDragTile.mSpan) >= 2;
        for (int r = 0; r < rowCount; r++) {
            View view = mGridContainer.getChildAt(r);
            if (y < view.getTop()) {
                // Above this row: drop before it.
                return new int[]{r, 0};
            }
            if (y <= view.getBottom()) {
                if (dragBlock) {
                    // Whole-width insertion, placed above this row or below it depending on the half.
                    float mid = view.getTop() + view.getHeight() / 2f;
                    return (y < mid) ? new int[]{r, 0} : new int[]{r + 1, 0};
                }
                return findPositionInRow((ViewGroup) view, r, x, y);
            }
        }
        if (dragBlock) {
            return new int[]{rowCount, 0};
        }
        // Below the last row: append to the last row.
        ArrayList<PageLayout.Tile> row = mLayout.mRows.get(rowCount - 1);
        // Index row.size() lies one past the last tile. moveTileTo turns it into a new row below
        // when the last row is full.
        return new int[]{rowCount - 1, row.size()};
    }

    /**
     * Insert position within a row, or null to keep the current preview. When the dragged tile
     * cannot share this row, only the above/below decision remains.
     */
    @Nullable
    private int[] findPositionInRow(ViewGroup rowLayout, int rowIndex, float x, float y) {
        ArrayList<PageLayout.Tile> row = mLayout.mRows.get(rowIndex);
        // A full-height row is split left and right: the left half inserts above it and the right
        // half below.
        if (row.size() == 1 && row.get(0).isFullHeight()) {
            float rowMid = rowLayout.getLeft() + rowLayout.getWidth() / 2f;
            return (x < rowMid) ? new int[]{rowIndex, 0} : new int[]{rowIndex + 1, 0};
        }
        int count = rowLayout.getChildCount();
        if (spanWithout(row, mDragTile) + mDragTile.rowSpan() > 2) {
            // A single-span neighbour is handled by the swap preview instead.
            if (hasSwapPartner(row)) {
                return null;
            }
            // The row is full: moving down inserts below the row once past its middle, moving up
            // inserts above it before its middle.
            int[] original = mLayout.indexOf(mDragTile);
            // Rows below the tile's original row count as moving down. A tile that cannot be found
            // is treated the same way.
            boolean below = (original == null || rowIndex > original[0]);
            float rowMid = rowLayout.getTop() + rowLayout.getHeight() / 2f;
            if (below) {
                // Null in the near half keeps the current preview.
                return (y > rowMid) ? new int[]{rowIndex, count} : null;
            }
            return (y < rowMid) ? new int[]{rowIndex, 0} : null;
        }
        for (int c = 0; c < count; c++) {
            View child = rowLayout.getChildAt(c);
            if (child.getTag() == mDragTile) {
                continue; // the dragged tile's own slot is skipped
            }
            // Child positions are relative to the row and the row's position to the grid, so the
            // two lefts add up to a grid x. The tile goes before the first tile whose centre lies
            // right of the finger.
            float center = rowLayout.getLeft() + child.getLeft() + child.getWidth() / 2f;
            if (x < center) {
                return new int[]{rowIndex, c};
            }
        }
        return new int[]{rowIndex, count};
    }

    /** The tile view under the given grid coordinates, or null. */
    @Nullable
    private View findTileViewAt(float x, float y) {
        for (int r = 0; r < mGridContainer.getChildCount(); r++) {
            View row = mGridContainer.getChildAt(r);
            if (y < row.getTop() || y > row.getBottom()) {
                continue;
            }
            if (row instanceof TileHost) {
                return row; // full-height tile
            }
            ViewGroup rowLayout = (ViewGroup) row;
            for (int c = 0; c < rowLayout.getChildCount(); c++) {
                View child = rowLayout.getChildAt(c);
                float left = row.getLeft() + child.getLeft();
                if (x >= left && x <= left + child.getWidth()) {
                    return child;
                }
            }
            return null; // in a row, but not on a tile
        }
        return null;
    }

    /**
     * Live swap preview applies to two single-span tiles in different rows, where the hovered
     * tile's row is full.
     */
    private boolean isSwapCandidate(PageLayout.Tile overTile) {
        if (mDragTile.rowSpan() != 1 || overTile.rowSpan() != 1) {
            return false;
        }
        int[] pos = mLayout.indexOf(overTile);
        if (pos == null) {
            return false;
        }
        ArrayList<PageLayout.Tile> row = mLayout.mRows.get(pos[0]);
        // The hovered row must be full and must not be the dragged tile's own row. Reordering
        // within a row goes through the slide layout instead.
        return !row.contains(mDragTile) && mLayout.totalSpan(row) >= 2;
    }

    private void previewSwap(PageLayout.Tile overTile) {
        // Each preview starts again from the backup. Hovering one candidate after another swaps
        // only with the latest one instead of chaining exchanges.
        restoreLayout(mDragBackup);
        mSwapPartner = null;
        int[] dragPos = mLayout.indexOf(mDragTile);
        int[] hoverPos = mLayout.indexOf(overTile);
        if (dragPos == null || hoverPos == null) {
            return;
        }
        // Swapping by position keeps both rows' span totals; the dragged tile takes the hovered
        // slot.
        mLayout.mRows.get(dragPos[0]).set(dragPos[1], overTile);
        mLayout.mRows.get(hoverPos[0]).set(hoverPos[1], mDragTile);
        mSwapPartner = overTile;
    }

    private boolean hasSwapPartner(ArrayList<PageLayout.Tile> row) {
        // Only a single-span dragged tile can swap, so a full-width drag never suppresses an
        // insert here.
        if (mDragTile.rowSpan() != 1) {
            return false;
        }
        for (PageLayout.Tile tile : row) {
            if (tile != mDragTile && tile.rowSpan() == 1) {
                return true;
            }
        }
        return false;
    }

    private static int spanWithout(ArrayList<PageLayout.Tile> row, PageLayout.Tile excluded) {
        int span = 0;
        for (PageLayout.Tile tile : row) {
            if (tile != excluded) {
                span += tile.rowSpan();
            }
        }
        return span;
    }

    /**
     * Moves the tile to the given position, giving it a row of its own when it doesn't fit into
     * the target row.
     */
    private void moveTileTo(PageLayout.Tile tile, int targetRow, int targetIndex) {
        // Worked example: with rows [[A, B]], moving A to {0, 2} fits (1 + 1 <= 2). Removing A
        // leaves [B], and the index drops from 2 to 1 because it lay right of A. The row becomes
        // [B, A].
        int[] pos = mLayout.indexOf(tile);
        if (pos == null) {
            return;
        }
        if (pos[0] == targetRow && pos[1] == targetIndex) {
            return;
        }
        int span = tile.rowSpan();
        boolean newRow = false;
        if (targetRow >= mLayout.mRows.size() || tile.isFullHeight()) {
            newRow = true; // full height (or moving past the last row) always gets its own row
        } else {
            int spanWithoutTile = 0;
            for (int i = 0; i < mLayout.mRows.get(targetRow).size(); i++) {
                PageLayout.Tile existing = mLayout.mRows.get(targetRow).get(i);
                if (existing != tile) {
                    spanWithoutTile += existing.rowSpan();
                }
            }
            // Two spans make a full row. A target index of 0 opens the new row above the target
            // row, and any other index opens it below. findPositionInRow relies on this by
            // returning the row's child count for "below" and 0 for "above".
            if (spanWithoutTile + span > 2) {
                newRow = true; // not enough space: insert as a new row above/below the target row
                if (targetIndex != 0) {
                    targetRow++;
                }
            }
        }

        ArrayList<PageLayout.Tile> src = mLayout.mRows.get(pos[0]);
        src.remove(pos[1]);
        // Removing an emptied source row shifts every later row up by one, so a later target is
        // decremented. For example, rows [[A], [B], [C]] with A moved to {2, 1} end as [[B], [C,
        // A]].
        if (src.size() == 0) {
            mLayout.mRows.remove(pos[0]);
            if (targetRow > pos[0]) {
                targetRow--;
            } else if (targetRow == pos[0]) {
                // Reached only when the source was a single-tile row and the tile is dropped onto
                // its own row index.
                newRow = true; // target row is gone, its place is now a single-tile row
            }
        }
        if (newRow) {
            ArrayList<PageLayout.Tile> row = new ArrayList<>();
            row.add(tile);
            mLayout.mRows.add(targetRow, row);
        } else {
            ArrayList<PageLayout.Tile> dst = mLayout.mRows.get(targetRow);
            int index = targetIndex;
            if (pos[0] == targetRow && index > pos[1]) {
                index--; // removal shifted the target left by one
            }
            // An index past the end of the row appends the tile.
            dst.add(Math.max(0, Math.min(index, dst.size())), tile);
        }
    }

    private PageLayout copyLayout() {
        PageLayout copy = new PageLayout();
        copy.mSeed = mLayout.mSeed;
        for (int r = 0; r < mLayout.mRows.size(); r++) {
            // Rows are new lists that hold the same Tile objects. The backup therefore survives
            // row edits made during the drag, while the == checks on tiles in the drag code still
            // match.
            copy.mRows.add(new ArrayList<>(mLayout.mRows.get(r)));
        }
        return copy;
    }

    private void endTileDrag() {
        if (mDragTile == null) {
            return;
        }
        PageLayout backup = mDragBackup;
        mDragTile = null;
        mDragBackup = null;
        mSwapPartner = null;
        if (backup != null) {
            restoreLayout(backup);
        }
        // Render unconditionally so the views match the restored layout.
        render();
    }

    private void restoreLayout(PageLayout backup) {
        // The rows are copied again, so the backup stays unchanged for later restores within the
        // same drag. mSeed is left as it is.
        mLayout.mRows.clear();
        for (int r = 0; r < backup.mRows.size(); r++) {
            mLayout.mRows.add(new ArrayList<>(backup.mRows.get(r)));
        }
    }

    // ---- tile dialog ----

    private void showTileDialog(PageLayout.Tile tile, int tileWidth) {
        // All edits go to a copy. Cancel discards it, and Save replaces the original tile with it.
        PageLayout.Tile draft = tile.copy();

        LinearLayout content = new LinearLayout(mActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = DashboardPageBuilder.dp(mActivity, 20);
        content.setPadding(pad, DashboardPageBuilder.dp(mActivity, 8), pad, DashboardPageBuilder.dp(mActivity, 8));

        // Live preview of the tile being edited; its container shows the tile's width/height.
        TileHost preview = addTilePreview(content, draft, tileWidth);
        Runnable refreshPreview = () -> bindTilePreview(preview, draft);
        refreshPreview.run();

        MaterialSwitch fullWidth = null;
        if (!draft.isFullHeight()) {
            fullWidth = addSwitch(content, "Half width", "Full width", draft.rowSpan() >= 2, checked -> {
                // The span is 2 for full width and 1 for half width.
                draft.mSpan = checked ? 2 : 1;
                // The preview container follows the half/full width switch.
                setPreviewWidth(preview, checked ? fullTileWidth() : tileWidth);
            });
        }

        if (draft.isSensor()) {
            addSensorFields(content, draft, refreshPreview, fullWidth);
        } else {
            addLabel(content, getString(R.string.editTile_tileType, DashboardPageBuilder.tileLabel(draft)));
            if (draft.isQuad()) {
                addQuadFields(content, draft, refreshPreview);
            }
            if (draft.hasBackgroundChoice()) {
                addBackgroundSpinner(content, draft, refreshPreview);
            }
        }

        ScrollView scroll = new ScrollView(mActivity);
        scroll.addView(content, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.editTile_title)
                .setView(scroll)
                .setPositiveButton("Save", (d, which) -> replaceTile(tile, withoutUnusedSettings(draft)))
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Delete", (d, which) -> deleteTile(tile))
                .create();
        dialog.show();
        // AlertDialog buttons exist only after show(), so the Delete colour is set afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(mActivity.getColor(R.color.colorError));
    }

    private void addSensorFields(LinearLayout content, PageLayout.Tile draft, Runnable refreshPreview,
                                 @Nullable MaterialSwitch fullWidth) {
        SensorTexts texts = new SensorTexts();
        addLabel(content, getString(R.string.editTile_sensor, PageLayout.sensorPickerName(draft.mSensor)));

        new StyleFields(content, draft, refreshPreview, fullWidth);

        // Display options are sensor-specific; an unsupported persisted display is still shown so
        // the edit dialog never rewrites the value.
        String[] displays = withValue(supportedDisplays(draft.mSensor), draft.mDisplay);
        String[] displayLabels = friendlyDisplayNames(displays);
        int displayIndex = indexOf(displays, draft.mDisplay);
        addSpinner(content, "Display", displays, displayLabels, displayIndex, position -> {
            // This early return absorbs the spinner's initial selection callback, which reports
            // the value already stored.
            if (displays[position].equals(draft.mDisplay)) {
                return;
            }
            // The default label is read before the display changes, so syncDefaultLabel can tell
            // whether the label still equals it.
            String oldDefaultLabel = PageLayout.defaultLabel(draft);
            draft.mDisplay = displays[position];
            syncDefaultLabel(texts, oldDefaultLabel, draft);
            refreshPreview.run();
        });

        addSpinner(content, "Average window (seconds)", AverageWindows, null,
                indexOf(AverageWindows, String.valueOf(averageSeconds(draft))), position -> {
                    int window = Integer.parseInt(AverageWindows[position]);
                    if (window == averageSeconds(draft)) {
                        return;
                    }
                    String oldDefaultLabel = PageLayout.defaultLabel(draft);
                    draft.mAvg = window;
                    syncDefaultLabel(texts, oldDefaultLabel, draft);
                    refreshPreview.run();
                });

        addBackgroundSpinner(content, draft, refreshPreview);

        // An untouched label follows display and average changes: a spinner change replaces the
        // visible default label in its EditText (typed values are never overwritten).
        texts.mLabel = addTextEdit(content, "Label", draft.mLabel, v -> draft.mLabel = v, refreshPreview);
        texts.mUnit = addTextEdit(content, "Unit", draft.mUnit, v -> draft.mUnit = v, refreshPreview);
        texts.mFormat = addTextEdit(content, "Format (e.g. %.1f or TIME)", draft.mFormat, v -> draft.mFormat = v, refreshPreview);
        // Any text that does not parse, including an empty field, is stored as scale 1.
        texts.mScale = addTextEdit(content, "Scale", String.valueOf(draft.mScale), v -> draft.mScale = parseScale(v), refreshPreview);
    }

    private void addBackgroundSpinner(LinearLayout content, PageLayout.Tile draft, Runnable refreshPreview) {
        addSpinner(content, "Background", BackgroundNames, null, indexOf(Backgrounds, draft.mBg), position -> {
            draft.mBg = Backgrounds[position];
            refreshPreview.run();
        });
    }

    private void addQuadFields(LinearLayout content, PageLayout.Tile draft, Runnable refreshPreview) {
        String[] sensors = sensorNames();
        String[] sensorLabels = friendlySensorNames(sensors);
        String[] windowLabels = averageWindowNames();
        for (int i = 0; i < draft.mCells.size(); i++) {
            addLabel(content, getString(R.string.editTile_quadValue, i + 1));
            addCellEditor(content, draft.mCells.get(i), sensors, sensorLabels, windowLabels, refreshPreview);
        }
    }

    /** Picker for one quad cell: sensor, display and average window. */
    private void addCellEditor(LinearLayout content, PageLayout.Tile cell,
                               String[] baseSensors, String[] baseSensorLabels,
                               String[] windowLabels, Runnable refreshPreview) {
        // withValue returns the same array when the cell's sensor is already listed. The identity
        // check below then reuses the precomputed labels.
        String[] sensors = withValue(baseSensors, cell.mSensor);
        String[] sensorLabels = (sensors == baseSensors) ? baseSensorLabels : friendlySensorNames(sensors);

        // Holder for the cell's display list: the sensor spinner's listener rebuilds it.
        String[][] displays = {cellDisplays(cell)};

        // Sensor and display spinners side by side, each filling half of the row.
        LinearLayout row = new LinearLayout(mActivity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Average window picker, shown only for rolling averages.
        LinearLayout avgGroup = addGroup(content);

        // The display spinner is created first because the sensor spinner's listener refills it.
        // The bounds check rejects positions outside the current display list.
        AppCompatSpinner displaySpinner = createSpinner(friendlyDisplayNames(displays[0]), indexOf(displays[0], cell.mDisplay), position -> {
            if (position < 0 || position >= displays[0].length || displays[0][position].equals(cell.mDisplay)) {
                return;
            }
            cell.mDisplay = displays[0][position];
            // Switching to a rolling average with no window set picks the first option, 3 seconds.
            if (isRollingAverage(cell) && cell.mAvg <= 0) {
                cell.mAvg = Integer.parseInt(AverageWindows[0]);
            }
            PageLayout.applyDisplayLabel(cell);
            avgGroup.setVisibility(isRollingAverage(cell) ? View.VISIBLE : View.GONE);
            refreshPreview.run();
        });
        AppCompatSpinner sensorSpinner = createSpinner(sensorLabels, indexOf(sensors, cell.mSensor), position -> {
            if (sensors[position].equals(cell.mSensor)) {
                return;
            }
            cell.mSensor = sensors[position];
            // Only reset if current display not supported for the newly selected sensor; retain user
            // preference where possible.
            if (!SensorCapabilities.supportsDisplay(cell.mSensor, cell.mDisplay)) {
                cell.mDisplay = SensorValueView.Display.CURRENT.name();
            }
            PageLayout.applySensorDefaults(cell);
            // The list is rebuilt after the display may have been reset, so it always contains the
            // current display.
            displays[0] = cellDisplays(cell);
            setSpinnerItems(displaySpinner, friendlyDisplayNames(displays[0]), indexOf(displays[0], cell.mDisplay));
            avgGroup.setVisibility(isRollingAverage(cell) ? View.VISIBLE : View.GONE);
            refreshPreview.run();
        });
        LinearLayout.LayoutParams displayLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        displayLp.leftMargin = DashboardPageBuilder.dp(mActivity, 8);
        row.addView(sensorSpinner, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        row.addView(displaySpinner, displayLp);

        AppCompatSpinner avgSpinner = createSpinner(windowLabels, indexOf(AverageWindows, String.valueOf(averageSeconds(cell))), position -> {
            int seconds = Integer.parseInt(AverageWindows[position]);
            if (seconds == averageSeconds(cell)) {
                return;
            }
            cell.mAvg = seconds;
            PageLayout.applyDisplayLabel(cell);
            refreshPreview.run();
        });
        avgGroup.addView(avgSpinner, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        avgGroup.setVisibility(isRollingAverage(cell) ? View.VISIBLE : View.GONE);
    }

    /** Displays offered for a quad cell: the sensor's supported displays plus the current one. */
    private static String[] cellDisplays(PageLayout.Tile cell) {
        return withValue(supportedDisplays(cell.mSensor), cell.mDisplay);
    }

    private static boolean isRollingAverage(PageLayout.Tile cell) {
        return SensorValueView.Display.AVERAGE.name().equals(cell.mDisplay);
    }

    private static int averageSeconds(PageLayout.Tile cell) {
        return SensorValueView.averageOf(cell.mAvg).mSeconds;
    }

    private String[] averageWindowNames() {
        String[] labels = new String[AverageWindows.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(R.string.editTile_averageSeconds, Integer.parseInt(AverageWindows[i]));
        }
        return labels;
    }

    /** Drops editing artefacts before saving: settings the tile's style no longer reads. */
    private static PageLayout.Tile withoutUnusedSettings(PageLayout.Tile tile) {
        // Tiles with a style that TileStyle does not know are saved as they are.
        if (!TileStyle.isKnown(tile.mStyle)) {
            return tile;
        }
        TileStyle style = tile.style();
        if (!style.pairs(tile.mSensor)) {
            tile.mSensor2 = null;
        }
        if (!style.hasWindow()) {
            tile.mWindow = 0;
        }
        return tile;
    }

    private static int[] withOption(int[] options, int value) {
        // A value of zero or less adds nothing. Example: options {5, 10, 30} with value 20 give
        // {5, 10, 20, 30}, sorted so the spinner stays in ascending order.
        if (value <= 0) {
            return options;
        }
        for (int option : options) {
            if (option == value) {
                return options;
            }
        }
        int[] result = Arrays.copyOf(options, options.length + 1);
        result[options.length] = value;
        Arrays.sort(result);
        return result;
    }

    private void setSpinnerItems(AppCompatSpinner spinner, String[] items, int selection) {
        spinner.setAdapter(new ArrayAdapter<String>(mActivity,
                android.R.layout.simple_spinner_item, items));
        spinner.setSelection(Math.max(0, selection), false);
    }

    /**
     * Keeps an untouched label equal to the default after a display/average change; a typed label
     * (one that no longer matches the previous default) is left untouched on screen.
     */
    private void syncDefaultLabel(SensorTexts texts, String oldDefaultLabel, PageLayout.Tile draft) {
        String newDefaultLabel = PageLayout.defaultLabel(draft);
        // Nothing changes when the default stayed the same, or when the label differs from the old
        // default because the user typed their own.
        if (newDefaultLabel.equals(oldDefaultLabel) || !draft.mLabel.equals(oldDefaultLabel)) {
            return;
        }
        if (texts.mLabel != null) {
            // setText fires the label's TextWatcher, which writes draft.mLabel and refreshes the
            // preview.
            texts.mLabel.setText(newDefaultLabel);
        } else {
            // texts.mLabel is assigned only after the spinners are built. A change arriving before
            // then writes the draft directly.
            draft.mLabel = newDefaultLabel;
        }
    }

    private float parseScale(String value) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    /** Height of a full-height tile's preview in the dialog. */
    private static final int DIALOG_PREVIEW_CHART_HEIGHT_DP = 160;

    /** Tile container that takes all touches itself, so the tile's children never receive them. */
    static class TileHost extends FrameLayout {
        TileHost(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Every event goes to the host's own onTouchEvent, where its click and long-click
            // listeners run.
            return true;
        }
    }

    private TileHost addTilePreview(LinearLayout content, PageLayout.Tile draft, int tileWidth) {
        FrameLayout container = new FrameLayout(mActivity);
        int chartHeight = draft.isFullHeight() ? DashboardPageBuilder.dp(mActivity, DIALOG_PREVIEW_CHART_HEIGHT_DP)
                : LinearLayout.LayoutParams.WRAP_CONTENT;
        TileHost host = new TileHost(mActivity);
        container.addView(host, new FrameLayout.LayoutParams(clampPreviewWidth(tileWidth), chartHeight, Gravity.CENTER_HORIZONTAL));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, DashboardPageBuilder.dp(mActivity, 8), 0, DashboardPageBuilder.dp(mActivity, 4));
        content.addView(container, lp);
        return host;
    }

    private void setPreviewWidth(TileHost tile, int tileWidth) {
        ViewGroup.LayoutParams lp = tile.getLayoutParams();
        lp.width = clampPreviewWidth(tileWidth);
        tile.setLayoutParams(lp);
    }

    private int clampPreviewWidth(int tileWidth) {
        // Screen width minus 56dp on each side.
        int max = getResources().getDisplayMetrics().widthPixels - 2 * DashboardPageBuilder.dp(mActivity, 56);
        // Example: a 1080 px screen at density 3 gives a maximum of 1080 - 336 = 744 px. The floor
        // of 1 keeps the width positive, since negative layout widths are the MATCH_PARENT and
        // WRAP_CONTENT constants.
        return Math.max(1, Math.min(tileWidth, max));
    }

    private int fullTileWidth() {
        int gridWidth = (mGridContainer.getWidth() > 0) ? mGridContainer.getWidth()
                : DashboardPageBuilder.trainingPageWidth(mActivity);
        // Subtracts the 1 dp tile margin that render puts on each side. Before layout the grid
        // width is 0, so the training page width is used instead.
        return gridWidth - 2 * DashboardPageBuilder.dp(mActivity, 1);
    }

    private void bindTilePreview(TileHost tile, PageLayout.Tile draft) {
        tile.removeAllViews();
        tile.addView(DashboardPageBuilder.createPreviewTile(mActivity, draft),
                new FrameLayout.LayoutParams(MATCH_PARENT,
                        draft.isFullHeight() ? MATCH_PARENT : WRAP_CONTENT));
    }

    private MaterialSwitch addSwitch(LinearLayout content, String offLabel, String onLabel, boolean on, CheckedChanged listener) {
        // Styled through the app's switch theme overlay.
        MaterialSwitch toggle = new MaterialSwitch(new ContextThemeWrapper(
                mActivity, R.style.ThemeOverlay_BikeComputer_Switch));
        toggle.setText(on ? onLabel : offLabel);
        toggle.setTextSize(16);
        toggle.setChecked(on);
        toggle.setOnCheckedChangeListener((v, checked) -> {
            // The text follows the state on every change, before the listener runs.
            v.setText(checked ? onLabel : offLabel);
            listener.onChanged(checked);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = DashboardPageBuilder.dp(mActivity, 4);
        content.addView(toggle, lp);
        return toggle;
    }

    private LinearLayout addGroup(LinearLayout content) {
        LinearLayout group = new LinearLayout(mActivity);
        group.setOrientation(LinearLayout.VERTICAL);
        content.addView(group, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return group;
    }

    private void addLabel(LinearLayout content, String text) {
        TextView label = new TextView(mActivity);
        label.setText(text);
        label.setTextSize(13);
        label.setPadding(0, DashboardPageBuilder.dp(mActivity, 10), 0, 0);
        content.addView(label);
    }

    /**
     * @param values        values shown when {@code displayValues} is null
     * @param displayValues display labels shown in the dropdown, or null to show {@code values}
     */
    private AppCompatSpinner addSpinner(LinearLayout content, String label, String[] values, @Nullable String[] displayValues,
                                int selection, ItemSelected listener) {
        addLabel(content, label);
        AppCompatSpinner spinner =
                createSpinner((displayValues != null) ? displayValues : values, selection, listener);
        content.addView(spinner, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return spinner;
    }

    /** A Spinner with the dialog's spinner background. */
    private AppCompatSpinner createSpinner(
            String[] displayValues, int selection, ItemSelected listener) {
        AppCompatSpinner spinner = new AppCompatSpinner(mActivity);
        spinner.setBackgroundResource(R.drawable.bg_dialog_spinner);
        spinner.setAdapter(new ArrayAdapter<String>(mActivity,
                android.R.layout.simple_spinner_item, displayValues));
        spinner.setSelection(Math.max(0, selection), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    private EditText addTextEdit(LinearLayout content, String label, @Nullable String value, TextChanged listener, Runnable refreshPreview) {
        addLabel(content, label);
        EditText edit = new EditText(mActivity);
        edit.setText((value != null) ? value : "");
        edit.setSingleLine(true);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.onChanged(s.toString());
                refreshPreview.run();
            }
        });
        content.addView(edit, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return edit;
    }

    private String[] sensorNames() {
        History.SensorType[] types = History.SensorType.values();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].name();
        }
        return names;
    }

    /** Displays supported for {@code sensor} (see {@link SensorCapabilities}). */
    private static String[] supportedDisplays(String sensor) {
        return SensorCapabilities.displaysFor(sensor).toArray(new String[0]);
    }

    /** Picker labels for the sensors; stored values stay the raw {@code SensorType} names. */
    private String[] friendlySensorNames(String[] sensors) {
        String[] names = new String[sensors.length];
        for (int i = 0; i < sensors.length; i++) {
            names[i] = PageLayout.sensorPickerName(sensors[i]);
        }
        return names;
    }

    /** Dropdown labels for display values (the values themselves are persisted enum names). */
    private String[] friendlyDisplayNames(String[] displays) {
        String[] names = new String[displays.length];
        for (int i = 0; i < displays.length; i++) {
            names[i] = SensorCapabilities.displayName(displays[i]);
        }
        return names;
    }

    private static String[] withValue(String[] values, @Nullable String value) {
        // When nothing is added, the input array itself is returned, and callers compare by
        // identity. An added value goes last, unsorted.
        if ((value == null) || Arrays.asList(values).contains(value)) {
            return values;
        }
        String[] result = Arrays.copyOf(values, values.length + 1);
        result[values.length] = value;
        return result;
    }

    private int indexOf(String[] values, @Nullable String value) {
        if (value == null) {
            // Returns -1 for null or a missing value. Spinner setup clamps that to the first item.
            return -1;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_page, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_renamePage && mPage != null) {
            RenamePageDialog.show(mActivity, mPage, this::updateTitle);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        MyLog.d(NAME + ".onResume");
        super.onResume();
        updateTitle();
        ActionBar actionBar = mActivity.getSupportActionBar();
        // The drawer indicator gives way to an up arrow that navigates back; onPause turns the
        // indicator on again.
        mActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        mActivity.mDrawerToggle.setToolbarNavigationClickListener(v -> mActivity.onBackPressed());
    }

    @Override
    public void onPause() {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }
        mActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mAutoScrollStep = 0;
        // autoScrollStep checks mScrollView, so a pending frame callback ends instead of scrolling
        // the destroyed view.
        mScrollView = null;
        super.onDestroyView();
    }

    private interface ItemSelected {
        void onSelected(int position);
    }

    private interface TextChanged {
        void onChanged(String value);
    }

    /** Holder for the dialog's label/unit/format/scale edits, for default-label syncing. */
    private static final class SensorTexts {
        EditText mLabel;
        EditText mUnit;
        EditText mFormat;
        EditText mScale;
    }

    /** Dialog controls for the style, second-sensor and historical-window options of a sensor tile. */
    private final class StyleFields {
        private final PageLayout.Tile mDraft;
        private final Runnable mRefreshPreview;
        private final MaterialSwitch mWidthSwitch;
        private final AppCompatSpinner mStyleSpinner;
        private final LinearLayout mWindowGroup;
        private final AppCompatSpinner mWindowSpinner;
        private final LinearLayout mSecondSensorGroup;
        private final AppCompatSpinner mSecondSensorSpinner;
        private List<TileStyle> mStyles = new ArrayList<>();
        private int[] mWindows = new int[0];
        private List<String> mSecondSensors = new ArrayList<>();

        StyleFields(LinearLayout content, PageLayout.Tile draft, Runnable refreshPreview, @Nullable MaterialSwitch widthSwitch) {
            mDraft = draft;
            mRefreshPreview = refreshPreview;
            mWidthSwitch = widthSwitch;
            // The spinners start empty. refreshStyles fills all three once they exist, since it
            // also refreshes the window and second-sensor spinners.
            mStyleSpinner = addSpinner(content, getString(R.string.editTile_style), new String[0], null, 0, this::onStyleSelected);
            mWindowGroup = addGroup(content);
            mWindowSpinner = addSpinner(mWindowGroup, getString(R.string.editTile_historyWindow), new String[0], null, 0, this::onWindowSelected);
            mSecondSensorGroup = addGroup(content);
            mSecondSensorSpinner = addSpinner(mSecondSensorGroup, getString(R.string.editTile_secondSensor), new String[0], null, 0, this::onSecondSensorSelected);
            refreshStyles();
        }

        private void refreshStyles() {
            mStyles = TileStyle.stylesFor(mDraft.mSensor);
            String[] items = new String[mStyles.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = mStyles.get(i).mName;
            }
            setSpinnerItems(mStyleSpinner, items, mStyles.indexOf(mDraft.style()));
            refreshWindows();
            refreshSecondSensors();
        }

        private void refreshWindows() {
            TileStyle style = mDraft.style();
            int defaultWindow = style.defaultWindow(mDraft.mSensor);
            int window = style.window(mDraft.mWindow, mDraft.mSensor);
            mWindowGroup.setVisibility(style.hasWindow() ? View.VISIBLE : View.GONE);
            // A persisted unsupported window stays visible, so saving cannot silently change it.
            mWindows = withOption(style.windowOptions(), window);
            String[] labels = new String[mWindows.length];
            int selection = 0;
            for (int i = 0; i < mWindows.length; i++) {
                String base = TileMath.windowLabel(mWindows[i]);
                labels[i] = (mWindows[i] == defaultWindow)
                        ? getString(R.string.editTile_defaultWindow, base) : base;
                if (mWindows[i] == window) {
                    selection = i;
                }
            }
            setSpinnerItems(mWindowSpinner, labels, selection);
        }

        private void refreshSecondSensors() {
            TileStyle style = mDraft.style();
            boolean paired = style.pairs(mDraft.mSensor);
            mSecondSensorGroup.setVisibility(paired ? View.VISIBLE : View.GONE);
            if (!paired) {
                return;
            }
            mSecondSensors = style.secondSensorsFor(mDraft.mSensor);
            // A previously saved pairing stays selectable even when it is not offered.
            if ((mDraft.mSensor2 != null) && !mSecondSensors.contains(mDraft.mSensor2)) {
                mSecondSensors.add(mDraft.mSensor2);
            }
            String[] labels = new String[mSecondSensors.size() + 1];
            labels[0] = getString(R.string.editTile_noSecondSensor);
            for (int i = 0; i < mSecondSensors.size(); i++) {
                labels[i + 1] = PageLayout.sensorPickerName(mSecondSensors.get(i));
            }
            // The selection is shifted by one for the "none" entry. A tile without a second sensor
            // selects "none".
            setSpinnerItems(mSecondSensorSpinner, labels,
                    (mDraft.mSensor2 != null) ? mSecondSensors.indexOf(mDraft.mSensor2) + 1 : 0);
        }

        private void onStyleSelected(int position) {
            if ((position < 0) || (position >= mStyles.size())) {
                return;
            }
            TileStyle selected = mStyles.get(position);
            if (selected == mDraft.style()) {
                return;
            }
            mDraft.mStyle = selected.mId;
            // Saved windows can be unsupported by the new style.
            mDraft.mWindow = 0;
            // Styles preferring full width grow the tile when the switch offers it.
            if ((selected.mPreferredSpan >= 2) && (mWidthSwitch != null) && !mWidthSwitch.isChecked()) {
                // setChecked fires the width switch listener, which sets mSpan to 2 and widens the
                // preview.
                mWidthSwitch.setChecked(true);
            }
            refreshWindows();
            refreshSecondSensors();
            mRefreshPreview.run();
        }

        private void onSecondSensorSelected(int position) {
            // Valid positions run from 0 to size inclusive because of the leading "none" entry.
            if ((position < 0) || (position > mSecondSensors.size())) {
                return;
            }
            // Position 0 is "none"; sensor positions are shifted by one.
            String selected = (position == 0) ? null : mSecondSensors.get(position - 1);
            if (Objects.equals(selected, mDraft.mSensor2)) {
                return;
            }
            mDraft.mSensor2 = selected;
            mRefreshPreview.run();
        }

        private void onWindowSelected(int position) {
            if ((position < 0) || (position >= mWindows.length)) {
                return;
            }
            TileStyle style = mDraft.style();
            int selected = mWindows[position];
            // The comparison uses the resolved window, so reselecting the window already in
            // effect, whether stored as 0 or explicitly, changes nothing.
            if (selected == style.window(mDraft.mWindow, mDraft.mSensor)) {
                return;
            }
            // The default window is stored as 0.
            mDraft.mWindow = (selected == style.defaultWindow(mDraft.mSensor)) ? 0 : selected;
            mRefreshPreview.run();
        }
    }

    private interface CheckedChanged {
        void onChanged(boolean checked);
    }

    /**
     * Vertical page column of the edit screen; draws the fold line where the viewport ends when
     * the content is taller than the viewport.
     */
    private static class PageCanvas extends LinearLayout {
        // Scale of the fold line's label.
        private static final float FOLD_LABEL_SCALE = 1.2f;

        private final int mViewportHeight;
        private final FoldLine mFoldLine;
        private boolean mFixedHeight;

        PageCanvas(Context context, int viewportHeight) {
            super(context);
            mViewportHeight = viewportHeight;
            mFoldLine = new FoldLine(context);
            setOrientation(LinearLayout.VERTICAL);
        }

        /** A fixed-height canvas is measured exactly one viewport tall. */
        void setFixedHeight(boolean fixed) {
            if (mFixedHeight == fixed) {
                return;
            }
            mFixedHeight = fixed;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A fixed canvas ignores the scroll view's height spec and is exactly one viewport
            // tall, so its weighted children share that height.
            super.onMeasure(widthMeasureSpec, mFixedHeight
                    ? MeasureSpec.makeMeasureSpec(mViewportHeight, MeasureSpec.EXACTLY) : heightMeasureSpec);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (mFixedHeight || (getChildCount() == 0)) {
                // A fixed-height canvas fills the viewport: no fold line.
                return;
            }
            // Drawn after the children, so the fold line lies on top of the tiles. The last child
            // is the controls row, whose bottom gives the content height.
            int contentBottom = getChildAt(getChildCount() - 1).getBottom();
            if (mFoldLine.isNeeded(contentBottom, mViewportHeight)) {
                mFoldLine.draw(canvas, mViewportHeight, getWidth(), FOLD_LABEL_SCALE);
            }
        }
    }
}

package no.fenvavex.android.bikecomputer.ui.dashboardEdit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.DashboardPageBuilder;
import no.fenvavex.android.bikecomputer.dashboard.PageLayout;
import no.fenvavex.android.bikecomputer.dashboard.PagePreviewView;
import no.fenvavex.android.bikecomputer.sql.DbDashboardPage;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

/**
 * Drag-to-reorder grid for a dashboard's pages. Each page is shown as a miniature
 * preview (the shared {@link PagePreviewView}) with its number and name.
 *
 * Long-press a page and drag to a new position; release to drop. The page being
 * dragged is slightly scaled up so it is obviously the one lifted.
 *
 * Releasing a moved page writes the new ranks to the database and refreshes the
 * titles in place.
 */
public class ReorderPagesFragment extends BaseFragment {

    public static final String ARG_DASHBOARD_ID = "dashboardId";
    public final static String NAME = ReorderPagesFragment.class.getSimpleName();

    /**
     * Cells per row in the grid.
     */
    private static final int COLUMNS = 3;

    /** How much a page grows while it is being dragged. */
    private static final float LIFTED_SCALE = 1.08f;

    private long mDashboardId;
    private final ArrayList<DbDashboardPage> mPages = new ArrayList<>();
    private PagesAdapter mAdapter;

    public static ReorderPagesFragment newInstance(long dashboardId) {
        ReorderPagesFragment fragment = new ReorderPagesFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DASHBOARD_ID, dashboardId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDashboardId = getArguments().getLong(ARG_DASHBOARD_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_reorder_pages, container, false);

        // onCreateView can run again for the same instance, for example on return from the back
        // stack. Clearing first keeps pages from being listed twice.
        mPages.clear();
        mPages.addAll(mActivity.mDatabaseRepository.loadDashboardPages(mDashboardId));
        // After sorting, list index equals shown order. savePageOrder relies on this and writes
        // each index back as the rank.
        DbDashboardPage.orderByRank(mPages);

        // Previews are scaled from the size of a real training page.
        int pageWidth = DashboardPageBuilder.trainingPageWidth(mActivity);
        int viewportHeight = DashboardPageBuilder.trainingViewportHeight(mActivity);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(mActivity, COLUMNS));
        mAdapter = new PagesAdapter(pageWidth, viewportHeight);
        recyclerView.setAdapter(mAdapter);

        new ItemTouchHelper(new DragCallback()).attachToRecyclerView(recyclerView);

        return view;
    }

    /** Writes changed ranks to the database and reloads the current dashboard's pages. */
    private void savePageOrder() {
        // Ranks become 0..n-1 in list order, and only rows whose rank changed are written.
        // Example: ranks 0,1,2 shown as A,B,C and reordered to C,A,B give C=0, A=1, B=2, so all
        // three rows are saved. Stored ranks 0,5,9 would also be rewritten to 0,1,2.
        for (int i = 0; i < mPages.size(); i++) {
            DbDashboardPage page = mPages.get(i);
            if (page.mRank != i) {
                page.mRank = i;
                mActivity.mDatabaseRepository.saveDashboardPage(page);
            }
        }
        // The current dashboard's pages are reloaded so the new order takes effect outside this
        // screen.
        mActivity.loadCurrentDashboardPages();
    }

    // =====================================================================================
    // Adapter
    // =====================================================================================
    private class PagesAdapter extends RecyclerView.Adapter<PageHolder> {

        private final int mPageWidth;
        private final int mViewportHeight;

        PagesAdapter(int pageWidth, int viewportHeight) {
            this.mPageWidth = pageWidth;
            this.mViewportHeight = viewportHeight;
        }

        /** Moves an item as the grid does, shifting the ones between, instead of redrawing everything. */
        void move(int from, int to) {
            mPages.add(to, mPages.remove(from));
            notifyItemMoved(from, to);
        }

        /** Retitles every cell, e.g. after a drop changed the numbering. */
        void refreshTitles() {
            notifyItemRangeChanged(0, mPages.size(), PageHolder.PAYLOAD_TITLE);
        }

        @Override
        public int getItemCount() {
            return mPages.size();
        }

        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.reorder_page_cell, parent, false);
            return new PageHolder(v);
        }

        @Override
        public void onBindViewHolder(PageHolder holder, int position, List<Object> payloads) {
            // A title payload only renames the cell. Anything else, including no payload at all,
            // falls through to a full bind that rebuilds the preview.
            if (payloads.contains(PageHolder.PAYLOAD_TITLE)) {
                holder.bindTitle(position);
            } else {
                onBindViewHolder(holder, position);
            }
        }

        @Override
        public void onBindViewHolder(PageHolder holder, int position) {
            holder.bindTitle(position);

            // The preview is rebuilt from the stored layout JSON on every full bind.
            PageLayout layout = PageLayout.fromJson(mPages.get(position).mLayout);
            View pageView = DashboardPageBuilder.buildPreviewView(mActivity, layout);

            PagePreviewView preview = new PagePreviewView(mActivity, pageView, true, mPageWidth, mViewportHeight);
            // Holders are recycled, so the old preview must go before the new one is added.
            // Otherwise previews would stack in one cell.
            holder.mPreviewHost.removeAllViews();
            holder.mPreviewHost.addView(preview, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private class PageHolder extends RecyclerView.ViewHolder {
        /** Payload asking for a title-only refresh, so a re-order does not rebind
         *  (and rebuild) every preview in the grid. */
        static final String PAYLOAD_TITLE = "title";

        final FrameLayout mPreviewHost;
        final TextView mName;

        PageHolder(View itemView) {
            super(itemView);
            mPreviewHost = (FrameLayout) itemView.findViewById(R.id.preview_host);
            mName = (TextView) itemView.findViewById(R.id.page_name);
        }

        void bindTitle(int position) {
            // Numbering is 1-based: position 0 shows as "1. name".
            mName.setText((position + 1) + ". " + mPages.get(position).mName);
        }
    }

    // =====================================================================================
    // Drag and drop
    // =====================================================================================
    private class DragCallback extends ItemTouchHelper.Callback {

        /** Set while the hovered item actually changed, to avoid a needless save on a
         *  clean press-and-release. */
        private boolean mMoved;

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // All four directions are allowed because items move across a grid. The swipe flags of
            // 0 turn swiping off.
            return makeMovementFlags(
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Live shuffle, item by item, as the drag crosses them.
            mAdapter.move(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
            // Marks the drag as a real move, so clearView saves only when items were actually
            // shuffled.
            mMoved = true;
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // No swipe gesture in the grid.
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // viewHolder is null when the drag ends. Scaling back down is done in clearView
            // instead.
            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // Lift the page: grow it so it is obviously the one being moved.
                viewHolder.itemView.animate()
                        .scaleX(LIFTED_SCALE).scaleY(LIFTED_SCALE)
                        .setDuration(120)
                        .start();
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Drop it back to full size where it now sits.
            viewHolder.itemView.animate().cancel();
            viewHolder.itemView.setScaleX(1f);
            viewHolder.itemView.setScaleY(1f);

            if (mMoved) {
                // The flag is reset before saving, so the next drag starts clean.
                mMoved = false;
                savePageOrder();
                // The move already redrew the grid; just refresh the numbering.
                mAdapter.refreshTitles();
            }
        }
    }

    // =====================================================================================
    // Action bar
    // =====================================================================================
    @Override
    public void onResume() {
        MyLog.d(NAME + ".onResume");
        super.onResume();

        mActivity.setTitle(R.string.fragment_reorderPages_title);
        ActionBar actionBar = mActivity.getSupportActionBar();
        mActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        mActivity.mDrawerToggle.setToolbarNavigationClickListener((View v) -> mActivity.onBackPressed());
    }

    @Override
    public void onPause() {
        // Undoes onResume's toolbar changes so the next screen gets the drawer indicator back.
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }
        mActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
        super.onPause();
    }
}

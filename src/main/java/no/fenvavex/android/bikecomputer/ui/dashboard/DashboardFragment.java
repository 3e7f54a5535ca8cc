/*
 * Shows one dashboard's pages as a horizontal carousel that snaps to one card at a time, with a
 * dot indicator below it. bind() loads the dashboard and its rank-ordered pages from the
 * activity's repository and hands them to DashboardPagesAdapter. applyGeometry() sizes the cards
 * once the recycler has real dimensions. mCurrentPosition is kept up to date by the scroll
 * listener and is restored after every reload, so the user stays on the same card. Page actions
 * arrive through the adapter's Listener callbacks, write to the repository and then reload. The
 * options menu carries the dashboard-wide actions.
 */
package no.fenvavex.android.bikecomputer.ui.dashboard;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.DashboardPageBuilder;
import no.fenvavex.android.bikecomputer.dashboard.PageLayout;
import no.fenvavex.android.bikecomputer.sql.DbDashboard;
import no.fenvavex.android.bikecomputer.sql.DbDashboardPage;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;
import no.fenvavex.android.bikecomputer.ui.dashboardEdit.RenamePageDialog;

public class DashboardFragment extends BaseFragment implements DashboardPagesAdapter.Listener {
	public static final String NAME = DashboardFragment.class.getSimpleName();
	public static final String ARG_DASHBOARD_ID = "dashboardId";

	// Largest share of the recycler width a page card may take.
	private static final float MAX_SLOT_WIDTH = 0.84f;

	private RecyclerView mRecyclerView;
	private PageDotsView mPageDots;
	private DashboardPagesAdapter mAdapter;
	private LinearLayoutManager mLayoutManager;
	private PagerSnapHelper mSnapHelper;
	/**
	 * Read from the fragment arguments in onCreate, so newInstance() must be used to create this
	 * fragment.
	 */
	private long mDashboardId;
	/**
	 * Set by bind(); stays null if the dashboard could not be loaded, and onResume() then falls
	 * back to the generic title.
	 */
	private String mDashboardName;
	/**
	 * Adapter position of the snapped card; it survives rebinds and is restored by
	 * scrollToCurrent().
	 */
	private int mCurrentPosition;

	public static DashboardFragment newInstance(long dashboardId) {
		DashboardFragment f = new DashboardFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_DASHBOARD_ID, dashboardId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is dereferenced without a check, so a fragment built without
		// newInstance() fails here.
		mDashboardId = getArguments().getLong(ARG_DASHBOARD_ID);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.d(NAME + ".onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_dashboard, container, false);
		mPageDots = v.findViewById(R.id.page_dots);
		mRecyclerView = v.findViewById(R.id.recyclerView);
		mLayoutManager = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mAdapter = new DashboardPagesAdapter(mActivity, this);
		mRecyclerView.setAdapter(mAdapter);

		mSnapHelper = new PagerSnapHelper();
		mSnapHelper.attachToRecyclerView(mRecyclerView);

		// Every scroll step re-reads the snapped card, so the dots follow the user's swipes.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				updateCurrentPosition();
			}
		});

		// The carousel geometry depends on the panel size; re-measure whenever
		// the recycler view changes dimensions (also fires at initial layout).
		mRecyclerView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			// Only a real size change re-runs the geometry, which avoids a loop where changing the
			// padding triggers another layout that recomputes the same values.
			if (((right - left) != (oldRight - oldLeft)) || ((bottom - top) != (oldBottom - oldTop))) {
				// Posted so the padding and adapter changes run after the current layout pass
				// instead of inside it.
				view.post(this::applyGeometry);
			}
		});

		bind();
		return v;
	}

	/**
	 * Loads the dashboard and its pages and pushes them into the adapter and dots; it does not
	 * scroll, so callers that need the carousel repositioned follow it with scrollToCurrent().
	 */
	private void bind() {
		DbDashboard dashboard = mActivity.mDatabaseRepository.loadDashboard(mDashboardId);
		if (dashboard == null) {
			// Dashboard no longer exists - step back.
			mRecyclerView.post(() -> mActivity.onBackPressed());
			return;
		}
		mDashboardName = TextUtils.isEmpty(dashboard.mName) ? getString(R.string.not_available) : dashboard.mName;
		ArrayList<DbDashboardPage> pages = mActivity.mDatabaseRepository.loadDashboardPages(mDashboardId);
		DbDashboardPage.orderByRank(pages);
		mAdapter.setPages(pages);
		mPageDots.setCount(pages.size());
		// Clamps to pages.size() rather than size - 1, because the position after the last page is
		// the "Add page" card; with 3 pages a stored position of 5 becomes 3.
		mCurrentPosition = Math.min(mCurrentPosition, pages.size());
		mPageDots.setSelected(mCurrentPosition);
	}

	private void reloadPages() {
		// Refreshes the activity's copy of the pages before this fragment rebinds its own.
		mActivity.loadCurrentDashboardPages();
		bind();
		scrollToCurrent();
		// Rebuilds the menu so the reorder item appears or disappears with the new page count.
		mActivity.invalidateOptionsMenu();
	}

	/**
	 * Derives the card width from the tighter of two limits, the width share and the height left
	 * after the header and footer, and keeps the training page's aspect ratio. Example at density
	 * 1 with width 1000, height 1200, gap 16, chrome 200, page 400x800: by slot 840-32-8=800, by
	 * height (1200-200-8)*400/800=496, so 496 wins, window 992, item 536, side padding 232.
	 */
	private void applyGeometry() {
		// A zero width means the view has not been laid out yet; the layout-change listener calls
		// back once it has.
		if ((mRecyclerView == null) || (mRecyclerView.getWidth() == 0)) {
			return;
		}
		Resources r = getResources();
		int recyclerWidth = mRecyclerView.getWidth();
		int recyclerHeight = mRecyclerView.getHeight();
		int gap = r.getDimensionPixelSize(R.dimen.dashboard_carousel_gap);
		int chromeHeight = r.getDimensionPixelSize(R.dimen.dashboard_carousel_top)
				+ r.getDimensionPixelSize(R.dimen.dashboard_carousel_header)
				+ r.getDimensionPixelSize(R.dimen.dashboard_carousel_bottom);
		int framePadding = Math.round(8 * r.getDisplayMetrics().density);
		int pageWidth = DashboardPageBuilder.trainingPageWidth(mActivity);
		int viewportHeight = DashboardPageBuilder.trainingViewportHeight(mActivity);
		int slotPageWidthBySlot = Math.round(recyclerWidth * MAX_SLOT_WIDTH) - gap * 2 - framePadding;
		// Widened to long so the product cannot overflow int before the division.
		int slotPageWidthByHeight = (int) ((long) (recyclerHeight - chromeHeight - framePadding) * pageWidth / viewportHeight);
		// Floored at 1 so a very short recycler never gives a zero or negative width.
		int slotPageWidth = Math.max(1, Math.min(slotPageWidthBySlot, slotPageWidthByHeight));
		int windowHeight = Math.round((float) slotPageWidth * viewportHeight / pageWidth);
		int itemWidth = slotPageWidth + framePadding + gap * 2;
		// Equal side padding centres the snapped card and lets its neighbours peek in at both
		// edges.
		int sidePadding = (recyclerWidth - itemWidth) / 2;
		mRecyclerView.setPadding(sidePadding, 0, sidePadding, 0);
		mAdapter.setGeometry(new DashboardPagesAdapter.Geometry(itemWidth, windowHeight, pageWidth, viewportHeight));
		// New card sizes move the items, so the current card is snapped back into place.
		scrollToCurrent();
	}

	private void scrollToCurrent() {
		mLayoutManager.scrollToPositionWithOffset(mCurrentPosition, 0);
		mPageDots.setSelected(mCurrentPosition);
	}

	private void updateCurrentPosition() {
		// Returns null while nothing is laid out, and the last known position is kept in that
		// case.
		View snapView = mSnapHelper.findSnapView(mLayoutManager);
		if (snapView == null) {
			return;
		}
		mCurrentPosition = mLayoutManager.getPosition(snapView);
		mPageDots.setSelected(mCurrentPosition);
	}

	// Listener -------------------------------------------------------------

	@Override
	public void onEditPage(@NonNull DbDashboardPage page) {
		mActivity.showEditPageFragment(mDashboardId, page.mId);
	}

	@Override
	public void onPageMenu(@NonNull DbDashboardPage page, int position, @NonNull View anchor) {
		PopupMenu popup = new PopupMenu(mActivity, anchor, Gravity.END);
		popup.inflate(R.menu.menu_dashboard_page);
		popup.setOnMenuItemClickListener(item -> {
			int id = item.getItemId();
			if (id == R.id.action_editPage) {
				onEditPage(page);
			} else if (id == R.id.action_renamePage) {
				renamePage(page);
			} else if (id == R.id.action_duplicatePage) {
				duplicatePage(position);
			} else if (id == R.id.action_deletePage) {
				deletePage(page);
			} else {
				return false;
			}
			return true;
		});
		popup.show();
	}

	@Override
	public void onAddPage() {
		int count = mAdapter.getPages().size();
		DbDashboardPage page = new DbDashboardPage();
		page.mDashboardId = mDashboardId;
		// Names and ranks follow the current count, so the new page goes to the end; with 2 pages
		// it becomes "Page 3" with rank 2.
		page.mName = "Page " + (count + 1);
		page.mRank = count;
		// Fresh pages start with a default pair of tiles.
		PageLayout layout = new PageLayout();
		layout.insertTile(PageLayout.createSensorTile("HEARTRATE"));
		layout.insertTile(PageLayout.createSensorTile("GPS_SPEED"));
		page.mLayout = layout.toJson();
		mActivity.mDatabaseRepository.saveDashboardPage(page);
		// Refreshes the activity's page list before the edit screen opens, so that screen sees the
		// new page.
		mActivity.loadCurrentDashboardPages();
		// Points at the new card, so the carousel shows it when this fragment is rebuilt after
		// editing.
		mCurrentPosition = count;
		// page.mId is read after saveDashboardPage(), the only place in this method where it could
		// have been set.
		mActivity.showEditPageFragment(mDashboardId, page.mId);
	}

	private void duplicatePage(int position) {
		// Works on a copy so the adapter's list is not changed before the database is.
		ArrayList<DbDashboardPage> pages = new ArrayList<>(mAdapter.getPages());
		DbDashboardPage source = pages.get(position);
		PageLayout layout = PageLayout.fromJson(source.mLayout);
		// The copy's layout is given a seed of 0 instead of keeping the source's value.
		layout.mSeed = 0;
		DbDashboardPage copy = new DbDashboardPage();
		copy.mDashboardId = mDashboardId;
		copy.mName = source.mName + " " + getString(R.string.dashboard_copySuffix);
		copy.mLayout = layout.toJson();
		// The copy goes right after its source, so every later page moves one rank down.
		pages.add(position + 1, copy);
		// Persist the new order.
		for (int i = 0; i < pages.size(); i++) {
			DbDashboardPage p = pages.get(i);
			// Saves only the copy and the rows whose rank changed; duplicating index 1 of ranks
			// 0,1,2 saves the copy at 2 and the old third page at 3.
			if ((p == copy) || (p.mRank != i)) {
				p.mRank = i;
				mActivity.mDatabaseRepository.saveDashboardPage(p);
			}
		}
		mCurrentPosition = position + 1;
		reloadPages();
	}

	private void renamePage(@NonNull DbDashboardPage page) {
		// Only titles change, so the callback refreshes them without rebuilding the previews.
		RenamePageDialog.show(mActivity, page, () -> mAdapter.refreshPageTitles());
	}

	private void deletePage(@NonNull DbDashboardPage page) {
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.action_deletePage)
				.setMessage(R.string.deletePageConfirm)
				.setPositiveButton("OK", (dialog, which) -> {
					mActivity.mDatabaseRepository.deleteDashboardPage(page.mId);
					reloadPages();
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	// Options menu ---------------------------------------------------------

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.menu_dashboard, menu);

		boolean isCurrentDashboard = mActivity.isCurrentDashboard(mDashboardId);
		// Reorder only makes sense with more than one page.
		MenuItem reorder = menu.findItem(R.id.action_reorderPages);
		// The adapter is null if the menu is built before onCreateView, and the item is hidden in
		// that case.
		reorder.setVisible((mAdapter != null) && (mAdapter.getPages().size() > 1));

		MenuItem item = menu.findItem(R.id.action_delete);
		// The current dashboard cannot be deleted or set current again, so both items are disabled
		// for it.
		item.setEnabled(!isCurrentDashboard);
		item = menu.findItem(R.id.action_setCurrent);
		item.setEnabled(!isCurrentDashboard);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_editDashboard) {
			mActivity.showEditDashboardFragment(mDashboardId);
			return true;
		}
		if (id == R.id.action_reorderPages) {
			mActivity.showReorderPagesFragment(mDashboardId);
			return true;
		}
		if (id == R.id.action_delete) {
			deleteDashboard();
			return true;
		}
		if (id == R.id.action_setCurrent) {
			setCurrentDashboard();
			return true;
		}
		return false;
	}

	private void deleteDashboard() {
		// Checked again because the menu state can be stale when the item is tapped.
		if (!mActivity.isCurrentDashboard(mDashboardId)) {
			mActivity.mDatabaseRepository.deleteDashboard(mDashboardId);
			// Leaves this screen, whose dashboard no longer exists.
			mActivity.getSupportFragmentManager().popBackStack();
		}
	}

	private void setCurrentDashboard() {
		mActivity.setCurrentDashboard(mDashboardId);
	}

	// Lifecycle ------------------------------------------------------------

	@Override
	public void onResume() {
		MyLog.d(NAME + ".onResume");
		super.onResume();
		// mDashboardName is only set once bind() has loaded the dashboard.
		if (mDashboardName != null) {
			mActivity.setTitle(mDashboardName);
		} else {
			mActivity.setTitle(R.string.fragment_dashboard_title);
		}
		MyLog.d(NAME + ".onResume(done)");
	}
}

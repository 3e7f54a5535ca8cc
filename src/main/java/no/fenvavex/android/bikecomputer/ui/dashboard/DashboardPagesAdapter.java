/*
 * Feeds the dashboard carousel: one card per page with a scaled, scrollable preview and a tile
 * count, then a final "Add page" card. Items exist only after setGeometry() has supplied card
 * sizes, because binding reads them without a check. Clicks are not handled here but forwarded to
 * the Listener with the page found at the holder's binding position.
 */
package no.fenvavex.android.bikecomputer.ui.dashboard;

import android.graphics.Outline;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.DashboardPageBuilder;
import no.fenvavex.android.bikecomputer.dashboard.PageLayout;
import no.fenvavex.android.bikecomputer.dashboard.PagePreviewView;
import no.fenvavex.android.bikecomputer.sql.DbDashboardPage;

/**
 * Horizontal carousel adapter for the dashboard pages screen: one card per
 * page with a miniature preview of the page, followed by an "Add page" card.
 */
public class DashboardPagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int TYPE_PAGE = 0;
	private static final int TYPE_ADD = 1;
	private static final String PAYLOAD_TITLE = "title";

	public interface Listener {
		void onEditPage(@NonNull DbDashboardPage page);
		void onPageMenu(@NonNull DbDashboardPage page, int position, @NonNull View anchor);
		void onAddPage();
	}

	/**
	 * Computed sizes of a card, derived from the recycler size; the preview
	 * height is the training page window scaled to the card width.
	 */
	public static class Geometry {
		public final int mItemWidth;
		public final int mWindowHeight;
		public final int mPageWidth;
		public final int mViewportHeight;

		public Geometry(int itemWidth, int windowHeight, int pageWidth, int viewportHeight) {
			mItemWidth = itemWidth;
			mWindowHeight = windowHeight;
			mPageWidth = pageWidth;
			mViewportHeight = viewportHeight;
		}
	}

	private final MainActivity mActivity;
	private final Listener mListener;
	/**
	 * The 8dp frame around the preview, matching the frame padding the fragment adds into the item
	 * width.
	 */
	private final int mFramePadding;
	/**
	 * Owned by the adapter and replaced only through setPages(); getPages() hands out this same
	 * list, so callers must copy it before changing it.
	 */
	private final ArrayList<DbDashboardPage> mPages = new ArrayList<>();
	private Geometry mGeometry;

	public DashboardPagesAdapter(@NonNull MainActivity activity, @NonNull Listener listener) {
		mActivity = activity;
		mListener = listener;
		mFramePadding = Math.round(8 * activity.getResources().getDisplayMetrics().density);
	}

	public void setPages(@NonNull List<DbDashboardPage> pages) {
		mPages.clear();
		mPages.addAll(pages);
		notifyDataSetChanged();
	}

	public void setGeometry(@NonNull Geometry geometry) {
		mGeometry = geometry;
		notifyDataSetChanged();
	}

	@NonNull
	public ArrayList<DbDashboardPage> getPages() {
		return mPages;
	}

	public void refreshPageTitles() {
		// The title payload lets the bind skip rebuilding the previews, which are the costly part
		// of a card.
		notifyItemRangeChanged(0, mPages.size(), PAYLOAD_TITLE);
	}

	@Override
	public int getItemCount() {
		// Reports no items until a geometry exists, which is what allows the bind methods to use
		// mGeometry without a null check.
		return (mGeometry == null) ? 0 : mPages.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// The position one past the last page is the "Add page" card, so the list always ends with
		// it.
		return (position == mPages.size()) ? TYPE_ADD : TYPE_PAGE;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if (viewType == TYPE_ADD) {
			return new AddHolder(inflater.inflate(R.layout.dashboard_add_page, parent, false));
		}
		return new PageHolder(inflater.inflate(R.layout.dashboard_page_card, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
		// RecyclerView may merge payloads; any bind without the title payload, or any bind of the
		// add card, falls back to a full bind.
		if ((holder instanceof PageHolder) && payloads.contains(PAYLOAD_TITLE)) {
			((PageHolder) holder).bindTitle(position);
		} else {
			onBindViewHolder(holder, position);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Each card takes the fragment's computed width instead of the layout's own width.
		holder.itemView.getLayoutParams().width = mGeometry.mItemWidth;
		if (holder instanceof PageHolder) {
			((PageHolder) holder).bind(position);
		} else {
			((AddHolder) holder).bind();
		}
	}

	private class PageHolder extends RecyclerView.ViewHolder {
		final TextView mName;
		final TextView mInfo;
		final NestedScrollView mPreviewScroll;
		final FrameLayout mPreviewHost;

		PageHolder(@NonNull View v) {
			super(v);
			mName = v.findViewById(R.id.page_name);
			mInfo = v.findViewById(R.id.page_info);
			mPreviewScroll = v.findViewById(R.id.preview_scroll);
			mPreviewHost = v.findViewById(R.id.preview_host);
			float radius = 10 * v.getResources().getDisplayMetrics().density;
			mPreviewScroll.setClipToOutline(true);
			// Clips the preview to rounded corners of a 10dp radius.
			mPreviewScroll.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(@NonNull View view, @NonNull Outline outline) {
					outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
				}
			});
			mPreviewHost.setOnClickListener(view -> mListener.onEditPage(currentPage()));
			v.findViewById(R.id.page_menu).setOnClickListener(view -> mListener.onPageMenu(currentPage(), getBindingAdapterPosition(), view));
		}

		@NonNull
		private DbDashboardPage currentPage() {
			// Uses the position at click time rather than at bind time, so the right page is found
			// after items move.
			return mPages.get(getBindingAdapterPosition());
		}

		void bindTitle(int position) {
			// Titles are numbered from 1, so the page at position 0 shows "1. " before its name.
			mName.setText((position + 1) + ". " + mPages.get(position).mName);
		}

		void bind(int position) {
			bindTitle(position);
			PageLayout layout = PageLayout.fromJson(mPages.get(position).mLayout);
			int tiles = 0;
			// Tiles are counted across all rows to fill the plural "n tiles" text.
			for (int i = 0; i < layout.mRows.size(); i++) {
				tiles += layout.mRows.get(i).size();
			}
			mInfo.setText(mActivity.getResources().getQuantityString(R.plurals.dashboard_pageTiles, tiles, tiles));

			mPreviewScroll.getLayoutParams().height = mGeometry.mWindowHeight;
			// Holders are reused, so the preview is scrolled back to its top for the new page.
			mPreviewScroll.scrollTo(0, 0);
			View page = DashboardPageBuilder.buildPreviewView(mActivity, layout);
			PagePreviewView preview = new PagePreviewView(mActivity, page, layout.hasFullHeightTile(), mGeometry.mPageWidth, mGeometry.mViewportHeight);
			// The old preview is removed before the new one is added, so a reused holder never
			// shows two previews.
			mPreviewHost.removeAllViews();
			mPreviewHost.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			mPreviewScroll.requestLayout();
		}
	}

	private class AddHolder extends RecyclerView.ViewHolder {
		final View mAddPage;

		AddHolder(@NonNull View v) {
			super(v);
			mAddPage = v.findViewById(R.id.add_page);
			mAddPage.setOnClickListener(view -> mListener.onAddPage());
		}

		void bind() {
			// The frame padding is added so the add card reaches the same height as a page card's
			// preview frame.
			mAddPage.getLayoutParams().height = mGeometry.mWindowHeight + mFramePadding;
			mAddPage.requestLayout();
		}
	}
}

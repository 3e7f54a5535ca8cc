/*
 * Shows a full-screen dialog for picking a new tile: a row of category chips above a two-column
 * grid of tile templates. Checking a chip swaps the adapter's template list to that category. The
 * grid lets each template decide whether it takes one column or two. Each card builds a preview
 * from a tile the template creates. Tapping a card creates a new tile from its template, closes
 * the dialog and passes the tile to the Listener.
 */
package no.fenvavex.android.bikecomputer.ui.dashboardEdit;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.List;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.DashboardPageBuilder;
import no.fenvavex.android.bikecomputer.dashboard.PageLayout;
import no.fenvavex.android.bikecomputer.dashboard.TileCatalog;

/**
 * Full-screen picker for adding a tile to a page.
 *
 * A row of category chips filters down to the templates of that category, each shown
 * with a preview. Tapping a template creates the tile and hands it back.
 */
final class TilePickerDialog {

    /** Preview height, in dp, for full-height tiles. */
    private static final int PREVIEW_CHART_HEIGHT_DP = 120;

    /** Receives the tile the user picked. */
    interface Listener {
        /**
         * Called once per pick, after the dialog has been dismissed, with a tile newly created
         * from the chosen template.
         */
        void onPicked(PageLayout.Tile tile);
    }

    private final MainActivity mActivity;
    private final Dialog mDialog;
    private final Listener mListener;
    /**
     * Built as a field initializer, so it already exists when the constructor's span lookup and
     * chip listeners refer to it.
     */
    private final TemplateAdapter mAdapter = new TemplateAdapter();

    /** Builds and shows the picker. */
    static void show(MainActivity activity, Listener listener) {
        // The instance is not kept; the dialog's listeners hold the only references to it.
        new TilePickerDialog(activity, listener).mDialog.show();
    }

    private TilePickerDialog(MainActivity activity, Listener listener) {
        this.mActivity = activity;
        this.mListener = listener;

        mDialog = new Dialog(activity, R.style.AppTheme_FullScreenDialog);
        // Inflated with a null parent, so setContentView gives the root its layout parameters.
        View root = LayoutInflater.from(mDialog.getContext()).inflate(R.layout.dialog_tile_picker, null);
        mDialog.setContentView(root);

        MaterialToolbar toolbar = (MaterialToolbar) root.findViewById(R.id.tile_picker_toolbar);
        toolbar.setTitle(R.string.tilePicker_titleAdd);
        toolbar.setNavigationOnClickListener(v -> mDialog.dismiss());

        // Two columns; each template's span, 1 or 2, sets how many columns its card covers.
        GridLayoutManager layoutManager = new GridLayoutManager(mDialog.getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Asks the adapter, so the span follows whatever category is shown at that moment.
                return mAdapter.spanOf(position);
            }
        });

        RecyclerView grid = (RecyclerView) root.findViewById(R.id.tile_picker_grid);
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(mAdapter);

        // Adding the chips checks the initial category, and that fires setCategory through the
        // listener on its chip.
        addCategoryChips((ChipGroup) root.findViewById(R.id.tile_picker_categories));
    }

    // =====================================================================================
    // Categories
    // =====================================================================================
    private void addCategoryChips(ChipGroup categories) {
        for (TileCatalog.Category category : TileCatalog.Category.values()) {
            Chip chip = addCategoryChip(categories, categoryName(category), category);
            // The listener is already set by now, so this call reloads the initial category into
            // the adapter.
            chip.setChecked(category == TileCatalog.Category.initial());
        }
    }

    /** Categories with a style are named after that style. */
    private String categoryName(TileCatalog.Category category) {
        if (category.mStyle != null) return category.mStyle.mName;
        return mActivity.getString(category.mNameId);
    }

    private Chip addCategoryChip(ChipGroup categories, String text, TileCatalog.Category category) {
        Chip chip = createChip(categories, text);
        chip.setOnCheckedChangeListener((button, checked) -> {
            // Unchecking a chip is ignored, so the grid keeps showing the last checked category.
            if (checked) mAdapter.setCategory(category);
        });
        return chip;
    }

    private Chip createChip(ViewGroup parent, String text) {
        Chip chip = (Chip) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tile_picker_chip, parent, false);
        // Chips inflated from the same layout would all share one id; each needs its own id
        // because ChipGroup tracks checked chips by id.
        chip.setId(View.generateViewId());
        chip.setText(text);
        parent.addView(chip);
        return chip;
    }

    // =====================================================================================
    // Choosing
    // =====================================================================================
    private void deliver(PageLayout.Tile tile) {
        // Dismisses first, so the listener runs with the picker already closing.
        mDialog.dismiss();
        mListener.onPicked(tile);
    }

    // =====================================================================================
    // Previews
    // =====================================================================================
    /** Templates carry either a string resource id or a plain name. */
    private String nameOf(TileCatalog.Template template) {
        // A resource id of 0 means none was given, so the plain mName is used.
        return template.mNameId != 0 ? mActivity.getString(template.mNameId) : template.mName;
    }

    /** Wraps a preview of the tile in its own host. */
    private EditPageFragment.TileHost createPreview(PageLayout.Tile tile) {
        EditPageFragment.TileHost host = new EditPageFragment.TileHost(mActivity);
        bindPreview(host, tile);
        return host;
    }

    /** Replaces the host's content with a fresh preview of the tile. */
    private void bindPreview(EditPageFragment.TileHost host, PageLayout.Tile tile) {
        host.removeAllViews();
        // A full-height tile fills its host vertically; other tiles take their natural height.
        host.addView(DashboardPageBuilder.createPreviewTile(mActivity, tile),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        tile.isFullHeight() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int previewHeight(PageLayout.Tile tile) {
        // Full-height tiles get a fixed 120 dp slot, so the MATCH_PARENT preview inside has a
        // bounded height to fill; other tiles wrap their content.
        return tile.isFullHeight()
                ? DashboardPageBuilder.dp(mActivity, PREVIEW_CHART_HEIGHT_DP)
                : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    // =====================================================================================
    // Cards
    // =====================================================================================
    /** One template: its live preview plus a name and a one-line description. */
    private final class TemplateHolder extends RecyclerView.ViewHolder {
        private final FrameLayout mPreview;
        private final TextView mName;
        private final TextView mDescription;
        /**
         * Null until the first bind, and a click before then does nothing.
         */
        private TileCatalog.Template mTemplate;

        TemplateHolder(View view) {
            super(view);
            mPreview = (FrameLayout) view.findViewById(R.id.tile_picker_preview);
            mName = (TextView) view.findViewById(R.id.tile_picker_name);
            mDescription = (TextView) view.findViewById(R.id.tile_picker_description);

            view.setOnClickListener(v -> {
                // Create a fresh tile each time.
                if (mTemplate != null) deliver(mTemplate.create());
            });
        }

        void bind(TileCatalog.Template template) {
            // Skips the rebuild only when the exact same template object comes back; any other
            // template rebuilds the preview.
            if (template == mTemplate) return; // same template, keep the existing preview
            mTemplate = template;

            // This tile exists only for the preview; a click creates a separate one.
            PageLayout.Tile tile = template.create();
            mPreview.removeAllViews();
            mPreview.addView(createPreview(tile),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewHeight(tile)));

            mName.setText(nameOf(template));
            // Takes a string resource id, unlike the name, which may be a plain string.
            mDescription.setText(template.mDescriptionId);
        }
    }

    private final class TemplateAdapter extends RecyclerView.Adapter<TemplateHolder> {
        /**
         * Starts on the same category as the chip that is checked first, so the grid is already
         * filled when the dialog opens.
         */
        private List<TileCatalog.Template> mTemplates = TileCatalog.inCategory(TileCatalog.Category.initial());

        /** Shows a new category and rebinds all. */
        void setCategory(TileCatalog.Category category) {
            mTemplates = TileCatalog.inCategory(category);
            // A full refresh is used because the old and new lists share no positions.
            notifyDataSetChanged();
        }

        int spanOf(int position) {
            // Positions outside the current list fall back to one column, for example a lookup
            // made just after the list got shorter.
            return position >= 0 && position < mTemplates.size() ? mTemplates.get(position).span() : 1;
        }

        @Override
        public TemplateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TemplateHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.tile_picker_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TemplateHolder holder, int position) {
            // Binding goes through TemplateHolder.bind, which keeps the existing preview when the
            // template object has not changed.
            holder.bind(mTemplates.get(position));
        }

        @Override
        public int getItemCount() {
            return mTemplates.size();
        }
    }
}

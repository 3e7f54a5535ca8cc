package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import no.fenvavex.android.bikecomputer.R;

/**
 * Holds a drawn tile on the page: the tile's rounded background, clipped to it, and the standard
 * tile height, which the drawn tiles do not measure themselves.
 */
public class TileFrame extends FrameLayout {

    public TileFrame(Context context, View content, Drawable background) {
        super(context);
        setBackground(background);
        setClipToOutline(true);
        setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.dashboard_tile_height));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}

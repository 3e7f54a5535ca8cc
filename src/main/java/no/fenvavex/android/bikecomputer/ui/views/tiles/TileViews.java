/*
 * Looks up the tile's changeable views once from a SensorValueView and remembers the detail, note
 * and label settings the layout gives them, so that reset() can undo whatever a style renderer
 * changed. The renderers write straight to the public fields. Calling reset() before the next
 * style is attached clears added decoration and value-row views, shows the content again, and
 * empties and hides the detail and note lines.
 */
package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.ui.views.SensorValueView;

/**
 * The views of a sensor tile (layout custom_sensorvalue) that the style renderers change, and
 * reset, which puts them back as the layout has them before another style is attached.
 */
public class TileViews {
    public final View mTile;
    public final ImageView mIcon;
    public final TextView mLabel;
    public final TextView mValue;
    public final TextView mUnit;
    public final LinearLayout mValueRow;
    public final TextView mDetail;
    public final TextView mNote;
    public final View mContent;
    public final ViewGroup mDecoration;

    /**
     * Taken in the constructor, before any renderer touches the views, so they hold the layout's
     * own colours, sizes and label limits.
     */
    private final int mDetailColor;
    private final float mDetailSize;
    private final int mNoteColor;
    private final float mNoteSize;
    private final int mLabelMaxLines;
    private final TextUtils.TruncateAt mLabelEllipsize;

    public TileViews(SensorValueView root) {
        mTile = root.findViewById(R.id.sensor_layout);
        mIcon = root.findViewById(R.id.sensor_icon);
        mLabel = root.findViewById(R.id.sensor_label);
        mValue = root.findViewById(R.id.sensor_unit_value);
        mUnit = root.findViewById(R.id.sensor_unit_label);
        mValueRow = root.findViewById(R.id.sensor_value_row);
        mDetail = root.findViewById(R.id.sensor_detail);
        mNote = root.findViewById(R.id.sensor_note);
        mContent = root.findViewById(R.id.sensor_content);
        mDecoration = root.findViewById(R.id.sensor_decoration);
        mDetailColor = mDetail.getCurrentTextColor();
        // getTextSize() gives pixels, which is why resetText sets the size back with
        // COMPLEX_UNIT_PX; any other unit would scale it a second time.
        mDetailSize = mDetail.getTextSize();
        mNoteColor = mNote.getCurrentTextColor();
        mNoteSize = mNote.getTextSize();
        mLabelMaxLines = mLabel.getMaxLines();
        mLabelEllipsize = mLabel.getEllipsize();
    }

    public void reset() {
        mDecoration.removeAllViews();
        // The value row keeps only its own value and unit views.
        for (int i = mValueRow.getChildCount() - 1; i >= 0; --i) {
            View child = mValueRow.getChildAt(i);
            if (child != mValue && child != mUnit)
                mValueRow.removeViewAt(i);
        }
        mContent.setVisibility(View.VISIBLE);
        resetText(mDetail, mDetailColor, mDetailSize);
        resetText(mNote, mNoteColor, mNoteSize);
        mDetail.setLetterSpacing(0f);
        mLabel.setMaxLines(mLabelMaxLines);
        mLabel.setEllipsize(mLabelEllipsize);
    }

    private static void resetText(TextView view, int color, float size) {
        view.setText("");
        // GONE rather than only empty text, so a tile whose style writes no detail or note gives
        // that line no layout space.
        view.setVisibility(View.GONE);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setTypeface(Typeface.DEFAULT);
    }
}

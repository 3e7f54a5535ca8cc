/*
 * Draws a segmented zone ribbon and a zone caption for the tile's sensor. onAttach adds one
 * ZoneBarView that fills the decoration area and limits the label to a single ellipsized line. On
 * each update the renderer looks up the zone model for the sensor type and user. Without a model
 * it clears the bar and shows a zone hint. Without a value it dims every segment and hides the
 * note. Otherwise it passes the zone index and the fraction inside that zone to the view, and
 * writes the zone names in the zone's colour.
 */
package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.dashboard.data.TileHistory;
import no.fenvavex.android.bikecomputer.dashboard.zones.ZoneModel;

/** A thin segmented ribbon across the tile width, one segment per zone, the active zone at full
  * strength and a marker for where the value sits inside it. The zone's short and full name go
  * to the note line. */
final class ZoneBarRenderer extends StyleRenderer {

    private ZoneBarView mBar;

    @Override
    protected void onAttach() {
        // update reads mBar without a null check, so onAttach must run before the first update.
        mBar = new ZoneBarView(context());

        mViews.mDecoration.addView(mBar, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mViews.mLabel.setMaxLines(1);
        mViews.mLabel.setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void update(Double value, History history, TileHistory source, long userId) {
        // kindOf gives null for a sensor type without zones; zones is then null too, and
        // showZoneHint receives that null kind.
        ZoneModel.Kind kind = ZoneModel.kindOf(mHost.getSensorType());
        ZoneModel zones = kind == null ? null : source.zones(kind, userId);

        if (zones == null) {
            // With null zones onDraw draws nothing, so the ribbon disappears.
            mBar.setZones(null, -1, 0);
            showZoneHint(kind);

            return;
        }

        if (value == null) {
            // Zone -1 draws every segment at INACTIVE_ALPHA and draws no marker.
            mBar.setZones(zones, -1, 0);

            mViews.mNote.setVisibility(View.GONE);

            return;
        }

        int zone = zones.zoneOf(value);

        // The fraction positions the marker across the active segment: 0 is its left edge and 1
        // its right edge.
        mBar.setZones(zones, zone, (float) zones.fractionInZone(value));

        // Short name and display name of the current zone.
        mViews.mNote.setText(zones.shortName(zone) + " \u00b7 " + zones.name(zone));
        // The note takes the active segment's colour so the two match.
        mViews.mNote.setTextColor(zones.color(zone));
        mViews.mNote.setTypeface(Typeface.DEFAULT_BOLD);
        mViews.mNote.setVisibility(View.VISIBLE);
    }

    /** Rounded segments, one per zone, and a marker inside the active one. */
    private static final class ZoneBarView extends View {

        /**
         * Side margin, gap between segments and top offset of the ribbon, all in dp and scaled by
         * mDp when drawing.
         */
        private static final float SIDE_DP = 12f;
        private static final float GAP_DP = 2f;
        private static final float TOP_DP = 50f;

        // The inactive bands recede so the active one stands out.
        private static final float INACTIVE_ALPHA = 0.28f;

        private final float mDp;
        private final Paint mSegmentPaint = TileDraw.fill(0xFFFFFFFF);
        private final Paint mMarkerPaint = TileDraw.fill(0xFFFFFFFF);
        private final RectF mRect = new RectF();

        private ZoneModel mZones;
        /**
         * -1 means no active zone, so no segment is at full strength and no marker is drawn.
         */
        private int mZone = -1;
        private float mFraction;

        ZoneBarView(Context context) {
            super(context);

            mDp = TileDraw.dp(context, 1f);
        }

        void setZones(ZoneModel zones, int zone, float fraction) {
            mZones = zones;
            mZone = zone;
            mFraction = fraction;

            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mZones == null)
                return;

            float top = TOP_DP * mDp;
            float segmentLeft = SIDE_DP * mDp;
            float gap = GAP_DP * mDp;

            int count = mZones.count();
            // Example: a 336 px view at mDp 2 leaves 336 - 48 = 288 px. With 5 zones and a 4 px
            // gap, each segment is (288 - 16) / 5 = 54.4 px, and segment i starts at 24 + i *
            // 58.4.
            float width = getWidth() - 2 * SIDE_DP * mDp;
            float segment = (width - (count - 1) * gap) / count;

            // Stops when the view is too narrow to fit the gaps, so no segment with negative width
            // is drawn.
            if (segment <= 0)
                return;

            for (int i = 0; i < count; i++) {
                float left = segmentLeft + i * (segment + gap);

                mSegmentPaint.setColor(TileDraw.withAlpha(mZones.color(i), i == mZone ? 1f : INACTIVE_ALPHA));

                // The segment band runs from 2 to 8 dp below top. The 10 dp marker therefore
                // sticks out 2 dp above and below it.
                mRect.set(left, top + 2 * mDp, left + segment, top + 8 * mDp);

                canvas.drawRoundRect(mRect, 2 * mDp, 2 * mDp, mSegmentPaint);
            }

            if (mZone < 0)
                return;

            // Marker inside the active segment, showing the position within it.
            float centre = segmentLeft + mZone * (segment + gap) + mFraction * segment;

            // Example: with the numbers above, zone 2 at fraction 0.5 centres the marker at 24 + 2
            // * 58.4 + 27.2 = 168 px. The marker is 3 dp wide.
            mRect.set(centre - 1.5f * mDp, top, centre + 1.5f * mDp, top + 10 * mDp);

            // Drawn after the segments so the marker sits on top of them.
            canvas.drawRoundRect(mRect, 1.5f * mDp, 1.5f * mDp, mMarkerPaint);
        }
    }
}

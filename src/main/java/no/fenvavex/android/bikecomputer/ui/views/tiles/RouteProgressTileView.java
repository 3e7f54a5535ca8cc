package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.List;
import java.util.TimeZone;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.SampleValues;
import no.fenvavex.android.bikecomputer.dashboard.data.ElevationProfile;
import no.fenvavex.android.bikecomputer.dashboard.tiles.RouteProgress;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TileMath;
import no.fenvavex.android.bikecomputer.ghost.GhostListener;
import no.fenvavex.android.bikecomputer.ghost.GhostRecord;
import no.fenvavex.android.bikecomputer.ghost.GhostRider;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.ui.views.SensorViewInterface;

/**
 * The route-progress main-view tile.
 *
 * <p>Draws the ghost rider's route as its elevation profile. The part already
 * ridden is filled and outlined up to the rider's marker, the road ahead is a
 * faint silhouette. The route axis carries no distance scale; position along
 * it is given as the distance done, a percentage and the distance left.</p>
 *
 * <p>The ghost is drawn as a dot on the same profile, so its lead over the
 * rider reads at a glance. Without a route the body asks for one instead.</p>
 *
 * <p>Everything it needs comes from the ghost rider: whether a route is
 * followed, which one, where the ghost is and where the rider is. The tile
 * registers itself as a {@link GhostListener} while started.</p>
 *
 * <p>The bar is never seeded. Until a position arrives it reads "Locating"
 * rather than showing a guessed position.</p>
 */
public final class RouteProgressTileView extends View implements SensorViewInterface, GhostListener {

    /** The number of steps the route profile is resampled into. */
    private static final int ROUTE_STEPS = 200;

    /** The route length the preview draws rather than measures. */
    private static final float PREVIEW_ROUTE_METERS = 70_000f;

    /** The number of points in the preview's made-up profile. */
    private static final int PREVIEW_POINTS = 701;

    /** The preview places the GHOST this far ahead, so the lead is the sample read straight. */
    private static final double PREVIEW_GHOST_LEAD_METERS = 4_000.0;

    /** The preview rider's speed, in metres per second. */
    private static final double PREVIEW_SPEED = 8.4;

    /** The length of a minute, for re-formatting the ETA only when its minute changes. */
    private static final long MINUTE_MILLIS = 60_000L;

    /** Side alignment, the tile margin. */
    private static final float SIDE_DP = 12f;

    /** The icon's place and size in the head row. */
    private static final float ICON_TOP_DP = 6f;
    private static final float ICON_DP = 16f;

    /** The gap between the icon and the title reserve. */
    private static final float ICON_GAP_DP = 5f;

    /** Where the profile band starts, below the head slice. */
    private static final float BAND_TOP_DP = 25f;
    private static final float BAND_BOTTOM_DP = 55f;

    /** The bottom line's baseline, from the bottom edge. */
    private static final float BOTTOM_BASELINE_DP = 10f;

    /** The gap between the done value and its unit label. */
    private static final float SUFFIX_GAP_DP = 4f;

    /**
     * The breathing room between the end of the done digits and the "left",
     * which a glyph margin on each string cannot supply: two numbers drawn merely
     * next to one another always sit closer together than the same two positives
     * arranged as a fraction.
     */
    private static final float GAP_DP = 8f;

    /** The ETA column's space after its caption. */
    private static final float ETA_GAP_DP = 4f;

    /** Below this the profile is too short or flat to be worth its area. */
    private static final float MIN_SPAN_METERS = 50f;

    /** The ghost dot's colour. */
    private static final int GHOST = 0xFFCE93D8;

    /** The altitude fill under the road not yet ridden: almost clear. */
    private static final int ROUTE_FILL = 0x1FFFFFFF;

    /** The altitude fill under the road already ridden. */
    private static final int DONE_FILL = 0x998C9DFF;

    /** The road already ridden. */
    private static final int DONE_LINE = 0xFFC5CDFF;

    private static final int OUTLINE = 0xFF000000;

    /** Dimmed while off route: the bar is frozen, and should read as such. */
    private static final int OFF_ROUTE_ALPHA = 0x66;

    /**
     * Shown wherever a value is not known yet, such as the ETA before one arrives.
     */
    private static final String NO_VALUE = "\u2014";

    /** The widest "End" time the bar will ever show, laid out up front so the label moves nothing. */
    private static final String WIDEST_CLOCK = "00:00";

    /** The widest done value, so the "left" beside it never starts to jump. */
    private static final String WIDEST_DONE = "000.0";

    /** The widest distance left, in kilometres, used when laying out the bottom line. */
    private static final String WIDEST_LEFT = "000.0";

    /** The widest whole-number percentage, so the compact line is laid out at its worst. */
    private static final String WIDEST_PERCENT = "100 %";

    private final MainActivity mActivity;
    private final RouteProgress mProgress = new RouteProgress();
    private final ElevationProfile mRoute = new ElevationProfile();
    private final Drawable mIcon;
    private final float mDp;

    private final TextPaint mTitlePaint;
    private final TextPaint mEtaLabelPaint;
    private final TextPaint mEtaPaint;
    private final TextPaint mDonePaint;
    private final TextPaint mSuffixPaint;
    private final TextPaint mLeftPaint;
    private final TextPaint mMessagePaint;
    private final TextPaint mHintPaint;
    private final Paint mRouteFill;
    private final Paint mDoneFill;
    private final Paint mDoneLine;
    private final Paint mGhostFill;
    private final Paint mRiderLine;
    private final Paint mRiderFill;
    private final Paint mOutline;
    private final Path mArea = new Path();
    private final Path mLine = new Path();
    private final String mEtaLabel;
    private final String mNoRouteTitle;
    private final String mNoRoute;
    private final String mNoRouteHint;

    /** The extremes padded on both sides, filled in when the profile is built. */
    private final float[] mRange = new float[2];

    /**
     * False whenever there is no route, no width or no usable elevation range, and drawProfile
     * then draws nothing.
     */
    private boolean mHasProfile;

    /** Whether the bottom line is too narrow for the full reading and shows the percentage alone. */
    private boolean mCompact;

    /** The title and the hint, ellipsized to the current width. */
    private CharSequence mShownTitle = "";
    private CharSequence mShownHint = "";

    /** The time zone the ETA is formatted in, refreshed on start. */
    private TimeZone mZone = TimeZone.getDefault();

    private String mTitle = "";

    private String mEta = NO_VALUE;

    private String mDone = NO_VALUE;
    private String mSuffix = "";
    private String mLeft = "";
    private int mLeftColor = Color.WHITE;
    /**
     * A floorDiv of a non-negative ETA is never negative and no ETA gives -1, so this start value
     * never matches and the first refresh always formats the clock.
     */
    private long mEtaMinute = Long.MIN_VALUE;
    private long mTrainingId;
    /**
     * Null at first, so the first refresh never matches the cached state and always formats.
     */
    private RouteProgress.State mBottomState;
    private long mBottomDone;
    private long mBottomLeft;
    private int mBottomPercent;
    private int mBottomWidth;
    private boolean mBottomCompact;

    public RouteProgressTileView(final Context context) {
        super(context);

        // mActivity is null when the context is not a MainActivity, as in a preview; every use of
        // it checks for null first.
        mActivity = context instanceof MainActivity ? (MainActivity) context : null;
        mDp = TileDraw.dp(context, 1f);
        final Drawable icon = context.getDrawable(R.drawable.ic_main_value_route);
        // The drawable is mutated before its alpha is changed, so other users of the same resource
        // keep their own alpha.
        mIcon = icon != null ? icon.mutate() : null;
        if (mIcon != null) mIcon.setAlpha(0xE6);

        mTitlePaint = TileDraw.text(context, 12f, 0xFFBBBBBB, false);
        mTitlePaint.setLetterSpacing(0.03f);
        mEtaLabelPaint = TileDraw.text(context, 12f, 0xFFBBBBBB, false);
        mEtaLabelPaint.setTextAlign(Paint.Align.RIGHT);
        mEtaPaint = TileDraw.text(context, 13.5f, Color.WHITE, true);
        mEtaPaint.setTextAlign(Paint.Align.RIGHT);
        mDonePaint = TileDraw.text(context, 22f, Color.WHITE, true);
        mSuffixPaint = TileDraw.text(context, 12f, 0xFFBBBBBB, false);
        mLeftPaint = TileDraw.text(context, 13.5f, Color.WHITE, false);
        mLeftPaint.setTextAlign(Paint.Align.RIGHT);
        mMessagePaint = TileDraw.text(context, 16f, Color.WHITE, true);
        mHintPaint = TileDraw.text(context, 11f, 0xFFBBBBBB, false);

        mRouteFill = TileDraw.fill(ROUTE_FILL);
        mDoneFill = TileDraw.fill(DONE_FILL);
        mGhostFill = TileDraw.fill(GHOST);
        mRiderFill = TileDraw.fill(Color.WHITE);
        mDoneLine = TileDraw.stroke(DONE_LINE, 1.2f * mDp);
        mRiderLine = TileDraw.stroke(Color.WHITE, 1.5f * mDp);
        mOutline = TileDraw.stroke(OUTLINE, mDp);

        mEtaLabel = context.getString(R.string.tile_route_eta);
        mNoRouteTitle = context.getString(R.string.tile_route_label);
        mNoRoute = context.getString(R.string.tile_route_none);
        mNoRouteHint = context.getString(R.string.tile_route_noneHint);
    }

    /** Fills the tile with a made-up route and sample positions for previews. */
    public void bindPreview() {
        final float[] distance = new float[PREVIEW_POINTS];
        final float[] elevation = new float[PREVIEW_POINTS];
        for (int i = 0; i < PREVIEW_POINTS; i++) {
            // 701 points over 70,000 m places one point every 100 m, with the last one exactly at
            // the end.
            distance[i] = i * PREVIEW_ROUTE_METERS / (PREVIEW_POINTS - 1);
            elevation[i] = previewElevation(distance[i]);
        }
        showRoute(distance, elevation, PREVIEW_POINTS,
                getContext().getString(R.string.tile_route_sampleName));

        final Double sample = SampleValues.raw("TRAINING_DISTANCE");
        // Without a sample distance the preview rider stands at 42 km.
        final double rider = sample != null ? sample : 42_000;
        mProgress.setRider(rider);
        mProgress.setGhost(rider + PREVIEW_GHOST_LEAD_METERS);
        // The finish time follows from the preview speed, so it matches the bar.
        mProgress.setTimeToFinish(
                Math.round((PREVIEW_ROUTE_METERS - rider) / PREVIEW_SPEED * 1000));
        refreshTexts();
        invalidate();
    }

    /** Gentle hills: the preview stands in for a route, so it should look like one. */
    private static float previewElevation(final float meters) {
        // A base of 230 m with three waves of 26 km, 8.3 km and 2.3 km stays between about 70 and
        // 390 m.
        return (float) (230 + 110 * Math.sin(meters * Math.PI * 2 / 26_000)
                + 38 * Math.sin(meters * Math.PI * 2 / 8_300 + 1.1)
                + 12 * Math.sin(meters * Math.PI * 2 / 2_300 + 0.4));
    }

    /**
     * Fit the bar to the ghost rider's route records. A route with fewer than
     * two points is treated as no route at all.
     */
    private void loadRoute(final GhostRider progress) {
        final List<GhostRecord> points = progress.mGhostRecords;
        final int size = points.size();
        // Fewer than two records cannot span a distance, so they are treated the same as having no
        // route.
        if (size < 2) {
            clearRoute();
            return;
        }
        final float[] distance = new float[size];
        final float[] elevation = new float[size];
        for (int i = 0; i < size; i++) {
            distance[i] = (float) points.get(i).mDistance;
            elevation[i] = (float) points.get(i).mAltitude;
        }
        mTrainingId = progress.mTrainingId;
        showRoute(distance, elevation, size, routeName(progress.mTrainingId));
    }

    /** Take a route whose profile is already distances rather than coordinates. */
    private void showRoute(final float[] distance, final float[] elevation, final int size,
            final String name) {
        // Only the first and last distances set the route's extent; when they give no route, the
        // tile falls back to the no-route state.
        mProgress.setRoute(distance[0], distance[size - 1]);
        if (!mProgress.hasRoute()) {
            clearRoute();
            return;
        }
        final double length = mProgress.length();
        // The resample step is the length divided by ROUTE_STEPS, which is 350 m for the 70 km
        // preview.
        mRoute.load(distance, elevation, size, length, length / ROUTE_STEPS);
        mTitle = getContext().getString(R.string.tile_route_title, name,
                RouteProgress.formatKilometres(length));
        // The title and the ETA reserve depend on whether a route is held, so the layout is redone
        // before the bottom line is formatted against the new mCompact.
        layoutTexts();
        buildProfile();
        refreshTexts();
        invalidate();
    }

    private void clearRoute() {
        // Forgetting the training id means the same training is loaded again after the ghost is
        // re-enabled.
        mTrainingId = 0;
        mProgress.clearRoute();
        mRoute.clear();
        layoutTexts();
        buildProfile();
        invalidate();
    }

    /** The training's trimmed title, or the default route name when it has none. */
    private String routeName(final long trainingId) {
        final DbTraining training = mActivity != null
                && mActivity.mDatabaseRepository != null
                ? mActivity.mDatabaseRepository.getTraining(trainingId) : null;
        final String name = training != null && training.mTitle != null
                ? training.mTitle.trim() : "";
        return name.length() > 0
                ? name : getContext().getString(R.string.tile_route_defaultName);
    }

    /**
     * The icon bounds, the ellipsized texts and the profile path all depend on the size, so all of
     * them are redone here.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mIcon != null) {
            final int left = Math.round(mDp * SIDE_DP);
            final int top = Math.round(mDp * ICON_TOP_DP);
            final int size = Math.round(mDp * ICON_DP);
            mIcon.setBounds(left, top, left + size, top + size);
        }
        // Order matters: layoutTexts sets mCompact, which formatBottom reads through refreshTexts,
        // and the profile needs the new width before it can be built.
        layoutTexts();
        buildProfile();
        refreshTexts();
    }

    /**
     * Decide the title's face for the current width, which {@code onDraw} cannot
     * do: it is called for every frame the parent redraws.
     */
    private void layoutTexts() {
        final int width = getWidth();
        if (width <= 0) return;

        // This is the same left edge that titleLeft gives for drawing.
        final float left = SIDE_DP * mDp + (mIcon != null ? (ICON_DP + ICON_GAP_DP) * mDp : 0);
        // The ETA column only takes space while a route is shown.
        final float eta = mProgress.hasRoute()
                ? mEtaLabelPaint.measureText(mEtaLabel) + mDp * ETA_GAP_DP
                        + mEtaPaint.measureText(WIDEST_CLOCK) + mDp * GAP_DP : 0;
        final float available = width - SIDE_DP * mDp - eta - left;
        final CharSequence title = mProgress.hasRoute() ? mTitle : mNoRouteTitle;
        // When the icon and the ETA column leave no room, the title is dropped rather than
        // ellipsized to nothing.
        mShownTitle = available > 0 ? TextUtils.ellipsize(title, mTitlePaint, available,
                TextUtils.TruncateAt.END) : "";
        mShownHint = TextUtils.ellipsize(mNoRouteHint, mHintPaint,
                Math.max(0, width - 2 * SIDE_DP * mDp), TextUtils.TruncateAt.END);

        // The compact decision measures the worst reading rather than the one on
        // hand, so the layout does not step between two states as the digits move.
        final float worst = SIDE_DP * mDp + mDonePaint.measureText(WIDEST_DONE)
                + SUFFIX_GAP_DP * mDp + mSuffixPaint.measureText(getContext()
                        .getString(R.string.tile_route_doneSuffix, WIDEST_PERCENT))
                + GAP_DP * mDp + mLeftPaint.measureText(getContext()
                        .getString(R.string.tile_route_left, WIDEST_LEFT));
        // Compact when even the widest done value, its suffix and the widest "left" cannot fit
        // between the two side margins.
        mCompact = worst > width - SIDE_DP * mDp;
    }

    private float bandLeft() {
        return SIDE_DP * mDp;
    }

    private float bandWidth() {
        return getWidth() - 2 * SIDE_DP * mDp;
    }

    private float profileTop() {
        // The profile is inset by 1 dp inside the band at the top and at the bottom: the band
        // spans 25 to 55 dp, so the profile runs from 26 dp with a height of 28 dp.
        return (BAND_TOP_DP + 1) * mDp;
    }

    private float profileHeight() {
        return (BAND_BOTTOM_DP - BAND_TOP_DP - 2) * mDp;
    }

    /** Map a position along the route to an x. The axis carries no distance scale. */
    private float xOf(final double distance) {
        final double fraction = (distance - mProgress.start()) / mProgress.length();
        // The fraction is clamped to 0..1, so a position before the start or past the end pins to
        // the band's edge. With start 0 and length 70,000 m, 35,000 m lands in the middle of the
        // band.
        return bandLeft() + (float) Math.max(0, Math.min(1, fraction)) * bandWidth();
    }

    /**
     * The y of the route's elevation at a position, with the position clamped to
     * the profile's range, so a dot sits on the drawn line.
     */
    private float yOf(final double distance) {
        final float[] at = mRoute.distances();
        // The position is clamped to the first and last profile distances, so a ghost or rider
        // beyond the ends sits on the end of the drawn line.
        final float value = (float) Math.max(at[0], Math.min(at[mRoute.size() - 1], distance));
        return TileDraw.y(mRoute.elevationAt(value), profileTop(), profileHeight(),
                mRange[0], mRange[1]);
    }

    private void buildProfile() {
        mArea.reset();
        mLine.reset();
        mHasProfile = false;
        final int size = mRoute.size();
        if (!mProgress.hasRoute() || size < 2 || bandWidth() <= 0) return;

        final float[] distance = mRoute.distances();
        final float[] elevation = mRoute.elevations();

        // No profile is drawn when no usable elevation range can be found.
        if (!TileMath.autoRange(elevation, size, MIN_SPAN_METERS, mRange)) return;

        final float top = profileTop();
        final float bottom = top + profileHeight();
        float x = 0;
        for (int i = 0; i < size; i++) {
            // x lives outside the loop so that after it ends it holds the last point's x, where
            // the area drops back to the bottom.
            x = xOf(distance[i]);
            final float y = TileDraw.y(elevation[i], top, profileHeight(), mRange[0], mRange[1]);
            if (i == 0) {
                mLine.moveTo(x, y);
                // The area starts at the bottom under the first point, runs along the profile, and
                // is closed back down at the last x, giving a filled shape under the line.
                mArea.moveTo(x, bottom);
            } else {
                mLine.lineTo(x, y);
            }
            mArea.lineTo(x, y);
        }
        mArea.lineTo(x, bottom);
        mArea.close();
        mHasProfile = true;
    }

    private void refreshTexts() {
        final RouteProgress.State state = mProgress.state();
        // Without a route the bottom fields keep their last values; they are not drawn, since
        // onDraw shows the no-route body instead.
        if (state == RouteProgress.State.NO_ROUTE) return;

        final long eta = mProgress.eta(System.currentTimeMillis());
        // The arrival time is only re-formatted when its minute changes.
        final long minute = eta >= 0 ? Math.floorDiv(eta, MINUTE_MILLIS) : -1;
        if (minute != mEtaMinute) {
            mEtaMinute = minute;
            mEta = eta >= 0 ? RouteProgress.formatClock(eta, mZone) : NO_VALUE;
        }

        // Nothing is reported until there is something to report: an absent done
        // value, an absent percentage and an absent left together.
        final boolean located = state != RouteProgress.State.LOCATING
                && !Double.isNaN(mProgress.riderDistance());

        // Everything the bottom line can show, as individual numbers, so the line
        // is only re-formatted when one of them visibly changes.
        final long done = located ? Math.round(mProgress.done() / 100.0) : 0;
        final int percent = located ? RouteProgress.percentOf(mProgress.fraction()) : -1;
        // While off route the right-hand figure is the distance off route in whole metres, not the
        // distance left.
        final long left = state == RouteProgress.State.OFF_ROUTE
                ? Math.round(mProgress.offRouteMeters())
                : located ? Math.round(mProgress.left() / 100.0) : 0;
        // Width and compactness are part of the key because the "left" text is ellipsized to the
        // width, so a resize must re-format even when no figure moved.
        if (state == mBottomState && done == mBottomDone && left == mBottomLeft
                && percent == mBottomPercent && getWidth() == mBottomWidth
                && mCompact == mBottomCompact) {
            return;
        }
        mBottomState = state;
        mBottomDone = done;
        mBottomLeft = left;
        mBottomPercent = percent;
        mBottomWidth = getWidth();
        mBottomCompact = mCompact;
        formatBottom(state, located);
    }

    /** Format the bottom line from the figures the caller has already read. */
    private void formatBottom(final RouteProgress.State state, final boolean located) {
        if (located) {
            // The compact line is the percentage alone.
            final String percent = RouteProgress.formatPercent(mProgress.fraction());
            // In compact mode the large value shows the percentage alone, with no suffix.
            mDone = mCompact ? percent
                    : RouteProgress.formatKilometres(mProgress.done());
            mSuffix = mCompact ? ""
                    : getContext().getString(R.string.tile_route_doneSuffix, percent);
        } else {
            mDone = NO_VALUE;
            mSuffix = "";
        }

        final String left;
        if (state == RouteProgress.State.OFF_ROUTE) {
            left = getContext().getString(R.string.tile_route_offRoute,
                    RouteProgress.formatDistance(mProgress.offRouteMeters()));
            mLeftColor = 0xFFFF8A80;
        } else if (state == RouteProgress.State.LOCATING) {
            left = getContext().getString(R.string.tile_route_locating);
            mLeftColor = 0xFFBBBBBB;
        } else {
            left = getContext().getString(R.string.tile_route_left,
                    RouteProgress.formatKilometres(mProgress.left()));
            mLeftColor = Color.WHITE;
        }

        // The "left" text is ellipsized to the width remaining beside the done
        // value and its suffix.
        final float used = SIDE_DP * mDp + mDonePaint.measureText(mDone)
                + GAP_DP * mDp
                + (mSuffix.length() > 0 ? SUFFIX_GAP_DP * mDp
                        + mSuffixPaint.measureText(mSuffix) : 0)
                + SIDE_DP * mDp;
        // Before the first layout the width is 0 and the text is kept whole; onSizeChanged formats
        // it again once a width is known.
        mLeft = getWidth() > 0 ? TextUtils.ellipsize(left, mLeftPaint,
                Math.max(0, getWidth() - used), TextUtils.TruncateAt.END).toString() : left;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        drawHead(canvas);
        if (!mProgress.hasRoute()) {
            drawNoRoute(canvas);
        } else {
            drawProfile(canvas);
            drawBottom(canvas);
        }
    }

    /** The head row is drawn on its own, since it is the same with or without a route. */
    private void drawHead(final Canvas canvas) {
        final float headCenter = ICON_TOP_DP * mDp + ICON_DP * mDp / 2;
        if (mIcon != null) mIcon.draw(canvas);
        canvas.drawText(mShownTitle, 0, mShownTitle.length(), titleLeft(),
                ChartTileView.centeredBaseline(mTitlePaint, headCenter), mTitlePaint);

        if (!mProgress.hasRoute()) return;

        final float right = getWidth() - SIDE_DP * mDp;
        // The label is placed against the width of the clock actually shown, since the ETA paint
        // is right-aligned at the margin.
        final float etaWidth = mEtaPaint.measureText(mEta);
        canvas.drawText(mEta, right, ChartTileView.centeredBaseline(mEtaPaint, headCenter),
                mEtaPaint);
        canvas.drawText(mEtaLabel, right - etaWidth - ETA_GAP_DP * mDp,
                ChartTileView.centeredBaseline(mEtaLabelPaint, headCenter), mEtaLabelPaint);
    }

    /** The left edge of the title, whether or not the icon is there to be left of. */
    private float titleLeft() {
        return SIDE_DP * mDp + (mIcon != null ? (ICON_DP + ICON_GAP_DP) * mDp : 0);
    }

    /** Where the route would go, still in the tile's own words. */
    private void drawNoRoute(final Canvas canvas) {
        final float left = SIDE_DP * mDp;
        // The message and the hint sit at 60% and 82% of the tile's height.
        canvas.drawText(mNoRoute, left, getHeight() * 0.6f, mMessagePaint);
        canvas.drawText(mShownHint, 0, mShownHint.length(), left, getHeight() * 0.82f,
                mHintPaint);
    }

    private void drawProfile(final Canvas canvas) {
        if (!mHasProfile) return;
        final float top = BAND_TOP_DP * mDp;
        final float bottom = BAND_BOTTOM_DP * mDp;

        canvas.drawPath(mArea, mRouteFill);

        final double rider = mProgress.riderDistance();
        final boolean located = !Double.isNaN(rider);
        // riderX is read only when the rider is located.
        final float riderX = located ? xOf(rider) : 0;

        if (located) {
            canvas.save();
            // The done fill and line reuse the whole-route paths, clipped to end at the rider's x,
            // so both stop exactly at the marker.
            canvas.clipRect(bandLeft(), top, riderX, bottom);
            canvas.drawPath(mArea, mDoneFill);
            canvas.drawPath(mLine, mDoneLine);
            canvas.restore();
        }

        // The ghost is a dot on the profile at its own position.
        final double ghost = mProgress.ghostDistance();
        if (!Double.isNaN(ghost)) {
            drawDot(canvas, xOf(ghost), yOf(ghost), 3.4f, mGhostFill);
        }

        if (!located) return;
        final int alpha = mProgress.state() == RouteProgress.State.OFF_ROUTE
                ? OFF_ROUTE_ALPHA : 0xFF;
        mRiderLine.setAlpha(alpha);
        mRiderFill.setAlpha(alpha);
        mOutline.setAlpha(alpha);
        canvas.drawLine(riderX, top, riderX, bottom, mRiderLine);
        drawDot(canvas, riderX, yOf(rider), 3.8f, mRiderFill);
        // The outline paint is shared with the ghost dot, which is drawn before the rider on every
        // frame, so its alpha is put back here or the next ghost dot would be dimmed as well. The
        // rider line and fill need no restore because their alpha is set before each use.
        mOutline.setAlpha(0xFF);
    }

    private void drawDot(final Canvas canvas, final float x, final float y, final float dp,
            final Paint fill) {
        canvas.drawCircle(x, y, dp * mDp, fill);
        canvas.drawCircle(x, y, dp * mDp, mOutline);
    }

    /** The done value with its suffix on the left, the distance left on the right. */
    private void drawBottom(final Canvas canvas) {
        final float left = SIDE_DP * mDp;
        final float right = getWidth() - SIDE_DP * mDp;
        final float baseline = getHeight() - BOTTOM_BASELINE_DP * mDp;
        canvas.drawText(mDone, left, baseline, mDonePaint);
        if (mSuffix.length() > 0) {
            canvas.drawText(mSuffix,
                    left + mDonePaint.measureText(mDone) + SUFFIX_GAP_DP * mDp, baseline,
                    mSuffixPaint);
        }
        mLeftPaint.setColor(mLeftColor);
        canvas.drawText(mLeft, right, baseline, mLeftPaint);
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
        // Without an activity there is no ghost rider to listen to, so the tile keeps whatever it
        // was bound with.
        if (mActivity == null) return;
        mZone = TimeZone.getDefault();
        // Forcing a mismatch makes the next refresh re-format the clock in the zone just read.
        mEtaMinute = Long.MIN_VALUE;
        mActivity.mGhostRider.addGhostListener(this);
    }

    @Override
    public void onStop() {
        if (mActivity != null) mActivity.mGhostRider.removeGhostListener(this);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onGhostEnabled(boolean isEnabled) {
        if (!isEnabled || mActivity == null) {
            clearRoute();
            return;
        }
        final GhostRider progress = mActivity.mGhostRider;
        // The same training's route is already shown, so it is not reloaded.
        if (mProgress.hasRoute() && progress.mTrainingId == mTrainingId) return;
        loadRoute(progress);
    }

    @Override
    public void onGhostPosition(GhostRecord ghostRecord) {
        // Only the ghost's dot moves, and no text depends on it, so nothing is re-formatted.
        mProgress.setGhost(ghostRecord.mDistance);
        invalidate();
    }

    @Override
    public void onUserPosition(GhostRecord userRecord) {
        mProgress.setRider(userRecord.mDistance);
        refreshTexts();
        invalidate();
    }

    @Override
    public void onGhostInRange(double distance, long timeBehind, long timeToFinish, long finishTime) {
        mProgress.setTimeToFinish(timeToFinish);
        mProgress.arrive(System.currentTimeMillis());
        refreshTexts();
        invalidate();
    }

    @Override
    public void onGhostOutOfRange(double euclideanDistance) {
        // The off-route distance comes from the ghost rider's straight-line figure.
        mProgress.setOffRoute(euclideanDistance);
        refreshTexts();
        invalidate();
    }
}

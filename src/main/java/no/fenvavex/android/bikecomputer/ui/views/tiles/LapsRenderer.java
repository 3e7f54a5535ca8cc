/*
 * Shows per-lap averages of the tile's sensor as a row of bars beside a text column holding the
 * latest lap's title, value and change. update fetches LapAverages for the sensor and treats the
 * ride as live when the current lap number is positive. LapsView stores these, and rebuild sizes
 * the bar slots from the chart width, refreshes the LapBars model and its scale, then re-formats
 * only the texts whose inputs changed. drawChart right-packs the bars and draws the lap in
 * progress in its own colour.
 */
package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.data.LapAverages;
import no.fenvavex.android.bikecomputer.dashboard.data.TileHistory;
import no.fenvavex.android.bikecomputer.dashboard.tiles.LapBars;
import no.fenvavex.android.bikecomputer.dashboard.tiles.SensorFormatter;

final class LapsRenderer extends StyleRenderer {

    private LapsView mView;

    @Override
    protected void onAttach() {
        // look().mColor becomes the colour of the change line. The tile icon's drawable is handed
        // to the view, and the plain content stays INVISIBLE so it keeps its layout space.
        mView = new LapsView(context(), look().mColor);
        mView.setIcon(mViews.mIcon.getDrawable());
        mViews.mDecoration.addView(mView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mViews.mContent.setVisibility(View.INVISIBLE);
    }

    @Override
    public void update(Double value, History hist, TileHistory src, long userId) {
        History.SensorType sensor = mHost.getSensorType();
        // Without a sensor type no lap data is fetched, and the view receives null laps.
        LapAverages laps = sensor != null ? src.laps(sensor, userId) : null;
        mView.setLaps(laps, src.currentLap() > 0,
                mHost.getLabel(), mHost.getUnitLabel(), mHost.getFormatter());
    }

    private static final class LapsView extends ChartTileView {
        private static final float COLUMN_DP = 146f;
        private static final float MIN_SLOT_DP = 26f;
        private static final int IN_PROGRESS = 0xFF7CFC9A;
        private static final int FINISHED = 0xFF3F9A45;
        private static final int NUMBER = 0xFF8FBF92;
        private static final String RISING = "\u25B2";
        private static final String FALLING = "\u25BC";
        private static final int DEFAULT_SLOTS = 9;

        private final int mChangeColor;
        private final TextPaint mBarValuePaint;
        private final TextPaint mNumberPaint;
        private final String mNow;
        private final Paint mBarPaint = TileDraw.fill(FINISHED);
        private final RectF mRect = new RectF();
        private final LapBars mBars = new LapBars();
        /**
         * Filled by mBars.scale with the scale's lower and upper value. It is used only when
         * mHasScale is true.
         */
        private final double[] mRange = new double[2];
        private boolean mHasScale;

        private LapAverages mLaps;
        private boolean mLive;
        private String mTileLabel = "";
        private String mUnit = "";
        private SensorFormatter mFormatter = new SensorFormatter(null, 1);

        /**
         * Number of bar slots across the chart; DEFAULT_SLOTS applies until the chart has a width.
         */
        private int mSlots = DEFAULT_SLOTS;
        /**
         * Lap number and tile label the title was last built from, compared in updateTexts to skip
         * re-formatting.
         */
        private int mTitleLap = -1;
        private String mTitleLabel = "";
        /**
         * Per-slot caches: formatted bar values with the values they came from, and lap-number
         * strings with their numbers, all sized to mSlots.
         */
        private String[] mBarTexts = new String[0];
        private double[] mBarTextValues = new double[0];
        private String[] mNumberTexts = new String[0];
        private int[] mShownNumbers = new int[0];

        LapsView(Context context, int changeColor) {
            super(context, COLUMN_DP, 36f);
            mChangeColor = changeColor;
            mBarValuePaint = TileDraw.text(context, 8.5f, 0xFFC8C8C8, false);
            mBarValuePaint.setTextAlign(Paint.Align.CENTER);
            mNumberPaint = TileDraw.text(context, 9.5f, NUMBER, false);
            mNumberPaint.setTextAlign(Paint.Align.CENTER);
            mNow = context.getString(R.string.tile_laps_now);
        }

        void setLaps(LapAverages laps, boolean live, String label, String unit,
                     SensorFormatter formatter) {
            mLaps = laps;
            mLive = live;
            mTileLabel = label != null ? label : "";
            mUnit = unit != null ? unit : "";
            mFormatter = formatter;
            rebuild();
            invalidate();
        }

        @Override
        protected void layoutChart(int w, int h, RectF out) {
            // Chart sits right of the text column.
            out.set(mColumn, 5 * mDp, w - 8 * mDp, h - 5 * mDp);
        }

        @Override
        protected void onChartResized() {
            rebuild();
        }

        /** How many bars fit, from the slot width — tiles differ in width, so not fixed. */
        private void rebuild() {
            // For example, a 400px-wide chart at dp 2 gives (int)(400 / 52) = 7 slots, and a very
            // narrow chart still gets one. The arrays are reallocated only when the count changes,
            // which also drops the cached strings.
            mSlots = mChart.width() > 0
                    ? Math.max(1, (int) (mChart.width() / (MIN_SLOT_DP * mDp)))
                    : DEFAULT_SLOTS;
            if (mBarTexts.length != mSlots) {
                mBarTexts = new String[mSlots];
                mBarTextValues = new double[mSlots];
                mNumberTexts = new String[mSlots];
                mShownNumbers = new int[mSlots];
            }
            // mBars.update runs first because scale and updateTexts both read the model it fills.
            mBars.update(mLaps, mLive, mSlots);
            mHasScale = mBars.scale(mRange);
            updateTexts();
        }

        /** Re-format only what changed. */
        private void updateTexts() {
            int latest = mBars.latestNumber();
            // Without a positive lap number, the title is the bare tile label.
            if (latest != mTitleLap || !mTileLabel.equals(mTitleLabel)) {
                mTitleLap = latest;
                mTitleLabel = mTileLabel;
                setLabel(latest > 0
                        ? getContext().getString(R.string.tile_laps_title, latest, mTileLabel)
                        : mTileLabel);
            }
            setValue(mFormatter.format(mBars.latestValue()), mUnit, Color.WHITE);
            double change = mBars.changePercent();
            // A NaN change means no comparison is available, so the status line is cleared.
            if (Double.isNaN(change)) {
                setStatus("", 0xFFBBBBBB, false);
            } else {
                setStatus(getContext().getString(R.string.tile_laps_change,
                        change >= 0 ? RISING : FALLING, Math.abs(change), mBars.comparedLap()),
                        mChangeColor, false);
            }
            // Indexes arrays sized mSlots, relying on mBars.count() staying within the slot count
            // given to mBars.update. Double.compare treats NaN as equal to NaN, so a lap without a
            // value is not re-formatted on every pass.
            for (int i = 0; i < mBars.count(); i++) {
                double value = mBars.value(i);
                if (mBarTexts[i] == null || Double.compare(value, mBarTextValues[i]) != 0) {
                    mBarTextValues[i] = value;
                    mBarTexts[i] = mFormatter.format(value);
                }
                int number = mBars.number(i);
                if (mNumberTexts[i] == null || number != mShownNumbers[i]) {
                    mShownNumbers[i] = number;
                    mNumberTexts[i] = String.valueOf(number);
                }
            }
        }

        @Override
        protected void drawChart(Canvas canvas) {
            int bars = mBars.count();
            if (bars == 0 || mChart.width() <= 0) return;
            float slotWidth = mChart.width() / mSlots;
            // Fixed-width bars, right packed, so the newest lap is always at the right edge.
            float barWidth = slotWidth * 0.66f;
            // Grow up, not down: the number baseline is at the foot.
            float baseline = mChart.bottom - 12 * mDp;
            // The top margin leaves room for the value text drawn 3dp above each bar. The baseline
            // keeps 12dp free below for lap numbers drawn 1dp above the chart bottom.
            float top = mChart.top + 12 * mDp;
            float min = (float) mRange[0];
            float span = (float) (mRange[1] - mRange[0]);

            for (int i = 0; i < bars; i++) {
                // For example, with 7 slots and 3 bars, the bars fill slots 4, 5 and 6.
                int slot = mSlots - bars + i;   // right-pack: newest lap at the right edge
                float center = mChart.left + (slot + 0.5f) * slotWidth;
                // The lap number, or the "now" string for the lap in progress, is drawn even when
                // the bar itself is skipped below.
                canvas.drawText(mBars.isInProgress(i) ? mNow : mNumberTexts[i],
                        center, mChart.bottom - mDp, mNumberPaint);

                double value = mBars.value(i);
                if (Double.isNaN(value) || !mHasScale) continue;

                // f is clamped to 0..1 and is 0 when the span is zero, so each bar keeps at least
                // a 3dp stub. With min 100, span 50 and value 125, f is 0.5; at dp 2 with 100px
                // between top and baseline, the bar is 6 + 94 × 0.5 = 53px tall.
                float f = span > 0
                        ? Math.max(0f, Math.min(1f, (float) (value - min) / span)) : 0f;
                float height = 3 * mDp + (baseline - top - 3 * mDp) * f;
                mRect.set(center - barWidth / 2, baseline - height,
                        center + barWidth / 2, baseline);

                // The lap still in progress in its own colour.
                mBarPaint.setColor(mBars.isInProgress(i) ? IN_PROGRESS : FINISHED);
                canvas.drawRoundRect(mRect, 2 * mDp, 2 * mDp, mBarPaint);
                canvas.drawText(mBarTexts[i], center, baseline - height - 3 * mDp, mBarValuePaint);
            }
        }
    }
}

package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.view.View;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.TileStyle;
import no.fenvavex.android.bikecomputer.dashboard.data.TileHistory;
import no.fenvavex.android.bikecomputer.dashboard.tiles.SensorLook;
import no.fenvavex.android.bikecomputer.dashboard.zones.ZoneModel;
import no.fenvavex.android.bikecomputer.ui.views.SensorValueView;

/**
 * Draws a sensor tile in one style. The plain VALUE style is this base itself: the tile's own
 * value text and nothing more. Subclasses add their views in onAttach and redraw in update.
 */
public class StyleRenderer {

    protected SensorValueView mHost;
    protected TileViews mViews;

    StyleRenderer() {
    }

    public static StyleRenderer create(TileStyle style) {
        switch (style) {
            case SPARKLINE: return new SparklineRenderer();
            case TREND: return new TrendRenderer();
            case RANGE: return new RangeRenderer();
            case ZONEBAR: return new ZoneBarRenderer();
            case GAUGE: return new GaugeRenderer();
            case CHART: return new ChartRenderer();
            case BARS: return new BarsRenderer();
            case ZONETIME: return new ZoneTimeRenderer();
            case LAPS: return new LapsRenderer();
            default: return new StyleRenderer();
        }
    }

    public void attach(SensorValueView host) {
        mHost = host;
        mViews = host.views();
        onAttach();
    }

    protected void onAttach() {
    }

    /** Called with each new value; the tile's value text is already set. */
    public void update(Double value, History history, TileHistory tileHistory, long userId) {
    }

    protected Context context() {
        return mHost.getContext();
    }

    protected SensorLook look() {
        History.SensorType type = mHost.getSensorType();
        return SensorLook.of(type != null ? type.name() : null);
    }

    protected History.SensorType historySensor() {
        return SensorLook.historySensor(mHost.getSensorType());
    }

    /** Asks in the note line for the setting that the zones of this kind need. */
    protected void showZoneHint(ZoneModel.Kind kind) {
        if (kind == null)
            return;
        mViews.mNote.setText(kind == ZoneModel.Kind.POWER ? R.string.tile_hint_setFtp : R.string.tile_hint_setMaxHeartRate);
        mViews.mNote.setVisibility(View.VISIBLE);
    }
}

package no.fenvavex.android.bikecomputer.dashboard.data;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.dashboard.zones.ZoneModel;

/**
 * The rolling data of a training as resolved views, the interface the dashboard tiles read.
 *
 * <p>The {@link TileDataStore} records each tick once and owns every series, lap average and zone
 * timer.
 */
public interface TileHistory {

    /** Training-second of the current tick. */
    long currentSecond();

    /** The current lap number (1-based), or 0 with no training running. */
    int currentLap();

    /** The series of a metric for a user (the global pseudo-user for non per-user metrics), or {@code null}. */
    Series series(History.SensorType sensorType, long userId);

    /** The lap averages of a metric for a user, or {@code null} when never recorded. */
    LapAverages laps(History.SensorType sensorType, long userId);

    /** The user's zone model for a kind, or {@code null}. */
    ZoneModel zones(ZoneModel.Kind kind, long userId);

    /**
     * Copy the whole-training zone times (seconds) for a kind and user into {@code out}; slots
     * past the zone count are left untouched. Returns the number of leading slots written.
     */
    int zoneSeconds(ZoneModel.Kind kind, long userId, double[] out);

    /** The elevation series: barometric while the barometer reports, otherwise GPS when present. */
    Series elevationSeries();

    /**
     * Load the elevation profile of {@code lengthMeters} in steps of {@code stepMeters} into
     * {@code out}.
     */
    void elevationProfile(double lengthMeters, double stepMeters, ElevationProfile out);
}

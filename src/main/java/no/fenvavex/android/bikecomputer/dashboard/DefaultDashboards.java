package no.fenvavex.android.bikecomputer.dashboard;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbDashboard;
import no.fenvavex.android.bikecomputer.sql.DbDashboardPage;

/**
 * Seeds the built-in dashboards: the regular "Default" dashboard and the
 * indoor one. Page layouts are versioned by SEED_VERSION; pages seeded with
 * an older version are refreshed when their rank and name still match a
 * seed page.
 */
public class DefaultDashboards {
    /**
     * A page's rank is its index here, and refreshSeededPages matches on rank plus exact name.
     * Renaming or reordering an entry stops existing pages at that rank from ever being refreshed.
     * The cases of seedPageLayout must follow this order.
     */
    public static final String[] SeedNames = {
            "Sensors", "Ghost", "Main", "Map",
            "Environment", "Training", "OSM Map", "Test" };

    /**
     * Bump when the default page layouts change. Seeded versions below this
     * are refreshed.
     */
    public static final int SEED_VERSION = 4;

    /** Preference holding the "indoor dashboard already seeded" flag - the flag is what keeps a deleted indoor dashboard from reappearing. */
    public static final String Prefs_IndoorDashboardSeeded = "defaultDashboards.indoor.seeded";
    /** Name of the seeded indoor dashboard; an existing dashboard with this name is not seeded again. */
    public static final String INDOOR_DASHBOARD_NAME = "Indoor";
    /** Name of the indoor course page. */
    public static final String INDOOR_COURSE_PAGE_NAME = "Course";

    /**
     * Ranks 0-4 overlap SeedNames, and seededLayout checks SeedNames first. A name at the same
     * rank in both sets would always get the regular layout. Index 1 must stay the course page.
     */
    public static final String[] IndoorSeedNames = {
            "Ride", INDOOR_COURSE_PAGE_NAME, "Power", "Laps", "Summary" };

    /** Creates the default dashboard + pages and returns it. */
    public static DbDashboard createDefaultDashboard(DatabaseRepository repository) {
        DbDashboard dash = new DbDashboard();
        dash.mName = "Default";
        // The dashboard is saved before its pages, which take dash.mId as their dashboard id.
        repository.saveDashboard(dash);
        createDefaultPages(repository, dash.mId);
        return dash;
    }

    /**
     * Seeds the indoor dashboard once, but only if it isn't already there -
     * a dashboard carrying the indoor name counts as there.
     */
    public static void seedIndoorDashboardOnce(DatabaseRepository repository,
                                               SharedPreferences listSettings) {
        // Once the flag is set the indoor dashboard is never seeded again, even after it is
        // deleted.
        if (listSettings.getBoolean(Prefs_IndoorDashboardSeeded, false))
            return;
        if (findDashboard(repository, INDOOR_DASHBOARD_NAME) == null)
            createIndoorDashboard(repository);
        // Mark it wherever the check above leaves us: seeded now, or someone
        // else's indoor dashboard that we don't touch.
        listSettings.edit().putBoolean(Prefs_IndoorDashboardSeeded, true).apply();
    }

    /** Creates the indoor dashboard and its pages. Returns it. */
    public static DbDashboard createIndoorDashboard(DatabaseRepository repository) {
        DbDashboard dash = new DbDashboard();
        dash.mName = INDOOR_DASHBOARD_NAME;
        repository.saveDashboard(dash);
        for (int i = 0; i < IndoorSeedNames.length; i++) {
            savePage(repository, dash.mId, i, IndoorSeedNames[i], seedIndoorPageLayout(i));
        }
        MyLog.i("DefaultDashboards: seeded the indoor dashboard " + dash.mId);
        return dash;
    }

    private static DbDashboard findDashboard(DatabaseRepository repository, String name) {
        for (DbDashboard dash : repository.loadDashboards()) {
            // Names are matched exactly and case-sensitively, and the first match wins. A
            // dashboard with a null name never matches.
            if (name.equals(dash.mName))
                return dash;
        }
        return null;
    }

    /** Creates all default dashboard pages for the given dashboard. */
    public static void createDefaultPages(DatabaseRepository repository, long dashboardId) {
        for (int i = 0; i < SeedNames.length; i++) {
            savePage(repository, dashboardId, i, SeedNames[i], seedPageLayout(i));
        }

    }

    /**
     * Rewrites the layout of every page still carrying the default seed of an
     * older version, as long as its rank and name match a seed page; everything
     * else is left alone.
     */
    public static void refreshSeededPages(DatabaseRepository repository,
                                          ArrayList<DbDashboardPage> pages) {
        int refreshed = 0;
        for (DbDashboardPage page : pages) {
            PageLayout current = PageLayout.fromJson(page.mLayout);
            if (!shouldRefresh(current))
                continue;
            // The whole layout is replaced, so any edits made to a page still carrying an older
            // seed are lost.
            PageLayout seeded = seededLayout(page.mRank, page.mName);
            if (seeded == null) {
                // Rank and name don't match any seed page.
                MyLog.d("refreshSeededPages: skipping '" + page.mName
                        + "' at rank " + page.mRank);
                continue;
            }
            // Stamping the current version stops the same page from being refreshed again on the
            // next run.
            seeded.mSeed = SEED_VERSION;
            page.mLayout = seeded.toJson();
            // Pages are changed in place, so the caller's list already holds the refreshed
            // layouts.
            repository.saveDashboardPage(page);
            refreshed++;
        }
        MyLog.d("refreshSeededPages: checked " + pages.size()
                + ", refreshed " + refreshed);
    }

    /** A page is refreshable when it carries a positive, older seed version - fresh and unseeded pages are left alone. */
    static boolean shouldRefresh(PageLayout layout) {
        // Seed 0 marks a layout that was never seeded and is left alone. A seed equal to
        // SEED_VERSION is already current, and one above it is never downgraded. Example: seed 3
        // with SEED_VERSION 4 is refreshed.
        return layout.mSeed > 0 && layout.mSeed < SEED_VERSION;
    }

    /**
     * The current seed layout for a page, when its name matches the seed page
     * at its rank in either seed set. Returns null when there is no match.
     */
    static PageLayout seededLayout(int rank, String name) {
        if (matches(SeedNames, rank, name))
            return seedPageLayout(rank);
        if (matches(IndoorSeedNames, rank, name))
            return seedIndoorPageLayout(rank);
        return null;
    }

    private static boolean matches(String[] names, int rank, String name) {
        // Out-of-range ranks are rejected before indexing. A null page name simply doesn't match.
        return rank >= 0 && rank < names.length && names[rank].equals(name);
    }

    /**
     * Indoor seed pages, by rank: Ride, Course, Power, Laps and Summary.
     * Returns null for any other rank.
     */
    static PageLayout seedIndoorPageLayout(int rank) {
        // The case numbers follow IndoorSeedNames, so rank 1 is the course page.
        switch (rank) {
            case 0: return layout(
                    row(t("trainer_control")),
                    row(st("POWER_ZERO", "AVERAGE", 3, TileStyle.GAUGE),
                            st("HEARTRATE", null, 0, TileStyle.GAUGE)),
                    row(t("trainer_target")),
                    row(s("CADENCE_ZERO"), s("WHEEL_SPEED")),
                    row(chart("HEARTRATE", "POWER_ZERO")),
                    row(s("TRAINING_DURATION"), s("TRAINING_DISTANCE")),
                    row(s("POWER_ZERO", "LAP_AVERAGE", 0, "lap"),
                            s("LAP_DURATION", null, 0, "lap")));
            case 1: return layout(
                    row(t("map_google")),
                    row(t("ghost_elevation")),
                    row(t("route_progress")),
                    row(t("ghost_race"), t("ghost_finish")),
                    row(s("GRADE5"), s("TRAINER_TARGET_GRADE")),
                    row(s("TRAINING_DISTANCE"), s("WHEEL_SPEED")));
            case 2: return layout(
                    row(s("POWER_ZERO", "AVERAGE", 3),
                            s("POWER_ZERO", "AVERAGE", 30)),
                    row(st("POWER_ZERO", null, 0, TileStyle.ZONEBAR),
                            s("CADENCE_ZERO")),
                    row(st("POWER_ZERO", null, 0, TileStyle.ZONETIME)),
                    row(st("POWER_ZERO", null, 0, TileStyle.BARS)),
                    row(s("POWER_ZERO", "TRAINING_AVERAGE", 0, "training"),
                            s("POWER", "TRAINING_MAX", 0, "training")));
            case 3: return layout(
                    row(st("POWER_ZERO", null, 0, TileStyle.LAPS)),
                    row(s("LAP_DURATION", null, 0, "lap"),
                            s("LAP_DISTANCE", null, 0, "lap")),
                    row(s("POWER_ZERO", "LAP_AVERAGE", 0, "lap"),
                            s("HEARTRATE", "LAP_AVERAGE", 0, "lap")),
                    row(s("CADENCE", "LAP_AVERAGE", 0, "lap"),
                            s("WHEEL_SPEED", "LAP_AVERAGE", 0, "lap")));
            case 4: return layout(
                    row(s("TRAINING_ELAPSED_TIME"), s("CALORIES", "TRAINING_TOTAL", 0)),
                    row(s("POWER", "TRAINING_AVERAGE", 0),
                            s("HEARTRATE", "TRAINING_AVERAGE", 0)),
                    row(s("CADENCE", "TRAINING_AVERAGE", 0),
                            s("WHEEL_SPEED", "TRAINING_AVERAGE", 0)),
                    row(s("POWER", "TRAINING_MAX", 0),
                            s("HEARTRATE", "TRAINING_MAX", 0)),
                    row(st("HEARTRATE", null, 0, TileStyle.ZONETIME)),
                    row(t("trainer_status"), s("POWER_PER_KG")),
                    row(s("CLOCK"), t("user")));
            default: return null;
        }
    }

    /** The regular seed pages, by rank in SeedNames. Returns null for any other rank. */
    private static PageLayout seedPageLayout(int rank) {
        // Changing any layout here reaches existing pages only if SEED_VERSION is bumped as well.
        switch (rank) {
            case 0: return layout(
                    row(s("HEARTRATE"), s("POWER_ZERO", "AVERAGE", 3)),
                    row(s("GPS_SPEED"), s("CADENCE_ZERO")),
                    row(t("user"), s("PEDAL_POWER_BALANCE")),
                    row(t("ghost_race"), t("ghost_finish")),
                    row(s("BAROMETRIC_ELEVATION"), s("GRADE5")),
                    row(s("TRAINING_ELAPSED_TIME"), s("TRAINING_DISTANCE")),
                    row(s("LAP_DURATION", null, 0, "lap")),
                    row(s("GPS_SPEED", "LAP_AVERAGE", 0, "lap"),
                            s("POWER_ZERO", "LAP_AVERAGE", 0, "lap")));
            case 1: return layout(
                    row(s("HEARTRATE"), s("POWER_ZERO", "AVERAGE", 3)),
                    row(s("GPS_SPEED"), s("CADENCE_ZERO")),
                    row(t("user"), s("POWER_ZERO", "AVERAGE", 30)),
                    row(t("ghost_race"), t("ghost_finish")),
                    row(s("BAROMETRIC_ELEVATION"), s("GRADE5")),
                    row(s("TRAINING_ELAPSED_TIME"), s("TRAINING_DISTANCE")),
                    row(t("elevation")),
                    row(t("ghost_elevation")));
            case 2: return layout(
                    row(s("HEARTRATE"), s("POWER_ZERO", "AVERAGE", 3)),
                    row(s("GPS_SPEED"), s("POWER_ZERO", "AVERAGE", 30)),
                    row(s("CADENCE_ZERO"), s("POWER_ZERO", "LAP_AVERAGE", 0, "lap")),
                    row(s("GPS_ELEVATION"), s("POWER_ZERO", "TRAINING_AVERAGE", 0, "training")),
                    row(s("GPS_SPEED", "LAP_AVERAGE", 0, "lap"),
                            s("HEARTRATE", "LAP_AVERAGE", 0, "lap")),
                    row(s("LAP_DURATION", null, 0, "lap"),
                            s("LAP_DISTANCE", null, 0, "lap")));
            case 3: return layout(
                    row(t("user"), s("DEBUG_VALUE")),
                    row(t("map_google")));
            case 4: return layout(
                    row(s("GPS_SATELLITES"), s("GPS_ACCURACY")),
                    row(s("TEMPERATURE"), s("HUMIDITY")),
                    row(s("BAROMETRIC_PRESSURE"),
                            s("BAROMETRIC_PRESSURE_AT_SEALEVEL", "AVERAGE", 300)),
                    row(s("CLOCK"), s("CALORIES", "TRAINING_TOTAL", 0)),
                    row(s("BATTERY_CURRENT"), s("BATTERY_CAPACITY")),
                    row(s("BATTERY_TIME_LEFT"), s("BATTERY_CAPACITY_PERCENTAGE")),
                    row(sf("GPS_ELEVATION", "%.1f"),
                            sf("BAROMETRIC_ELEVATION", "%.1f")));
            case 5: return layout(
                    row(s("TRAINING_ELAPSED_TIME"), s("CALORIES", "TRAINING_TOTAL", 0)),
                    row(s("GPS_SPEED", "TRAINING_AVERAGE", 0),
                            s("HEARTRATE", "TRAINING_AVERAGE", 0)),
                    row(s("POWER", "TRAINING_AVERAGE", 0),
                            s("CADENCE", "TRAINING_AVERAGE", 0)),
                    row(s("TRAINING_ELEVATION_GAIN"), s("TRAINING_ELEVATION_LOSS")),
                    row(s("HEARTRATE", "TRAINING_MAX", 0),
                            s("POWER", "TRAINING_MAX", 0)),
                    row(s("GPS_SPEED", "TRAINING_MAX", 0),
                            s("CADENCE_ZERO", "TRAINING_MAX", 0)),
                    row(s("TRAINING_DURATION"), s("TRAINING_DISTANCE")));
            case 6: return layout(
                    row(t("user"), t("ghost_race")),
                    row(t("map_osm")));
            case 7: return layout(
                    row(s("HEARTRATE"), s("POWER_ZERO", "AVERAGE", 3)),
                    row(s("GPS_SPEED"), s("CADENCE_ZERO")),
                    row(s("GPS_ELEVATION"), s("GRADE5")),
                    row(s("TRAINING_DURATION"), s("TRAINING_DISTANCE")),
                    row(s("POWER_ZERO", "LAP_AVERAGE", 0, "lap"),
                            s("POWER_ZERO", "AVERAGE", 30)),
                    row(s("HEARTRATE", "TRAINING_AVERAGE", 0), t("user")),
                    row(s("STEP_COUNTER"), s("RUNNING_CADENCE")));
            default:
                return null;
        }
    }

    private static DbDashboardPage savePage(DatabaseRepository repository, long dashboardId,
                                            int rank, String name, PageLayout layout) {
        DbDashboardPage page = new DbDashboardPage();
        page.mDashboardId = dashboardId;
        page.mName = name;
        page.mRank = rank;
        // This stamps the passed layout itself before it is serialized.
        layout.mSeed = SEED_VERSION;
        page.mLayout = layout.toJson();
        repository.saveDashboardPage(page);
        return page;
    }

    private static PageLayout layout(PageLayout.Tile[]... rows) {
        PageLayout layout = new PageLayout();
        for (PageLayout.Tile[] tiles : rows) {
            // The row is copied because Arrays.asList is fixed-size and would reject later tile
            // edits.
            layout.mRows.add(new ArrayList<PageLayout.Tile>(Arrays.asList(tiles)));
        }
        return layout;
    }

    private static PageLayout.Tile[] row(PageLayout.Tile... tiles) {
        return tiles;
    }

    private static PageLayout.Tile s(String sensor) {
        return s(sensor, null, 0, null);
    }

    private static PageLayout.Tile s(String sensor, String display) {
        return s(sensor, display, 0, null);
    }

    private static PageLayout.Tile s(String sensor, String display, int avg) {
        return s(sensor, display, avg, null);
    }

    private static PageLayout.Tile s(String sensor, String display, int avg, String bg) {
        PageLayout.Tile tile = PageLayout.createSensorTile(sensor);
        // A null display or background keeps whatever createSensorTile set.
        if (display != null)
            tile.mDisplay = display;
        tile.mAvg = avg;
        if (bg != null)
            tile.mBg = bg;
        // Label the tile for its display mode.
        PageLayout.applyDisplayLabel(tile);
        return tile;
    }

    /** A sensor tile carrying an explicit style and that style's preferred span. */
    private static PageLayout.Tile st(String sensor, String display, int avg,
                                      TileStyle style) {
        // Building through s applies the display label before the style and span are set. The
        // style's preferred span then replaces the default span.
        PageLayout.Tile tile = s(sensor, display, avg, null);
        tile.mStyle = style.mId;
        tile.mSpan = style.mPreferredSpan;
        return tile;
    }

    /** A chart tile plotting two sensors. */
    private static PageLayout.Tile chart(String sensor, String sensor2) {
        PageLayout.Tile tile = st(sensor, null, 0, TileStyle.CHART);
        tile.mSensor2 = sensor2;
        return tile;
    }

    private static PageLayout.Tile sf(String sensor, String format) {
        // This skips s, so no display label is applied and avg stays at the createSensorTile
        // default.
        PageLayout.Tile tile = PageLayout.createSensorTile(sensor);
        tile.mFormat = format;
        return tile;
    }

    private static PageLayout.Tile t(String type) {
        return PageLayout.createTile(type);
    }
}

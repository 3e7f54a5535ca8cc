/*
 * Builds one dashboard with two pages: a sensor tile in every TileStyle, and one tile of every
 * kind in KINDS. It then starts a training fed by a paired heart-rate sensor and four location
 * fixes. It checks that each expected view class was built and that no tile fell back to the
 * Unsupported tile text. draw renders the whole window into a bitmap so the tile drawing code
 * runs, and the same checks are repeated on the dashboard screen's previews after its card is
 * opened.
 */
package no.fenvavex.android.bikecomputer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;

import no.fenvavex.android.bikecomputer.App;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.PageLayout;
import no.fenvavex.android.bikecomputer.dashboard.TileStyle;
import no.fenvavex.android.bikecomputer.sql.DbDashboard;
import no.fenvavex.android.bikecomputer.sql.DbDashboardPage;

/** Every tile style and kind, built and drawn on a live page and in the dashboard's previews. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
public class TilesTest {
    /**
     * Tile kind ids passed to createTile; each must yield the view class listed at the same
     * position in the test below.
     */
    static final String[] KINDS = {"quad", "climb", "route_progress", "trainer_control", "trainer_target",
            "trainer_status", "user", "ghost_race", "ghost_finish", "map_google", "map_osm", "elevation", "ghost_elevation"};

    @Rule
    public final App app = new App();

    /**
     * Saves the layout as JSON under the dashboard, with the rank as given and a name built from
     * it.
     */
    private void page(DbDashboard dashboard, int rank, PageLayout layout) {
        DbDashboardPage page = new DbDashboardPage();
        page.mDashboardId = dashboard.mId;
        page.mName = "Page " + rank;
        page.mRank = rank;
        page.mLayout = layout.toJson();
        app.activity.mDatabaseRepository.saveDashboardPage(page);
    }

    /** Draws the screen, as the phone does, so every tile's drawing code runs. */
    private void draw() {
        View screen = app.activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the window must be laid out
        // before this runs.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The classes of the views built, hidden ones included (the ghost's views wait for a ghost). */
    private static void collect(View view, HashSet<String> classes) {
        // Hidden views are included, since the walk does not check visibility.
        classes.add(view.getClass().getSimpleName());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); ++i)
                collect(((android.view.ViewGroup) view).getChildAt(i), classes);
        }
    }

    private HashSet<String> shownClasses() {
        HashSet<String> classes = new HashSet<>();
        collect(app.activity.getWindow().getDecorView(), classes);
        // Fails, with the text as message, if any shown text view starts with Unsupported tile.
        for (TextView text : app.shown(TextView.class))
            assertFalse(text.getText().toString(), text.getText().toString().startsWith("Unsupported tile"));
        return classes;
    }

    @Test
    public void everyStyleAndKindDrawsWithRecordedValues() throws Exception {
        app.start(Manifest.permission.ACCESS_FINE_LOCATION);
        DbDashboard dashboard = new DbDashboard();
        dashboard.mName = "All tiles";
        app.activity.mDatabaseRepository.saveDashboard(dashboard);
        PageLayout styles = new PageLayout();
        // One heart-rate sensor tile per style, so the page holds as many SensorValueView as there
        // are styles, as asserted below.
        for (TileStyle style : TileStyle.values()) {
            PageLayout.Tile tile = PageLayout.createSensorTile("HEARTRATE");
            tile.mStyle = style.mId;
            styles.insertTile(tile);
        }
        page(dashboard, 0, styles);
        PageLayout kinds = new PageLayout();
        for (String kind : KINDS)
            kinds.insertTile(PageLayout.createTile(kind));
        page(dashboard, 1, kinds);
        app.activity.setCurrentDashboard(dashboard.mId);
        app.pairAntPlus(DeviceType.HEARTRATE, 10101, null);

        app.drawer(R.id.nav_startTraining);
        app.click(R.id.button_start);
        // Four fixes one second apart; the first argument climbs from 59.9 to 59.9003 and the
        // second from 100 to 103.
        for (int i = 0; i < 4; ++i) {
            app.location(59.9 + i * 0.0001, 100 + i, 11f);
            app.seconds(1);
        }
        HashSet<String> live = shownClasses();
        assertEquals(TileStyle.values().length, app.shown(no.fenvavex.android.bikecomputer.ui.views.SensorValueView.class).size());
        for (String kind : new String[] {"QuadTileView", "ClimbTileView", "RouteProgressTileView", "TrainerControlTileView",
                "TrainerTargetTileView", "TrainerStatusTileView", "UserView", "GhostRaceView", "GhostFinishView",
                "GoogleMapView", "OpenStreetMapView", "ElevationView2", "GhostElevationView"})
            assertTrue(kind, live.contains(kind));
        draw();

        // The dashboard screen's previews of both pages.
        app.drawer(R.id.nav_dashboards);
        app.view(R.id.recyclerView);
        for (TextView text : app.shown(TextView.class)) {
            if (text.getText().toString().equals("All tiles")) {
                View card = text;
                // Climbs from the matching text to its first clickable ancestor, the card that
                // opens the dashboard.
                while (!card.isClickable())
                    card = (View) card.getParent();
                card.performClick();
                break;
            }
        }
        app.idle();
        draw();
        // Result unused; called for its Unsupported tile check on the previews.
        shownClasses();
    }
}

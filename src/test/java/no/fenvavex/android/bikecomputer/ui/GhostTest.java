/*
 * Covers riding against a ghost route in two modes, both using the same GPX route imported by
 * importRoute and chosen with the useAsGhost menu action. Outdoors, location fixes at half the
 * route's speed must show the rider behind with a bounded gap, and the map page must draw the
 * route. Indoors, with the indoor sport chosen and a simulated ANT+ trainer paired, the route
 * becomes the course, and its grade, scaled by the trainer step, is sent to the trainer.
 */
package no.fenvavex.android.bikecomputer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.SimulatedDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import no.fenvavex.android.bikecomputer.App;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.service.BackgroundService;
import no.fenvavex.android.bikecomputer.service.FusionModel;
import no.fenvavex.android.bikecomputer.ui.views.OpenStreetMapView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class GhostTest {
    @Rule
    public final App app = new App();

    /** A route north from 59.9, climbing 2 m every 11 m, ridden at 11 m/s: imported as GPX. */
    private long importRoute() throws Exception {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx><trk><name>Ghost hill</name><trkseg>");
        // Each of the 30 points is 0.0001° further north (about 11 m), 2 m higher and 1 s later,
        // so the timestamps cover seconds 00 to 29 of one minute and the climb goes from 100 m to
        // 158 m.
        for (int i = 0; i < 30; ++i) {
            gpx.append(String.format(java.util.Locale.US, "<trkpt lat=\"%.4f\" lon=\"10.7\"><ele>%d</ele><time>2024-05-01T10:00:%02dZ</time></trkpt>",
                    59.9 + i * 0.0001, 100 + 2 * i, i));
        }
        gpx.append("</trkseg></trk></gpx>");
        TrainingsTest.pick(app, "ghost.gpx", gpx.toString());
        // Takes the first training listed as the imported route.
        return app.activity.mDatabaseRepository.getTrainings().get(0).mId;
    }

    @Test
    public void outdoorRaceAgainstTheGhostOnTilesAndTheOsmMap() throws Exception {
        app.start(Manifest.permission.ACCESS_FINE_LOCATION);
        app.drawer(R.id.nav_routeList);
        long routeId = importRoute();
        shadowOf(app.activity).clickMenuItem(R.id.action_useAsGhost);
        app.idle();
        assertTrue(app.activity.mGhostRider.mIsEnabled);
        assertEquals(routeId, app.activity.mGhostRider.mTrainingId);

        // The ghost waits for the start.
        app.seconds(3);
        // Read before Start, so ridden below is never less than the time actually ridden.
        long startedAt = System.currentTimeMillis();
        app.click(R.id.button_start);
        // Riding the same track at half the ghost's speed.
        for (int i = 0; i < 5; ++i) {
            // Each fix is 0.00005° further north (about 5.5 m), so the fifth fix lies 22 m from
            // the first.
            app.location(59.9 + i * 0.00005, 100 + i, 5.5f);
            app.seconds(1);
        }
        TextView gap = app.view(R.id.time_value);
        assertNotEquals(app.activity.getString(R.string.not_available), gap.getText().toString());
        assertEquals("behind", ((TextView) app.view(R.id.time_label)).getText().toString());
        // The gap counts from Start: at 22 m, where the ghost was 2 s after it.
        double ridden = (System.currentTimeMillis() - startedAt) / 1000.0;
        assertTrue(ridden + " s", app.activity.mGhostRider.getGapSeconds() <= ridden - 1);

        // The built-in "OSM Map" page draws the ghost's track.
        ((ViewPager) app.view(R.id.viewpager)).setCurrentItem(6, false);
        app.idle();
        MapView map = app.shown(OpenStreetMapView.class).get(0).findViewById(R.id.openstreetmap);
        int ghostPoints = 0;
        for (Overlay overlay : map.getOverlays()) {
            // The longest visible polyline is taken, and it must hold all 30 route points.
            if (overlay instanceof Polyline && ((Polyline) overlay).isVisible())
                ghostPoints = Math.max(ghostPoints, ((Polyline) overlay).getActualPoints().size());
        }
        assertEquals(30, ghostPoints);
        // A zero height would mean the map was never laid out on the page.
        assertTrue(map.getHeight() > 0);
    }

    @Test
    public void indoorVirtualCourseSendsGradeToTheTrainer() throws Exception {
        app.start();
        app.drawer(R.id.nav_sports);
        // Cycling, indoor cycling, ...
        ((LinearLayout) app.view(R.id.sportList)).getChildAt(1).performClick();
        app.idle();
        // A simulated fitness equipment trainer, number 40404, paired without a name.
        app.pairAntPlus(DeviceType.FITNESS_EQUIPMENT, 40404, null);
        app.drawer(R.id.nav_routeList);
        long routeId = importRoute();
        shadowOf(app.activity).clickMenuItem(R.id.action_useAsGhost);
        app.seconds(2);
        FusionModel model = app.service.mSensorFusion.mModel;
        // Two seconds after the route is chosen, the fusion model must be following it as its
        // course.
        assertEquals(routeId, model.mCourseTrainingId);
        assertTrue(((TextView) app.view(R.id.startCourseSummary)).getText().toString().startsWith("Ghost hill"));

        app.click(R.id.button_start);
        app.seconds(4);
        assertTrue(model.mCourseDistance > 0);
        // The route climbs 2 m in 11 m: the trainer simulates about 18 %.
        SimulatedDevice simulated = SimulatedDevice.find(DeviceType.FITNESS_EQUIPMENT, 40404);
        assertNotNull(simulated.mTrackGrade);
        assertEquals(18, simulated.mTrackGrade.doubleValue(), 2);

        // Easier, through the trainer's step: the course's grades at 90 %.
        app.command(new Intent(BackgroundService.BackgroundServiceIntentName)
                .putExtra("command", BackgroundService.Action_TrainerStep).putExtra("direction", -1));
        // A step of −1 sets the difficulty to 90 %.
        assertEquals(90.0, model.mCourseDifficulty, 0);
        app.seconds(1);
        // The scaled grade is 18.2 × 0.9 ≈ 16.4 %, again checked to within 2.
        assertEquals(16, simulated.mTrackGrade.doubleValue(), 2);
    }
}

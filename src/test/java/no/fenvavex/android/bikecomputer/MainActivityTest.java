/*
 * Drives the whole app from the screen: each test starts MainActivity and its BackgroundService
 * through the App rule, then clicks, long-presses and picks drawer items, feeding GPS fixes and
 * passing time where a recording needs them. Results are read back from the fragment in the
 * container, the shown views, the service's fields, the database and the started intents. Every
 * step goes through App helpers that idle the main looper, so each assertion sees the work that
 * step queued.
 */
package no.fenvavex.android.bikecomputer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.ui.MainFragment;
import no.fenvavex.android.bikecomputer.ui.dashboardList.DashboardListFragment;
import no.fenvavex.android.bikecomputer.ui.gearList.GearTypeListFragment;
import no.fenvavex.android.bikecomputer.ui.myExternalDevices.MyExternalDevicesFragment;
import no.fenvavex.android.bikecomputer.ui.routeList.RouteListFragment;
import no.fenvavex.android.bikecomputer.ui.sportList.SportListFragment;
import no.fenvavex.android.bikecomputer.ui.StartTrainingFragment;
import no.fenvavex.android.bikecomputer.ui.trainingList.TrainingListFragment;
import no.fenvavex.android.bikecomputer.ui.userList.UserListFragment;
import no.fenvavex.android.bikecomputer.ui.views.LapButtonView;
import no.fenvavex.android.bikecomputer.ui.views.StopButtonView;
import no.fenvavex.android.bikecomputer.ui.welcome.WelcomeFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final App app = new App();

    /**
     * The fragment now in the main container, used to tell which screen a click or drawer item led
     * to.
     */
    private Fragment screen() {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startShowsWelcomeAndDrawerOpensEachSection() {
        app.start();
        assertTrue(screen() instanceof WelcomeFragment);
        assertTrue(app.view(R.id.buttonStartTraining).isShown());
        // The service answered: the sample rider and the built-in dashboard's pages.
        assertNotNull(app.activity.mCurrentUserId);
        assertEquals(8, app.activity.mCurrentDashboardPages.size());

        int[] items = {R.id.nav_startTraining, R.id.nav_trainingList, R.id.nav_routeList, R.id.nav_dashboards,
                R.id.nav_sensors, R.id.nav_gears, R.id.nav_users, R.id.nav_sports};
        Class<?>[] screens = {StartTrainingFragment.class, TrainingListFragment.class, RouteListFragment.class,
                DashboardListFragment.class, MyExternalDevicesFragment.class, GearTypeListFragment.class,
                UserListFragment.class, SportListFragment.class};
        // items and screens are paired by index, so a new drawer entry needs its fragment class at
        // the same position.
        for (int i = 0; i < items.length; ++i) {
            app.drawer(items[i]);
            assertEquals(screens[i], screen().getClass());
        }
    }

    @Test
    public void chosenSportReachesServiceAndWelcome() {
        app.start();
        app.click(R.id.buttonSelectSport);
        LinearLayout sports = app.view(R.id.sportList);
        // Cycling, indoor cycling, running, ...
        sports.getChildAt(2).performClick();
        app.idle();

        // The list row at index 2 becomes sport number 2 in the service, so the list order and the
        // sport numbers must agree.
        assertEquals(2, app.service.mSport);
        assertTrue(screen() instanceof WelcomeFragment);
        ImageView picture = app.view(R.id.sportImageView);
        // getCreatedFromResId checks which drawable resource the picture was loaded from, not only
        // that one is set.
        assertEquals(R.drawable.welcome_running, shadowOf(picture.getDrawable()).getCreatedFromResId());

        // A new activity, as after a rotation, while the service runs on.
        app.recreate();
        assertEquals(2, app.activity.mCurrentSport);
    }

    @Test
    public void privacyPolicyOpensAndLogsAreShared() throws Exception {
        app.start();
        app.click(R.id.privacyPolicyLink);
        Intent browser = app.started(Intent.ACTION_VIEW);
        assertEquals(app.activity.getString(R.string.privacyPolicyUrl), browser.getDataString());

        // Logged before the export so the shared file must contain it; its text is searched for at
        // the end.
        MyLog.i("Marker for the log export");
        app.drawer(R.id.nav_exportLogs);
        // The share goes out wrapped in a chooser, so the SEND intent is taken from the chooser's
        // EXTRA_INTENT.
        Intent send = app.started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority of the app's FileProvider; the URI's last segment names the file in the
        // temp folder.
        assertEquals("no.fenvavex.android.bikecomputer.provider", uri.getAuthority());
        File file = app.activity.mFileHelper.getTempFile(uri.getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Marker for the log export"));
    }

    /**
     * Long-presses the inner button of the first shown view of this type, which is how the lap and
     * stop controls are driven here.
     */
    private void longPress(Class<? extends View> type) {
        Button button = app.shown(type).get(0).findViewById(R.id.button);
        button.performLongClick();
        app.idle();
    }

    @Test
    public void recordsFromTheStartScreenWithLapAutoPauseAndStop() throws Exception {
        app.start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        app.click(R.id.buttonStartTraining);
        app.click(R.id.button_start);
        assertTrue(screen() instanceof MainFragment);
        // Read right after start so the stored training can be loaded once it is stopped.
        long trainingId = app.service.mTrainingId;

        // Six fixes 0.0001 degrees of latitude apart, about 11 m each, one a second; the lap press
        // comes before the fourth.
        for (int i = 0; i < 6; ++i) {
            if (i == 3)
                longPress(LapButtonView.class);
            app.location(59.9 + i * 0.0001, 100, 11f);
            app.seconds(1);
        }
        // 11 m/s on the live speed tile, in km/h.
        assertEquals("39.6", app.tile("Speed").views().mValue.getText().toString());

        // Standing still: the ten-second GPS speed average drops under the motion threshold.
        for (int i = 0; i < 200; ++i)
            app.location(59.9005, 100, 0f);
        // The zero-speed fixes all arrive without time passing; only these two seconds let the
        // service's ticks act on them.
        app.seconds(2);
        assertTrue(app.service.mSensorFusion.mModel.getPause());
        assertEquals("Auto-Paused", shadowOf(app.service.getSystemService(android.app.NotificationManager.class))
                .getAllNotifications().get(0).extras.getString("android.text"));

        longPress(StopButtonView.class);
        DbTraining training = app.activity.mDatabaseRepository.getTraining(trainingId);
        assertNotNull(training.mStoppedAt);
        // Five steps of about 11.1 m from 59.9 to 59.9005 give roughly 55 m; the standing fixes
        // add none, and the single lap press splits the training into two laps.
        assertEquals(55, training.mDistance, 3);
        assertEquals(2, app.activity.mDatabaseRepository.loadTrainingLaps(trainingId).size());
        assertTrue(training.mPauseTime > 0);

        // A second training from the drawer: its dashboard shows, though the first one's is behind.
        app.drawer(R.id.nav_startTraining);
        app.click(R.id.button_start);
        assertTrue(screen() instanceof MainFragment);
    }
}

/*
 * Exercises the app's Strava login, gear and portrait download, token rotation, logout, activity
 * upload with name sync in both directions, and activity and route download, each against a local
 * StravaServer. logIn starts the server and the app and stores the server's URL in the default
 * shared preferences. It then runs authorize, which opens the login from the drawer, checks the
 * browser URL and sends back the redirect with a code. mServer is shared with stopServer, so each
 * test must call logIn before anything else.
 */
package no.fenvavex.android.bikecomputer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.strava.standin.StravaServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import no.fenvavex.android.bikecomputer.App;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.strava.StravaApiClient;
import no.fenvavex.android.bikecomputer.ui.routeList.RouteListFragment;
import no.fenvavex.android.bikecomputer.ui.trainingList.TrainingListFragment;

/** Strava against the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class StravaTest {
    @Rule
    public final App app = new App();
    /**
     * Set by logIn and stopped after each test; the assertions read its activities and refresh
     * tokens.
     */
    private StravaServer mServer;

    @After
    public void stopServer() {
        mServer.stop();
    }

    private DbUser user() {
        return app.activity.getCurrentUser();
    }

    /** Starts the app pointed at the server and logs the current user in through the drawer. */
    private void logIn(String... permissions) throws Exception {
        mServer = StravaServer.start(0);
        app.start(permissions);
        // commit writes synchronously, so the client already points at the local server when
        // authorize opens the login.
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putString(StravaApiClient.SERVER_PREFERENCE, mServer.url()).commit();
        authorize();
        // Blocks until both the athlete id and the profile picture are stored, so every test
        // begins with that download finished.
        app.await(() -> user().mStravaAthleteId != null && user().mStravaProfilePicture != null);
    }

    /** Logs the current user in through the drawer. */
    private void authorize() throws Exception {
        app.drawer(R.id.nav_strava_login);
        Uri authorize = app.started(Intent.ACTION_VIEW).getData();
        // Compares only the part before the query; a URL with no '?' makes indexOf return -1 and
        // substring throw, failing the test.
        assertEquals(mServer.url() + "/oauth/mobile/authorize", authorize.toString().substring(0, authorize.toString().indexOf('?')));
        String redirect = authorize.getQueryParameter("redirect_uri");
        // The redirect carries the current user's id, which ties the reply to the rider who
        // started the login, so authorize must run after any user switch.
        assertEquals("bikecomputer://localhost/strava/authorize/" + user().mId, redirect);
        // The browser signs in and comes back through the redirect.
        app.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect + "?code=abc&scope=read,activity:write,activity:read_all,profile:read_all")));
    }

    @Test
    public void logInDownloadsTheAthleteWithGearAndLogOutRevokes() throws Exception {
        logIn();
        DbUser user = user();
        // 424242 and Kari are the athlete the server returns.
        assertEquals(Long.valueOf(424242), user.mStravaAthleteId);
        assertEquals("Kari", user.mFirstname);
        assertNotNull(user.mStravaRefreshToken);
        // Gears are awaited separately, because the login wait above does not cover them.
        app.await(() -> app.activity.mDatabaseRepository.getGears().size() == 2);
        boolean bike = false;
        // ORs over all gears: true if any one has Strava id b1001 and the bike type.
        for (DbGear gear : app.activity.mDatabaseRepository.getGears())
            bike |= "b1001".equals(gear.mStravaGearId) && gear.mType == DbGear.TYPE_BIKE;
        assertTrue(bike);
        assertTrue(app.activity.mFileHelper.getUserPortraitFile(user.mId).exists());

        // A second rider logs in; back on the first, Strava is called with the first rider's token,
        // which the server rotates.
        DbUser second = new DbUser();
        second.mName = "Ola";
        app.activity.mDatabaseRepository.saveUser(second);
        app.activity.setCurrentUser(second.mId);
        // Lets the user switch settle, so authorize builds its redirect with the second rider's
        // id.
        app.idle();
        authorize();
        app.await(() -> user().mStravaRefreshToken != null);
        app.activity.setCurrentUser(user.mId);
        app.idle();
        // The first rider's token before the refresh; the wait below passes only once a different
        // token is stored for the first rider.
        String token = user.mStravaRefreshToken;
        app.activity.mStravaClientReceiver.getLoggedInAthleteFromStrava();
        app.await(() -> !token.equals(user().mStravaRefreshToken));

        app.drawer(R.id.nav_strava_logout);
        app.await(() -> user().mStravaRefreshToken == null);
        // The first rider's logout must leave the server with no refresh token at all.
        assertTrue(mServer.mRefreshTokens.isEmpty());
    }

    @Test
    public void recordedTrainingUploadedSyncedBothWays() throws Exception {
        // Recording needs the fine location permission.
        logIn(Manifest.permission.ACCESS_FINE_LOCATION);
        long trainingId = app.record(3);
        app.activity.showTrainingFragment(trainingId);
        app.idle();
        shadowOf(app.activity).clickMenuItem(R.id.action_uploadToStrava);
        // Upload is done once the training carries a Strava activity id, and that activity must
        // then exist on the server.
        app.await(() -> app.activity.mDatabaseRepository.getTraining(trainingId).mStravaActivityId != null);
        long activityId = app.activity.mDatabaseRepository.getTraining(trainingId).mStravaActivityId;
        assertNotNull(mServer.activity(activityId));

        // Renamed in the app: the name reaches the server.
        app.click(R.id.edit);
        ((EditText) app.view(R.id.input_title)).setText("Evening spin");
        shadowOf(app.activity).clickMenuItem(R.id.action_save);
        // Saving the edit pushes the new name; the wait reads it back from the server's activity
        // JSON.
        app.await(() -> "Evening spin".equals(mServer.activity(activityId).get("name").getAsString()));

        // Renamed on the server: a refresh brings it back.
        mServer.activity(activityId).addProperty("name", "Renamed on Strava");
        // Syncing this one training pulls the server-side name into mTitle.
        app.activity.mStravaClientReceiver.syncTrainingFromStrava(trainingId);
        app.await(() -> "Renamed on Strava".equals(app.activity.mDatabaseRepository.getTraining(trainingId).mTitle));
    }

    @Test
    public void activitiesAndRoutesDownloadedWithTheirStreams() throws Exception {
        logIn();
        // Gives activity 5001 the current moment as its start date, formatted in UTC with a
        // literal Z.
        mServer.activity(5001).addProperty("start_date", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US) {{
            setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        }}.format(new java.util.Date()));
        app.drawer(R.id.nav_trainingList);
        ((TrainingListFragment) app.activity.getSupportFragmentManager().findFragmentByTag(TrainingListFragment.NAME)).onRefresh();
        // The list refresh downloads activities, and training() finds the new one by its title.
        app.await(() -> training("Lunch ride") != null);
        // Opened, the activity is synced: its streams become the training's records.
        app.activity.showTrainingFragment(training("Lunch ride").mId);
        // Six records are expected from the server's streams for this activity.
        app.await(() -> app.activity.mDatabaseRepository.loadTrainingRecords(training("Lunch ride").mId).size() == 6);

        app.drawer(R.id.nav_routeList);
        ((RouteListFragment) app.activity.getSupportFragmentManager().findFragmentByTag(RouteListFragment.NAME)).onRefresh();
        // Routes land among the trainings, so training() finds them by title too.
        app.await(() -> training("Lake loop") != null);
        DbTraining route = training("Lake loop");
        app.activity.showRouteFragment(route.mId);
        app.await(() -> !app.activity.mDatabaseRepository.loadTrainingRecords(route.mId).isEmpty());
        assertEquals(DbTraining.TYPE_ROUTE, route.mType);
        assertEquals(3, app.activity.mDatabaseRepository.loadTrainingRecords(route.mId).size());
    }

    /**
     * Linear scan that returns the first training with this title, or null when none matches,
     * which lets the await conditions poll until a download lands.
     */
    private DbTraining training(String title) {
        for (DbTraining training : app.activity.mDatabaseRepository.getTrainings()) {
            if (title.equals(training.mTitle))
                return training;
        }
        return null;
    }
}

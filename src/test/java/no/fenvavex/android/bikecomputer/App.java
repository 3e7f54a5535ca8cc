package no.fenvavex.android.bikecomputer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.service.BackgroundService;
import no.fenvavex.android.bikecomputer.ui.views.SensorValueView;

/**
 * The app started as the phone starts it: MainActivity, then the BackgroundService it asks for;
 * both are destroyed after the test, so that no receiver outlives it. The service's clock ticks
 * on real time and the stand-ins on the main looper's clock, so seconds() lets both pass.
 */
public final class App extends ExternalResource {
    public MainActivity activity;
    public BackgroundService service;
    private ActivityController<MainActivity> mActivityController;
    private ServiceController<BackgroundService> mServiceController;

    public App start(String... grantedPermissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grantedPermissions);
        mActivityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = mActivityController.get();
        Intent started = shadowOf(activity).getNextStartedService();
        mServiceController = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        service = mServiceController.get();
        idle();
        return this;
    }

    @Override
    protected void after() {
        if (mActivityController != null)
            mActivityController.pause().stop().destroy();
        if (mServiceController != null)
            mServiceController.destroy();
    }

    public void idle() {
        ShadowLooper.idleMainLooper();
    }

    public void seconds(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; ++i) {
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /** A GPS fix now, at latitude lat on the 10.7 meridian, moving at speed m/s. */
    public void location(double lat, double altitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(10.7);
        location.setAltitude(altitude);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(System.nanoTime());
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    public <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
        idle();
    }

    public void drawer(int itemId) {
        NavigationView drawer = view(R.id.left_drawer);
        drawer.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    public void command(Intent command) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(command);
        idle();
    }

    /** The sensor tile with this label on the screen. */
    public SensorValueView tile(String label) {
        for (SensorValueView tile : shown(SensorValueView.class)) {
            if (tile.getLabel().equals(label))
                return tile;
        }
        throw new AssertionError("No tile " + label);
    }

    /** The views of this class on the screen. */
    public <T extends View> ArrayList<T> shown(Class<T> type) {
        ArrayList<T> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, views);
        return views;
    }

    private static <T extends View> void collect(View view, Class<T> type, ArrayList<T> out) {
        if (type.isInstance(view) && view.isShown())
            out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }
}

package no.fenvavex.android.bikecomputer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.service.BackgroundService;
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;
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
        // Each test has its own files folder, and FileProvider keeps the first one it saw.
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the activity again, as a rotation does; the service runs on. */
    public void recreate() {
        activity = mActivityController.recreate().get();
        idle();
    }

    /** Hands the running activity an intent, as the phone does for a link opened in a browser. */
    public void deliver(Intent intent) {
        mActivityController.newIntent(intent);
        idle();
    }

    /** Waits up to ten seconds for work on other threads, such as a server's answer. */
    public void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); ++i) {
            Thread.sleep(100);
            idle();
        }
        if (!done.getAsBoolean())
            throw new AssertionError("Timed out");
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

    /**
     * Records a training through the service, moving north about 11 m and climbing 1 m a second;
     * needs the location permission. Returns its id.
     */
    public long record(int seconds) throws InterruptedException {
        command(new Intent(BackgroundService.BackgroundServiceIntentName).putExtra("command", BackgroundService.Action_StartTraining));
        long trainingId = service.mTrainingId;
        for (int i = 0; i < seconds; ++i) {
            location(59.9 + i * 0.0001, 100 + i, 11f);
            seconds(1);
        }
        command(new Intent(BackgroundService.BackgroundServiceIntentName).putExtra("command", BackgroundService.Action_StopTraining));
        return trainingId;
    }

    /** The next activity the app starts with this action, waiting up to five seconds for it. */
    public Intent started(String action) throws InterruptedException {
        for (int i = 0; i < 50; ++i) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (action.equals(intent.getAction()))
                    return intent;
            }
            Thread.sleep(100);
            idle();
        }
        throw new AssertionError("No activity started for " + action);
    }

    /** Pairs an ANT+ device with the current user, as the scanner saves it; the service connects it. */
    public DbAntPlusDevice pairAntPlus(DeviceType type, int number, String name) {
        DbAntPlusDevice device = new DbAntPlusDevice();
        device.mDeviceType = type;
        device.mDeviceNumber = number;
        device.mDeviceName = name;
        device.mUserId = activity.mCurrentUserId;
        activity.mDatabaseRepository.saveAntPlusDevice(device);
        idle();
        return device;
    }

    /** The last dialog shown, as the app's AlertDialog. */
    public androidx.appcompat.app.AlertDialog dialog() {
        return (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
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

    /** The shown text view with exactly this text. */
    public TextView text(String text) {
        for (TextView view : shown(TextView.class)) {
            if (text.contentEquals(view.getText()))
                return view;
        }
        throw new AssertionError("Nothing shows " + text);
    }

    /** Clicks the clickable view, such as a list row, around the text shown. */
    public void open(String text) {
        View row = text(text);
        while (!row.isClickable())
            row = (View) row.getParent();
        row.performClick();
        idle();
    }

    /** Clicks the view that asks for a file of this type and answers with the file, as a picker. */
    public void pick(int clickId, String type, java.io.File file) {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "picker";
        picker.activityInfo.name = "Picker";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType(type), picker);
        click(clickId);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        idle();
    }

    /** The drag and swipe handling of a list, to move or swipe its rows as a finger would. */
    public static androidx.recyclerview.widget.ItemTouchHelper.Callback touchCallback(androidx.recyclerview.widget.RecyclerView list)
            throws ReflectiveOperationException {
        java.lang.reflect.Field callback = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        for (int i = 0; i < list.getItemDecorationCount(); ++i) {
            if (list.getItemDecorationAt(i) instanceof androidx.recyclerview.widget.ItemTouchHelper)
                return (androidx.recyclerview.widget.ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
        }
        throw new AssertionError("No drag or swipe on this list");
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

/*
 * Runs the app's UI and relays it to the background service over local broadcasts. onCreate builds
 * the shared helpers before super.onCreate: the database repository, file helper, portrait caches,
 * Volley image loader, tile data store and four lifecycle listeners. Then it sets up the toolbar
 * and drawer, starts BackgroundService and asks for permissions. The UI sends commands as
 * broadcasts with an int "command" extra. The service answers with event broadcasts that set the
 * current training, user, gear, sport and dashboard fields, and the isCurrent and getter methods
 * read those fields. Screens change by replacing the fragment in R.id.container through show,
 * which adds each change to the back stack.
 */
package no.fenvavex.android.bikecomputer;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.LruCache;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import no.fenvavex.android.bikecomputer.cache.GearPortraitCache;
import no.fenvavex.android.bikecomputer.cache.PortraitCache;
import no.fenvavex.android.bikecomputer.dashboard.DefaultDashboards;
import no.fenvavex.android.bikecomputer.dashboard.data.TileDataStore;
import no.fenvavex.android.bikecomputer.ghost.GhostRider;
import no.fenvavex.android.bikecomputer.helpers.FileHelper;
import no.fenvavex.android.bikecomputer.helpers.GpxHelper;
import no.fenvavex.android.bikecomputer.helpers.SportProfile;
import no.fenvavex.android.bikecomputer.helpers.TcxHelper;
import no.fenvavex.android.bikecomputer.service.BackgroundService;
import no.fenvavex.android.bikecomputer.sql.DatabaseHelper;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbDashboardPage;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.strava.StravaClientReceiver;
import no.fenvavex.android.bikecomputer.ui.MainFragment;
import no.fenvavex.android.bikecomputer.ui.StartTrainingFragment;
import no.fenvavex.android.bikecomputer.ui.dashboard.DashboardFragment;
import no.fenvavex.android.bikecomputer.ui.dashboardEdit.EditDashboardFragment;
import no.fenvavex.android.bikecomputer.ui.dashboardEdit.EditPageFragment;
import no.fenvavex.android.bikecomputer.ui.dashboardEdit.ReorderPagesFragment;
import no.fenvavex.android.bikecomputer.ui.dashboardList.DashboardListFragment;
import no.fenvavex.android.bikecomputer.ui.externalDevices.deviceScanner.DeviceScannerFragment;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.AntPlusDeviceFragment;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.EditAntPlusDeviceFragment;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.BluetoothDeviceFragment;
import no.fenvavex.android.bikecomputer.ui.gearList.GearListFragment;
import no.fenvavex.android.bikecomputer.ui.gearList.GearTypeListFragment;
import no.fenvavex.android.bikecomputer.ui.myExternalDevices.MyExternalDevicesFragment;
import no.fenvavex.android.bikecomputer.ui.route.RouteFragment;
import no.fenvavex.android.bikecomputer.ui.routeList.RouteListFragment;
import no.fenvavex.android.bikecomputer.ui.sportList.SportListFragment;
import no.fenvavex.android.bikecomputer.ui.training.TrainingFragment;
import no.fenvavex.android.bikecomputer.ui.trainingList.TrainingListFragment;
import no.fenvavex.android.bikecomputer.ui.userList.UserListFragment;
import no.fenvavex.android.bikecomputer.ui.welcome.WelcomeFragment;

/**
 * The app's only activity. It hosts every screen in R.id.container, owns the UI side of the
 * database and the receivers of the service's broadcasts, and sends the service its commands.
 */
public class MainActivity extends AppCompatActivity {
    public static final String NAME = MainActivity.class.getSimpleName();

    /**
     * Request code for the location, activity and notification permissions; the Bluetooth request
     * reuses it, so only REQUEST_STORAGE_PERMISSION results reach a pending storage callback.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_STORAGE_PERMISSION = 2;
    /**
     * 7 × 86,400,000 ms = 604,800,000 ms, seven days; exportLogs keeps only log rows newer than
     * now minus this.
     */
    private static final long LOG_EXPORT_MILLIS = 7 * 86400_000L;

    /**
     * Gets the answer of a storage permission request that verifyStoragePermissions had to start;
     * onRequestPermissionsResult calls exactly one of the two methods, once.
     */
    public interface VerifyPermissionCallback {
        void onGranted();
        void onDenied();
    }

    /**
     * These public helpers are built in onCreate before super.onCreate, so fragments restored
     * during super.onCreate can already use them.
     */
    public LocalBroadcastManager mLocalBroadcastManager;
    public DatabaseRepository mDatabaseRepository;
    public FileHelper mFileHelper;
    public PortraitCache mUserPortraitCache;
    public GearPortraitCache mGearPortraitCache;
    public ImageLoader mImageLoader;
    public TileDataStore mTileData;
    public SensorFusionReceiver mSensorFusion;
    public TrainerStatusReceiver mTrainerStatus;
    public HistoryRefiller mHistoryRefiller;
    public GhostRider mGhostRider;
    public StravaClientReceiver mStravaClientReceiver;
    public ActionBarDrawerToggle mDrawerToggle;

    /**
     * Null when no user is set; only a SET_CURRENT_USER event from the service changes it, never
     * setCurrentUser.
     */
    public Long mCurrentUserId;
    /**
     * Sport 1 until the service sends SET_CURRENT_SPORT; 1 is also used when that event lacks the
     * "sport" extra.
     */
    public int mCurrentSport = 1;
    /**
     * Pages of the current dashboard sorted by rank; null while no dashboard is set or before the
     * first load.
     */
    public ArrayList<DbDashboardPage> mCurrentDashboardPages;
    /**
     * Incremented on every loadCurrentDashboardPages call, including one that clears the pages, so
     * it counts reloads.
     */
    public int mDashboardPagesVersion;
    public int mCurrentPage;

    /**
     * Raw gear id from the service; 0 until a SET_CURRENT_GEAR event arrives or when the event has
     * no id.
     */
    private long mCurrentGearId;
    /**
     * Null means no dashboard; the event receiver compares it with Objects.equals so a null id is
     * handled.
     */
    private Long mCurrentDashboardId;
    /**
     * Non-null exactly while a training is running, as reported by the service; isTraining and the
     * drawer menu read it.
     */
    private Long mCurrentTrainingId;
    /**
     * The array order fixed in onCreate (sensor fusion, trainer status, history refiller, ghost
     * rider) is the order in which every forwarded lifecycle callback runs.
     */
    private LifeCycleListener[] mLifeCycleListeners;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * Holds one callback only; a second verifyStoragePermissions call before the answer replaces
     * the first, which is then never called.
     */
    private VerifyPermissionCallback mPendingPermissionCallback;
    /** Set once the service has sent an event; commands sent before then would be lost. */
    private boolean mServiceReady;
    /**
     * A Strava redirect that arrived before the service sent any event; the receiver sends it
     * after the next event.
     */
    private Uri mPendingStravaRedirect;
    /**
     * Started in onCreate and stopped in onDestroy; the image loader sends its downloads through
     * it.
     */
    private RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything fragments and views use is built before super.onCreate restores fragments.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Caches are loaded before anything below reads users, such as the tile data store's
        // lookup.
        mDatabaseRepository = new DatabaseRepository(this, new DatabaseHelper(this), true);
        mDatabaseRepository.loadCaches();
        mFileHelper = new FileHelper(this);
        // Anonymous subclass that supplies each user's portrait file from mFileHelper, which must
        // already be built on the line above.
        mUserPortraitCache = new PortraitCache(this, R.drawable.nobody) {
            @Override
            protected File getPortraitFile(long userId) {
                return mFileHelper.getUserPortraitFile(userId);
            }
        };
        mGearPortraitCache = new GearPortraitCache(this);
        // LruCache's default sizeOf counts entries, so this memory cache keeps the 32 most
        // recently used bitmaps whatever their size.
        final LruCache<String, Bitmap> bitmaps = new LruCache<>(32);
        // Volley queue with a disk cache under the app's cache dir in "volley"; requests are
        // processed only after start().
        mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
        // The loader asks getBitmap first and calls putBitmap after a download, so repeated URLs
        // come from the in-memory LRU.
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return bitmaps.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmaps.put(url, bitmap);
            }
        });
        // The tile store reads users through the repository instead of keeping its own copy.
        mTileData = new TileDataStore(id -> mDatabaseRepository.getUser(id));
        mSensorFusion = new SensorFusionReceiver(this);
        mTrainerStatus = new TrainerStatusReceiver(this);
        mHistoryRefiller = new HistoryRefiller(this);
        mGhostRider = new GhostRider(this);
        mStravaClientReceiver = new StravaClientReceiver(this);
        mLifeCycleListeners = new LifeCycleListener[] { mSensorFusion, mTrainerStatus, mHistoryRefiller, mGhostRider };
        // Registered before startService below, so events the service sends after starting find a
        // receiver.
        mLocalBroadcastManager.registerReceiver(mServiceEventReceiver, new IntentFilter(BackgroundService.ServiceEventIntentName));

        // Done before super.onCreate, so fragments restored there already find the default
        // dashboards in the database.
        seedDashboards();

        // Restores fragments, which may read the public fields set above.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Rebuilds the drawer menu each time it opens, because training and Strava state can
        // change while it is closed.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                updateDrawerMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Brings the toolbar's drawer icon in line with whether the drawer is open.
        mDrawerToggle.syncState();
        mNavigationView = findViewById(R.id.left_drawer);
        // Closes the drawer first; returning false for an unknown id tells NavigationView not to
        // mark the item selected.
        mNavigationView.setNavigationItemSelectedListener(item -> {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return onDrawerItemSelected(item.getItemId());
        });
        updateDrawerMenu();

        // Each listener gets the saved state; an exception is reported through MyLog.sendException
        // and the loop goes on to the next listener, a pattern every forwarded callback below
        // repeats.
        for (LifeCycleListener listener : mLifeCycleListeners) {
            try {
                listener.onCreate(savedInstanceState);
            } catch (Exception e) {
                MyLog.sendException(e);
            }
        }

        startService(new Intent(this, BackgroundService.class));
        requestMissingPermissions();

        // Only on a fresh start; after recreation the fragment manager has restored the previous
        // screen, which a replace would throw away.
        if (savedInstanceState == null) {
            showWelcomeFragment();
        }
        // The launching intent may itself be a Strava redirect.
        handleStravaRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A redirect delivered to the already running activity goes the same way as one in the
        // launching intent.
        handleStravaRedirect(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifeCycleListener listener : mLifeCycleListeners) {
            try {
                listener.onStart();
            } catch (Exception e) {
                MyLog.sendException(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifeCycleListener listener : mLifeCycleListeners) {
            try {
                listener.onResume();
            } catch (Exception e) {
                MyLog.sendException(e);
            }
        }
        // The Strava receiver resumes after the listeners, and the service is then told through
        // Action_ResumeActivity that the UI is back.
        mStravaClientReceiver.onResume();
        sendCommand(new Intent(BackgroundService.BackgroundServiceIntentName)
                .putExtra("command", BackgroundService.Action_ResumeActivity));
    }

    @Override
    protected void onPause() {
        // Pausing runs in reverse of onResume: the Strava receiver first, the listeners next,
        // super last.
        mStravaClientReceiver.onPause();
        for (LifeCycleListener listener : mLifeCycleListeners) {
            try {
                listener.onPause();
            } catch (Exception e) {
                MyLog.sendException(e);
            }
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Listeners stop before super.onStop.
        for (LifeCycleListener listener : mLifeCycleListeners) {
            try {
                listener.onStop();
            } catch (Exception e) {
                MyLog.sendException(e);
            }
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // super first, then each listener adds its own entries to the same bundle.
        super.onSaveInstanceState(outState);
        for (LifeCycleListener listener : mLifeCycleListeners) {
            try {
                listener.onSaveInstanceState(outState);
            } catch (Exception e) {
                MyLog.sendException(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: listeners, the service receiver, the Volley queue, then super.onDestroy,
        // which destroys the fragments. The database closes last, so fragments torn down inside
        // super.onDestroy can still use it.
        for (LifeCycleListener listener : mLifeCycleListeners) {
            try {
                listener.onDestroy();
            } catch (Exception e) {
                MyLog.sendException(e);
            }
        }
        mLocalBroadcastManager.unregisterReceiver(mServiceEventReceiver);
        mRequestQueue.stop();
        super.onDestroy();
        mDatabaseRepository.close();
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press; the fragment back stack is only popped once the
        // drawer is closed.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the toolbar's home button to open or close the drawer; other items
        // fall through to super.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    // ------------------------------------------------------------------------------
    // Permissions
    // ------------------------------------------------------------------------------

    private void requestMissingPermissions() {
        ArrayList<String> wanted = new ArrayList<>();
        // Only permissions not yet granted are asked, and the result comes back through
        // onRequestPermissionsResult with request code 1.
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // API 29 made activity recognition a runtime permission; on older versions it is not
        // asked.
        if (Build.VERSION.SDK_INT >= 29)
            wanted.add(Manifest.permission.ACTIVITY_RECOGNITION);
        // Notification posting is a runtime permission only from TIRAMISU on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        requestPermissionsIfMissing(wanted, REQUEST_PERMISSIONS);
    }

    /** Asks for the Bluetooth permissions a scan and a connection need, where they are missing. */
    private void requestBluetoothPermissions() {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from Android 12 (S) on; below that nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ArrayList<String> wanted = new ArrayList<>();
            wanted.add(Manifest.permission.BLUETOOTH_SCAN);
            wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
            requestPermissionsIfMissing(wanted, REQUEST_PERMISSIONS);
        }
    }

    /**
     * Returns true when a request was started and false when every permission is already granted,
     * including for an empty list. Example: fine location granted, coarse not → only coarse is
     * asked and it returns true.
     */
    private boolean requestPermissionsIfMissing(ArrayList<String> permissions, int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            return false;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        return true;
    }

    /**
     * True when files may be written already; the caller then goes on itself. Otherwise the
     * permission is asked for and the callback is told the answer.
     */
    public boolean verifyStoragePermissions(VerifyPermissionCallback callback) {
        // From Android 10 on, the app's own files need no storage permission.
        if (Build.VERSION.SDK_INT >= 29)
            return true;
        // Reached only below API 29. When the permission is already held it returns true and
        // stores no callback; only when the dialog is shown is the callback kept and false
        // returned.
        ArrayList<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!requestPermissionsIfMissing(wanted, REQUEST_STORAGE_PERMISSION))
            return true;
        mPendingPermissionCallback = callback;
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every listener sees every permission result, whatever the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (LifeCycleListener listener : mLifeCycleListeners) {
            try {
                listener.onRequestPermissionsResult(permissions, grantResults);
            } catch (Exception e) {
                MyLog.sendException(e);
            }
        }
        // The callback is cleared before it runs, so it may start another verifyStoragePermissions
        // request. An empty grantResults, as from a cancelled dialog, counts as denied. Only the
        // first entry is checked, since the storage request asks for one permission.
        if (requestCode == REQUEST_STORAGE_PERMISSION && mPendingPermissionCallback != null) {
            VerifyPermissionCallback callback = mPendingPermissionCallback;
            mPendingPermissionCallback = null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                callback.onGranted();
            else
                callback.onDenied();
        }
        // The raw results of every request also go to the service as a local broadcast.
        Intent intent = new Intent(BackgroundService.RequestPermissionsResultIntentName);
        intent.putExtra("permissions", permissions);
        intent.putExtra("grantResults", grantResults);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    // ------------------------------------------------------------------------------
    // State from the service
    // ------------------------------------------------------------------------------

    private final BroadcastReceiver mServiceEventReceiver = new BroadcastReceiver() {
        // Runs for each service event. A missing "event" extra gives 0, which matches no case but
        // still marks the service ready and flushes a pending redirect.
        @Override
        public void onReceive(Context context, Intent intent) {
            mServiceReady = true;
            long id;
            switch (intent.getIntExtra("event", 0)) {
                // A new training clears the ghost's progress and brings up the main training
                // screen.
                case BackgroundService.SERVICE_EVENT_TRAINING_STARTED:
                    mCurrentTrainingId = intent.getLongExtra("trainingId", 0);
                    mGhostRider.reset();
                    showMainTrainingFragment();
                    break;
                case BackgroundService.SERVICE_EVENT_TRAINING_STOPPED:
                    mCurrentTrainingId = null;
                    break;
                case BackgroundService.SERVICE_EVENT_SET_CURRENT_TRAINING:
                    // Ids of 0 or below mean none and become null; for example trainingId 0 makes
                    // isTraining false.
                    id = intent.getLongExtra("trainingId", 0);
                    mCurrentTrainingId = id > 0 ? id : null;
                    break;
                case BackgroundService.SERVICE_EVENT_SET_CURRENT_GEAR:
                    mCurrentGearId = intent.getLongExtra("gearId", 0);
                    break;
                case BackgroundService.SERVICE_EVENT_SET_CURRENT_USER:
                    id = intent.getLongExtra("userId", 0);
                    mCurrentUserId = id > 0 ? id : null;
                    break;
                case BackgroundService.SERVICE_EVENT_SET_CURRENT_SPORT:
                    mCurrentSport = intent.getIntExtra("sport", 1);
                    break;
                case BackgroundService.SERVICE_EVENT_SET_CURRENT_DASHBOARD:
                    id = intent.getLongExtra("dashboardId", 0);
                    Long dashboardId = id > 0 ? id : null;
                    // Reloads only when the id changes or pages were never loaded. A repeated
                    // event for the same dashboard skips the database work, and
                    // invalidateOptionsMenu rebuilds the toolbar menu for the new dashboard.
                    if (mCurrentDashboardPages == null || !Objects.equals(dashboardId, mCurrentDashboardId)) {
                        mCurrentDashboardId = dashboardId;
                        loadCurrentDashboardPages();
                        invalidateOptionsMenu();
                    }
                    break;
                case BackgroundService.SERVICE_EVENT_SHOW_TOAST:
                    showToast(intent.getStringExtra("text"), intent.getIntExtra("duration", Toast.LENGTH_SHORT));
                    break;
            }
            // Cleared before sending, so a redirect is sent at most once even if more events
            // follow.
            if (mPendingStravaRedirect != null) {
                Uri uri = mPendingStravaRedirect;
                mPendingStravaRedirect = null;
                sendStravaRedirect(uri);
            }
        }
    };

    public boolean isTraining() {
        return mCurrentTrainingId != null;
    }

    public boolean isCurrentTraining(long trainingId) {
        // The null check must come first: comparing a null Long with a long would unbox it and
        // throw.
        return mCurrentTrainingId != null && mCurrentTrainingId == trainingId;
    }

    public boolean isCurrentUser(long userId) {
        return mCurrentUserId != null && mCurrentUserId == userId;
    }

    public boolean isCurrentGear(long gearId) {
        // With no gear event yet the stored id is 0, so isCurrentGear(0) is true then.
        return mCurrentGearId == gearId;
    }

    public boolean isCurrentDashboard(long dashboardId) {
        return mCurrentDashboardId != null && mCurrentDashboardId == dashboardId;
    }

    public DbUser getCurrentUser() {
        // Null when no user is set; otherwise the lookup goes through the repository.
        return mCurrentUserId != null ? mDatabaseRepository.getUser(mCurrentUserId) : null;
    }

    public DbDashboardPage getDashboardPage(int index) {
        // Null for a negative or too large index, or with no pages; for example index 3 of three
        // pages (0 to 2) gives null.
        if (mCurrentDashboardPages == null || index < 0 || index >= mCurrentDashboardPages.size())
            return null;
        return mCurrentDashboardPages.get(index);
    }

    public boolean isDarkMode() {
        // Masks the night bits of the current configuration's uiMode.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // ------------------------------------------------------------------------------
    // Dashboards
    // ------------------------------------------------------------------------------

    /** Creates the built-in dashboards where there are none yet. */
    private void seedDashboards() {
        // The default dashboard is created only on an empty dashboard table; the indoor seeding is
        // called on every start with this activity's private preferences.
        if (mDatabaseRepository.loadDashboards().isEmpty())
            DefaultDashboards.createDefaultDashboard(mDatabaseRepository);
        DefaultDashboards.seedIndoorDashboardOnce(mDatabaseRepository, getPreferences(MODE_PRIVATE));
    }

    /** Reloads the current dashboard's pages, bringing built-in pages up to date first. */
    public void loadCurrentDashboardPages() {
        // A null dashboard id clears the pages; the version counter below is still bumped.
        if (mCurrentDashboardId == null) {
            mCurrentDashboardPages = null;
        } else {
            ArrayList<DbDashboardPage> pages = mDatabaseRepository.loadDashboardPages(mCurrentDashboardId);
            // Seeded pages are refreshed before sorting, so any rank they change is in effect when
            // orderByRank runs.
            DefaultDashboards.refreshSeededPages(mDatabaseRepository, pages);
            DbDashboardPage.orderByRank(pages);
            mCurrentDashboardPages = pages;
        }
        ++mDashboardPagesVersion;
        // The instanceof test also covers a missing fragment, in which case nothing is told to
        // reload.
        Fragment main = getSupportFragmentManager().findFragmentByTag(MainFragment.NAME);
        if (main instanceof MainFragment)
            ((MainFragment) main).reloadPages();
    }

    // ------------------------------------------------------------------------------
    // Commands to the service
    // ------------------------------------------------------------------------------

    private void sendCommand(Intent intent) {
        // A plain local broadcast with no queue: a command reaches the service only if its
        // receiver is registered at that moment.
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private Intent command(int command) {
        // Every command shares this action and tells the service what to do through the int
        // "command" extra.
        return new Intent(BackgroundService.BackgroundServiceIntentName).putExtra("command", command);
    }

    public void startTraining() {
        sendCommand(command(BackgroundService.Action_StartTraining));
    }

    public void stopTraining() {
        sendCommand(command(BackgroundService.Action_StopTraining));
    }

    public void startLap() {
        sendCommand(command(BackgroundService.Action_StartLap));
    }

    public void setCurrentUser(long id) {
        // Only asks the service; mCurrentUserId changes when the service answers with
        // SET_CURRENT_USER. The gear, sport and dashboard setters below work the same way.
        sendCommand(command(BackgroundService.Action_SetCurrentUser).putExtra("id", id));
    }

    public void setCurrentGear(long id) {
        sendCommand(command(BackgroundService.Action_SetCurrentGear).putExtra("id", id));
    }

    public void setCurrentSport(int sport) {
        sendCommand(command(BackgroundService.Action_SetCurrentSport).putExtra("sport", sport));
    }

    public void setCurrentDashboard(long id) {
        sendCommand(command(BackgroundService.Action_SetCurrentDashboard).putExtra("id", id));
    }

    public void exportFitFile(long trainingId) {
        sendCommand(command(BackgroundService.Action_ExportFitFile).putExtra("id", trainingId));
    }

    public void guessTrainingTitle(long trainingId) {
        // Unlike the other id commands, this one sends the id under "trainingId" instead of "id".
        sendCommand(command(BackgroundService.Action_GuessTrainingTitle).putExtra("trainingId", trainingId));
    }

    public void broadcastAntPlusReader(long id) {
        sendCommand(command(BackgroundService.Action_BroadcastAntPlusReader).putExtra("id", id));
    }

    public void broadcastBluetoothReader(long id) {
        sendCommand(command(BackgroundService.Action_BroadcastBluetoothReader).putExtra("id", id));
    }

    public void setTrainerControl(boolean isBluetooth, long deviceId, int mode, double target) {
        // The service gets the device kind, device id, control mode and target value as separate
        // extras.
        sendCommand(command(BackgroundService.Action_SetTrainerControl).putExtra("isBluetooth", isBluetooth)
                .putExtra("id", deviceId).putExtra("mode", mode).putExtra("target", target));
    }

    public void setTrainerManual(int mode, Double target) {
        Intent intent = command(BackgroundService.Action_TrainerSetManual).putExtra("mode", mode);
        // With a null target no "target" extra is sent at all, so the service can tell "no target"
        // from 0.
        if (target != null)
            intent.putExtra("target", target.doubleValue());
        sendCommand(intent);
    }

    public void releaseTrainerManual() {
        sendCommand(command(BackgroundService.Action_TrainerReleaseManual));
    }

    public void stepTrainer(int direction) {
        sendCommand(command(BackgroundService.Action_TrainerStep).putExtra("direction", direction));
    }

    public void requestTrainerStatus() {
        sendCommand(command(BackgroundService.Action_TrainerRequestStatus));
    }

    public void calibratePowerMeter() {
        sendCommand(command(BackgroundService.Action_CalibratePowerMeter));
    }

    private void handleStravaRedirect(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        // Only URIs with scheme "bikecomputer" and a path starting "/strava/authorize" are
        // handled; any other intent is left untouched.
        if (uri == null || !"bikecomputer".equals(uri.getScheme()) || uri.getPath() == null
                || !uri.getPath().startsWith("/strava/authorize"))
            return;
        // Handled once; a recreated activity must not log in again.
        intent.setData(null);
        // Before the service has sent any event the URI is parked; only the latest parked URI is
        // kept.
        if (mServiceReady)
            sendStravaRedirect(uri);
        else
            mPendingStravaRedirect = uri;
    }

    private void sendStravaRedirect(Uri uri) {
        // The Uri travels as a parcelable extra named "data".
        sendCommand(command(BackgroundService.Action_StravaLoginIntent).putExtra("data", uri));
    }

    // ------------------------------------------------------------------------------
    // Data
    // ------------------------------------------------------------------------------

    public void deleteTraining(long trainingId) {
        // Records, laps and photos are deleted before the training row, so no child rows are left
        // pointing at a removed training.
        mDatabaseRepository.deleteRecords(trainingId);
        mDatabaseRepository.deleteLaps(trainingId);
        mDatabaseRepository.deleteTrainingPhotos(trainingId);
        mDatabaseRepository.deleteTraining(trainingId);
    }

    public void deleteRoute(long trainingId) {
        // Routes are stored as trainings of TYPE_ROUTE, so they are removed the same way.
        deleteTraining(trainingId);
    }

    /** Imports a GPX or TCX file as a new route; null when the file is neither or cannot be read. */
    public DbTraining importRouteFromUri(Uri uri) {
        // The stream is opened fresh each time because sniffing reads from it: once to test for
        // GPX, once for TCX only when it is not GPX, and once to import.
        DbTraining route = null;
        try {
            boolean gpx;
            boolean tcx = false;
            try (InputStream stream = getContentResolver().openInputStream(uri)) {
                gpx = GpxHelper.isGpxFile(stream);
            }
            if (!gpx) {
                try (InputStream stream = getContentResolver().openInputStream(uri)) {
                    tcx = TcxHelper.isTcxFile(stream);
                }
            }
            if (!gpx && !tcx)
                return null;

            // The route row is saved before importing, so it has the mId that the import and the
            // cleanup below use; user may be null here.
            route = new DbTraining();
            route.mType = DbTraining.TYPE_ROUTE;
            route.mSport = mCurrentSport;
            route.mUserId = mCurrentUserId;
            route.mStartedAt = System.currentTimeMillis();
            mDatabaseRepository.saveTraining(route);
            try (InputStream stream = getContentResolver().openInputStream(uri)) {
                if (gpx)
                    new GpxHelper(mDatabaseRepository).importTraining(route, stream);
                else
                    new TcxHelper(mDatabaseRepository).importTraining(route, stream);
            }
            // Re-read from the repository so the caller gets the stored state after the import.
            return mDatabaseRepository.getTraining(route.mId);
        } catch (Exception e) {
            MyLog.sendException(e);
            // A non-null route means its row may already exist; deleteRoute removes it and any
            // records written before the failure.
            if (route != null)
                deleteRoute(route.mId);
            return null;
        }
    }

    /** Shares the log rows of the last days as a text file. */
    private void exportLogs() {
        // Locale.US keeps the digits of the timestamp independent of the device language.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        mFileHelper.createTempFolder();
        File file = mFileHelper.getTempFile("BikeComputer.log");
        try (Writer writer = new FileWriter(file)) {
            // Each log line is timestamp, a space, the priority name, a single backslash, the tag,
            // ": " and the message; the whole text is built first and written in one call.
            final StringBuilder text = new StringBuilder();
            mDatabaseRepository.loadLogsNewerThan(System.currentTimeMillis() - LOG_EXPORT_MILLIS, log ->
                    text.append(format.format(new Date(log.mCreatedAt))).append(' ')
                            .append(MyLog.priorityToString(log.mPriority)).append('\\').append(log.mTag)
                            .append(": ").append(log.mMessage).append('\n'));
            writer.write(text.toString());
        } catch (IOException e) {
            MyLog.sendException(e);
            showToast(e.getMessage(), Toast.LENGTH_LONG);
            return;
        }
        // Shared through a chooser with a read grant on the temp file's Uri, so the receiving app
        // can open it.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_STREAM, mFileHelper.getTempUri("BikeComputer.log"));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.ExportLogFile)));
    }

    // ------------------------------------------------------------------------------
    // UI helpers
    // ------------------------------------------------------------------------------

    public void showToast(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }

    public void showToast(int resId, int duration) {
        Toast.makeText(this, resId, duration).show();
    }

    public void hideKeyboard() {
        // With nothing focused the decor view supplies the window token the input method manager
        // needs.
        View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void openPrivacyPolicy() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacyPolicyUrl))));
        } catch (ActivityNotFoundException e) {
            showToast(R.string.privacyPolicy_noApp, Toast.LENGTH_LONG);
        }
    }

    // ------------------------------------------------------------------------------
    // Drawer
    // ------------------------------------------------------------------------------

    private void updateDrawerMenu() {
        // Exactly one of start and resume is visible, and exactly one of Strava login and logout.
        boolean training = isTraining();
        boolean strava = mStravaClientReceiver.hasAuthorization();
        mNavigationView.getMenu().findItem(R.id.nav_startTraining).setVisible(!training);
        mNavigationView.getMenu().findItem(R.id.nav_resumeTraining).setVisible(training);
        mNavigationView.getMenu().findItem(R.id.nav_strava_login).setVisible(!strava);
        mNavigationView.getMenu().findItem(R.id.nav_strava_logout).setVisible(strava);
    }

    private boolean onDrawerItemSelected(int id) {
        if (id == R.id.nav_startTraining) {
            showStartTrainingFragment(null);
        } else if (id == R.id.nav_resumeTraining) {
            showMainTrainingFragment();
        } else if (id == R.id.nav_trainingList) {
            showTrainingListFragment();
        } else if (id == R.id.nav_routeList) {
            showRouteListFragment();
        } else if (id == R.id.nav_dashboards) {
            show(DashboardListFragment.newInstance(), DashboardListFragment.NAME);
        } else if (id == R.id.nav_sensors) {
            show(MyExternalDevicesFragment.newInstance(), MyExternalDevicesFragment.NAME);
        } else if (id == R.id.nav_gears) {
            show(GearTypeListFragment.newInstance(), GearTypeListFragment.NAME);
        } else if (id == R.id.nav_users) {
            show(UserListFragment.newInstance(), UserListFragment.NAME);
        } else if (id == R.id.nav_sports) {
            showSportListFragment();
        } else if (id == R.id.nav_strava_login) {
            // Without a current user the login and logout items do nothing, yet the selection
            // still returns true.
            if (mCurrentUserId != null)
                mStravaClientReceiver.login(mCurrentUserId);
        } else if (id == R.id.nav_strava_logout) {
            if (mCurrentUserId != null)
                mStravaClientReceiver.logout(mCurrentUserId);
        } else if (id == R.id.nav_privacyPolicy) {
            openPrivacyPolicy();
        } else if (id == R.id.nav_exportLogs) {
            exportLogs();
        } else {
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------------------------
    // Navigation
    // ------------------------------------------------------------------------------

    private void show(Fragment fragment, String name) {
        // Replacing and adding to the back stack means back returns to the previous screen; commit
        // runs asynchronously.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, name)
                .addToBackStack(null)
                .commit();
    }

    /** The start screen, with nothing behind it. */
    public void showWelcomeFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops the whole back stack, and the replace below is not added to it, so back from the
        // welcome screen leaves the activity.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.container, WelcomeFragment.newInstance(), WelcomeFragment.NAME)
                .commit();
    }

    /**
     * The start screen for a training, against the given training or route as a ghost, or
     * without one. Indoors the ghost's track is also ridden as the virtual course.
     */
    public void showStartTrainingFragment(Long ghostTrainingId) {
        // Course id 0 means no course. SetCourse is sent on every call, so the previous course is
        // always replaced. A ghost becomes the course only for sports without GPS.
        long courseId = 0;
        if (ghostTrainingId != null) {
            mGhostRider.enableGhost(ghostTrainingId);
            if (!SportProfile.of(mCurrentSport).mUsesGps)
                courseId = ghostTrainingId;
        } else {
            mGhostRider.disableGhost();
        }
        sendCommand(command(BackgroundService.Action_SetCourse).putExtra("trainingId", courseId));
        show(StartTrainingFragment.newInstance(), StartTrainingFragment.NAME);
    }

    public void showMainTrainingFragment() {
        // Skipped when the main screen is already showing, so repeated TRAINING_STARTED events do
        // not stack copies of it.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment)
            return;
        show(MainFragment.newInstance(), MainFragment.NAME);
    }

    public void showTrainingListFragment() {
        show(TrainingListFragment.newInstance(), TrainingListFragment.NAME);
    }

    public void showTrainingFragment(long trainingId) {
        show(TrainingFragment.newInstance(trainingId), TrainingFragment.NAME);
    }

    public void showRouteListFragment() {
        show(RouteListFragment.newInstance(), RouteListFragment.NAME);
    }

    public void showRouteFragment(long trainingId) {
        show(RouteFragment.newInstance(trainingId), RouteFragment.NAME);
    }

    public void showSportListFragment() {
        show(SportListFragment.newInstance(), SportListFragment.NAME);
    }

    public void showDashboardFragment(long dashboardId) {
        show(DashboardFragment.newInstance(dashboardId), DashboardFragment.NAME);
    }

    public void showEditDashboardFragment(long dashboardId) {
        show(EditDashboardFragment.newInstance(dashboardId), EditDashboardFragment.NAME);
    }

    public void showEditPageFragment(long dashboardId, long pageId) {
        show(EditPageFragment.newInstance(dashboardId, pageId), EditPageFragment.NAME);
    }

    public void showReorderPagesFragment(long dashboardId) {
        show(ReorderPagesFragment.newInstance(dashboardId), ReorderPagesFragment.NAME);
    }

    public void showGearListFragment(int gearType) {
        show(GearListFragment.newInstance(gearType), GearListFragment.NAME);
    }

    public void showDeviceScannerFragment() {
        // The permission dialog is only started here; the scanner opens at once without waiting
        // for the answer.
        requestBluetoothPermissions();
        show(DeviceScannerFragment.newInstance(), DeviceScannerFragment.NAME);
    }

    public void showAntPlusDeviceFragment(long id) {
        show(AntPlusDeviceFragment.newInstance(id), AntPlusDeviceFragment.NAME);
    }

    public void showBluetoothDeviceFragment(long id) {
        show(BluetoothDeviceFragment.newInstance(id), BluetoothDeviceFragment.NAME);
    }

    public void showEditAntPlusDeviceFragment(long id) {
        show(EditAntPlusDeviceFragment.newInstance(id), EditAntPlusDeviceFragment.NAME);
    }
}

/*
 * Runs as a started Android service that owns the training session: it keeps the current sport,
 * user, gear, dashboard and the running training and lap ids, persists the selections in the
 * default shared preferences, and writes trainings and laps through DatabaseRepository. Other
 * components send it commands as local broadcasts carrying an int "command" extra, which
 * mMessageReceiver dispatches to training, trainer, Strava and export methods. State changes go
 * back out as local broadcasts on ServiceEventIntentName with an int "event" extra. A fixed array
 * of ServiceCycleListener helpers is driven through create, start, permission-result and destroy
 * calls, each guarded so one failing helper does not stop the others. Live training figures are
 * read from mSensorFusion.mModel under a lock on that model, and while a training runs the service
 * stays in the foreground with a notification built from those figures.
 */
package no.fenvavex.android.bikecomputer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.antPlus.MyAntPlusDevice;
import no.fenvavex.android.bikecomputer.cache.PortraitCache;
import no.fenvavex.android.bikecomputer.helpers.FileHelper;
import no.fenvavex.android.bikecomputer.helpers.FitHelper;
import no.fenvavex.android.bikecomputer.helpers.SportHelper;
import no.fenvavex.android.bikecomputer.helpers.SportProfile;
import no.fenvavex.android.bikecomputer.helpers.TimeHelper;
import no.fenvavex.android.bikecomputer.helpers.TrainingHelper;
import no.fenvavex.android.bikecomputer.helpers.UserHelper;
import no.fenvavex.android.bikecomputer.sql.DatabaseHelper;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbDashboard;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbLap;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.strava.StravaClient;
import no.fenvavex.android.bikecomputer.tracker.BatteryTracker;
import no.fenvavex.android.bikecomputer.tracker.GPSTracker;
import no.fenvavex.android.bikecomputer.tracker.PhoneSensorTracker;

import okhttp3.OkHttpClient;

public class BackgroundService extends Service {
    public static final String NAME = BackgroundService.class.getSimpleName();
    /**
     * Shared by the notification channel and by the notification builder, so both must keep the
     * same id for the training notification to land in that channel.
     */
    public static final String CHANNEL_ID = "training4";

    /**
     * Action_* values travel as the int extra "command" on broadcasts with this action and are
     * dispatched by mMessageReceiver. They must stay distinct because they are case labels in one
     * switch, and a value with no case there is ignored.
     */
    public static final String BackgroundServiceIntentName = "BackgroundService.Intent";
    public static final int Action_StartTraining = 1;
    public static final int Action_StopTraining = 2;
    public static final int Action_StartLap = 3;
    public static final int Action_PauseTraining = 4;
    public static final int Action_ResumeTraining = 5;
    public static final int Action_FlushGearPortrait = 12;
    public static final int Action_BroadcastAntPlusReader = 13;
    public static final int Action_BroadcastBluetoothReader = 39;
    public static final int Action_SetTrainerControl = 40;
    public static final int Action_TrainerSetManual = 41;
    public static final int Action_TrainerReleaseManual = 42;
    public static final int Action_TrainerStep = 43;
    public static final int Action_TrainerRequestStatus = 44;
    public static final int Action_SubscribeRoute = 15;
    public static final int Action_UnsubscribeRoute = 16;
    public static final int Action_SetCurrentUser = 17;
    public static final int Action_SetCurrentGear = 18;
    public static final int Action_ResumeActivity = 19;
    public static final int Action_UploadTrainingToStrava = 20;
    public static final int Action_StravaLoginIntent = 21;
    public static final int Action_ExportFitFile = 22;
    public static final int Action_SyncTrainingFromStrava = 23;
    public static final int Action_SyncTrainingToStrava = 24;
    public static final int Action_GuessTrainingTitle = 25;
    public static final int Action_GetLoggedInAthleteActivitiesFromStrava = 26;
    public static final int Action_GetPhotosFromStravaActivity = 27;
    public static final int Action_GetLoggedInAthleteRoutesFromStrava = 28;
    public static final int Action_SyncRouteFromStrava = 29;
    public static final int Action_GetActivityStreamsFromStrava = 30;
    public static final int Action_GetRouteStreamsFromStrava = 31;
    public static final int Action_GetLoggedInAthleteFromStrava = 32;
    public static final int Action_SyncGearFromStrava = 33;
    public static final int Action_StravaLogout = 34;
    public static final int Action_RepairTrainings = 35;
    public static final int Action_DownloadProfilePictureFromStrava = 36;
    public static final int Action_SetCurrentSport = 37;
    public static final int Action_SetCurrentDashboard = 38;
    public static final int Action_SetCourse = 50;
    public static final int Action_CalibratePowerMeter = 51;

    /**
     * Each broadcast with this action carries one SERVICE_EVENT_* value in the int extra "event",
     * plus ids such as "trainingId", "lapId", "gearId", "userId", "sport" or "dashboardId",
     * depending on the event.
     */
    public static final String ServiceEventIntentName = "BackgroundService.ServiceEvent.Intent";
    public static final int SERVICE_EVENT_TRAINING_STARTED = 1;
    public static final int SERVICE_EVENT_TRAINING_STOPPED = 2;
    public static final int SERVICE_EVENT_TRAINING_PAUSED = 3;
    public static final int SERVICE_EVENT_TRAINING_RESUMED = 4;
    public static final int SERVICE_EVENT_TRAINING_LAP_STARTED = 5;
    public static final int SERVICE_EVENT_SET_CURRENT_GEAR = 6;
    public static final int SERVICE_EVENT_SET_CURRENT_USER = 7;
    public static final int SERVICE_EVENT_SET_CURRENT_TRAINING = 8;
    public static final int SERVICE_EVENT_SHOW_TOAST = 9;
    public static final int SERVICE_EVENT_SET_CURRENT_SPORT = 10;
    public static final int SERVICE_EVENT_SET_CURRENT_DASHBOARD = 11;

    /**
     * Broadcasts with this action are expected to carry the "permissions" string array and the
     * "grantResults" int array, which mRequestPermissionsResultReceiver forwards to every cycle
     * listener.
     */
    public static final String RequestPermissionsResultIntentName = "BackgroundService.RequestPermissionsResult.Intent";

    public static final String StravaEventIntentName="BackgroundService.StravaEvent.Intent";
    public static final int STRAVA_EVENT_ERROR=1;
    public static final int STRAVA_EVENT_SUCCESS=2;

    public static final String BluetoothReaderIntentName="BackgroundService.BluetoothReader.Intent";
    public static final String AntPlusReaderIntentName="BackgroundService.AntPlusReader.Intent";

    /**
     * Keys in the default shared preferences for the persisted selections. Ids are stored as long
     * and the sport as int, and a stored gear id of 0 is what setCurrentGear writes for no gear.
     */
    public static final String Prefs_CurrentDashboardId = "backgroundService.current.dashboard.id";
    private static final String Prefs_CurrentSport = "backgroundService.current.sport";
    private static final String Prefs_CurrentUserId = "backgroundService.current.user.id";
    private static final String Prefs_CurrentGearId = "backgroundService.current.gear.id";

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * These helpers are built with the service as their context while the object is still being
     * constructed, before the platform attaches the base context. Any work that needs a working
     * Context has to wait for the onCreate callbacks.
     */
    public final FileHelper mFileHelper = new FileHelper( this );
    public final FitHelper mFitHelper = new FitHelper( this );
    public final OkHttpClient mOkHttpClient = new OkHttpClient.Builder().build();
    public final StravaClient mStravaClient = new StravaClient( this );
    public final SensorFusion mSensorFusion = new SensorFusion( this );
    private final GPSTracker mGPSTracker = new GPSTracker( this );
    private final PhoneSensorTracker mPhoneSensorTracker = new PhoneSensorTracker( this );
    private final BatteryTracker mBatteryTracker = new BatteryTracker( this );
    private final DeviceManager mDeviceManager = new DeviceManager( this );
    /**
     * Receives the same DeviceManager instance that is registered below as a cycle listener, so
     * trainer control acts on the devices that manager holds.
     */
    public final TrainerController mTrainerController = new TrainerController( this, mDeviceManager );
    public final VirtualCourse mVirtualCourse= new VirtualCourse(this);
    /**
     * The order here is the order of every lifecycle fan-out below. The array must be declared
     * after all these fields, because Java runs field initializers in text order, and an earlier
     * placement would put nulls in it.
     */
    private final ServiceCycleListener[] mServiceCycleListeners = new ServiceCycleListener[] {
            mSensorFusion, mGPSTracker, mPhoneSensorTracker, mBatteryTracker, mDeviceManager, mTrainerController, mVirtualCourse
    };
    /**
     * Parallel to mServiceCycleListeners. Entry i becomes true only after listener i's onStart has
     * returned without throwing, and it decides between onStart and onStartAgain on later start
     * requests.
     */
    private final boolean[] mListenerStarted = new boolean[mServiceCycleListeners.length];
    private DatabaseHelper mDatabaseHelper = null;
    public DatabaseRepository mDatabaseRepository = null;
    public final SqlLogger mSqlLogger = new SqlLogger( this );
    /**
     * Set by startTraining and cleared by stopTraining, so it is non-null while a training runs;
     * the training, lap and notification methods branch on it. mLapId holds the open lap of that
     * training.
     */
    public Long mTrainingId;
    public Long mLapId;
    /**
     * Starts at 0 and is replaced in onCreate by initCurrentSport. Because setCurrentSport returns
     * early when the value is unchanged, a stored sport of 0 would leave the sport-dependent setup
     * untouched.
     */
    public int mSport = 0;
    public Long mUserId;
    /**
     * Null means no gear; it is written to preferences and broadcast as 0.
     */
    public Long mGearId; // Sometimes "none"
    /**
     * Stays null when no dashboard exists at start, since initCurrentDashboard then never calls
     * setCurrentDashboard.
     */
    public Long mDashboardId;
    /**
     * Public so helpers holding the service can send broadcasts. It is assigned in onCreate and is
     * null before that.
     */
    public LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Builds the service state in a fixed order. The repository and its caches come first, because
     * every init step reads from them. Users are repaired before a current user is picked, and the
     * sport is set before the gear, since initCurrentGear falls back to the primary gear for
     * mSport's gear type. While these run mGearId is still null, so setCurrentSport skips its gear
     * check and initCurrentGear makes the choice.
     */
    @Override
    public void onCreate() {
        MyLog.d( NAME + ".onCreate()" );
        super.onCreate();

        mLocalBroadcastManager =LocalBroadcastManager.getInstance(this);
        mNotificationManager = getSystemService( NotificationManager.class );
        mDatabaseHelper = new DatabaseHelper( this );
        mDatabaseRepository = new DatabaseRepository( this, mDatabaseHelper, false );
        MyLog.addListener( mDatabaseRepository );
        mDatabaseRepository.loadCaches(); // Load caches
        MyLog.d( NAME + ".Init current sport, user and gear" );
        fixUsers();
        initCurrentSport();
        initCurrentUser();
        initCurrentGear();
        initCurrentDashboard();
        createNotificationChannel();
        createNotificationBuilder();
        // The listeners' onCreate runs after the selections are set, yet setCurrentSport has
        // already called mGPSTracker.setEnabled and mSensorFusion.setSport before this point.
        MyLog.d( NAME + ".ServiceCycleListeners.onCreate()" );
        for( ServiceCycleListener l: mServiceCycleListeners ) {
            try {
                l.onCreate();
            } catch( Exception e ) {
                MyLog.sendException( e);
            }
        }
        // Receivers are registered only after all state is ready, so no command can act on a
        // half-built service.
        mLocalBroadcastManager.registerReceiver( mMessageReceiver, new IntentFilter( BackgroundServiceIntentName ) );
        mLocalBroadcastManager.registerReceiver( mRequestPermissionsResultReceiver, new IntentFilter( RequestPermissionsResultIntentName ) );
        // Queues a repair of stored trainings through the command receiver registered just above.
        // LocalBroadcastManager.sendBroadcast delivers later on the main looper, so the repair
        // runs after onCreate has returned, not inside it.
        Intent intent = new Intent( BackgroundServiceIntentName );
        intent.putExtra( "command", Action_RepairTrainings );
        mLocalBroadcastManager.sendBroadcast( intent);
    }

    @Override // Called by the system each time a start request is made using Context.startService(Intent)
    public int onStartCommand( Intent intent, int flags, int startId ) {
        MyLog.d( NAME + ".onStartCommand(" + startId + ")" );
        // Each start request reaches every listener: onStart the first time and onStartAgain after
        // that. The flag is set only after onStart returns, so a listener whose onStart threw gets
        // onStart again on the next request instead of onStartAgain.
        for( int i = 0; i< mServiceCycleListeners.length; i++ ) {
            try {
                if( mListenerStarted[i] ) {
                    mServiceCycleListeners[i].onStartAgain();
                } else {
                    mServiceCycleListeners[i].onStart();
                    mListenerStarted[i] = true;
                }
            } catch( Exception e ) {
                MyLog.sendException( e );
            }
        }
        MyLog.d( NAME + ".onStartCommand() done" );
        // START_STICKY asks the system to recreate the service after it has been killed and to
        // call onStartCommand again, possibly with a null intent; the intent is not read here.
        return START_STICKY;
    }

    /**
     * Binding is not offered; clients reach the service only through local broadcasts.
     */
    @Override
    public IBinder onBind( Intent intent ) {
        return null;
    }

    /**
     * Tears down roughly in reverse of onCreate. Receivers are removed first so no command runs
     * during shutdown, then listeners are destroyed and notifications removed. Pending HTTP calls
     * are then awaited, and the repository is closed last so it is still open while those steps
     * run.
     */
    @Override
    public void onDestroy() {
        MyLog.d( NAME + ".onDestroy()" );
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( mMessageReceiver );
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( mRequestPermissionsResultReceiver );
        for( ServiceCycleListener l: mServiceCycleListeners ) {
            try {
                l.onDestroy();
            } catch( Exception e ) {
                MyLog.sendException( e );
            }
        }
        mNotificationManager.cancelAll();
        // stopForeground(true) also removes the foreground notification, after cancelAll has
        // removed the posted ones.
        stopForeground( true );
        waitForOkHttpClientRequests();
        MyLog.removeListener( mDatabaseRepository );
        mDatabaseRepository.close();
        MyLog.d( NAME + ".onDestroy() done" );
        super.onDestroy();
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until the OkHttp dispatcher has no queued
     * and no running calls. An interrupt is swallowed and does not end the wait.
     */
    private void waitForOkHttpClientRequests() {
        while( mOkHttpClient.dispatcher().queuedCallsCount() > 0 || mOkHttpClient.dispatcher().runningCallsCount() > 0 ) {
            MyLog.i( NAME + ".Waiting for OkHttpClient requests to finish" );
            try {
                Thread.sleep( 100 ); // Wait for 100 ms
            } catch( InterruptedException ignored ) {
            }
        }
    }

    /**
     * Fans a permission result out to every cycle listener, each inside its own try so that one
     * exception does not skip the rest. The arrays are passed on as read, which gives null when an
     * extra is missing.
     */
    private final BroadcastReceiver mRequestPermissionsResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] permissions = intent.getStringArrayExtra( "permissions" );
            int[] grantResults = intent.getIntArrayExtra( "grantResults" );
            for (ServiceCycleListener listener : mServiceCycleListeners) {
                try{
                    listener.onRequestPermissionsResult(permissions, grantResults);
                } catch (Exception e){
                    MyLog.sendException( e );
                }
            }
        }
    };

    /**
     * Runs on the thread LocalBroadcastManager delivers on, the main thread, so every case runs
     * there unless the callee moves work elsewhere, as exportFitFile does. The locals are declared
     * once above the switch because all cases share one scope.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // A missing "command" extra yields 0, which matches no case and is ignored like any
            // other unknown value.
            int command = intent.getIntExtra( "command", 0 );
            long id;
            boolean isBluetooth;
            int mode;
            Double target;
            int direction;
            long after;
            Uri data;
            switch( command) {
                case Action_StartTraining:
                    startTraining();
                    break;
                case Action_StopTraining:
                    stopTraining();
                    break;
                case Action_StartLap:
                    startLap();
                    break;
                case Action_PauseTraining:
                    pauseTraining();
                    break;
                case Action_ResumeTraining:
                    resumeTraining();
                    break;
                case Action_FlushGearPortrait:
                    id = intent.getLongExtra( "id", 0 );
                    mGearPortraitCache.flushPortrait( id );
                    break;
                case Action_BroadcastAntPlusReader:
                    id = intent.getLongExtra( "id", 0 );
                    mDeviceManager.broadcastAntPlusReader( id );
                    break;
                case Action_BroadcastBluetoothReader:
                    id = intent.getLongExtra( "id", 0 );
                    mDeviceManager.broadcastBluetoothReader( id );
                    break;
                case Action_SetTrainerControl:
                    // Without extras this selects Bluetooth, device id 0, mode 0 and a target of
                    // 0.
                    isBluetooth = intent.getBooleanExtra( "isBluetooth", true );
                    id = intent.getLongExtra( "id", 0L );
                    mode = intent.getIntExtra( "mode", 0 );
                    target = intent.getDoubleExtra( "target", 0d );
                    mTrainerController.setManualFromDevice( isBluetooth, id, mode, target );
                    break;
                case Action_TrainerSetManual:
                    mode = intent.getIntExtra( "mode", 0 );
                    // A missing "target" reaches setManual as null rather than 0, unlike the
                    // Action_SetTrainerControl case above.
                    target = intent.hasExtra("target") ? intent.getDoubleExtra( "target", 0d ) : null;
                    mTrainerController.setManual( mode, target );
                    break;
                case Action_TrainerReleaseManual:
                    mTrainerController.release( 1 );
                    break;
                case Action_TrainerStep:
                    direction = intent.getIntExtra( "direction", 0 );
                    mTrainerController.step( direction );
                    break;
                case Action_TrainerRequestStatus:
                    mTrainerController.broadcastStatus();
                    break;
                case Action_SubscribeRoute:
                    mSensorFusion.subscribeRoute();
                    break;
                case Action_UnsubscribeRoute:
                    mSensorFusion.unsubscribeRoute();
                    break;
                case Action_SetCurrentUser:
                    // Unlike the gear case below, a user id of 0 is passed on unchanged.
                    id = intent.getLongExtra( "id", 0 );
                    setCurrentUser( id );
                    break;
                case Action_SetCurrentGear:
                    id = intent.getLongExtra( "id", 0 );
                    // An id of 0 or below, including the 0 read when the extra is missing, selects
                    // no gear (null).
                    setCurrentGear( id > 0 ? id : null );
                    break;
                case Action_ResumeActivity:
                    resumeActivity();
                    break;
                case Action_UploadTrainingToStrava:
                    // The Strava and course commands read their id from "trainingId", "gearId" or
                    // "userId" rather than "id"; a sender using another key gets the default 0.
                    id = intent.getLongExtra( "trainingId", 0 );
                    mStravaClient.uploadTrainingToStrava( id );
                    break;
                case Action_StravaLoginIntent:
                    // getParcelableExtra returns null when the "data" extra is absent, and that
                    // null is passed on unchanged.
                    data = intent.getParcelableExtra("data");
                    mStravaClient.stravaLoginIntent( data );
                    break;
                case Action_ExportFitFile:
                    id = intent.getLongExtra( "id", 0 );
                    exportFitFile( id );
                    break;
                case Action_SyncTrainingFromStrava:
                    id = intent.getLongExtra( "trainingId", 0 );
                    mStravaClient.syncTrainingFromStrava( id );
                    break;
                case Action_SyncTrainingToStrava:
                    id = intent.getLongExtra( "trainingId", 0 );
                    mStravaClient.syncTrainingToStrava( id );
                    break;
                case Action_GuessTrainingTitle:
                    id = intent.getLongExtra( "trainingId", 0 );
                    guessTrainingTitle( id );
                    break;
                case Action_GetLoggedInAthleteActivitiesFromStrava:
                    // Defaults to 0 when the "after" extra is missing.
                    after = intent.getLongExtra( "after", 0 );
                    mStravaClient.getLoggedInAthleteActivitiesFromStrava( after, 1 );
                    break;
                case Action_GetLoggedInAthleteRoutesFromStrava:
                    mStravaClient.getLoggedInAthleteRoutesFromStrava( 1 );
                    break;
                case Action_SyncRouteFromStrava:
                    id = intent.getLongExtra( "trainingId", 0 );
                    mStravaClient.syncRouteFromStrava( id );
                    break;
                case Action_GetLoggedInAthleteFromStrava:
                    mStravaClient.getLoggedInAthleteFromStrava();
                    break;
                case Action_SyncGearFromStrava:
                    id = intent.getLongExtra( "gearId", 0 );
                    mStravaClient.syncGearFromStrava( id );
                    break;
                case Action_StravaLogout:
                    id = intent.getLongExtra( "userId", 0 );
                    mStravaClient.stravaLogout( id );
                    break;
                case Action_RepairTrainings:
                    repairTrainings();
                    break;
                case Action_SetCurrentSport:
                    // Defaults to sport 1, the same default initCurrentSport uses for an empty
                    // preference.
                    int sport = intent.getIntExtra( "sport", 1 );
                    setCurrentSport( sport );
                    break;
                case Action_SetCurrentDashboard:
                    id = intent.getLongExtra( "id", 0 );
                    setCurrentDashboard( id );
                    break;
                case Action_SetCourse:
                    id = intent.getLongExtra( "trainingId", 0 );
                    mVirtualCourse.setCourse(id);
                    break;
                case Action_CalibratePowerMeter:
                    mDeviceManager.calibratePowerMeters();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Caches gear portrait bitmaps, loaded from the file FileHelper gives for a gear id.
     * createNotification uses it for the large icon, and Action_FlushGearPortrait calls
     * flushPortrait on it with an id.
     */
    public final PortraitCache mGearPortraitCache = new PortraitCache( this, 0 ) {
        @Override
        protected File getPortraitFile( long gearId ) {
            return mFileHelper.getGearPortraitFile( gearId );
        }
    };

    /**
     * Runs only on Android 8.0 and later, where notification channels exist. Any channel with
     * CHANNEL_ID is deleted first, catching a SecurityException, and then created again with low
     * importance, which shows the notification without sound.
     */
    private void createNotificationChannel() {
        if( Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            try {
                mNotificationManager.deleteNotificationChannel(CHANNEL_ID);
            } catch( SecurityException e ) {
                MyLog.sendException( e );
            }
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,"Training Channel", importance);
            channel.setDescription( "Training channel" );
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * A single builder is kept and reused by createNotification, so title, text and icon are set
     * again on each build. The PendingIntent carries FLAG_IMMUTABLE because Android 12 and later
     * require a mutability flag.
     */
    private void createNotificationBuilder() {
        // The intent to be launched by clicking on the notification
        Intent contentIntent = new Intent( getApplicationContext(), MainActivity.class );
        PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE );
        mNotificationBuilder = new NotificationCompat.Builder( this, CHANNEL_ID )
                .setSmallIcon( R.drawable.notification_icon_black )
                .setOngoing( true )
                .setContentIntent( pendingIntent );
    }

    /**
     * The three figures are copied under one lock on the model, so pause, time and distance come
     * from the same moment; formatting happens outside the lock. Distance is in metres, so 12345
     * becomes "12.3 km" after the 0.001 factor and one decimal. The content text is set to null
     * when not paused, which clears an "Auto-Paused" left by an earlier build of the shared
     * builder.
     */
    private Notification createNotification() {
        double elapsedTime = 0;
        Double distance;
        boolean pause = false;
        String title;
        synchronized( mSensorFusion.mModel ) {
            pause = mSensorFusion.mModel.getPause();
            elapsedTime = mSensorFusion.mModel.getTrainingElapsedTime();
            distance = mSensorFusion.mModel.mTrainingDistance;
        }
        // There are three titles: one for no training, one for a training without a distance yet,
        // and one for a training with a distance.
        if( mTrainingId == null ) {
            title = "Start your training now";
        } else if( distance == null) {
            title = String.format(Locale.getDefault(), "Training started - %s", TimeHelper.durationToString( elapsedTime ));
        } else {
            title = String.format(Locale.getDefault(), "Training started - %s - %.1f km", TimeHelper.durationToString( elapsedTime ), distance * 0.001 );
        }
        NotificationCompat.Builder builder = mNotificationBuilder.setContentTitle( title ).setContentText( pause ? "Auto-Paused" : null );
        // The large icon is set only when a gear is selected, and the portrait is looked up by
        // that gear id.
        if( mGearId != null) {
            Bitmap gearPortrait = mGearPortraitCache.getPortrait(mGearId);
            builder.setLargeIcon( gearPortrait );
        }
        Notification notification = builder.build();
        notification.flags |= 0x8000000;
        return notification;
    }

    /**
     * Uses notification id 1, the same id given to startForeground, so each call replaces the
     * foreground notification. On Android 13 and later it posts only if POST_NOTIFICATIONS is
     * granted and otherwise does nothing. With no training running it removes all of the service's
     * notifications.
     */
    public void updateNotification() {
        if( mTrainingId != null) { // Training running?
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
                if( ActivityCompat.checkSelfPermission( this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ) {
                    mNotificationManager.notify( 1, createNotification() );
                }
            } else {
                mNotificationManager.notify( 1, createNotification() );
            }
        } else {
            mNotificationManager.cancelAll();
        }
    }

    /**
     * Calling this during a training creates no records; it only repeats the started event with
     * the existing ids. Otherwise the training is saved first so its mId, read right after the
     * save, can be used for the lap, and the lap shares the training's start time. The ids are
     * stored before sensor fusion and the SQL logger start. The foreground notification comes
     * last, so it already shows a running training.
     */
    private void startTraining() {
        if( mTrainingId != null) {
            announceTrainingStarted( mTrainingId, mLapId );
        } else {
            DbTraining training = new DbTraining();
            training.mStartedAt = System.currentTimeMillis();
            training.mUserId = mUserId;
            training.mGearId = mGearId;
            training.mSport = mSport;
            mDatabaseRepository.saveTraining( training );
            DbLap lap = new DbLap();
            lap.mTrainingId = training.mId;
            lap.mStartedAt = training.mStartedAt;
            mDatabaseRepository.saveLap( lap );
            mTrainingId = training.mId;
            mLapId = lap.mId;
            mSensorFusion.startTraining( mTrainingId );
            mSqlLogger.startTraining( mTrainingId, mLapId, mUserId );
            announceTrainingStarted( mTrainingId, mLapId );
            startForegroundService();
        }
    }

    /**
     * startForeground with id 1 makes the training notification the foreground one. A
     * SecurityException from the platform is logged, and the training continues without foreground
     * status.
     */
    private void startForegroundService() {
        try {
            startForeground( 1, createNotification() ); // Does not call again onStartCommand
        } catch( SecurityException e ) {
            MyLog.e( NAME + ".startForeground refused: " + e );
            MyLog.sendException( e );
        }
    }

    /**
     * Takes primitive longs, so callers must pass non-null ids. Both callers do, since mTrainingId
     * and mLapId are set together before either call.
     */
    private void announceTrainingStarted( long trainingId, long lapId ) {
        Intent intent = new Intent( ServiceEventIntentName );
        intent.putExtra( "event", SERVICE_EVENT_TRAINING_STARTED );
        intent.putExtra( "trainingId", trainingId );
        intent.putExtra( "lapId", lapId );
        mLocalBroadcastManager.sendBroadcast( intent );
    }

    /**
     * The order matters. The logger and sensor fusion are stopped first, then the totals are read
     * from the model, the training row is completed and saved, and the open lap is closed at the
     * training's stop time. The stopped event is broadcast while mTrainingId and mLapId still hold
     * the finished ids, and only then are they cleared.
     */
    private void stopTraining() {
        if( mTrainingId == null ) {
            MyLog.w( NAME + ".stopTraining() without a training" );
            return;
        }
        mSqlLogger.stopTraining();
        mSensorFusion.stopTraining();
        mTrainerController.onTrainingStopped();
        mVirtualCourse.onTrainingStopped();

        ArrayList<LatLng> points;
        DbTraining training = mDatabaseRepository.getTraining( mTrainingId );
        // Reading all totals under the model lock keeps them consistent with each other. Calories
        // come from the current user's calorie history.
        synchronized( mSensorFusion.mModel ) {
            training.mStoppedAt = mSensorFusion.mModel.mTrainingStoppedAt;
            training.mPauseTime = mSensorFusion.mModel.getTrainingPauseTime();
            training.mDistance = mSensorFusion.mModel.mTrainingDistance;
            training.mElevationGain = mSensorFusion.mModel.mTrainingElevationGain;
            training.mCalories = mSensorFusion.mModel.getCurrentUser().mCalorieHistory.getTrainingTotal();
        }
        // A training keeps the gear it started with; the current gear fills in only when none was
        // recorded.
        if( training.mGearId == null ) {
            training.mGearId = mGearId;
        }
        // The recorded positions feed the track, the title match and the polyline. The title is
        // copied from a matched earlier training only if a match is found.
        points = mDatabaseRepository.loadTrainingRecordsAsLatLng( training.mId );
        training.mTrack = TrainingHelper.calculateTrack( points );
        DbTraining matchedTraining = TrainingHelper.matchTrainings( mDatabaseRepository, training );
        if( matchedTraining != null) {
            training.mTitle = matchedTraining.mTitle;
        }
        training.mPolyline = TrainingHelper.createPolyLine( points );
        mDatabaseRepository.saveTraining( training );

        // Must run before mLapId is cleared below, because closeLap loads the lap by that id.
        closeLap( training.mStoppedAt );

        Intent intent = new Intent( ServiceEventIntentName );
        intent.putExtra( "event", SERVICE_EVENT_TRAINING_STOPPED );
        intent.putExtra( "trainingId", mTrainingId );
        intent.putExtra( "lapId", mLapId );
        mLocalBroadcastManager.sendBroadcast( intent);
        mTrainingId = null;
        mLapId = null;
        mNotificationManager.cancelAll();
        stopForeground( true );
    }

    /**
     * There is no check for a running training here, so the event carries mTrainingId and mLapId
     * as they are, which is null when no training runs.
     */
    private void pauseTraining() {
        mSensorFusion.pauseTraining();
        Intent intent = new Intent( ServiceEventIntentName );
        intent.putExtra( "event", SERVICE_EVENT_TRAINING_PAUSED );
        intent.putExtra( "trainingId", mTrainingId );
        intent.putExtra( "lapId", mLapId );
        mLocalBroadcastManager.sendBroadcast( intent);
    }

    private void resumeTraining() {
        mSensorFusion.resumeTraining();
        Intent intent = new Intent( ServiceEventIntentName );
        intent.putExtra( "event", SERVICE_EVENT_TRAINING_RESUMED );
        intent.putExtra( "trainingId", mTrainingId );
        intent.putExtra( "lapId", mLapId );
        mLocalBroadcastManager.sendBroadcast( intent);
    }

    /**
     * The previous lap is closed and the new one opened at the same now, so consecutive laps meet
     * without a gap or overlap. The new lap is saved before its id is handed to the SQL logger and
     * to sensor fusion.
     */
    private void startLap() {
        if( mTrainingId == null ) {
            MyLog.w( NAME + ".startLap() without a training" );
            return;
        }
        long now = System.currentTimeMillis();
        closeLap( now );
        DbLap lap = new DbLap();
        lap.mTrainingId = mTrainingId;
        lap.mStartedAt = now;
        mDatabaseRepository.saveLap( lap );
        mLapId = lap.mId;
        mSqlLogger.startLap( mLapId );
        mSensorFusion.startLap();
        Intent intent = new Intent( ServiceEventIntentName );
        intent.putExtra( "event", SERVICE_EVENT_TRAINING_LAP_STARTED );
        intent.putExtra( "trainingId", mTrainingId );
        intent.putExtra( "lapId", mLapId );
        mLocalBroadcastManager.sendBroadcast( intent);
    }

    /**
     * Fills in the lap's end: the stop time, the pause time up to stoppedAt, and the lap distance
     * and elevation gain read from the model under its lock. If no lap row exists for mLapId, it
     * logs an error and saves nothing.
     */
    private void closeLap( long stoppedAt ) {
        DbLap lap = mDatabaseRepository.loadLap( mLapId );
        if( lap == null ) {
            MyLog.e( NAME + ".closeLap(): no lap " + mLapId );
            return;
        }
        lap.mStoppedAt = stoppedAt;
        synchronized( mSensorFusion.mModel ) {
            lap.mPauseTime = mSensorFusion.mModel.getLapPauseTime( stoppedAt);
            lap.mDistance = mSensorFusion.mModel.mLapDistance;
            lap.mElevationGain = mSensorFusion.mModel.mLapElevationGain;
        }
        mDatabaseRepository.saveLap( lap );
    }

    /**
     * Objects.equals treats two nulls as equal, so reselecting no gear does nothing. Null is
     * written to preferences and to the log as 0. On the next start, initCurrentGear looks up 0
     * and, when no gear comes back, falls back to the primary gear for the sport. After storing,
     * device user configuration is refreshed and the new gear is broadcast.
     */
    public void setCurrentGear(Long gearId) {
        if( Objects.equals( mGearId, gearId )) {
            return;
        }
        mGearId = gearId;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor e = sharedPrefs.edit();
        e.putLong(Prefs_CurrentGearId, gearId != null? gearId : 0L);
        e.apply();

        MyLog.i( NAME + ".setCurrentGear(" + (gearId != null? gearId : 0L) + ")" );
        MyLog.setLong("Current.Gear.Id", gearId != null? gearId : 0L);
        updateTrainerUserConfiguration();
        broadcastCurrentGear();
    }

    // Called when current user or gear changes
    private void updateTrainerUserConfiguration() {
        // Goes over every ANT+ device the DeviceManager holds, not only trainers, and asks each to
        // refresh its user configuration.
        for( MyAntPlusDevice trainer: mDeviceManager.mAntPlusDevices ) {
            trainer.updateUserConfiguration();
        }
    }

    private void broadcastCurrentGear() {
        Intent intent = new Intent( ServiceEventIntentName );
        intent.putExtra( "event", SERVICE_EVENT_SET_CURRENT_GEAR );
        // The conditional unboxes mGearId to a long, so the extra is always a long, with 0 meaning
        // no gear.
        intent.putExtra( "gearId", mGearId != null ? mGearId : 0 );
        mLocalBroadcastManager.sendBroadcast( intent);
    }

    /**
     * The null check comes first because comparing a null Long with == would unbox it and throw.
     * With no current dashboard, any id, 0 included, is accepted.
     */
    public void setCurrentDashboard(long dashboardId) {
        if( mDashboardId != null && mDashboardId == dashboardId) {
            return;
        }
        mDashboardId = dashboardId;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor e = sharedPrefs.edit();
        e.putLong(Prefs_CurrentDashboardId, dashboardId);
        e.apply();

        MyLog.i( NAME + ".setCurrentDashboard(" + dashboardId + ")" );
        MyLog.setLong("Current.Dashboard.Id", dashboardId);
        broadcastCurrentDashboard();
    }

    private void broadcastCurrentDashboard() {
        Intent intent = new Intent( ServiceEventIntentName );
        intent.putExtra( "event", SERVICE_EVENT_SET_CURRENT_DASHBOARD );
        // mDashboardId is a Long, so this resolves to the Serializable overload of putExtra. A
        // receiver using getLongExtra still gets the value, or its own default when the field is
        // null.
        intent.putExtra( "dashboardId", mDashboardId );
        mLocalBroadcastManager.sendBroadcast( intent);
    }

    /**
     * Turns GPS tracking on or off from the sport's SportProfile and passes the sport to sensor
     * fusion; a GPS sport also clears the virtual course. If a gear is selected but missing, or of
     * a different type than the sport's gear type, it is swapped for the primary gear of that
     * type, or none. That gear event goes out before the sport event.
     */
    public void setCurrentSport(int sport) {
        if( mSport == sport) {
            return;
        }
        mSport = sport;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor e = sharedPrefs.edit();
        e.putInt(Prefs_CurrentSport, sport);
        e.apply();

        MyLog.i( NAME + ".setCurrentSport(" + sport + ")" );
        MyLog.setInt("Current.Sport", sport);

        mGPSTracker.setEnabled( SportProfile.of(sport).mUsesGps );
        mSensorFusion.setSport( sport );

        if( SportProfile.of(sport).mUsesGps ) {
            mVirtualCourse.clear();
        }

        int gearType = SportHelper.convertSportToGearType( sport );
        if( mGearId != null ) {
            DbGear gear = mDatabaseRepository.getGear( mGearId );
            if( gear == null || (gearType != gear.mType) ) {
                gear = mDatabaseRepository.getPrimaryGearByType( gearType );
                setCurrentGear(gear != null? gear.mId : null);
            }
        }
        broadcastCurrentSport();
    }

    private void broadcastCurrentSport() {
        Intent intent = new Intent(ServiceEventIntentName );
        intent.putExtra( "event", SERVICE_EVENT_SET_CURRENT_SPORT );
        intent.putExtra( "sport", mSport );
        mLocalBroadcastManager.sendBroadcast( intent);
    }

    /**
     * As with dashboards, the null check guards the unboxing comparison. The Strava client is
     * re-initialised with the new user id before device configuration is refreshed and the user
     * event is sent.
     */
    public void setCurrentUser(long userId) {
        if( mUserId != null && mUserId == userId) {
            return;
        }
        mUserId = userId;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor e = sharedPrefs.edit();
        e.putLong(Prefs_CurrentUserId, userId);
        e.apply();

        MyLog.i( NAME + ".setCurrentUser(" + userId + ")" );
        MyLog.setLong("Current.User.Id", mUserId != null? mUserId : 0L);
        mStravaClient.init( userId );
        updateTrainerUserConfiguration();
        broadcastCurrentUser();
    }

    private void broadcastCurrentUser() {
        Intent si = new Intent(ServiceEventIntentName );
        si.putExtra( "event", SERVICE_EVENT_SET_CURRENT_USER );
        si.putExtra( "userId", mUserId );
        mLocalBroadcastManager.sendBroadcast( si );
    }

    /**
     * mTrainingId is null when no training runs, and a receiver reading it with getLongExtra then
     * gets its default value.
     */
    private void broadcastCurrentTraining() {
        Intent si = new Intent(ServiceEventIntentName );
        si.putExtra( "event", SERVICE_EVENT_SET_CURRENT_TRAINING );
        si.putExtra( "trainingId", mTrainingId );
        mLocalBroadcastManager.sendBroadcast( si );
    }

    /**
     * Users that have a maximum heart rate but no zones get zones derived from it and are saved.
     * This runs before initCurrentUser in onCreate, so the user chosen next already has zones.
     */
    private void fixUsers() {
        ArrayList<DbUser> users = mDatabaseRepository.getUsers();
        for( DbUser u: users ) {
            if( u.mMaxHeartRate != null && u.mHeartRateZones == null) {
                u.mHeartRateZones = UserHelper.createHeartRateZones( u.mMaxHeartRate );
                mDatabaseRepository.saveUser( u );
            }
        }
    }

    /**
     * Picks the stored user id, else the first user in the repository, else creates and saves a
     * sample user, so a current user is always set. setCurrentUser then uses the id assigned on
     * save.
     */
    private void initCurrentUser() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
        long userId = sharedPrefs.getLong(Prefs_CurrentUserId, 0);
        DbUser user = mDatabaseRepository.getUser( userId );
        if( user == null) {
            ArrayList<DbUser> users = mDatabaseRepository.getUsers();
            if( users.size() > 0 ) {
                user = users.get(0);
            }
        }

        if( user == null) {
            user = new DbUser();
            user.mName = "Sample Rider";
            user.mGender = 0;
            user.setDateOfBirth( 1975, 1, 5 );
            user.mBodyHeight = 1.84;
            user.mBodyWeight = 86d;
            user.mMaxHeartRate = 186; // Start value for HRmax
            // Zones are derived from the starting maximum heart rate in the same way fixUsers
            // fills them for existing users.
            user.mHeartRateZones = UserHelper.createHeartRateZones( user.mMaxHeartRate );
            mDatabaseRepository.saveUser( user );
        }

        setCurrentUser(user.mId);
    }

    /**
     * Tries the stored gear id, else the primary gear for the gear type of mSport, which
     * initCurrentSport has already set. If neither exists, the current gear becomes null.
     */
    private void initCurrentGear() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
        long gearId = sharedPrefs.getLong(Prefs_CurrentGearId, 0);
        DbGear gear = mDatabaseRepository.getGear( gearId );

        if( gear == null) {
            int gearType = SportHelper.convertSportToGearType( mSport );
            gear = mDatabaseRepository.getPrimaryGearByType( gearType );
        }

        setCurrentGear(gear != null? Long.valueOf(gear.mId) : null);
    }

    /**
     * Uses the stored dashboard, else the first one loaded. With no dashboards at all nothing is
     * set, and mDashboardId stays null.
     */
    private void initCurrentDashboard() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
        long dashboardId = sharedPrefs.getLong(Prefs_CurrentDashboardId, 0);
        DbDashboard dashboard = mDatabaseRepository.loadDashboard( dashboardId );

        if( dashboard == null) {
            ArrayList<DbDashboard> dbDashboards = mDatabaseRepository.loadDashboards();
            if( dbDashboards.size() > 0 ) {
                dashboard = dbDashboards.get(0);
            }
        }

        if( dashboard != null) {
            setCurrentDashboard( dashboard.mId );
        }
    }

    /**
     * Sport 1 is used when nothing has been stored yet.
     */
    private void initCurrentSport() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
        int sport = sharedPrefs.getInt(Prefs_CurrentSport, 1);
        setCurrentSport(sport);
    }

    /**
     * Re-sends every current selection and the running training id, so a returning screen can
     * rebuild its state from the events; nothing is changed.
     */
    private void resumeActivity() {
        broadcastCurrentUser();
        broadcastCurrentGear();
        broadcastCurrentSport();
        broadcastCurrentTraining();
        broadcastCurrentDashboard();
    }

    /**
     * FIT creation and the share start run on a new thread, off the main thread the command
     * receiver uses. The file is shared by content Uri with read permission granted to the chosen
     * app. FLAG_ACTIVITY_NEW_TASK is set on both intents because the activity is started from a
     * Service context, which has no task of its own.
     */
    private void exportFitFile(long trainingId) {
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                mFitHelper.createFitFile( trainingId );
                Uri uri = mFileHelper.getFitUri( trainingId );
                Intent sendIntent = new Intent( Intent.ACTION_SEND);
                sendIntent.setType("application/octet-stream");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri );
                sendIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                sendIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                Intent shareIntent = Intent.createChooser( sendIntent, getString( R.string.ExportFitFile ));
                shareIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(shareIntent);
            }
        } );
        thread.start();
    }

    /**
     * Copies the title of a matching earlier training onto this one, and saves only when the title
     * actually changes; TextUtils.equals treats two nulls as equal.
     */
    private void guessTrainingTitle( long trainingId ) {
        DbTraining training = mDatabaseRepository.getTraining( trainingId );
        DbTraining matchedTraining = TrainingHelper.matchTrainings( mDatabaseRepository, training );
        if( matchedTraining != null && !TextUtils.equals( training.mTitle, matchedTraining.mTitle )) {
            training.mTitle = matchedTraining.mTitle;
            mDatabaseRepository.saveTraining( training );
        }
    }

    /**
     * Runs synchronously on the receiver's thread. It is reached through the
     * Action_RepairTrainings broadcast sent at the end of onCreate.
     */
    private void repairTrainings() {
        MyLog.d( NAME + ".repairTrainings()" );
        TrainingHelper.repairTrainings( mDatabaseRepository );
    }

    /**
     * Public so helpers can ask the UI for a toast. The service shows nothing itself; it only
     * broadcasts the text and duration as a SERVICE_EVENT_SHOW_TOAST event.
     */
    public void showToast( String text, int duration ) {
        Intent intent = new Intent(ServiceEventIntentName );
        intent.putExtra( "event", SERVICE_EVENT_SHOW_TOAST );
        intent.putExtra( "text", text );
        intent.putExtra( "duration", duration );
        mLocalBroadcastManager.sendBroadcast( intent );
    }

}

/*
 * Shows one stored route or training as a scrolling stack of cards and offers actions on it from
 * the options menu. Each card wraps a CardView from the layout and is filled by bind(), which
 * reads the training once and its records once from the activity's DatabaseRepository and hands
 * them to the cards. The fragment listens between onResume and onPause to Strava callbacks and to
 * cache invalidations, and answers them by re-binding all or part of the cards. A swipe-down asks
 * the activity's Strava receiver to sync the route, and the spinner stops when that receiver
 * reports back for this id.
 */
package no.fenvavex.android.bikecomputer.ui.route;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.ghost.GhostDistanceSource;
import no.fenvavex.android.bikecomputer.helpers.SportProfile;
import no.fenvavex.android.bikecomputer.helpers.TrainingHelper;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.strava.StravaListener;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;
import no.fenvavex.android.bikecomputer.ui.training.TrainingMapFragment;
import no.fenvavex.android.bikecomputer.ui.training.card.CadenceCard;
import no.fenvavex.android.bikecomputer.ui.training.card.ElevationCard;
import no.fenvavex.android.bikecomputer.ui.training.card.HeaderCard;
import no.fenvavex.android.bikecomputer.ui.training.card.HeartRateCard;
import no.fenvavex.android.bikecomputer.ui.training.card.HeartRateZonesCard;
import no.fenvavex.android.bikecomputer.ui.training.card.InfoCard;
import no.fenvavex.android.bikecomputer.ui.training.card.PowerCard;
import no.fenvavex.android.bikecomputer.ui.training.card.RunningCadenceCard;
import no.fenvavex.android.bikecomputer.ui.training.card.SimilarTrainingsCard;
import no.fenvavex.android.bikecomputer.ui.training.card.SpeedCard;
import no.fenvavex.android.bikecomputer.ui.training.card.SpeedGradeCard;
import no.fenvavex.android.bikecomputer.ui.training.card.StaticMapCard;

/**
 * Acts as its own Strava, swipe-refresh and cache listener, so the callbacks below must filter on
 * mTrainingId because the shared receivers can report on other ids.
 */
public class RouteFragment extends BaseFragment implements StravaListener, SwipeRefreshLayout.OnRefreshListener,
        DatabaseRepository.CacheListener {
    public static final String NAME = RouteFragment.class.getSimpleName();
    
    public static final String ARG_TRAINING_ID = "trainingId";

    /**
     * Read from the arguments in onCreate and used as the key for every database, Strava and
     * navigation call below.
     */
    private long mTrainingId;

    /**
     * The cards are created in onCreateView and filled only in bind(), so they hold no data until
     * onResume runs.
     */
    private HeaderCard mHeaderCard;
    private InfoCard mInfoCard;
    private StaticMapCard mStaticMapCard;
    private ElevationCard mElevationCard;
    private SpeedCard mSpeedCard;
    private PowerCard mPowerCard;
    private HeartRateCard mHeartRateCard;
    private CadenceCard mCadenceCard;
    private RunningCadenceCard mRunningCadenceCard;
    private HeartRateZonesCard mHeartRateZonesCard;
    private SpeedGradeCard mSpeedGradeCard;
    private SimilarTrainingsCard mSimilarTrainingsCard;
    private ScrollView mScrollView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public RouteFragment() {
    }

    /**
     * Puts the id into the arguments Bundle rather than a field, since the fragment framework
     * restores arguments when it recreates the fragment; onCreate depends on this, as
     * getArguments() is read without a null check.
     */
    public static RouteFragment newInstance(long trainingId) {
        RouteFragment fragment = new RouteFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_TRAINING_ID, trainingId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreate");
        super.onCreate(savedInstanceState);
        // A fragment created without newInstance has no arguments and fails here.
        mTrainingId = getArguments().getLong(ARG_TRAINING_ID);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        MyLog.d("inflater");
        // The layout root must be a SwipeRefreshLayout, because the same view is cast to one
        // below.
        View view = inflater.inflate(R.layout.fragment_route, container, false);

        mScrollView = (ScrollView)view.findViewById(R.id.scrollView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view;
        mSwipeRefreshLayout.setOnRefreshListener(this);

        MyLog.d("new cards");
        mHeaderCard = new HeaderCard(mActivity, (CardView) view.findViewById(R.id.card_header));
        mInfoCard = new InfoCard(mActivity, (CardView) view.findViewById(R.id.card_info));
        mStaticMapCard = new StaticMapCard(mActivity, (CardView) view.findViewById(R.id.card_staticmap));
        mElevationCard = new ElevationCard((CardView) view.findViewById(R.id.card_elevation));
        mSpeedCard = new SpeedCard((CardView) view.findViewById(R.id.card_speed));
        mPowerCard = new PowerCard((CardView) view.findViewById(R.id.card_power));
        mHeartRateCard = new HeartRateCard((CardView) view.findViewById(R.id.card_heartrate));
        mCadenceCard = new CadenceCard((CardView) view.findViewById(R.id.card_cadence));
        mRunningCadenceCard = new RunningCadenceCard((CardView) view.findViewById(R.id.card_runningcadence));
        mHeartRateZonesCard = new HeartRateZonesCard((CardView) view.findViewById(R.id.card_heartratezones));
        mSpeedGradeCard = new SpeedGradeCard((CardView) view.findViewById(R.id.card_speedgrade));
        mSimilarTrainingsCard = new SimilarTrainingsCard(mActivity, (CardView) view.findViewById(R.id.card_similartrainings));

        // Replacing the container and adding the transaction to the back stack lets Back return to
        // this fragment, where onResume binds the cards again.
        mStaticMapCard.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click on static map shows big map with full interaction
                mActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, TrainingMapFragment.newInstance(mTrainingId), TrainingMapFragment.NAME)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Runs after mScrollView is assigned above, since loadInstanceState writes to it; on a
        // first creation there is no Bundle and nothing is restored.
        if (savedInstanceState != null) {
            loadInstanceState(savedInstanceState);
        }

        MyLog.d(NAME + ".onCreateView(done)");
        return view;
    }

    /**
     * Reloads everything from the repository on each call, so any action that changes the stored
     * training or its records can refresh the screen just by calling this. The records list is
     * loaded once and the same list goes to every card that needs it. Each step's duration is
     * logged in seconds by scaling the millisecond difference by 0.001, for example 250 ms logs as
     * 0.25.
     */
    private void bind() {
        MyLog.d("binding views");
        DatabaseRepository db = mActivity.mDatabaseRepository;
        DbTraining training = db.getTraining(mTrainingId);
        // The user is only looked up when the training names one; otherwise the heart-rate zones
        // card gets null.
        DbUser user = (training.mUserId != null) ? db.getUser(training.mUserId) : null;
        mHeaderCard.bind(training);

        long t0 = System.currentTimeMillis();
        ArrayList<DbRecord> records = db.loadTrainingRecords(mTrainingId);
        long t1 = System.currentTimeMillis();
        MyLog.i("Loading " + records.size() + " training records: " + (t1 - t0) * 0.001);
        mInfoCard.bind(training, records);
        mStaticMapCard.bind(training);
        long t2 = System.currentTimeMillis();
        // This interval spans both the info card and the static map card binds, since t1 was taken
        // before either.
        MyLog.i("Bind records to MapCard: " + (t2 - t1) * 0.001);
        mElevationCard.bind(training, records);
        long t3 = System.currentTimeMillis();
        MyLog.i("Bind records to ElevationCard: " + (t3 - t2) * 0.001);
        mHeartRateCard.bind(training, records);
        long t4 = System.currentTimeMillis();
        MyLog.i("Bind records to HeartRateCard: " + (t4 - t3) * 0.001);
        mSpeedCard.bind(training, records);
        long t5 = System.currentTimeMillis();
        MyLog.i("Bind records to SpeedCard: " + (t5 - t4) * 0.001);
        mPowerCard.bind(training, records);
        long t6 = System.currentTimeMillis();
        MyLog.i("Bind records to PowerCard: " + (t6 - t5) * 0.001);
        mCadenceCard.bind(training, records);
        long t7 = System.currentTimeMillis();
        MyLog.i("Bind records to CadenceCard: " + (t7 - t6) * 0.001);
        mRunningCadenceCard.bind(training, records);
        long t8 = System.currentTimeMillis();
        MyLog.i("Bind records to RunningCadenceCard: " + (t8 - t7) * 0.001);
        mHeartRateZonesCard.bind(user, records);
        long t9 = System.currentTimeMillis();
        MyLog.i("Bind records to HeartRateZones: " + (t9 - t8) * 0.001);

        mSpeedGradeCard.bind(records);
        long t10 = System.currentTimeMillis();
        MyLog.i("Bind records to SpeedGrade: " + (t10 - t9) * 0.001);

        mSimilarTrainingsCard.bind(training);
        long t11 = System.currentTimeMillis();
        MyLog.i("Bind training to SimilarTrainings: " + (t11 - t10) * 0.001);

        // Pull-to-refresh is only usable when the training is linked to a Strava route, matching
        // the check in onRefresh.
        mSwipeRefreshLayout.setEnabled(training.mStravaRouteId != null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_route, menu);
        DatabaseRepository db = mActivity.mDatabaseRepository;
        DbTraining training = db.getTraining(mTrainingId);

        MenuItem menuItem;
        menuItem = menu.findItem(R.id.action_uploadToStrava);
        // Upload is shown only for type 0 and greyed out once a Strava activity id is stored, so
        // the same training is not offered for upload a second time.
        menuItem.setVisible(training.mType == 0);
        menuItem.setEnabled(training.mStravaActivityId == null);

        menuItem = menu.findItem(R.id.action_recalculateSpeed);
        // Speed recalculation is offered only for type 1 trainings.
        menuItem.setVisible(training.mType == 1);
        menuItem = menu.findItem(R.id.action_useAsGhost);
        // The ghost option depends both on whether this training can give a distance source (type
        // 1 or a stored track) and on whether the currently selected sport uses GPS.
        menuItem.setVisible(GhostDistanceSource.canRace(training.mType == 1 || TrainingHelper.hasTrack(training), SportProfile.of(mActivity.mCurrentSport).mUsesGps));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_useAsGhost) {
            useAsGhost();
            return true;
        } else if (itemId == R.id.action_recalculateSpeed) {
            recalculateSpeed();
            return true;
        } else if (itemId == R.id.action_reverseDirection) {
            reverseDirection();
            return true;
        } else if (itemId == R.id.action_exportFitFile) {
            exportFitFile();
            return true;
        } else if (itemId == R.id.action_uploadToStrava) {
            uploadToStrava();
            return true;
        } else if (itemId == R.id.action_delete) {
            deleteRoute();
            return true;
        }
        // Returning false leaves unhandled items to other handlers.
        return false;
    }

    /**
     * Asks for a flat-ground speed with a picker limited to 1..60, starting at 30.
     */
    private void recalculateSpeed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("What is your average speed at 0% grades?");

        // Set up the input
        final NumberPicker input = new NumberPicker(mActivity);
        input.setMinValue(1);
        input.setMaxValue(60);
        input.setValue(30);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                int avgSpeed0 = input.getValue();
                // Dividing by 3.6 converts the picked km/h value to m/s, so the default 30 becomes
                // about 8.33; bind() then redraws every card from the recalculated records.
                TrainingHelper.recalculateSpeed(mActivity.mDatabaseRepository, mTrainingId, avgSpeed0 / 3.6);
                bind();
            }
        });
        // A null listener means Cancel only dismisses the dialog and nothing is written.
        builder.setNegativeButton(R.string.button_cancel, null);

        builder.show();
    }

    private void reverseDirection() {
        TrainingHelper.reverseDirection(mActivity.mDatabaseRepository, mTrainingId);
        // The stored records are changed in place, so a full re-bind is needed to redraw charts
        // and map in the new order.
        bind();
    }

    private void useAsGhost() {
        mActivity.showStartTrainingFragment(mTrainingId);
    }

    /**
     * When the permission check returns true the upload starts at once; otherwise it starts later
     * from onGranted, and a denial does nothing.
     */
    private void uploadToStrava() {
        if (mActivity.verifyStoragePermissions(new MainActivity.VerifyPermissionCallback() {
            @Override
            public void onGranted() {
                uploadToStrava2();
            }

            @Override
            public void onDenied() {
            }
        })) {
            uploadToStrava2();
        }
    }

    private void uploadToStrava2() {
        mActivity.mStravaClientReceiver.uploadTrainingToStrava(mTrainingId);
        // The progress bar shown here is not hidden by this fragment's Strava callbacks, which
        // only re-bind the header card for command 29.
        mHeaderCard.mStravaProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Same permission pattern as uploadToStrava: immediate export on true, deferred export from
     * onGranted, nothing on denial.
     */
    private void exportFitFile() {
        if (mActivity.verifyStoragePermissions(new MainActivity.VerifyPermissionCallback() {
            @Override
            public void onGranted() {
                exportFitFile2();
            }

            @Override
            public void onDenied() {
            }
        })) {
            exportFitFile2();
        }
    }

    private void exportFitFile2() {
        mActivity.exportFitFile(mTrainingId);
        // The toast is shown right after the export request returns, not when a file has been
        // written.
        mActivity.showToast(R.string.CreatingFitFile, Toast.LENGTH_LONG);
    }

    private void deleteRoute() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.deleteRouteDialogTitle);
        builder.setMessage(R.string.deleteRouteDialogMessage);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // After deletion the fragment leaves for the route list, so nothing here reads the
                // deleted training again.
                mActivity.deleteRoute(mTrainingId);
                mActivity.showRouteListFragment();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.show();
    }

    @Override
    public void onResume() {
        MyLog.d(NAME + ".onResume");
        super.onResume();
        mActivity.setTitle(R.string.fragment_route_title);
        // Both listener registrations are undone in onPause, so callbacks only reach this fragment
        // while it is resumed and its views exist.
        mActivity.mDatabaseRepository.addCacheListener(this);

        mActivity.mStravaClientReceiver.addStravaListener(this);
        DbTraining training = mActivity.mDatabaseRepository.getTraining(mTrainingId);
        // Syncs only routes linked to Strava, and then only when streams were never fetched, the
        // update time is missing, or the last update is older than 600000 ms, which is ten
        // minutes. For example, a route updated five minutes ago is not synced again on resume.
        if (training.mStravaRouteId != null && (training.mStravaStreamsAt == null || training.mStravaUpdatedAt == null || training.mStravaUpdatedAt < System.currentTimeMillis() - 600000l)) {
            mActivity.mStravaClientReceiver.syncRouteFromStrava(mTrainingId);
        }
        // Binding on every resume also refreshes the cards after returning from the big map or
        // from another fragment.
        bind();
        MyLog.d(NAME + ".onResume(done)");
    }

    @Override
    public void onPause() {
        // Deregister when our UI is paused.
        mActivity.mStravaClientReceiver.removeStravaListener(this);
        mActivity.mDatabaseRepository.removeCacheListener(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The value is stored under a fixed key and read back by loadInstanceState with the same
        // key.
        savedInstanceState.putInt("routeFragment.scrollView.verticalScrollPosition", mScrollView.getVerticalScrollbarPosition());
    }

    private void loadInstanceState(Bundle savedInstanceState) {
        // Defaults to 0 when the Bundle has no value under the key.
        mScrollView.setVerticalScrollbarPosition(savedInstanceState.getInt("routeFragment.scrollView.verticalScrollPosition", 0));
    }

    @Override
    public void onStravaError(int command, long id, String message) {
        // Only events for this training are handled; for command 29 an error just stops the
        // refresh spinner.
        if (mTrainingId == id) {
            switch (command) {
                case 29: {
                    mSwipeRefreshLayout.setRefreshing(false);
                    break;
                }
            }
        }
    }

    @Override
    public void onStravaSuccess(int command, long id, String message) {
        if (mTrainingId == id) {
            switch (command) {
                // For command 29 only the training row is re-read and the header and static map
                // re-bound, which avoids reloading the record list; the spinner is then stopped.
                case 29: {
                    DbTraining training = mActivity.mDatabaseRepository.getTraining(mTrainingId);
                    mHeaderCard.bind(training);
                    mStaticMapCard.bind(training);
                    mSwipeRefreshLayout.setRefreshing(false);
                    break;
                }
                case 31:
                    // Command 31 triggers a full bind(), reloading the records for every card.
                    bind();
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        DbTraining training = mActivity.mDatabaseRepository.getTraining(mTrainingId);
        // Without a Strava route there is no sync whose callback would clear the spinner, so it is
        // stopped here right away.
        if (training.mStravaRouteId != null) {
            mActivity.mStravaClientReceiver.syncRouteFromStrava(mTrainingId);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCacheInvalidation(String tableName, int op, long id) {
        // Reacts only to op 2 on the "Training" table for this id, and then re-binds just the two
        // cards that read the training row alone.
        if (mTrainingId == id && op == 2 && tableName.equals("Training")) {
            DbTraining training = mActivity.mDatabaseRepository.getTraining(mTrainingId);
            mHeaderCard.bind(training);
            mStaticMapCard.bind(training);
        }
    }
}

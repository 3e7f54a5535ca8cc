/*
 * Shows one gear item's details, with a header card and a speed-versus-grade chart, and lets a
 * swipe pull fresh data from Strava. newInstance stores the gear id in the arguments. onCreate
 * reads it back, and onCreateView builds the cards. Each onResume registers the fragment as a
 * Strava listener and as a repository cache listener, may start a sync, sets the title and binds
 * the cards. onPause removes both listeners, so callbacks only arrive while the fragment is
 * resumed. Strava results for this gear stop the refresh spinner, and a cache invalidation for
 * this gear redraws the header.
 */
package no.fenvavex.android.bikecomputer.ui.gear;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.GearHelper;
import no.fenvavex.android.bikecomputer.helpers.SportHelper;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.strava.StravaListener;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;
import no.fenvavex.android.bikecomputer.ui.gear.card.HeaderCard;
import no.fenvavex.android.bikecomputer.ui.gear.card.SpeedGradeCard;

public class GearFragment extends BaseFragment implements StravaListener, SwipeRefreshLayout.OnRefreshListener, DatabaseRepository.CacheListener {

    /**
     * Bundle key that newInstance writes and onCreate reads.
     */
    public static final String ARG_GEAR_ID = "gearId";
    public static final String NAME = GearFragment.class.getSimpleName();

    private long mGearId;
    private ScrollView mScrollView;
    private HeaderCard mHeaderCard;
    private SpeedGradeCard mSpeedGradeCard;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Passing the id through the arguments bundle, rather than a field, lets it survive when the
     * framework recreates the fragment.
     */
    public static GearFragment newInstance(long gearId) {
        GearFragment fragment = new GearFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_GEAR_ID, gearId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This expects the fragment to have been built by newInstance, which is what puts the id
        // into the arguments.
        mGearId = getArguments().getLong(ARG_GEAR_ID);
        // Without this flag onCreateOptionsMenu is never called, and the delete and set-current
        // actions would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_gear, container, false);
        mScrollView = view.findViewById(R.id.scrollView);
        // The root of fragment_gear must itself be the SwipeRefreshLayout, or this cast fails.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view;
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mHeaderCard = new HeaderCard(mActivity, view.findViewById(R.id.card_header));
        mSpeedGradeCard = new SpeedGradeCard(mActivity, view.findViewById(R.id.card_speedgrade));
        // The scroll position is restored only when the fragment is being recreated from saved
        // state.
        if (savedInstanceState != null) {
            loadInstanceState(savedInstanceState);
        }
        return view;
    }

    /**
     * Each call reads the gear fresh from the repository. Swipe-to-refresh is turned off for gear
     * with no Strava id, since there would be nothing to sync.
     */
    private void bind() {
        DbGear gear = mActivity.mDatabaseRepository.getGear(mGearId);
        mHeaderCard.bind(gear);
        mSpeedGradeCard.bind(gear);
        mSwipeRefreshLayout.setEnabled(gear.mStravaGearId != null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_gear, menu);
        MenuItem item;
        boolean isCurrent = mActivity.isCurrentGear(mGearId);
        DbGear gear = mActivity.mDatabaseRepository.getGear(mGearId);
        // The set-current action is offered only when the current sport maps to this gear's type
        // and the gear is not already current; deleting the current gear is blocked.
        boolean sportMatch = SportHelper.convertSportToGearType(mActivity.mCurrentSport) == gear.mType;
        item = menu.findItem(R.id.action_delete);
        item.setEnabled(!isCurrent);
        item = menu.findItem(R.id.action_setCurrent);
        item.setEnabled(sportMatch && !isCurrent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            deleteGear();
            return true;
        } else if (id == R.id.action_setCurrent) {
            setCurrentGear();
            return true;
        } else {
            return false;
        }
    }

    private void deleteGear() {
        // The current-gear check is repeated here because the menu state may be out of date. The
        // portrait is removed along with the row, then the back stack is popped because this
        // screen's gear no longer exists.
        if (!mActivity.isCurrentGear(mGearId)) {
            MainActivity activity = mActivity;
            activity.mGearPortraitCache.deletePortrait(mGearId);
            activity.mDatabaseRepository.deleteGear(mGearId);
            FragmentManager fm = activity.getSupportFragmentManager();
            fm.popBackStack();
        }
    }

    private void setCurrentGear() {
        mActivity.setCurrentGear(mGearId);
    }

    @Override
    public void onResume() {
        MyLog.d(NAME + ".onResume");
        super.onResume();
        // The listeners are registered here and removed in onPause, so this pairing must be kept.
        mActivity.mDatabaseRepository.addCacheListener(this);
        mActivity.mStravaClientReceiver.addStravaListener(this);
        DbGear gear = mActivity.mDatabaseRepository.getGear(mGearId);
        // Sync from Strava when the stored copy is older than ten minutes
        if (gear.mStravaGearId != null
                && (gear.mStravaUpdatedAt == null || gear.mStravaUpdatedAt < System.currentTimeMillis() - 600000L)) {
            mActivity.mStravaClientReceiver.syncGearFromStrava(mGearId);
        }
        // The title is the fragment_gear_title format string filled with the resolved gear-type
        // name.
        mActivity.setTitle(String.format(getString(R.string.fragment_gear_title), GearHelper.resolveGearType(mActivity, gear.mType)));
        bind();
        MyLog.d(NAME + ".onResume(done)");
    }

    @Override
    public void onPause() {
        mActivity.mStravaClientReceiver.removeStravaListener(this);
        mActivity.mDatabaseRepository.removeCacheListener(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stored under the same key that loadInstanceState reads.
        out.putInt("gearFragment.scrollView.verticalScrollPosition", mScrollView.getVerticalScrollbarPosition());
    }

    private void loadInstanceState(Bundle in) {
        // Falls back to 0 when the key is absent.
        mScrollView.setVerticalScrollbarPosition(in.getInt("gearFragment.scrollView.verticalScrollPosition", 0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onStravaError(int command, long id, String error) {
        // Callbacks about other gear, or about other commands, are ignored; only command 33 for
        // this id ends the refresh spinner.
        if (mGearId == id) {
            if (command == 33) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onStravaSuccess(int command, long id, String result) {
        if (mGearId == id) {
            if (command == 33) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onRefresh() {
        // For linked gear the spinner keeps turning until onStravaSuccess or onStravaError reports
        // command 33 for this id. Otherwise it is stopped at once.
        DbGear gear = mActivity.mDatabaseRepository.getGear(mGearId);
        if (gear.mStravaGearId != null) {
            mActivity.mStravaClientReceiver.syncGearFromStrava(mGearId);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCacheInvalidation(String trigger, int type, long id) {
        // Only a "Gear" trigger of type 2 for this id rebinds the view, and only the header card;
        // the speed chart is not recomputed here.
        if (mGearId == id && type == 2) {
            if (trigger.equals("Gear")) {
                DbGear gear = mActivity.mDatabaseRepository.getGear(mGearId);
                mHeaderCard.bind(gear);
            }
        }
    }
}

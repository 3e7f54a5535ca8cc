/*
 * Shows one user's profile, picked by the id stored in the fragment arguments, through a header
 * card, an info card and a heart-rate-zones card, all filled from the activity's database
 * repository. On resume it registers as a database cache listener and a Strava listener, may
 * request a fresh athlete from Strava when the stored copy is stale, then binds the cards; onPause
 * removes both listeners so callbacks only arrive while the screen is active. Swipe-to-refresh and
 * the Strava callbacks share the spinner state, and the options menu lets a user other than the
 * current one be deleted or made current.
 */
package no.fenvavex.android.bikecomputer.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.strava.StravaListener;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;
import no.fenvavex.android.bikecomputer.ui.user.card.HeaderCard;
import no.fenvavex.android.bikecomputer.ui.user.card.HeartRateZonesCard;
import no.fenvavex.android.bikecomputer.ui.user.card.InfoCard;

public class UserFragment extends BaseFragment implements StravaListener, SwipeRefreshLayout.OnRefreshListener, DatabaseRepository.CacheListener {
    public static final String NAME = UserFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the user id that onCreate reads back.
     */
    public static final String ARG_USER_ID = "userId";

    private long mUserId;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private HeaderCard mHeaderCard;
    private InfoCard mInfoCard;
    private HeartRateZonesCard mHeartRateZonesCard;

    public static UserFragment newInstance(long userId) {
        UserFragment fragment = new UserFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance; without arguments getArguments() returns null and
        // this line throws.
        mUserId = getArguments().getLong(ARG_USER_ID);
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_user, container, false);

        // The cast only holds because the root view of fragment_user is the SwipeRefreshLayout
        // itself.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view;
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mHeaderCard = new HeaderCard(mActivity, view.findViewById(R.id.card_header));
        mInfoCard = new InfoCard(mActivity, view.findViewById(R.id.card_info));
        mHeartRateZonesCard = new HeartRateZonesCard(view.findViewById(R.id.card_heartratezones));

        return view;
    }

    private void bind() {
        DbUser user = mActivity.mDatabaseRepository.getUser(mUserId);
        mHeaderCard.bind(user);
        mInfoCard.bind(user);
        mHeartRateZonesCard.bind(user);

        // Pull-to-refresh is only offered to users linked to a Strava athlete, since onRefresh has
        // nothing to fetch for others.
        mSwipeRefreshLayout.setEnabled(user.mStravaAthleteId != null);
    }

    /**
     * Initialize the options menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_user, menu);

        // The current user cannot be deleted or made current again, so both items are greyed out
        // for that user.
        boolean isCurrent = mActivity.isCurrentUser(mUserId);

        MenuItem item = menu.findItem(R.id.action_delete);
        item.setEnabled(!isCurrent);

        item = menu.findItem(R.id.action_setCurrent);
        item.setEnabled(!isCurrent);
    }

    /**
     * Process selection of options menu item
     *
     * @param item the selected menu item
     * @return true if it was handled, otherwise false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            deleteUser();
            return true;
        } else if (id == R.id.action_setCurrent) {
            setCurrentUser();
            return true;
        } else {
            return false;
        }
    }

    private void deleteUser() {
        // Checked again here so the current user is never deleted, whatever the menu state; the
        // portrait is removed before the database row.
        if (!mActivity.isCurrentUser(mUserId)) {
            mActivity.mUserPortraitCache.deletePortrait(mUserId);
            mActivity.mDatabaseRepository.deleteUser(mUserId);

            // Leaves this screen, since the user it shows no longer exists.
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }

    private void setCurrentUser() {
        mActivity.setCurrentUser(mUserId);
    }

    //
    // Lifecycle
    //

    @Override
    public void onResume() {
        MyLog.d(NAME + ".onResume");
        super.onResume();

        mActivity.setTitle(R.string.fragment_user_title);

        mActivity.mDatabaseRepository.addCacheListener(this);
        mActivity.mStravaClientReceiver.addStravaListener(this);

        DbUser user = mActivity.mDatabaseRepository.getUser(mUserId);
        if (user.mStravaAthleteId != null) {
            // Ten minutes in milliseconds (10 × 60 × 1000 = 600000); a Strava copy updated 12
            // minutes ago counts as stale, one updated 5 minutes ago does not.
            long threshold = 10 * 60 * 1000L;
            if (user.mStravaUpdatedAt == null || user.mStravaUpdatedAt < (System.currentTimeMillis() - threshold)) {
                // Only the current user is refreshed, because the request fetches the logged-in
                // athlete.
                if (mActivity.isCurrentUser(mUserId)) {
                    mActivity.mStravaClientReceiver.getLoggedInAthleteFromStrava();
                }
            }
        }

        // Binding happens after the listeners are registered, so a cache change arriving from here
        // on still reaches the cards.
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //
    // StravaListener
    //

    @Override
    public void onStravaError(int command, long id, String message) {
        // Only command 32 ends the refresh spinner; results of other Strava commands are ignored
        // here.
        if (command == 32) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStravaSuccess(int command, long id, String message) {
        if (command == 32) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    //
    // OnRefreshListener
    //

    @Override
    public void onRefresh() {
        // This will cause the progress bar to appear.
        // Look at onStravaSuccess and onStravaError to turn it off.

        DbUser user = mActivity.mDatabaseRepository.getUser(mUserId);
        // The request is only sent when its result can belong to this user; otherwise no callback
        // would come to stop the spinner, so it is stopped at once.
        if (user.mStravaAthleteId != null && mActivity.isCurrentUser(mUserId)) {
            mActivity.mStravaClientReceiver.getLoggedInAthleteFromStrava();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    //
    // CacheListener
    //

    @Override
    public void onCacheInvalidation(String tableName, int op, long id) {
        // Reacts only to op 2 on the "User" table for this user's id; it rebinds header and info
        // but leaves the heart-rate-zones card unchanged.
        if (mUserId == id && op == 2 && tableName.equals("User")) {
            DbUser user = mActivity.mDatabaseRepository.getUser(mUserId);
            mHeaderCard.bind(user);
            mInfoCard.bind(user);
        }
    }
}

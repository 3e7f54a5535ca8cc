/*
 * Shows the trainings in a searchable, date-grouped list and keeps it in step with the database
 * and with Strava downloads. bind rebuilds the whole list from the repository through the filters,
 * while onCacheInvalidation patches single rows as the repository reports changes. Both listeners
 * are registered in onResume and removed in onPause, so updates arrive only while the fragment is
 * resumed. On resume and on pull-to-refresh it asks Strava for recent activities, and it saves the
 * time of the last success in the activity's preferences to limit how often that runs.
 */
package no.fenvavex.android.bikecomputer.ui.trainingList;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Locale;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.strava.StravaListener;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

public class TrainingListFragment extends BaseFragment
        implements StravaListener,
        SwipeRefreshLayout.OnRefreshListener,
        DatabaseRepository.CacheListener,
        SearchView.OnQueryTextListener {

    /**
     * Epoch milliseconds of the last successful download; 0 or absent means none yet.
     */
    private final static String PREFS_TRAININGLISTFRAGMENT_STRAVA_UPDATED_AT = "TrainingListFragment.StravaUpdatedAt";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private TrainingListAdapter mAdapter;
    private SearchView mSearchView;

    public final static String NAME = TrainingListFragment.class.getSimpleName();

    public static TrainingListFragment newInstance() {
        TrainingListFragment fragment = new TrainingListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_training_list, container, false);

        // The layout's root view is the SwipeRefreshLayout itself.
        mSwipeRefreshLayout = (SwipeRefreshLayout)view;
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new TrainingListAdapter(mActivity);

        // Filled with no search text before setAdapter, so the first layout already shows the
        // trainings and their headers.
        bind(null);

        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mActivity.setTitle(R.string.fragment_trainingList_title);
        mActivity.mDatabaseRepository.addCacheListener(this);
        mActivity.mStravaClientReceiver.addStravaListener(this);

        if (mActivity.mStravaClientReceiver.hasAuthorization()) {

            // The first visit with no saved time fetches a year back. Later visits fetch 31 days
            // back, but only when the last success is over 15 minutes old; e.g. a success at 10:00
            // blocks another fetch until after 10:15.
            long stravaUpdatedAt = mActivity.getPreferences(Context.MODE_PRIVATE).getLong(PREFS_TRAININGLISTFRAGMENT_STRAVA_UPDATED_AT, 0);

            if (stravaUpdatedAt == 0) {
                // 365 days is 31,536,000,000 ms. The int product before the trailing 1000L fits,
                // and that last multiplication is done in long.
                long after = System.currentTimeMillis() - 365 * 24 * 60 * 60 * 1000L;
                mActivity.mStravaClientReceiver.getLoggedInAthleteActivitiesFromStrava(after);
            }
            else if (stravaUpdatedAt < System.currentTimeMillis() - 15 * 60 * 1000L) {
                long after = System.currentTimeMillis() - 31 * 24 * 60 * 60 * 1000L;
                mActivity.mStravaClientReceiver.getLoggedInAthleteActivitiesFromStrava(after);
            }
        }
    }

    @Override
    public void onPause() {

        // Removed before super.onPause, in the reverse of their order in onResume.
        mActivity.mStravaClientReceiver.removeStravaListener(this);
        mActivity.mDatabaseRepository.removeCacheListener(this);

        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_training_list, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setOnQueryTextListener(this);
    }

    @Override
    public void onRefresh() {

        // Pull-to-refresh always fetches 31 days back and skips the 15-minute limit; the spinner
        // stops in onStravaSuccess or onStravaError.
        long after = System.currentTimeMillis() - 31 * 24 * 60 * 60 * 1000L;
        mActivity.mStravaClientReceiver.getLoggedInAthleteActivitiesFromStrava(after);
    }

    @Override
    public void onStravaError(int command, long id, String message) {

        // Only command 26 stops the refresh spinner; other commands are ignored here.
        if (command == 26) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStravaSuccess(int command, long id, String message) {

        if (command == 26) {

            SharedPreferences sharedPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // onResume compares this saved time against the 15-minute limit.
            editor.putLong(PREFS_TRAININGLISTFRAGMENT_STRAVA_UPDATED_AT, System.currentTimeMillis());
            editor.apply();

            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Private functions
     */

    private void bind(String newText) {

        DatabaseRepository db = mActivity.mDatabaseRepository;

        // Rebuilds from all trainings, and replaceAll then lets SortedList work out which rows
        // were added, removed or changed.
        ArrayList<DbTraining> trainings = db.getTrainings();

        trainings = filter(trainings, newText);

        ArrayList<Object> list = new ArrayList<>();

        for (DbTraining training : trainings) {

            // Only add group headers if we show all trainings (no filter)

            if (TextUtils.isEmpty(newText)) {

                // A header goes in before every training; the copies of one header fold into a
                // single row because areItemsTheSame matches equal ranges.
                TrainingListAdapter.TrainingHeader header = mAdapter.getTrainingHeader(training.mStartedAt);

                list.add(header);
            }

            list.add(training);
        }

        mAdapter.mList.replaceAll(list);
    }

    public ArrayList<DbTraining> filter(ArrayList<DbTraining> trainings, String query) {

        // A null query stays null and lets every listable training through. Otherwise it is
        // lowercased once here, because the single-item check does not lowercase it.
        if (query != null) query = query.toLowerCase(Locale.getDefault());

        ArrayList<DbTraining> filtered = new ArrayList<>(trainings.size());
        for (DbTraining training : trainings) {
            if (filter(training, query)) {
                filtered.add(training);
            }
        }

        return filtered;
    }

    private boolean filter(DbTraining training, String query) {

        // Only trainings of type 0 are listed, and the one the activity reports as current is left
        // out even when it matches the query.
        if (training.mType != 0) return false;
        if (mActivity.isCurrentTraining(training.mId)) return false;
        if (TextUtils.isEmpty(query)) return true;

        // Case-insensitive substring match on title or description in the default locale; a null
        // field never matches.
        return (training.mTitle != null && training.mTitle.toLowerCase(Locale.getDefault()).contains(query)
                || (training.mDescription != null && training.mDescription.toLowerCase(Locale.getDefault()).contains(query)));
    }

    /**
     * DatabaseRepository.CacheListener
     */

    @Override
    public void onCacheInvalidation(String tableName, int op, long id) {

        if (tableName.equals("Training")) {

            // For ops 1 and 2 the training is re-read and added if it passes the current search,
            // otherwise any shown row for it is removed.
            // An existing row with the same id is replaced. As in bind, a header is added only
            // when there is no search text.
            if (op == 1 || op == 2) {

                // Re-read so the row shows the stored values.
                DbTraining training = mActivity.mDatabaseRepository.getTraining(id);

                // Lowercased here because the single-item filter expects a lowercased query.
                String query = mSearchView.getQuery().toString().toLowerCase(Locale.getDefault());

                if (filter(training, query)) {

                    if (TextUtils.isEmpty(query)) {
                        mAdapter.mList.add(mAdapter.getTrainingHeader(training.mStartedAt));
                    }

                    mAdapter.mList.add(training);
                }
                else {
                    mAdapter.mList.remove(training);
                }
            }
            else {
                DbTraining training = new DbTraining();
                training.mId = id;
                mAdapter.mList.remove(training);
            }
        }
    }

    /**
     * OnQueryTextListener
     */

    @Override
    public boolean onQueryTextSubmit(String query) {

        // false leaves submit to the SearchView's own handling; filtering already happens on every
        // change to the text.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Every keystroke rebuilds the list, and clearing the text brings the headers back.
        bind(newText);

        return true;
    }
}

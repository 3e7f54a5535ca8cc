/*
 * Lists the stored routes, meaning trainings of type 1, with a search box, pull-to-refresh from
 * Strava and a button to import a route file. onCreateView builds the adapter and fills it through
 * bind. onResume registers for database cache and Strava callbacks, and onPause unregisters them,
 * so the list changes only while the fragment is resumed. Cache invalidations add or remove single
 * items in the adapter's SortedList, while text changes in the search box rebuild the whole list.
 * The time of the last successful Strava fetch is kept in the activity's preferences, and onResume
 * uses it to avoid fetching again within ten minutes.
 */
package no.fenvavex.android.bikecomputer.ui.routeList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Locale;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.strava.StravaListener;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

public class RouteListFragment extends BaseFragment implements StravaListener, SwipeRefreshLayout.OnRefreshListener, DatabaseRepository.CacheListener, SearchView.OnQueryTextListener {
    public static final String NAME = RouteListFragment.class.getSimpleName();

    /**
     * Key for the time, in epoch milliseconds, of the last successful fetch for command 28.
     */
    private static final String PREFS_ROUTELISTFRAGMENT_STRAVA_UPDATED_AT = "RouteListFragment.StravaUpdatedAt";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RouteListAdapter mAdapter;
    private FloatingActionButton mFloatingActionButton;
    private SearchView mSearchView;

    public RouteListFragment() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment RouteListFragment.
     */
    public static RouteListFragment newInstance() {
        RouteListFragment fragment = new RouteListFragment();
        return fragment;
    }

    //==============================================================================
    // Fragment Life Cycle
    //==============================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d(NAME +".onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_route_list, container, false);

        // The layout's root view must itself be a SwipeRefreshLayout, or this cast throws.
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView;
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);

        DatabaseRepository databaseRepository = mActivity.mDatabaseRepository;

        mAdapter = new RouteListAdapter(mActivity);
        // Fills the adapter with every type-1 training before it is attached, because a null query
        // matches all of them.
        bind(null);

        mRecyclerView.setAdapter(mAdapter);

        mFloatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addRoute();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        mActivity.setTitle(R.string.fragment_routeList_title);
        // Registered here and removed in onPause, so database and Strava callbacks arrive only
        // while the fragment is on screen.
        mActivity.mDatabaseRepository.addCacheListener(this);
        mActivity.mStravaClientReceiver.addStravaListener(this);
        if (mActivity.mStravaClientReceiver.hasAuthorization()) {
            // Update only if not recently updated
            SharedPreferences sharedPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            long stravaUpdatedAt = sharedPrefs.getLong(PREFS_ROUTELISTFRAGMENT_STRAVA_UPDATED_AT,0);
            // The stored time defaults to 0, so the first resume always fetches. After that, a
            // fetch happens only if the last success is more than 600 000 ms (10 minutes) old.
            if (stravaUpdatedAt < (System.currentTimeMillis() - 10*60*1000)) {
                mActivity.mStravaClientReceiver.getLoggedInAthleteRoutesFromStrava();
            }
        }
    }

    @Override
    public void onPause() {
        mActivity.mStravaClientReceiver.removeStravaListener(this);
        mActivity.mDatabaseRepository.removeCacheListener(this);
        super.onPause();
    }

    // OnClickListener for FloatingActionButton
    private void addRoute() {
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.setType("*/*");
        if (fileIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // The literal 7 in onActivityResult must stay equal to this request code, or chosen
            // files are ignored.
            final int REQUEST_CODE_ADD_ROUTE_FILE = 7;
            startActivityForResult(Intent.createChooser(fileIntent, "Select Route File"), REQUEST_CODE_ADD_ROUTE_FILE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7) {
            if (resultCode == Activity.RESULT_OK) {
                Uri file = data.getData();
                // Importing is handed to the activity. A null result means no training was
                // created, and the screen stays on the list.
                DbTraining t = mActivity.importRouteFromUri(file);
                if (t != null) {
                    mActivity.showTrainingFragment(t.mId);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_route_list, menu);
        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchViewItem.getActionView();
        // mSearchView is first set here, and onCacheInvalidation reads it, so the menu must exist
        // before cache callbacks come in.
        mSearchView.setOnQueryTextListener(this);
    }

    //==============================================================================================
    // StravaListener
    //==============================================================================================

    @Override
    public void onRefresh() {
        // A manual pull always fetches and skips the ten-minute check in onResume. The spinner
        // stops in onStravaError or onStravaSuccess for command 28.
        mActivity.mStravaClientReceiver.getLoggedInAthleteRoutesFromStrava();
    }

    @Override
    public void onStravaError(int command, long activityId, String response) {
        // Only command 28 is handled. Results for other commands leave the spinner and the stored
        // time unchanged.
        if (command == 28) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStravaSuccess(int command, long activityId, String response) {
        if (command == 28) {
            // Remember when the routes were last updated
            SharedPreferences sharedPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            // Saving the time only on success means that after a failure the next resume fetches
            // again.
            prefsEditor.putLong(PREFS_ROUTELISTFRAGMENT_STRAVA_UPDATED_AT, System.currentTimeMillis());
            prefsEditor.apply();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    //==============================================================================================
    // CacheListener && SearchView.OnQueryTextListener
    //==============================================================================================

    private void bind(String query) {
        DatabaseRepository db = mActivity.mDatabaseRepository;
        // Filter data by search query
        ArrayList<DbTraining> models = db.getTrainings();
        models = filter(models, query);
        mAdapter.mList.replaceAll(models);
    }

    public ArrayList<DbTraining> filter(ArrayList<DbTraining> models, String query) {
        // The query is lowercased once here, because the per-item filter compares it against
        // lowercased title and description.
        query = query != null ? query.toLowerCase(Locale.getDefault()) : null;
        final ArrayList<DbTraining> filteredModelList = new ArrayList<>(models.size());
        for (DbTraining model : models) {
            if (filter(model, query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    private boolean filter(DbTraining model, String query) {
        //Filter by training type
        if (model.mType != 1) {
            return false;
        }
        // An empty or null query keeps every training that passed the type check.
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        // A match in either the title or the description is enough. For example, the query "ring"
        // matches the title "Ring Road" after both are lowercased.
        return (model.mTitle != null && model.mTitle.toLowerCase(Locale.getDefault()).contains(query))
                || (model.mDescription != null && model.mDescription.toLowerCase(Locale.getDefault()).contains(query));
    }

    @Override
    public void onCacheInvalidation(String tableName, int action, long rowId) {
        // Invalidations for other tables are ignored.
        if (tableName.equals("Training")) {
            // Weakly consistent - Simpler & faster & might be eventually inconsistent
            if (action == 1 || action == 2) {
                DbTraining model = mActivity.mDatabaseRepository.getTraining(rowId);
                // The current search text is lowercased to match what the private filter expects,
                // so a changed row is added only if it still fits the visible search.
                String query = mSearchView.getQuery().toString().toLowerCase(Locale.getDefault());
                if (filter(model, query)) {
                    mAdapter.mList.add(model);
                }
            }
            else {
                // Any action other than 1 or 2 is treated as a deletion of the row with that id.
                DbTraining model = new DbTraining();
                //Must only set rowId for remove()
                model.mId = rowId;
                mAdapter.mList.remove(model);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView, since results already update
        // as the user types.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        ArrayList<DbTraining> trainingList = mActivity.mDatabaseRepository.getTrainings();
        ArrayList<DbTraining> routeList = DbTraining.filterByType(trainingList, 1);
        if (!TextUtils.isEmpty(newText))
            routeList = DbTraining.filterBySearchQuery(routeList, newText);
        mAdapter.mList.replaceAll(routeList);
        // The list that stays shown comes from bind, which filters by type 1 and by the query
        // through this fragment's own filter methods.
        bind(newText);
        return true;
    }
}

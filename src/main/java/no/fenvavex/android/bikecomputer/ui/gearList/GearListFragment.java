/*
 * Lists the gear of one type, passed as an argument, and keeps the list in step with the database
 * and Strava. onCreateView fills the adapter's sorted list from the repository once. After that,
 * while the fragment is resumed, cache invalidations for the Gear table add or remove single
 * entries. Swipe-to-refresh asks the Strava receiver for the logged-in athlete, and onResume does
 * so too when the last success is over 15 minutes old. A success for command 32 stores the time in
 * the activity's preferences and stops the spinner. The floating button opens EditGearFragment for
 * a new gear of this type.
 */
package no.fenvavex.android.bikecomputer.ui.gearList;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.GearHelper;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.strava.StravaListener;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;
import no.fenvavex.android.bikecomputer.ui.gearEdit.EditGearFragment;

public class GearListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, StravaListener, DatabaseRepository.CacheListener {
    public static final String NAME = GearListFragment.class.getSimpleName();

    private static final String ARG_GEAR_TYPE = "gearType";

    /**
     * Preference key holding the time, in milliseconds, of the last successful command-32 result.
     */
    private static final String PREFS_GEARLISTFRAGMENT_STRAVA_UPDATED_AT = "GearListFragment.StravaUpdatedAt";

    private GearListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton mFloatingActionButton;
    private int mGearType;

    public static GearListFragment newInstance(int gearType) {
        GearListFragment fragment = new GearListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GEAR_TYPE, gearType);
        fragment.setArguments(args);
        return fragment;
    }

    public GearListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreate");

        super.onCreate(savedInstanceState);

        mGearType = getArguments().getInt(ARG_GEAR_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_bike_list, container, false);

        // The layout's root must be the SwipeRefreshLayout for this cast to work.
        mSwipeRefreshLayout = (SwipeRefreshLayout)view;
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);

        DatabaseRepository db = mActivity.mDatabaseRepository;
        mAdapter = new GearListAdapter(mActivity);

        // Only gear whose type matches mGearType enters the list; the sorted list then orders it
        // by name.
        ArrayList<DbGear> list = DbGear.filterByType(db.getGears(), mGearType);
        mAdapter.mList.addAll(list);

        mRecyclerView.setAdapter(mAdapter);

        mFloatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newGear();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mActivity.setTitle(GearHelper.resolveGearTypePlural(mActivity, mGearType));

        // Registered here and removed in onPause, so updates only arrive while the fragment is in
        // the foreground.
        mActivity.mDatabaseRepository.addCacheListener(this);
        mActivity.mStravaClientReceiver.addStravaListener(this);

        if (mActivity.mStravaClientReceiver.hasAuthorization()) {
            long StravaUpdatedAt = mActivity.getPreferences(Context.MODE_PRIVATE).getLong(PREFS_GEARLISTFRAGMENT_STRAVA_UPDATED_AT, 0);
            // 15 minutes is 900,000 ms; with no stored time the default 0 always triggers a fetch,
            // a success 10 minutes ago skips it, and one 20 minutes ago triggers it.
            if (StravaUpdatedAt < System.currentTimeMillis() - (15L * 60L * 1000L)) {
                mActivity.mStravaClientReceiver.getLoggedInAthleteFromStrava();
            }
        }
    }

    @Override
    public void onPause() {
        mActivity.mStravaClientReceiver.removeStravaListener(this);
        mActivity.mDatabaseRepository.removeCacheListener(this);

        super.onPause();
    }

    private void newGear() {
        // Id 0 makes EditGearFragment build a blank gear of this type instead of loading one.
        mActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container,
                        EditGearFragment.newInstance(0, mGearType),
                        EditGearFragment.NAME)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onRefresh() {
        mActivity.mStravaClientReceiver.getLoggedInAthleteFromStrava();
    }

    @Override
    public void onStravaError(int command, long id, String message) {
        // Only command 32 ends the pull-to-refresh spinner; other commands are ignored here.
        if (command == 32) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStravaSuccess(int command, long id, String message) {
        if (command == 32) {
            SharedPreferences sharedPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Recorded only on success, so after a failure the next resume fetches again.
            editor.putLong(PREFS_GEARLISTFRAGMENT_STRAVA_UPDATED_AT, System.currentTimeMillis());
            editor.apply();

            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCacheInvalidation(String tableName, int op, long id) {
        if (tableName.equals("Gear")) {
            // For op 1 or 2 the record is read again and added only if it has this list's type;
            // any other op removes the entry with that id.
            if ((op == 1) || (op == 2)) {
                DbGear gear = mActivity.mDatabaseRepository.getGear(id);
                if (gear.mType == mGearType) {
                    mAdapter.mList.add(gear);
                }
            } else {
                DbGear gear = new DbGear(mGearType);
                gear.mId = id;
                mAdapter.mList.remove(gear);
            }
        }
    }
}

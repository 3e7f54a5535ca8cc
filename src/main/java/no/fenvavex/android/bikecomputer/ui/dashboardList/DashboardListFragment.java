/*
 * Lists the dashboards loaded from the activity's database repository, sorted by name, and offers
 * a button that opens the edit screen. onCreateView builds the list once, and DashboardListAdapter
 * handles row taps, so the list shows the data as it was when the view was created. onResume sets
 * the activity title each time the fragment comes to the front.
 */
package no.fenvavex.android.bikecomputer.ui.dashboardList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbDashboard;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

/***********************************************************************************************************************
 * DashboardListFragment
 */
public class DashboardListFragment extends BaseFragment {
    public static final String NAME = DashboardListFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private FloatingActionButton mFloatingActionButton;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;

    /** Create a new instance */
    public static DashboardListFragment newInstance() {
        DashboardListFragment fragment = new DashboardListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_dashboard_list, container, false);


        mRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        // This lets RecyclerView skip re-measuring itself when the adapter's contents change,
        // since its size is set by the layout rather than by the rows.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);

        final DatabaseRepository db = mActivity.mDatabaseRepository;
        // The dashboards are loaded synchronously on the calling thread while the view is being
        // created.
        final ArrayList<DbDashboard> dashboards = db.loadDashboards();

        // The return value is not used; the adapter is then given this same list object, so the
        // rows appear in whatever order the list holds after this call.
        DbDashboard.orderByName(dashboards);

        mAdapter = new DashboardListAdapter(mActivity, dashboards);
        mRecyclerView.setAdapter(mAdapter);

        // Floating action button creates a new dashboard
        mFloatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                newDashboard();
            }
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The title is set here rather than in onCreateView so it is restored each time the
        // fragment resumes.
        mActivity.setTitle(R.string.fragment_dashboardList_title);
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    // ---------------------------------------------------------------------------------------------

    private void newDashboard() {
        // Asks the activity for the edit screen with id 0L rather than the id of any listed
        // dashboard.
        mActivity.showEditDashboardFragment(0L);
    }

}

/*
 * Edits the name of one dashboard, chosen by the id passed to newInstance, where id 0 stands for a
 * new dashboard. onCreateView loads the dashboard and shows its name in the text field. The save
 * menu action checks the field, loads the dashboard again, writes the new name through the
 * activity's repository and goes back. onResume swaps the drawer icon for an up arrow that goes
 * back, and onPause brings the drawer icon back.
 */
package no.fenvavex.android.bikecomputer.ui.dashboardEdit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbDashboard;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

public class EditDashboardFragment extends BaseFragment
{
    /**
     * Bundle key under which newInstance stores the dashboard id and onCreate reads it.
     */
    public static final String ARG_DASHBOARD_ID = "dashboardId";
    public final static String NAME = EditDashboardFragment.class.getSimpleName();

    private long mDashboardId;
    /**
     * Filled in onCreateView, so bind, save and validateInput only work once the view exists.
     */
    EditText mNameText;

    /**
     * The only way shown to supply the dashboard id; onCreate reads the arguments without a null
     * check, so the fragment must be built here.
     */
    public static EditDashboardFragment newInstance(long dashboardId)
    {
        EditDashboardFragment fragment = new EditDashboardFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DASHBOARD_ID, dashboardId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the save action never appears.
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        // Arguments survive recreation of the fragment, so the id is read here again after a
        // restart.
        mDashboardId = arguments.getLong(ARG_DASHBOARD_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        MyLog.d(NAME + ".onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_dashboard_edit, container, false);

        this.mNameText = (EditText) view.findViewById(R.id.input_name);

        DbDashboard dashboard = getDashboard(mDashboardId);
        // Runs every time the view is recreated, so the field shows the stored name, not any
        // unsaved edit.
        bind(dashboard);

        MyLog.d(NAME + ".onCreateView(done)");

        return view;
    }

    private void bind(DbDashboard dashboard)
    {
        mNameText.setText(dashboard.mName);

    }

    private void save()
    {
        if(validateInput())
        {
            // Loads the dashboard again rather than reusing the one from bind; for id 0 this is a
            // new DbDashboard, so saving adds a dashboard instead of updating one.
            DbDashboard dashboard = getDashboard(this.mDashboardId);
            dashboard.mName = mNameText.getText().toString();
            mActivity.mDatabaseRepository.saveDashboard(dashboard);

            // The keyboard is hidden before going back so it does not stay open over the previous
            // screen.
            mActivity.hideKeyboard();
            mActivity.onBackPressed();
        }
    }

    private boolean validateInput()
    {
        boolean valid = true;

        // isEmpty is true only for null or zero length, so a name of "  " passes and is saved as
        // typed.
        boolean mNameEmpty = TextUtils.isEmpty(mNameText.getText());
        if(mNameEmpty)
        {
            mNameText.setError(getString(R.string.input_error_isEmpty));
            valid = false;
        }
        else{
            // Clears an error left by an earlier failed save once the field has text.
            mNameText.setError(null);
        }

        return valid;
    }

    private DbDashboard getDashboard(long id)
    {
        // Tests the field mDashboardId, not the parameter; both hold the same value at every call
        // shown.
        if(mDashboardId == 0)
            return new DbDashboard();

        else
            return mActivity.mDatabaseRepository.loadDashboard(id);
    }

    /////
    //menu start
    /////
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_dashboard, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            save();
            return true;
        }

        // False lets other handlers, such as the activity, process items this fragment does not
        // handle.
        return false;
    }
    /////
    //menu end
    /////

    @Override
    public void onResume()//NOSONAR
    {
        MyLog.d(NAME + ".onResume");
        super.onResume();

        mActivity.setTitle(R.string.fragment_dashboardEdit_title);
        ActionBar actionBar = mActivity.getSupportActionBar();
        // The drawer toggle is turned off here and turned back on in onPause, so other screens get
        // their drawer icon again.
        mActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Replaces the toolbar navigation click so the up arrow goes back instead of opening the
        // drawer.
        mActivity.mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });
    }

    @Override
    public void onPause()//NOSONAR
    {
        MyLog.d(NAME + ".onPause");
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }
        mActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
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
        // Adds nothing to the saved state; the dashboard id comes back from the arguments instead.
        super.onSaveInstanceState(outState);
    }

}

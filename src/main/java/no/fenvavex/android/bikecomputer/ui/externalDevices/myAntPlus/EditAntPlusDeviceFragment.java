/*
 * Lets the user rename one stored ANT+ device. newInstance puts the device id into the arguments,
 * onCreate reads it back and turns on the options menu, and onCreateView loads the record from the
 * activity's database repository to fill the name field. The save menu action reads the record
 * again, copies the edited name into it, stores it, hides the keyboard and goes back. onResume
 * replaces the drawer indicator with an up arrow that goes back, and onPause puts the drawer
 * indicator back.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus;

import android.os.Bundle;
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
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

public class EditAntPlusDeviceFragment extends BaseFragment {
    public static final String NAME = EditAntPlusDeviceFragment.class.getSimpleName();

    public static final String ARG_DEVICE_ID = "deviceId";

    private long mDeviceId;

    EditText mDeviceNameTextView;

    /**
     * The id travels in the arguments bundle, so a fragment that the framework re-creates from its
     * arguments gets the same id again in onCreate.
     */
    public static EditAntPlusDeviceFragment newInstance(long deviceId) {
        EditAntPlusDeviceFragment fragment = new EditAntPlusDeviceFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DEVICE_ID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The id must be set here, before onCreateView uses it to load the record.
        mDeviceId = getArguments().getLong(ARG_DEVICE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        MyLog.d(NAME + ".onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_myantplus_edit, container, false);
        mDeviceNameTextView = (EditText)view.findViewById(R.id.input_deviceName);
        // The record is read from the repository each time the view is built, so the field starts
        // with the stored name.
        DbAntPlusDevice device = mActivity.mDatabaseRepository.getAntPlusDevice(mDeviceId);
        bind(device);
        return view;
    }

    private void bind(DbAntPlusDevice device) {
        mDeviceNameTextView.setText(device.mDeviceName);
    }

    private void save() {
        if (validateInput()) {
            // The record is read again instead of reusing the one from onCreateView, so only the
            // name comes from the form and the other fields stay as currently stored.
            DbAntPlusDevice device =mActivity.mDatabaseRepository.getAntPlusDevice(mDeviceId);
            device.mDeviceName = mDeviceNameTextView.getText().toString();

            mActivity.mDatabaseRepository.saveAntPlusDevice(device);
            // The keyboard is hidden before leaving, since the name field may still have focus.
            mActivity.hideKeyboard();
            mActivity.onBackPressed();
        }
    }

    /**
     * Always true, so save always proceeds, even with an empty name.
     */
    private boolean validateInput() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_myantplus, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the save item is handled here; any other item returns false and is left to other
        // handlers.
        if (id == R.id.action_save) {
            save();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        MyLog.d(NAME + ".onResume");
        super.onResume();
        mActivity.setTitle(R.string.fragment_myAntPlusEdit_title);

        final ActionBar ab = mActivity.getSupportActionBar();
        // With the drawer indicator off, the toolbar shows the up arrow, and the listener below
        // sends its clicks to onBackPressed instead of opening the drawer.
        mActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        mActivity.mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });
    }

    @Override
    public void onPause() {
        MyLog.d(NAME + ".onPause");
        // Restore the old drawer toggle behaviour.
        ActionBar ab = mActivity.getSupportActionBar();
        // Undoes part of onResume; home-as-up is not reset here, only show-home and the drawer
        // indicator.
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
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
        super.onSaveInstanceState(outState);
    }
}

/*
 * Lists nearby Bluetooth LE and ANT+ devices that are not yet saved, so the user can pick one to
 * add. Two scanners report results through the listener callbacks. Each callback drops any device
 * already in the database and adds the rest to the adapter's list, which is also seeded on resume
 * with the results each scanner already holds. While the fragment is resumed, a handler tick runs
 * every second, drops results older than three minutes and redraws all rows. Choosing a row saves
 * a new device record and opens its detail screen.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.deviceScanner;

import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusScanner;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothScanner;
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;
import no.fenvavex.android.bikecomputer.sql.DbBluetoothDevice;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

public class DeviceScannerFragment extends BaseFragment implements BluetoothScanner.Listener, AntPlusScanner.Listener, DeviceScannerAdapter.Listener {

    public static final String NAME = DeviceScannerFragment.class.getSimpleName();

    private final Handler mHandler = new Handler();
    /**
     * Ticks once a second to age out stale results. onResume starts it and onPause removes its
     * pending post.
     */
    private final Runnable mUpdateUI = new Runnable() {
        @Override
        public void run() {

            final long now = SystemClock.elapsedRealtimeNanos();
            // The cutoff is 180 s in nanoseconds, on the same since-boot clock as scan timestamps.
            // For example, at now = 500 s anything stamped before 320 s is removed.
            final long oldestTimestamp = now - 180_000_000_000L; // 3'

            int idx = 0;
            while (idx < mAdapter.mList.size()) {
                Object obj = mAdapter.mList.get(idx);

                if (obj instanceof ScanResult) {

                    ScanResult scanResult = (ScanResult) obj;

                    if (scanResult.getTimestampNanos() < oldestTimestamp) {
                        mAdapter.mList.removeItemAt(idx);
                        // Removing shifts the next item into idx, so idx steps back to cancel the
                        // increment below, and that item is checked too.
                        idx--;
                    }
                } else if (obj instanceof AntPlusScanner.MultiDeviceSearchResultWithRssi) {
                    AntPlusScanner.MultiDeviceSearchResultWithRssi multiDeviceSearchResultWithRssi = (AntPlusScanner.MultiDeviceSearchResultWithRssi) obj;

                    if (multiDeviceSearchResultWithRssi.mTimestamp < oldestTimestamp) {
                        mAdapter.mList.removeItemAt(idx);
                        idx--;
                    }
                }

                idx++;
            }

            // Every remaining row is rebound, not only the changed ones, so row contents refresh
            // each tick even when no new result arrived.
            mAdapter.notifyItemRangeChanged(0, mAdapter.mList.size());
            // The refresh spinner shows only while the list is empty, as a sign that scanning
            // continues with nothing found yet.
            mSwipeRefreshLayout.setRefreshing(mAdapter.mList.size() == 0);

            // Reposting itself keeps the one-second loop going until onPause removes it.
            mHandler.postDelayed(this, 1_000);
        }
    };
    private BluetoothScanner mBluetoothScanner;
    private AntPlusScanner mAntPlusScanner;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private DeviceScannerAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public DeviceScannerFragment() {
    }

    public static DeviceScannerFragment newInstance() {
        DeviceScannerFragment fragment = new DeviceScannerFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        MyLog.d(NAME + ".onCreateView");

        View view = inflater.inflate(R.layout.fragment_device_scanner, container, false);

        // The layout's root view is the SwipeRefreshLayout itself.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view;

        mRecyclerView = view.findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // With change animations off, the per-second notifyItemRangeChanged rebinds rows in place
        // instead of cross-fading every row on each tick.
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) itemAnimator;
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }

        // The scanners are built once per view and share this fragment as their listener. They
        // start and stop with onResume and onPause.
        mAntPlusScanner = new AntPlusScanner(mActivity, this);
        mBluetoothScanner = new BluetoothScanner(mActivity, this);

        return view;
    }

    @Override
    public void onResume() {
        MyLog.d(NAME + ".onResume");
        super.onResume();

        mActivity.setTitle(R.string.fragment_deviceScanner_title);

        // A fresh adapter is made on each resume and seeded below with what the scanners already
        // found, so results from before a pause stay visible.
        mAdapter = new DeviceScannerAdapter(mActivity, this);

        for (AntPlusScanner.MultiDeviceSearchResultWithRssi result : mAntPlusScanner.mSearchResults) {
            mAdapter.mList.add(result);
        }

        for (ScanResult result : mBluetoothScanner.mScanResults) {
            mAdapter.mList.add(result);
        }

        mRecyclerView.setAdapter(mAdapter);

        // Scanning starts only after the adapter is attached, because the callbacks add straight
        // into mAdapter.mList.
        mAntPlusScanner.start();
        mBluetoothScanner.start();

        // Posted with no delay so stale seeded results are dropped at once rather than after a
        // second.
        mHandler.post(mUpdateUI);
    }

    @Override
    public void onPause() {
        MyLog.d(NAME + ".onPause");

        // The tick is removed before the scanners stop, which undoes onResume in reverse order.
        mHandler.removeCallbacks(mUpdateUI);

        mAntPlusScanner.stop();
        mBluetoothScanner.stop();

        super.onPause();
    }

    @Override
    public void onScanResult(ScanResult result) {

        String address = result.getDevice().getAddress();
        // A device already saved under this address is left out of the list entirely.
        DbBluetoothDevice bluetoothDevice = mActivity.mDatabaseRepository.getBluetoothDeviceByAddress(address);

        if (bluetoothDevice == null) {
            // Rows sort by the device's name, which can come after its first result, so its row is
            // placed anew before the sorted add looks it up.
            for (int idx = 0; idx < mAdapter.mList.size(); idx++) {
                Object obj = mAdapter.mList.get(idx);
                if (obj instanceof ScanResult && address.equals(((ScanResult) obj).getDevice().getAddress())) {
                    mAdapter.mList.recalculatePositionOfItemAt(idx);
                    break;
                }
            }
            mAdapter.mList.add(result);
        }
    }

    @Override
    public void onSearchStarted(MultiDeviceSearch.RssiSupport rssiSupport) {

    }

    @Override
    public void onSearchStopped(RequestAccessResult reason) {

    }

    @Override
    public void onDeviceChanged(AntPlusScanner.MultiDeviceSearchResultWithRssi result, int idx) {

        // The scanner's index is not used. Each of the three ANT+ callbacks adds the result only
        // when no saved device has the same type and number.
        DbAntPlusDevice antPlusDevice = mActivity.mDatabaseRepository.getAntPlusDeviceByTypeAndNumber(result.mDevice.getAntDeviceType(), result.mDevice.getAntDeviceNumber());

        if (antPlusDevice == null) {
            mAdapter.mList.add(result);
        }
    }

    @Override
    public void onDeviceInserted(AntPlusScanner.MultiDeviceSearchResultWithRssi result, int idx) {

        DbAntPlusDevice antPlusDevice = mActivity.mDatabaseRepository.getAntPlusDeviceByTypeAndNumber(result.mDevice.getAntDeviceType(), result.mDevice.getAntDeviceNumber());

        if (antPlusDevice == null) {
            mAdapter.mList.add(result);
        }
    }

    @Override
    public void onRssiUpdate(AntPlusScanner.MultiDeviceSearchResultWithRssi result, int idx) {

        DbAntPlusDevice antPlusDevice = mActivity.mDatabaseRepository.getAntPlusDeviceByTypeAndNumber(result.mDevice.getAntDeviceType(), result.mDevice.getAntDeviceNumber());

        if (antPlusDevice == null) {
            mAdapter.mList.add(result);
        }
    }

    @Override
    public void onAddDevice(int position) {

        // A row being removed or rebound has no position.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // position is the tapped adapter row, so the item is read from the same list the rows
        // show.
        Object obj = mAdapter.mList.get(position);

        if (obj instanceof ScanResult) {
            ScanResult scanResult = (ScanResult) obj;

            // Stays empty when the device advertised no scan record or no service UUIDs, which
            // gives a zero-length array below.
            ArrayList<UUID> services = new ArrayList<>();
            // devices may advertise no scan record or no service UUIDs
            List<ParcelUuid> parcelUuids = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getServiceUuids() : null;
            if (parcelUuids != null) {
                for (ParcelUuid parcelUuid : parcelUuids) {
                    services.add(parcelUuid.getUuid());
                }
            }

            DbBluetoothDevice bluetoothDevice = new DbBluetoothDevice();
            bluetoothDevice.mUserId = mActivity.mCurrentUserId;
            bluetoothDevice.mTimestamp = System.currentTimeMillis();
            bluetoothDevice.mDeviceAddress = scanResult.getDevice().getAddress();
            bluetoothDevice.mServices = services.toArray(new UUID[0]);
            // The record is saved before navigating, and the detail screen is opened with the mId
            // read from the record after the save.
            mActivity.mDatabaseRepository.saveBluetoothDevice(bluetoothDevice);

            mActivity.onBackPressed();
            mActivity.showBluetoothDeviceFragment(bluetoothDevice.mId);
        } else if (obj instanceof AntPlusScanner.MultiDeviceSearchResultWithRssi) {
            AntPlusScanner.MultiDeviceSearchResultWithRssi multiDeviceSearchResultWithRssi = (AntPlusScanner.MultiDeviceSearchResultWithRssi) obj;

            // ANT+ devices are stored by type and number, the same pair the callbacks above look
            // up to hide saved devices.
            DbAntPlusDevice antPlusDevice = new DbAntPlusDevice();
            antPlusDevice.mUserId = mActivity.mCurrentUserId;
            antPlusDevice.mTimestamp = System.currentTimeMillis();
            antPlusDevice.mDeviceType = multiDeviceSearchResultWithRssi.mDevice.getAntDeviceType();
            antPlusDevice.mDeviceNumber = multiDeviceSearchResultWithRssi.mDevice.getAntDeviceNumber();
            mActivity.mDatabaseRepository.saveAntPlusDevice(antPlusDevice);

            mActivity.onBackPressed();
            mActivity.showAntPlusDeviceFragment(antPlusDevice.mId);
        }
    }
}

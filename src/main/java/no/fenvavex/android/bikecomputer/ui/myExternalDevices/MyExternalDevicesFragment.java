/*
 * Screen that lists every saved Bluetooth LE and ANT+ device with its live status. When the view
 * is created, it loads both device tables into one list that it shares with the adapter. Tapping a
 * card opens the detail screen for its type, and swiping in either direction deletes the device
 * from the database and from the list. While the screen is resumed, a handler loop calls the
 * activity's reader broadcast methods once a second. Two local broadcast receivers match each
 * intent's "id" against the list and push the parcelled model as a change payload for the holders
 * to draw. onResume registers the receivers before starting the loop, and onPause stops the loop
 * before unregistering them.
 */
package no.fenvavex.android.bikecomputer.ui.myExternalDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusModel;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothModel;
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;
import no.fenvavex.android.bikecomputer.sql.DbBluetoothDevice;
import no.fenvavex.android.bikecomputer.sql.DbDevice;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

public class MyExternalDevicesFragment extends BaseFragment implements MyExternalDevicesAdapter.Listener {
    public static final String NAME = MyExternalDevicesFragment.class.getSimpleName();
    private final Handler mHandler = new Handler();
    private FloatingActionButton mFloatingActionButton;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private MyExternalDevicesAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private ArrayList<DbDevice> mMyDevices;

    public static MyExternalDevicesFragment newInstance() {
        return new MyExternalDevicesFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        // The list is rebuilt each time the view is created, with Bluetooth devices first and then
        // ANT+ devices. Adapter positions and list indexes refer to this same list.
        mMyDevices = new ArrayList<>();
        mMyDevices.addAll(mActivity.mDatabaseRepository.getBluetoothDevices());
        mMyDevices.addAll(mActivity.mDatabaseRepository.getAntPlusDevices());

        final View view = inflater.inflate(R.layout.fragment_myexternaldevices, container, false);
        // Set up RecyclerView
        mRecyclerView = view.findViewById(R.id.recyclerView);
        // Rows have a fixed height, so data changes do not make the RecyclerView measure itself
        // again.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Disable change animations so payload updates don't make items flicker
        final RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            final SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) itemAnimator;
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }
        // The adapter shares mMyDevices, so any later removal from it must be followed by a notify
        // call on the adapter.
        mAdapter = new MyExternalDevicesAdapter(mActivity, this, mMyDevices);
        mRecyclerView.setAdapter(mAdapter);
        // left swipe or right swipe
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Not allowed move
                return false;
            }

            /**
             * @param direction ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
             */
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The cast holds because this adapter creates only subclasses of its own
                // ViewHolder.
                final MyExternalDevicesAdapter.ViewHolder holder = (MyExternalDevicesAdapter.ViewHolder) viewHolder;
                holder.onSwiped(direction);
            }
        });
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        mFloatingActionButton = view.findViewById(R.id.fab);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button opens the device scanner, where new devices are added.
                mActivity.showDeviceScannerFragment();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        MyLog.d(NAME + ".onResume");
        super.onResume();
        mActivity.setTitle(R.string.fragment_myExternalDevices_title);
        // When fragment is visible listen for Intents
        mActivity.mLocalBroadcastManager.registerReceiver(mAntPlusReceiver, new IntentFilter("BackgroundService.AntPlusReader.Intent"));
        mActivity.mLocalBroadcastManager.registerReceiver(mBluetoothReceiver, new IntentFilter("BackgroundService.BluetoothReader.Intent"));
        // Update UI
        mHandler.post(mUpdateUI);
    }

    @Override
    public void onPause() {
        // The repeating request is stopped before the receivers are removed, so no new request
        // rounds start after the receivers are gone.
        MyLog.d(NAME + ".onPause");
        // stop updating screen
        mHandler.removeCallbacks(mUpdateUI);
        // Unregister when leaving fragment
        mActivity.mLocalBroadcastManager.unregisterReceiver(mAntPlusReceiver);
        mActivity.mLocalBroadcastManager.unregisterReceiver(mBluetoothReceiver);
        super.onPause();
    }

    @Override
    public void onItemClick(final int position) {
        // The position indexes mMyDevices directly because the adapter reads this same list. The
        // instanceof checks send each device to its own detail screen.
        final DbDevice model = mMyDevices.get(position);
        if (model instanceof DbBluetoothDevice) { mActivity.showBluetoothDeviceFragment(model.mId); }
        if (model instanceof DbAntPlusDevice) { mActivity.showAntPlusDeviceFragment(model.mId); }
    }

    @Override
    public void onItemSwiped(final int position, final int direction) {
        // The swipe direction is ignored, and the device is deleted at once without confirmation.
        // The database row is deleted first, then the list entry. notifyItemRemoved comes after
        // the list removal, so the adapter's item count already matches when it lays out again.
        final DbDevice model = mMyDevices.get(position);
        if (model instanceof DbBluetoothDevice) {
            final DbBluetoothDevice device = (DbBluetoothDevice) model;
            mActivity.mDatabaseRepository.deleteBluetoothDevice(device.mId);
            mMyDevices.remove(position);
            mAdapter.notifyItemRemoved(position);
        }
        else if (model instanceof DbAntPlusDevice) {
            final DbAntPlusDevice device = (DbAntPlusDevice) model;
            mActivity.mDatabaseRepository.deleteAntPlusDevice(device.mId);
            mMyDevices.remove(position);
            mAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * Handles ANT+ reader intents. An intent without "id" reads as 0.
     */
    private final BroadcastReceiver mAntPlusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DbDevice.mId
            final long id = intent.getLongExtra("id", 0);
            // The loop does not stop at the first match, so every row with a matching id is
            // updated. The instanceof check keeps an AntPlusModel away from a Bluetooth holder
            // that has the same id, whose cast to BluetoothModel would otherwise fail.
            for (int i = 0; i < mMyDevices.size(); i++) {
                final DbDevice model = mMyDevices.get(i);
                if (model.mId == id) {
                    if (model instanceof DbAntPlusDevice) {
                        final AntPlusModel extra = intent.getParcelableExtra("model");
                        // Passing the model as a payload makes the adapter take the payload bind
                        // path. Change animations were turned off earlier, so the card updates in
                        // place.
                        mAdapter.notifyItemChanged(i, extra);
                    }
                }
            }
        }
    };

    /**
     * Mirrors the ANT+ receiver. Only Bluetooth rows with a matching id get the parcelled
     * BluetoothModel.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DbDevice.mId
            final long id = intent.getLongExtra("id", 0);
            for (int i = 0; i < mMyDevices.size(); i++) {
                final DbDevice model = mMyDevices.get(i);
                if (model.mId == id) {
                    if (model instanceof DbBluetoothDevice) {
                        final BluetoothModel extra = intent.getParcelableExtra("model");
                        mAdapter.notifyItemChanged(i, extra);
                    }
                }
            }
        }
    };

    /**
     * onResume posts the first run with no delay. Each run then reposts itself after 1000 ms,
     * giving one request round per second until onPause removes the pending callback.
     */
    private final Runnable mUpdateUI = new Runnable() {
        @Override
        public void run() {
            // Request updates from the readers
            mActivity.broadcastAntPlusReader(0);
            mActivity.broadcastBluetoothReader(0);
            // repeat
            mHandler.postDelayed(this, 1000);
        }
    };
}

/*
 * Feeds the device scanner RecyclerView a mixed list of Bluetooth LE scan results and ANT+ search
 * results held in a SortedList. The list's callback orders rows by their display name, ignoring
 * case. It decides per technology when two entries are the same device and passes inserts, moves
 * and changes on to this adapter. getItemViewType picks the card layout and holder class from each
 * item's runtime type, and the holder's bind reads the item back from the list. Add clicks come
 * back through Listener as a row position.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.deviceScanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;

import java.util.List;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusScanner;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothPermissionHelper;

public class DeviceScannerAdapter extends RecyclerView.Adapter<DeviceScannerAdapter.ViewHolder> {
    private final MainActivity mActivity;

    private final Listener mListener;
    /**
     * Public so results can be added or updated from outside. Every change made through it runs
     * the callback below, which sends the matching notify calls to this adapter.
     */
    public final SortedList<Object> mList;

    /**
     * View type ids; 0 is left for items of any other type.
     */
    private final int ViewType_BluetoothLE = 1;
    private final int ViewType_AntPlus = 2;

    public DeviceScannerAdapter(
            MainActivity activity,
            Listener listener) {
        mActivity = activity;
        mListener = listener;

        // Field initializers run before the constructor body, so the callback field is already set
        // here.
        mList = new SortedList<>(Object.class, mSortedListAdapterCallback);
    }

    @Override
    public DeviceScannerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // An unknown view type throws. getItemViewType returns 0 for an item that is neither kind,
        // which ends up here.
        if (viewType == ViewType_BluetoothLE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bluetoothscanner_card, parent, false);
            return new BluetoothDeviceViewHolder(mActivity, view, mListener);
        } else if (viewType == ViewType_AntPlus) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.antplusscanner_card, parent, false);
            return new AntPlusDeviceViewHolder(mActivity, view, mListener);
        } else {
            throw new RuntimeException("Unknown viewType = " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The view-model argument is always null from this adapter.
        holder.bind(mList.get(position), null);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // Payloads are ignored and the row is fully rebound. Because areContentsTheSame is always
        // false, each update of an existing device arrives as a change and refreshes the whole
        // card.
        holder.bind(mList.get(position), null);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = mList.get(position);
        if (item instanceof ScanResult) {
            return ViewType_BluetoothLE;
        } else if (item instanceof AntPlusScanner.MultiDeviceSearchResultWithRssi) {
            return ViewType_AntPlus;
        }
        // Any other item type gets 0, which onCreateViewHolder rejects with an exception.
        return 0;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * SortedListAdapterCallback turns the SortedList's inserts, removals, moves and changes into
     * the adapter's notify calls.
     */
    private final SortedListAdapterCallback<Object> mSortedListAdapterCallback = new SortedListAdapterCallback<Object>(this) {
        @Override
        public int compare(Object o1, Object o2) {
            String name1 = getName(o1);
            String name2 = getName(o2);
            // Null names, which only items of neither kind produce, sort as empty strings and so
            // come first. For example, "garmin" and "Polar" compared ignoring case put "garmin"
            // first.
            name1 = name1 == null ? "" : name1;
            name2 = name2 == null ? "" : name2;
            return name1.compareToIgnoreCase(name2);
        }

        // Builds the sort key the same way the holders build their labels. The exception is a
        // Bluetooth row without permission, which sorts by address while its card reads
        // "Permission required".
        private String getName(Object object) {
            if (object instanceof AntPlusScanner.MultiDeviceSearchResultWithRssi) {
                AntPlusScanner.MultiDeviceSearchResultWithRssi result = (AntPlusScanner.MultiDeviceSearchResultWithRssi) object;
                MultiDeviceSearch.MultiDeviceSearchResult device = result.mDevice;
                if (!TextUtils.isEmpty(device.getDeviceDisplayName())) {
                    return device.getDeviceDisplayName();
                } else {
                    return Integer.toString(device.getAntDeviceNumber());
                }
            } else if (object instanceof ScanResult) {
                ScanResult result = (ScanResult) object;
                BluetoothDevice device = result.getDevice();
                if (!BluetoothPermissionHelper.hasConnectPermission(mActivity)) {
                    return device.getAddress(); // Happens when permission hasn't been granted yet
                }
                String deviceName = BluetoothPermissionHelper.getDeviceName(mActivity, device);
                if (!TextUtils.isEmpty(deviceName)) {
                    return deviceName;
                } else {
                    return device.getAddress();
                }
            }
            return null;
        }

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            // Reporting a change every time means re-adding a known device always rebinds its
            // card, which updates RSSI and last-seen.
            return false;
        }

        // When add finds an existing entry that compares equal and is the same item, SortedList
        // replaces it instead of inserting a second row.
        @Override
        public boolean areItemsTheSame(Object o1, Object o2) {
            if (o1 instanceof AntPlusScanner.MultiDeviceSearchResultWithRssi && o2 instanceof AntPlusScanner.MultiDeviceSearchResultWithRssi) {
                AntPlusScanner.MultiDeviceSearchResultWithRssi first = (AntPlusScanner.MultiDeviceSearchResultWithRssi) o1;
                AntPlusScanner.MultiDeviceSearchResultWithRssi second = (AntPlusScanner.MultiDeviceSearchResultWithRssi) o2;
                // ANT+ devices count as the same when both their device type and their device
                // number match.
                return first.mDevice.getAntDeviceType() == second.mDevice.getAntDeviceType() &&
                        first.mDevice.getAntDeviceNumber() == second.mDevice.getAntDeviceNumber();
            } else if (o1 instanceof ScanResult && o2 instanceof ScanResult) {
                ScanResult first = (ScanResult) o1;
                ScanResult second = (ScanResult) o2;
                // Bluetooth devices count as the same when their hardware addresses match.
                return TextUtils.equals(first.getDevice().getAddress(), second.getDevice().getAddress());
            } else {
                // A Bluetooth result and an ANT+ result are never the same item.
                return false;
            }
        }
    };

    /**
     * Base holder that keeps the activity, the card's root view and the add listener for its
     * subclasses.
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        protected final MainActivity mActivity;
        protected final View mView;
        protected final Listener mListener;

        public ViewHolder(MainActivity activity, View view,
                          Listener listener) {
            super(view);
            mActivity = activity;
            mView = view;
            mListener = listener;
        }

        /**
         * Fills the card from one list item, whose concrete type is fixed by the view type that
         * created the holder.
         */
        public abstract void bind(Object listItem, Object viewModel);
    }

    public interface Listener {
        /**
         * which is the adapter position of the card whose add button was tapped.
         */
        void onAddDevice(int which);
    }
}

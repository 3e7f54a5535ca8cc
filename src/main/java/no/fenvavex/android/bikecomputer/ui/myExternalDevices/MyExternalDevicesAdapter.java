/*
 * RecyclerView adapter over one list of stored devices that mixes Bluetooth LE and ANT+ entries.
 * getItemViewType maps each entry's class to a view type, and onCreateViewHolder inflates the
 * matching card and holder for it. Binding hands the entry and an optional live payload to the
 * holder's bind. The adapter keeps the caller's list by reference, so whoever changes that list
 * must also notify the adapter.
 */
package no.fenvavex.android.bikecomputer.ui.myExternalDevices;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;
import no.fenvavex.android.bikecomputer.sql.DbBluetoothDevice;
import no.fenvavex.android.bikecomputer.sql.DbDevice;

public class MyExternalDevicesAdapter extends RecyclerView.Adapter<MyExternalDevicesAdapter.ViewHolder> {
    /**
     * Clicks and swipes are reported as adapter positions, and the listener maps them back to the
     * same list.
     */
    public interface Listener {
        void onItemClick(final int position);
        void onItemSwiped(final int position, final int direction);
    }

    /**
     * Base for both card holders. It registers itself as click listener on the whole card view, so
     * a tap anywhere on the card counts.
     */
    public abstract static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected final MainActivity mActivity;
        protected final View mView;
        protected final Listener mListener;

        public ViewHolder(MainActivity activity, View view, Listener listener) {
            super(view);
            mActivity = activity;
            mView = view;
            mListener = listener;
            view.setOnClickListener(this);
        }

        public abstract void bind(final Object model, final Object updateModel);

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION while the item is being removed or the layout
            // is pending. Such a click is dropped rather than passed on with an invalid index.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            mListener.onItemClick(position);
        }

        /**
         * Called from the fragment's ItemTouchHelper callback. It passes the swipe direction
         * through unchanged.
         */
        public void onSwiped(int direction) {
            mListener.onItemSwiped(getAdapterPosition(), direction);
        }
    }

    private final MainActivity mActivity;
    private final Listener mListener;
    private final ArrayList<DbDevice> mList;
    /**
     * These values must agree between getItemViewType and onCreateViewHolder. A mismatch ends in
     * the exception below.
     */
    private final int ViewType_BluetoothLE = 1;
    private final int ViewType_AntPlus = 2;

    public MyExternalDevicesAdapter(final MainActivity activity, final Listener listener, final ArrayList<DbDevice> list) {
        mActivity = activity;
        mListener = listener;
        mList = list;
    }

    @Override
    public MyExternalDevicesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ViewType_BluetoothLE) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mybluetoothdevice_card, parent, false);
            return new MyBluetoothDeviceViewHolder(mActivity, view, mListener);
        }
        else if (viewType == ViewType_AntPlus) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myantplusdevice_card, parent, false);
            return new MyAntPlusDeviceViewHolder(mActivity, view, mListener);
        }
        else {
            // Any view type other than the two known ones stops with an exception naming the type.
            throw new RuntimeException("Unknown viewType = " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A full bind always passes a null payload, so holders show stored data and not-available
        // states until a live update arrives.
        holder.bind(mList.get(position), null);
    }

    @Override
    public void onBindViewHolder(MyExternalDevicesAdapter.ViewHolder holder, int position, List<Object> payloads) {
        // RecyclerView can merge several queued payloads for one row, and only the last one is
        // passed to bind. For example, if two updates arrive before the next layout, the second is
        // bound and the first is dropped. An empty payload list gives null, which binds the same
        // way as a full bind.
        Object object = null;
        if (payloads.size() > 0) {
            object = payloads.get(payloads.size() - 1);
        }
        holder.bind(mList.get(position), object);
    }

    @Override
    public int getItemViewType(int position) {
        DbDevice obj = mList.get(position);
        if (obj instanceof DbBluetoothDevice) {
            return ViewType_BluetoothLE;
        }
        else if (obj instanceof DbAntPlusDevice) {
            return ViewType_AntPlus;
        }
        else {
            // Entries of any other DbDevice subclass get 0, which onCreateViewHolder does not
            // accept.
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}

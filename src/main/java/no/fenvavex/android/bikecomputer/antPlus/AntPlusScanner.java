/*
 * Runs an ANT+ multi-device search for bike, fitness-equipment and heart-rate sensors and keeps a
 * list of what it has found, with each entry's latest signal strength. start() opens the search,
 * and stop() closes it and empties the list. In between, the search library calls the four
 * callback methods. Each posts its work to the activity's UI thread, updates mSearchResults and
 * tells the Listener which index changed. Entries are matched by the library's resultID, so a
 * device reported again replaces its slot rather than adding a second one.
 */
package no.fenvavex.android.bikecomputer.antPlus;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;

import java.util.ArrayList;
import java.util.EnumSet;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;

public class AntPlusScanner implements MultiDeviceSearch.SearchCallbacks, MultiDeviceSearch.RssiCallback
{
    /**
     * Pairs a search result with the RSSI and the elapsed-realtime nanosecond time of its latest
     * update, and can be passed through a Parcel.
     */
    public static class MultiDeviceSearchResultWithRssi implements Parcelable
    {
        public MultiDeviceSearchResult        mDevice;
        public long                           mTimestamp;
        public int                            mRssi;

        public MultiDeviceSearchResultWithRssi(MultiDeviceSearchResult device)
        {
            mDevice = device;
            // Boot-relative clock, so these timestamps compare with those set in onRssiUpdate;
            // mRssi stays 0 until the first RSSI callback for this entry.
            mTimestamp = SystemClock.elapsedRealtimeNanos();
        }

        private MultiDeviceSearchResultWithRssi(Parcel in)
        {
            // Fields are read in the same order writeToParcel writes them (int, long, parcelable);
            // changing one side without the other would misread the data.
            mRssi = in.readInt();
            mTimestamp = in.readLong();
            mDevice = in.readParcelable(MultiDeviceSearchResult.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            out.writeInt(mRssi);
            out.writeLong(mTimestamp);
            out.writeParcelable(mDevice, flags);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public static final Parcelable.Creator<MultiDeviceSearchResultWithRssi> CREATOR = new Parcelable.Creator<MultiDeviceSearchResultWithRssi>()
        {
                @Override
                public MultiDeviceSearchResultWithRssi createFromParcel(Parcel in)
                {
                    return new MultiDeviceSearchResultWithRssi(in);
                }

                @Override
                public MultiDeviceSearchResultWithRssi[] newArray(int size)
                {
                    return new MultiDeviceSearchResultWithRssi[size];
                }
        };
    };

// ------------------------------------------------------------------------------
// Fields
// ------------------------------------------------------------------------------
    private final MainActivity                   mActivity;
    private final Listener                       mListener;
    /**
     * Public list read by the UI; its index positions are the ones passed to the Listener
     * callbacks, so it must only change alongside those callbacks.
     */
    public final ArrayList<MultiDeviceSearchResultWithRssi> mSearchResults = new ArrayList<>();
    private MultiDeviceSearch                    mSearch;

// ------------------------------------------------------------------------------
// Constructors
// ------------------------------------------------------------------------------
    public AntPlusScanner(MainActivity activity, Listener listener)
    {
        mActivity = activity;
        mListener = listener;
    }

// ------------------------------------------------------------------------------
// Lifecycle
// ------------------------------------------------------------------------------
    public void start()
    {
        // A second start while a search is open does nothing; if construction throws, mSearch
        // stays null so a later start() can try again.
        if (mSearch == null)
        {
            EnumSet<DeviceType> fetchDevices = EnumSet.of(DeviceType.BIKE_CADENCE, DeviceType.BIKE_POWER, DeviceType.BIKE_SPD, DeviceType.BIKE_SPDCAD, DeviceType.FITNESS_EQUIPMENT, DeviceType.HEARTRATE);
            try
            {
                mSearch = new MultiDeviceSearch(mActivity, fetchDevices, this, this);
            }
            catch (Exception e)
            {
                MyLog.sendException(e);
                Toast.makeText(mActivity, "ANT+ search failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void stop()
    {
        // Closing and nulling lets start() open a new search; the list is cleared even when no
        // search was open.
        if (mSearch != null)
        {
            mSearch.close();
            mSearch = null;
        }
        mSearchResults.clear();
    }

// ------------------------------------------------------------------------------
// MultiDeviceSearch.SearchCallbacks
// ------------------------------------------------------------------------------
    @Override
    public void onSearchStarted(final MultiDeviceSearch.RssiSupport rssiSupport)
    {
        // Library callbacks are posted to the UI thread, so in these callbacks the list and the
        // Listener are touched from the main thread.
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mSearchResults.clear();
                if (rssiSupport != MultiDeviceSearch.RssiSupport.AVAILABLE)
                    Toast.makeText(mActivity, "Rssi support: " + rssiSupport.toString(), Toast.LENGTH_SHORT).show();
                mListener.onSearchStarted(rssiSupport);
            }
        });
    }

    @Override
    public void onSearchStopped(final RequestAccessResult reason)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A stopped search drops all entries before the Listener hears the reason.
                mSearchResults.clear();
                Toast.makeText(mActivity, "Search stopped: " + reason.toString(), Toast.LENGTH_SHORT).show();
                mListener.onSearchStopped(reason);
            }
        });
    }

    @Override
    public void onDeviceFound(MultiDeviceSearchResult searchResult)
    {
        // Wrapped on the calling thread, so its timestamp is taken when the library reports the
        // device, not when the UI thread runs.
        final MultiDeviceSearchResultWithRssi result = new MultiDeviceSearchResultWithRssi(searchResult);
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(mActivity, "Found " + AntPlusHelper.resolveDeviceType(mActivity, result.mDevice.getAntDeviceType()) + ": " + Integer.toString(result.mDevice.resultID), Toast.LENGTH_SHORT).show();
                int idx = findSearchResult(result.mDevice.resultID);
                // A resultID already listed is replaced in place, which also resets mRssi to 0
                // because the wrapper is new; e.g. a second report for resultID 5 at index 2 gives
                // onDeviceChanged(result, 2), while a new ID is appended and reported with index
                // size()-1.
                if (idx >= 0)
                {
                    mSearchResults.set(idx, result);
                    mListener.onDeviceChanged(result, idx);
                }
                else
                {
                    mSearchResults.add(result);
                    mListener.onDeviceInserted(result, mSearchResults.size() - 1);
                }
            }
        });
    }

    @Override
    public void onRssiUpdate(final int resultId, final int rssi)
    {
        // Time is taken before posting, so it reflects when the update arrived.
        final long timestamp = SystemClock.elapsedRealtimeNanos();
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int idx = findSearchResult(resultId);
                // RSSI for a resultID not in the list, e.g. after a clear, is dropped; otherwise
                // the existing entry is updated in place rather than replaced.
                if (idx >= 0)
                {
                    MultiDeviceSearchResultWithRssi result = mSearchResults.get(idx);
                    result.mRssi = rssi;
                    result.mTimestamp = timestamp;
                    mListener.onRssiUpdate(result, idx);
                }
            }
        });
    }

// ------------------------------------------------------------------------------
// Misc
// ------------------------------------------------------------------------------
    private int findSearchResult(int resultID)
    {
        // Linear scan for the first entry with this resultID, returning its index or -1.
        for (int idx=0; idx<mSearchResults.size(); ++idx)
        {
            if (mSearchResults.get(idx).mDevice.resultID == resultID)
                return idx;
        }
        return -1;
    }

// ------------------------------------------------------------------------------
// Listener
// ------------------------------------------------------------------------------
    public interface Listener
    {
        /**
         * Called from the posted runnables on the UI thread; idx is the entry's position in
         * mSearchResults after the change.
         */
        void onSearchStarted(MultiDeviceSearch.RssiSupport rssiSupport);
        void onSearchStopped(RequestAccessResult reason);
        void onDeviceInserted(MultiDeviceSearchResultWithRssi result, int idx);
        void onDeviceChanged(MultiDeviceSearchResultWithRssi result, int idx);
        void onRssiUpdate(MultiDeviceSearchResultWithRssi result, int idx);
    }
}

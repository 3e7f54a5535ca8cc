/*
 * Feeds a RecyclerView with one newest-first list that mixes trainings and date group headers. The
 * headers are built once, at construction, as time ranges that each end where the next newer group
 * starts. Callers look up a training's header with getTrainingHeader and put both into mList.
 * mList is a SortedList that orders both kinds by a single time key and reports its own changes to
 * this adapter, so callers should change the list only through it. Each row is bound by a holder
 * chosen from the item's class, and tapping a training row asks the activity to show that
 * training.
 */
package no.fenvavex.android.bikecomputer.ui.trainingList;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.android.volley.toolbox.NetworkImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.TimeHelper;
import no.fenvavex.android.bikecomputer.helpers.TrainingHelper;
import no.fenvavex.android.bikecomputer.sql.DbTraining;

public class TrainingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * TYPE_UNKNOWN is returned for an item that is neither a header nor a training, and
     * onCreateViewHolder then throws for it.
     */
    private static final int TYPE_UNKNOWN = -1;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_TRAINING = 1;

    private final MainActivity mActivity;
    /**
     * Public so callers can fill it directly; every add, remove or replaceAll goes through the
     * callback below, which notifies this adapter of the change.
     */
    public final SortedList<Object> mList;
    /**
     * Header ranges in newest-first order; their boundaries are taken once, when the adapter is
     * built, so 'Today' stays the day on which it was constructed.
     */
    private final ArrayList<TrainingHeader> mHeaders;

    public TrainingListAdapter(MainActivity activity) {
        mActivity = activity;

        mHeaders = createHeaders();

        mList = new SortedList<>(Object.class, new SortedListAdapterCallback<Object>(this) {

            // Sorts newest first, by a training's start or by a header's group end. A header's end
            // is at or after every start in its range, so it sorts above its own trainings; e.g.
            // 'Today' ends at tomorrow's midnight, which is later than any start today.
            @Override
            public int compare(Object lhs, Object rhs) {

                final long lhsStartedAt;
                if (lhs instanceof DbTraining) lhsStartedAt = ((DbTraining)lhs).mStartedAt;
                else lhsStartedAt = ((TrainingHeader)lhs).mGroupEnd;

                final long rhsStartedAt;
                if (rhs instanceof DbTraining) rhsStartedAt = ((DbTraining)rhs).mStartedAt;
                else rhsStartedAt = ((TrainingHeader)rhs).mGroupEnd;

                return Long.compare(rhsStartedAt, lhsStartedAt);
            }

            // Decides whether a row must be rebound. Trainings compare the fields checked here,
            // and nullable ones go through Objects or TextUtils equals so that two nulls count as
            // equal. Headers compare their range, and items of different kinds never match.
            @Override
            public boolean areContentsTheSame(Object oldItem, Object newItem) {
                if (oldItem instanceof DbTraining && newItem instanceof DbTraining) {
                    DbTraining t1 = (DbTraining)oldItem;
                    DbTraining t2 = (DbTraining)newItem;

                    if (t1.mId != t2.mId) return false;
                    if (t1.mStartedAt != t2.mStartedAt) return false;
                    if (t1.mPauseTime != t2.mPauseTime) return false;
                    if (!Objects.equals(t1.mStoppedAt, t2.mStoppedAt)) return false;
                    if (!Objects.equals(t1.mDistance, t2.mDistance)) return false;
                    if (!Objects.equals(t1.mElevationGain, t2.mElevationGain)) return false;
                    if (!Objects.equals(t1.mCalories, t2.mCalories)) return false;
                    if (!TextUtils.equals(t1.mTitle, t2.mTitle)) return false;
                    if (!TextUtils.equals(t1.mPolyline, t2.mPolyline)) return false;

                    return true;
                }
                else if (oldItem instanceof TrainingHeader && newItem instanceof TrainingHeader) {
                    TrainingHeader h1 = (TrainingHeader)oldItem;
                    TrainingHeader h2 = (TrainingHeader)newItem;

                    if (h1.mGroupStart != h2.mGroupStart) return false;
                    else if (h1.mGroupEnd != h2.mGroupEnd) return false;

                    return true;
                }

                return false;
            }

            // Identity is a training's id or a header's exact range. SortedList pairs this with
            // compare to tell an update from a new row and to fold duplicates, so the same header
            // can be added once per training.
            @Override
            public boolean areItemsTheSame(Object item1, Object item2) {

                if (item1 instanceof DbTraining && item2 instanceof DbTraining) {
                    DbTraining t1 = (DbTraining)item1;
                    DbTraining t2 = (DbTraining)item2;

                    if (t1.mId != t2.mId) return false;

                    return true;
                }
                else if (item1 instanceof TrainingHeader && item2 instanceof TrainingHeader) {
                    TrainingHeader h1 = (TrainingHeader)item1;
                    TrainingHeader h2 = (TrainingHeader)item2;

                    if (h1.mGroupStart != h2.mGroupStart) return false;
                    else if (h1.mGroupEnd != h2.mGroupEnd) return false;

                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Builds group ranges from local midnight in the default time zone, newest first;
     * getTrainingHeader relies on that order.
     */
    private static ArrayList<TrainingHeader> createHeaders() {

        ArrayList<TrainingHeader> headers = new ArrayList<>();

        final long now = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Weeks start on Monday whatever the locale, and this decides where set(DAY_OF_WEEK) below
        // lands.
        cal.setFirstDayOfWeek(Calendar.MONDAY);

        final int thisYear = cal.get(Calendar.YEAR);

        long today = cal.getTimeInMillis();

        // The neighbouring midnights come from the calendar, so a day may be longer or shorter
        // than 86,400,000 ms.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long tomorrow = cal.getTimeInMillis();
        headers.add(new TrainingListAdapter.TrainingHeader("In the future", tomorrow, Long.MAX_VALUE));

        headers.add(new TrainingListAdapter.TrainingHeader("Today", today, tomorrow));

        // Two days back from tomorrow is yesterday's midnight; cal is then put back on today for
        // the week steps.
        cal.add(Calendar.DAY_OF_MONTH, -2);
        long yesterday = cal.getTimeInMillis();
        cal.setTimeInMillis(today);
        headers.add(new TrainingListAdapter.TrainingHeader("Yesterday", yesterday, today));

        // On a Wednesday this moves back to Monday's midnight, so 'This week' spans Monday up to
        // yesterday, Tuesday. On a Monday the range is empty, and on a Tuesday it is the single
        // instant that 'Yesterday', checked earlier, already covers.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        long thisWeek = cal.getTimeInMillis();
        headers.add(new TrainingListAdapter.TrainingHeader("This week", thisWeek, yesterday));

        cal.add(Calendar.DAY_OF_MONTH, -7);
        long lastWeek = cal.getTimeInMillis();
        // Seven days before this week's start. min keeps the end from passing yesterday, which
        // matters on a Monday, when thisWeek is today.
        headers.add(new TrainingListAdapter.TrainingHeader("Last week", lastWeek, Math.min(thisWeek, yesterday)));

        cal.setTimeInMillis(today);
        // If the 1st of the month comes after lastWeek, this range is empty, and those days fall
        // under 'Last week' or a newer group.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        long thisMonth = cal.getTimeInMillis();
        headers.add(new TrainingListAdapter.TrainingHeader("Earlier this month", thisMonth, lastWeek));

        long prevMonth = Math.min(thisMonth, lastWeek);
        // Five years of month headers, each ending where the newer one starts; the newest ends
        // no later than last week's start. The year is appended to the month name only outside
        // the current year.
        for (int i=0 ; i<60 ; i++) {
            // cal sits on the 1st of a month, so each step moves to the 1st of the month before.
            cal.add(Calendar.MONTH, -1);
            long month = cal.getTimeInMillis();
            int year = cal.get(Calendar.YEAR);
            if (year == thisYear) {
                headers.add(new TrainingListAdapter.TrainingHeader(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()), month, prevMonth));
            }
            else {
                headers.add(new TrainingListAdapter.TrainingHeader(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + year, month, prevMonth));
            }
            prevMonth = month;
        }

        // Catches any start older than the oldest month header.
        headers.add(new TrainingListAdapter.TrainingHeader("In the past", Long.MIN_VALUE, prevMonth));

        return headers;
    }

    /**
     * Scans the headers in order and returns the first range that holds startedAt, counting both
     * ends as inside. A start exactly on a boundary therefore goes to the newer group; e.g. one at
     * today's midnight gets 'Today', not 'Yesterday'. Returns null if no range holds it.
     */
    public TrainingHeader getTrainingHeader(long startedAt) {

        for (TrainingHeader header : mHeaders) {
            if (header.mGroupStart <= startedAt && startedAt <= header.mGroupEnd) {
                return header;
            }
        }

        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates one of two layouts by view type; any other type throws.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.training_list_header, parent, false);
            return new ViewHolderHeader(view);
        }
        else if (viewType == TYPE_TRAINING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.training_list_cardview, parent, false);
            return new ViewHolderTraining(view);
        }
        else {
            throw new RuntimeException("Unknown viewType " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Picks the cast by holder class; RecyclerView hands back a holder made for this
        // position's view type, so the item has the matching kind.
        if (viewHolder instanceof ViewHolderHeader) {
            TrainingHeader header = (TrainingHeader)mList.get(position);
            ViewHolderHeader vh = (ViewHolderHeader) viewHolder;
            vh.bind(header);
        }
        else if (viewHolder instanceof ViewHolderTraining) {
            DbTraining training = (DbTraining)mList.get(position);
            ViewHolderTraining vh = (ViewHolderTraining) viewHolder;
            vh.bind(training);
        }
    }

    @Override
    public int getItemViewType(int position) {

        Object obj = mList.get(position);
        if (obj instanceof TrainingHeader) {
            return TYPE_HEADER;
        }
        else if (obj instanceof DbTraining) {
            return TYPE_TRAINING;
        }
        return TYPE_UNKNOWN;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * View holders
     */

    public static class ViewHolderHeader extends RecyclerView.ViewHolder {

        public final TextView mTitleTextView;

        public ViewHolderHeader(View view) {

            super(view);

            mTitleTextView = (TextView) view.findViewById(R.id.title);
        }

        public void bind(TrainingHeader header) {

            mTitleTextView.setText(header.mTitle);
        }
    }

    /**
     * Not static, so it can reach mActivity for strings, the image loader and navigation.
     */
    public class ViewHolderTraining extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView mTitleTextView;
        public final TextView mStartedAtTextView;
        public final TextView mDurationTextView;
        public final TextView mElevationGainTextView;
        public final TextView mDistanceTextView;
        public final NetworkImageView mStaticMapView;
        /**
         * Set on every bind, so a tap on a recycled row opens the training that row now shows.
         */
        public long mTrainingId;

        public ViewHolderTraining(View view) {

            super(view);

            mTitleTextView = (TextView) view.findViewById(R.id.title);
            mStartedAtTextView = (TextView) view.findViewById(R.id.startedAt);
            mDurationTextView = (TextView) view.findViewById(R.id.duration);
            mElevationGainTextView = (TextView) view.findViewById(R.id.elevationGain);
            mDistanceTextView = (TextView) view.findViewById(R.id.distance);
            mStaticMapView = (NetworkImageView) view.findViewById(R.id.staticMap);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            mActivity.showTrainingFragment(mTrainingId);
        }

        public void bind(DbTraining training) {

            // Date and time in the default locale's format.
            DateFormat df = DateFormat.getDateTimeInstance();
            String startedAt = df.format(new Date(training.mStartedAt));

            mTrainingId = training.mId;

            // An empty or null title shows the not-available text instead.
            if (!TextUtils.isEmpty(training.mTitle)) mTitleTextView.setText(training.mTitle);
            else mTitleTextView.setText(R.string.not_available);

            mStartedAtTextView.setText(startedAt);

            // Distance is scaled by 0.001 before formatting, e.g. 12345 gives 12.345; a null
            // distance shows the not-available text.
            if (training.mDistance != null) mDistanceTextView.setText(mActivity.getString(R.string.unit_distance, 0.001 * training.mDistance));
            else mDistanceTextView.setText(R.string.not_available);

            // Duration is scaled by 0.001 before TimeHelper formats it, e.g. 5400000 gives 5400.0;
            // null shows the not-available text.
            Long duration = training.getDuration();
            if (duration != null) mDurationTextView.setText(TimeHelper.durationToString(0.001 * duration));
            else mDurationTextView.setText(R.string.not_available);

            if (training.mElevationGain != null) mElevationGainTextView.setText(mActivity.getString(R.string.unit_elevation, training.mElevationGain));
            else mElevationGainTextView.setText(R.string.not_available);

            boolean hasTrack = TrainingHelper.hasTrack(training);

            // Rows without a track hide the map and pass a null URL, so a recycled row does not
            // keep the previous training's image.
            mStaticMapView.setVisibility(hasTrack? View.VISIBLE : View.GONE);
            mStaticMapView.setImageUrl(hasTrack? TrainingHelper.createTrainingMapUrl(training.mPolyline, 640, 480, 1, mActivity.isDarkMode()) : null, mActivity.mImageLoader);
        }
    }

    /**
     * Headers
     */

    static class TrainingHeader {

        public String mTitle;
        /**
         * Range bounds in epoch milliseconds. getTrainingHeader counts both ends as inside, and
         * the end alone is the sort key.
         */
        public long mGroupStart;
        public long mGroupEnd;

        TrainingHeader(String title, long start, long end) {

            mTitle = title;
            mGroupStart = start;
            mGroupEnd = end;
        }
    }
}

/*
 * Binds a list of dashboard records to RecyclerView rows, one card per record showing its name.
 * onCreateViewHolder inflates a card, and onBindViewHolder copies a record's id and name into it.
 * Tapping a row asks the activity to open the dashboard whose id was last bound to that holder.
 * The list is kept by reference, so the caller owns its contents and order.
 */
package no.fenvavex.android.bikecomputer.ui.dashboardList;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbDashboard;

public class DashboardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_UNKNOWN = -1;
    private static final int TYPE_DASHBOARD = 0;

    private final MainActivity mActivity;
    /**
     * This is the list object the caller passed in; the row count and row contents are read from
     * it by position.
     */
    private final ArrayList<DbDashboard> mDashboardList;

    /* Constructor */
    public DashboardListAdapter(final MainActivity activity, ArrayList<DbDashboard> dashboards) {
        mActivity = activity;
        mDashboardList = dashboards;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // create a new view
        switch(viewType) {
            case TYPE_DASHBOARD: {
                // attachToRoot is false because RecyclerView adds the row view itself; the parent
                // is still passed so the card's layout params are resolved against it.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dashboard_list_cardview, parent, false);
                return new ViewHolderDashboard(view);
            }
            default: {
                throw new RuntimeException("Unknown viewType " + viewType);
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if(viewHolder instanceof ViewHolderDashboard) {
            final ViewHolderDashboard vh = (ViewHolderDashboard)viewHolder;
            vh.bind(mDashboardList.get(position));
        }
    }

    /**
     * Every row is a dashboard card, so the default branch of onCreateViewHolder is never reached
     * from this adapter.
     */
    @Override public int getItemViewType(int position) {
        return TYPE_DASHBOARD;
    }

    @Override
    public int getItemCount() {
        return mDashboardList.size();
    }

    public class ViewHolderDashboard extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView mNameTextView;
        /**
         * Holders are recycled across positions, so this is refreshed on every bind; the click
         * listener, set once in the constructor, reads it at tap time and so opens the dashboard
         * currently shown in the row.
         */
        public long mDashboardId;

        public ViewHolderDashboard(View view) {
            super(view);
            mNameTextView = (TextView)view.findViewById(R.id.name);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            mActivity.showDashboardFragment(mDashboardId);
        }

        public void bind(final DbDashboard dashboard) {
            mDashboardId = dashboard.mId;
            mNameTextView.setText(dashboard.mName);
        }
    }

}

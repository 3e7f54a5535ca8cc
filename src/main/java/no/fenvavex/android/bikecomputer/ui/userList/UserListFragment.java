/*
 * Builds the user list screen: it loads every user from the activity's database repository into a
 * UserListAdapter. A floating button opens the edit screen with id 0. As a cache listener, it
 * updates the adapter's sorted list when rows of the User table change.
 */
package no.fenvavex.android.bikecomputer.ui.userList;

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
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;
import no.fenvavex.android.bikecomputer.ui.userEdit.EditUserFragment;

public class UserListFragment extends BaseFragment implements
        DatabaseRepository.CacheListener {
    public final static String NAME = UserListFragment.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private UserListAdapter mAdapter;
    private FloatingActionButton mFloatingActionButton;

    public static UserListFragment newInstance() {
        UserListFragment fragment = new UserListFragment();
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        // The RecyclerView's own size does not depend on how many users it holds, which spares a
        // full relayout on each change.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);

        DatabaseRepository db = mActivity.mDatabaseRepository;
        ArrayList<DbUser> users = db.getUsers();
        DbUser.orderByName(users);
        mAdapter = new UserListAdapter(mActivity);
        // The sorted list places each user by its own comparator and notifies the adapter, which
        // is then attached to the view.
        mAdapter.mList.addAll(users);
        mRecyclerView.setAdapter(mAdapter);

        mFloatingActionButton = (FloatingActionButton)view.findViewById(R.id.fab);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                newUser();
            }
        });

      return view;
    }

    @Override public void onResume() {
        super.onResume();
        // Set on every resume, so the title comes back when the user returns with Back from a
        // screen opened here.
        mActivity.setTitle(R.string.fragment_userList_title);
    }

    @Override public void onPause() {
        super.onPause();
    }

    /**
     * Opens the edit screen with id 0 and adds it to the back stack, so Back returns to this list.
     */
    private void newUser() {
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, EditUserFragment.newInstance(0L), EditUserFragment.NAME)
                .addToBackStack(null)
                .commit();
    }

    @Override public void onCacheInvalidation(String tableName, int op, long id) {
        // Changes to other tables are ignored.
        if (tableName.equals("User")) {
            // 1 and 2 are inserts and updates; anything else removes the user
            if (op == 1 ||
                    op == 2) {
                // The user is read back from the repository and handed to the sorted list. The
                // list places it by name, and if an item with the same id already sits at that
                // position, it replaces that item instead of adding a second row.
                DbUser user = mActivity.mDatabaseRepository.getUser(id);
                mAdapter.mList.add(user);
            } else {
                // Removal needs only a key object: this stub carries just the id, the one field
                // areItemsTheSame compares.
                DbUser gear = new DbUser();
                gear.mId = id;
                mAdapter.mList.remove(gear);
            }
        }
    }
}

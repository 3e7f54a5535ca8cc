/*
 * Adapts a list of database users to rows of the select_user_item layout for a list or spinner of
 * users, showing each user's portrait and name. It relies on the MainActivity passed in for its
 * shared portrait cache, so portraits are looked up per row rather than held by the adapter.
 */
package no.fenvavex.android.bikecomputer.ui.user;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbUser;

public class UserArrayAdapter extends ArrayAdapter<DbUser> {
    private final MainActivity mActivity;

    public UserArrayAdapter(MainActivity activity, ArrayList<DbUser> users) {
        // Passing R.id.name lets the base ArrayAdapter inflate or reuse the row and find the text
        // view; the base class fills that view from the item's toString(), which getView then
        // overwrites.
        super(activity, R.layout.select_user_item, R.id.name, users);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DbUser user = getItem(position);

        // The base call handles view recycling, so convertView is reused when given and a new row
        // is inflated only otherwise.
        View view = super.getView(position, convertView, parent);
        ImageView ivPortrait = view.findViewById(R.id.portrait);
        TextView tvName = view.findViewById(R.id.name);

        // The portrait is fetched by user id from the activity's cache each time a row is shown.
        ivPortrait.setImageBitmap(mActivity.mUserPortraitCache.getPortrait(user.mId));
        tvName.setText(user.mName);

        return view;
    }
}

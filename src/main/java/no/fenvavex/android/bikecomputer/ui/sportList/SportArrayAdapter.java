package no.fenvavex.android.bikecomputer.ui.sportList;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.SportHelper;

/**
 * Lists sport ids with picture and name. An optional "any" entry, id 0, goes at the top, and the
 * adapter inserts it into the caller's list.
 */
public class SportArrayAdapter extends ArrayAdapter<Integer> {

    private final MainActivity mActivity;

    public SportArrayAdapter(MainActivity activity, ArrayList<Integer> sportIds, boolean allowAny) {
        super(activity, R.layout.select_sport_item, R.id.name, sportIds);
        mActivity = activity;
        if (allowAny) {
            super.insert(0, 0);
        }
    }

    @Override
    public View getView(int position, View cell, ViewGroup parent) {
        // The base class fills R.id.name from toString(), so the name is set again below.
        cell = super.getView(position, cell, parent);
        ImageView ivImage = cell.findViewById(R.id.image);
        TextView tvName = cell.findViewById(R.id.name);
        int sport = getItem(position);
        if (sport == 0) {
            ivImage.setImageDrawable(null);
            tvName.setText(R.string.sport_any);
        } else {
            ivImage.setImageResource(SportHelper.resolveSportImageResource(sport));
            tvName.setText(SportHelper.resolveSport(mActivity, sport));
        }
        return cell;
    }
}

/*
 * Adapts a list of gear records into selection rows that show each gear's cached portrait and
 * name. The constructor can put placeholder entries for "any" and "none" at the top of the list.
 * Each placeholder has id 0 and a name taken from string resources. getView reuses the base row,
 * which holds the name view, and fills in the portrait and name for the item at that position.
 */
package no.fenvavex.android.bikecomputer.ui.gear;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbGear;

public class GearArrayAdapter extends ArrayAdapter<DbGear> {

    private final MainActivity mActivity;

    public GearArrayAdapter(MainActivity activity, ArrayList<DbGear> gears, boolean allowAny, boolean allowNone) {
        super(activity, R.layout.select_gear_item, R.id.name, gears);
        mActivity = activity;
        // Both placeholders are inserted at index 0, so "none" is added second and lands first;
        // with both flags set the list starts none, any, then the real gear.
        if (allowAny) {
            super.insert(createAnyGear(), 0);
        }
        if (allowNone) {
            super.insert(createNoneGear(), 0);
        }
    }

    @Override
    public View getView(int position, View cell, ViewGroup parent) {
        cell = super.getView(position, cell, parent);
        ImageView ivPortrait = cell.findViewById(R.id.portrait);
        TextView tvName = cell.findViewById(R.id.name);
        DbGear gear = getItem(position);
        // Placeholders reach this lookup with id 0 and whatever type their DbGear constructor gave
        // them.
        Bitmap portrait = mActivity.mGearPortraitCache.getPortrait(gear.mId, gear.mType);
        ivPortrait.setImageBitmap(portrait);
        tvName.setText(gear.mName);
        return cell;
    }

    private DbGear createAnyGear() {
        DbGear gear = new DbGear(0);
        gear.mId = 0;
        gear.mName = mActivity.getString(R.string.gear_any);
        return gear;
    }

    private DbGear createNoneGear() {
        DbGear gear = new DbGear(0);
        gear.mId = 0;
        gear.mName = mActivity.getString(R.string.gear_none);
        return gear;
    }

}

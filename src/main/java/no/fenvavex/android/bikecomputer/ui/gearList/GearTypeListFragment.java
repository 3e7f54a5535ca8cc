/*
 * Shows two gear categories as cards. Tapping one asks the activity for the gear list of that
 * type: 1 for the bikes card, 2 for the shoes card.
 */
package no.fenvavex.android.bikecomputer.ui.gearList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

public class GearTypeListFragment extends BaseFragment {
    public static final String NAME = GearTypeListFragment.class.getSimpleName();

    private CardView mBikesCard;
    private CardView mShoesCard;

    /**
     * Takes no arguments, so no bundle is attached.
     */
    public static GearTypeListFragment newInstance() {
        GearTypeListFragment fragment = new GearTypeListFragment();
        return fragment;
    }

    public GearTypeListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_gear_types, container, false);

        mBikesCard = (CardView)view.findViewById(R.id.card_bikes);
        mShoesCard = (CardView)view.findViewById(R.id.card_shoes);

        mBikesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number passed here is the gear type the activity's list is shown for.
                mActivity.showGearListFragment(1);
            }
        });

        mShoesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.showGearListFragment(2);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, so the title is restored when returning from a gear list.
        mActivity.setTitle(R.string.fragment_gearTypeList_title);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}

/*
 * Builds a column of tappable cards, one per selectable sport profile, inside the fragment_sports
 * layout. Tapping a card stores that profile's id as the current sport on the hosting activity and
 * then switches to the welcome screen. The cards are built again each time the view is created,
 * and the screen title is set on each resume.
 */
package no.fenvavex.android.bikecomputer.ui.sportList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.SportProfile;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

public class SportListFragment extends BaseFragment {

    public static final String NAME = SportListFragment.class.getSimpleName();

    public static SportListFragment newInstance() {
        SportListFragment fragment = new SportListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        MyLog.d("SportListFragment.onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_sports, container, false);

        LinearLayout sportList = (LinearLayout)view.findViewById(R.id.sportList);

        for (final SportProfile profile : SportProfile.selectable()) {
            // The card is inflated with sportList as its parent but not attached, so it gets
            // LinearLayout layout params; addView below attaches it.
            final View card = inflater.inflate(R.layout.sport_list_card, sportList, false);

            TextView name = (TextView)card.findViewById(R.id.sportName);
            name.setText(profile.mNameId);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile is captured by the final loop variable, so each card's listener
                    // keeps its own profile, not the last one in the loop.
                    mActivity.setCurrentSport(profile.mId);
                    mActivity.showWelcomeFragment();
                }
            });
            sportList.addView(card);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set here rather than in onCreateView, so it is applied again whenever the
        // fragment becomes visible.
        mActivity.setTitle(R.string.fragment_sports_title);
    }
}

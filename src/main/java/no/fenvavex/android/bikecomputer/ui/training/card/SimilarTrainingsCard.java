/*
 * Lists other trainings related to the given one in a vertical RecyclerView. bind gets candidates
 * from TrainingHelper and filters them with type 0. It sorts them newest first and either hides
 * the card when none remain or installs a fresh adapter over the list.
 */
package no.fenvavex.android.bikecomputer.ui.training.card;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.TrainingHelper;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.ui.trainingList.TrainingMiniListAdapter;

public class SimilarTrainingsCard extends TrainingCard {

    private final MainActivity mActivity;
    private final RecyclerView mRecyclerView;
    private final RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;

    public SimilarTrainingsCard(MainActivity activity, CardView cardView) {
        super(cardView);
        mActivity = activity;
        mRecyclerView = (RecyclerView) cardView.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    public void bind(DbTraining training) {
        ArrayList<DbTraining> similarTrainings = TrainingHelper.similarTrainings(mActivity.mDatabaseRepository, training);
        // Filtering comes before sorting, so only the kept trainings are ordered by start time,
        // newest first.
        similarTrainings = DbTraining.filterByType(similarTrainings, 0);
        DbTraining.orderByStartedAtDesc(similarTrainings);
        if (similarTrainings.size() == 0) {
            setVisibility(false);
            return;
        }
        // A new adapter is built on each bind rather than updating the old one.
        mAdapter = new TrainingMiniListAdapter(mActivity, similarTrainings);
        mRecyclerView.setAdapter(mAdapter);
    }
}

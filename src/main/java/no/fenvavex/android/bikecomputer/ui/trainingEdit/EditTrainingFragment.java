/*
 * Lets the user edit the title and description of a stored training. newInstance puts the training
 * id in the argument bundle and onCreate reads it back. onCreateView loads the training and fills
 * both text fields. The save menu action reloads the record, writes the edited text, stores it,
 * syncs it when it is linked to a Strava activity, and then navigates back. onResume swaps the
 * drawer indicator for a back arrow, and onPause restores it.
 */
package no.fenvavex.android.bikecomputer.ui.trainingEdit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

public class EditTrainingFragment extends BaseFragment
{

  //////////////////////////////////////////////////
  // statics
  public static final String NAME = EditTrainingFragment.class.getSimpleName();
  /**
   * newInstance and onCreate use this same key, so changing it in one place breaks the other.
   */
  public static final String ARG_TRAINIG_ID = "trainingId";

  //////////////////////////////////////////////////
  // members
  private long mTrainingId;

  //////////////////////////////////////////////////
  // Ui
  EditText mTitleText;
  EditText mDescriptionText;

  /**
   * Use this factory method to create a new instance of this fragment using the
   * provided parameters.
   *
   * @param trainingId
   *          id of the training to edit.
   * @return A new instance of fragment EditTrainingFragment.
   */
  public static EditTrainingFragment newInstance(long trainingId)
  {
    // The id travels in the argument bundle rather than a constructor parameter, so it is still
    // available when Android recreates the fragment with its empty constructor.
    EditTrainingFragment fragment = new EditTrainingFragment();
    Bundle args = new Bundle();
    args.putLong(ARG_TRAINIG_ID, trainingId);
    fragment.setArguments(args);
    return fragment;
  }

  public EditTrainingFragment()
  {
    // Required empty public constructor
  }


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Without this call, onCreateOptionsMenu is never invoked and the save action never appears.
    setHasOptionsMenu(true);

    // This assumes the fragment came from newInstance. Otherwise getArguments returns null and
    // this line throws.
    mTrainingId = getArguments().getLong(ARG_TRAINIG_ID);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    MyLog.d(NAME + ".onCreateView");

    super.onCreateView(inflater, container, savedInstanceState);

    // Inflate the layout for this fragment
    View resultView = inflater.inflate(R.layout.fragment_training_edit, container, false);

    mTitleText = (EditText) resultView.findViewById(R.id.input_title);
    mDescriptionText = (EditText) resultView.findViewById(R.id.input_description);

    // The result is passed straight to bind, which dereferences it, so mTrainingId must refer to
    // an existing training.
    DbTraining training = mActivity.mDatabaseRepository.getTraining(mTrainingId);
    bind(training);
    MyLog.d(NAME + ".onCreateView(done)");
    return resultView;
  }

  private void bind(DbTraining training)
  {
    mTitleText.setText(training.mTitle);
    mDescriptionText.setText(training.mDescription);
  }

  private void save()
  {
    // The record is reloaded rather than cached, so only the title and description overwrite what
    // is currently stored.
    DbTraining training = mActivity.mDatabaseRepository.getTraining(mTrainingId);
    training.mTitle = mTitleText.getText().toString();
    training.mDescription = mDescriptionText.getText().toString();
    mActivity.mDatabaseRepository.saveTraining(training);

    // Only trainings already linked to a Strava activity are synced after saving.
    if (training.mStravaActivityId != null)
    {
      mActivity.mStravaClientReceiver.syncTrainingToStrava(mTrainingId);
    }

    // The keyboard is hidden before navigating back, so it does not stay open over the previous
    // screen.
    mActivity.hideKeyboard();
    mActivity.onBackPressed();
  }

  //////////////////////////////////////////////////
  // menu

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    inflater.inflate(R.menu.menu_edit_training, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    if (id == R.id.action_save)
    {
      save();
      return true;
    }

    // Returning false lets other handlers process items other than save.
    return false;
  }

  @Override
  public void onResume()
  {
    MyLog.d(NAME + ".onResume");
    super.onResume();
    mActivity.setTitle(R.string.fragment_trainingEdit_title);
    ActionBar actionBar = mActivity.getSupportActionBar();

    // With the drawer indicator off, the toolbar shows the up arrow, and the listener below routes
    // its clicks to the back action.
    mActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }
    mActivity.mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        mActivity.onBackPressed();

      }
    });
  }

  @Override
  public void onPause()
  {
    MyLog.d(NAME + ".onPause");
    ActionBar actionBar = mActivity.getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayShowHomeEnabled(false);
    }
    // Re-enabling the drawer indicator here undoes onResume, so the next screen gets the drawer
    // toggle back.
    mActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);

    super.onPause();
  }

  @Override
  public void onDestroy()
  {
    // This only defers to the base class and adds no teardown of its own.
    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // No extra state is written, so mTrainingId is recovered from the arguments in onCreate.
    super.onSaveInstanceState(outState);
  }

}

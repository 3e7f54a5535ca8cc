/*
 * Shows one stored training as a stack of cards (header, info, map, photos, charts, heart-rate
 * zones, similar trainings) inside a pull-to-refresh scroll view, and offers per-training actions
 * through the options menu. The training id comes from the fragment arguments, onCreateView builds
 * the card wrappers, and bind() reloads the training, its records and photos from the database
 * repository and pushes them into each card. While resumed, the fragment listens to repository
 * cache invalidations and Strava client results, and re-binds all or part of the screen when they
 * concern this training; onPause removes both listeners. Changes made through dialogs, such as
 * sport, gear or speed recalculation, are saved, re-bound, and for sport and gear also synced to
 * Strava when the training is linked there.
 */
package no.fenvavex.android.bikecomputer.ui.training;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.ghost.GhostDistanceSource;
import no.fenvavex.android.bikecomputer.helpers.SportHelper;
import no.fenvavex.android.bikecomputer.helpers.SportProfile;
import no.fenvavex.android.bikecomputer.helpers.TrainingHelper;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTable;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.sql.DbTrainingPhoto;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.strava.StravaListener;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;
import no.fenvavex.android.bikecomputer.ui.gear.GearArrayAdapter;
import no.fenvavex.android.bikecomputer.ui.sportList.SportArrayAdapter;
import no.fenvavex.android.bikecomputer.ui.training.card.CadenceCard;
import no.fenvavex.android.bikecomputer.ui.training.card.ElevationCard;
import no.fenvavex.android.bikecomputer.ui.training.card.HeaderCard;
import no.fenvavex.android.bikecomputer.ui.training.card.HeartRateCard;
import no.fenvavex.android.bikecomputer.ui.training.card.HeartRateZonesCard;
import no.fenvavex.android.bikecomputer.ui.training.card.InfoCard;
import no.fenvavex.android.bikecomputer.ui.training.card.PhotosCard;
import no.fenvavex.android.bikecomputer.ui.training.card.PowerCard;
import no.fenvavex.android.bikecomputer.ui.training.card.RunningCadenceCard;
import no.fenvavex.android.bikecomputer.ui.training.card.SimilarTrainingsCard;
import no.fenvavex.android.bikecomputer.ui.training.card.SpeedCard;
import no.fenvavex.android.bikecomputer.ui.training.card.SpeedGradeCard;
import no.fenvavex.android.bikecomputer.ui.training.card.StaticMapCard;

public class TrainingFragment extends BaseFragment implements StravaListener, SwipeRefreshLayout.OnRefreshListener, DatabaseRepository.CacheListener {

	/**
	 * Used here as the prefix of lifecycle log messages.
	 */
	public static final String NAME = TrainingFragment.class.getSimpleName();
	/**
	 * Bundle key under which newInstance stores the id and onCreate reads it back.
	 */
	private static final String ARG_TRAINING_ID = "trainingId";

	/**
	 * Passing the id through fragment arguments lets it survive the framework recreating the
	 * fragment, because arguments are restored with it.
	 */
	public static TrainingFragment newInstance(long trainingId) {
		TrainingFragment fragment = new TrainingFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_TRAINING_ID, trainingId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Set once in onCreate; it is the key for every repository and Strava call, and the filter
	 * applied to all listener callbacks.
	 */
	private long mTrainingId;
	private ScrollView mScrollView;
	/**
	 * This is the layout's root view; a pull gesture triggers a Strava sync, and bind() enables
	 * the gesture only for trainings linked to Strava.
	 */
	private SwipeRefreshLayout mSwipeRefreshLayout;

	private HeaderCard mHeaderCard;
	private InfoCard mInfoCard;
	private StaticMapCard mStaticMapCard;
	private PhotosCard mPhotosCard;
	private ElevationCard mElevationCard;
	private SpeedCard mSpeedCard;
	private HeartRateCard mHeartRateCard;
	private PowerCard mPowerCard;
	private CadenceCard mCadenceCard;
	private RunningCadenceCard mRunningCadenceCard;
	private SpeedGradeCard mSpeedGradeCard;
	private HeartRateZonesCard mHeartRateZonesCard;
	private SimilarTrainingsCard mSimilarTrainingsCard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.d(NAME+".onCreate");
		super.onCreate(savedInstanceState);
		// Assumes the fragment was created through newInstance; without arguments getArguments()
		// returns null and this line throws.
		mTrainingId = getArguments().getLong(ARG_TRAINING_ID);
		// Without this call onCreateOptionsMenu and onOptionsItemSelected would not be invoked for
		// this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.d(NAME+".onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		MyLog.d("inflater");
		View view = inflater.inflate(R.layout.fragment_training, container, false);

		mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
		// The cast requires the root element of fragment_training to be a SwipeRefreshLayout,
		// otherwise a ClassCastException is thrown here.
		mSwipeRefreshLayout = (SwipeRefreshLayout) view;
		mSwipeRefreshLayout.setOnRefreshListener(this);

		// init cards
		MyLog.d("new cards");
		// The cards are only attached to their views here; they receive no data until bind() runs
		// from onResume.
		mHeaderCard = new HeaderCard(mActivity, (CardView)view.findViewById(R.id.card_header));
		mInfoCard = new InfoCard(mActivity, (CardView)view.findViewById(R.id.card_info));
		mStaticMapCard = new StaticMapCard(mActivity, (CardView)view.findViewById(R.id.card_staticmap));
		mPhotosCard = new PhotosCard(mActivity, mSwipeRefreshLayout, (CardView)view.findViewById(R.id.card_photos));
		mElevationCard = new ElevationCard((CardView)view.findViewById(R.id.card_elevation));
		mSpeedCard = new SpeedCard((CardView)view.findViewById(R.id.card_speed));
		mPowerCard = new PowerCard((CardView)view.findViewById(R.id.card_power));
		mHeartRateCard = new HeartRateCard((CardView)view.findViewById(R.id.card_heartrate));
		mCadenceCard = new CadenceCard((CardView)view.findViewById(R.id.card_cadence));
		mRunningCadenceCard = new RunningCadenceCard((CardView)view.findViewById(R.id.card_runningcadence));
		mHeartRateZonesCard = new HeartRateZonesCard((CardView)view.findViewById(R.id.card_heartratezones));
		mSpeedGradeCard = new SpeedGradeCard((CardView)view.findViewById(R.id.card_speedgrade));
		mSimilarTrainingsCard = new SimilarTrainingsCard(mActivity, (CardView)view.findViewById(R.id.card_similartrainings));

		// Replaces the whole container with the map screen and adds it to the back stack, so Back
		// returns to this fragment.
		mStaticMapCard.mCardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container, TrainingMapFragment.newInstance(mTrainingId), TrainingMapFragment.NAME)
						.addToBackStack(null)
						.commit();
			}
		});

		// The elevation card opens the analysis screen for the same training, using the same
		// back-stack behaviour as the map card.
		mElevationCard.mCardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container, TrainingAnalysisFragment.newInstance(mTrainingId), TrainingAnalysisFragment.NAME)
						.addToBackStack(null)
						.commit();
			}
		});

		// Only a recreated fragment has saved state; a first launch keeps the default scroll
		// position.
		if(savedInstanceState != null) {
			loadInstanceState(savedInstanceState);
		}

		MyLog.d(NAME+".onCreateView(done)");
		return view;
	}

	/**
	 * Re-reads everything from the repository on each call, so any caller can use it to refresh
	 * the screen after a change. It assumes getTraining returns a row for mTrainingId, since the
	 * fields of training are read without a null check. Both click listeners are attached again on
	 * each call, replacing the previous ones.
	 */
	private void bind() {
		MyLog.d("binding views");
		DatabaseRepository db = mActivity.mDatabaseRepository;
		DbTraining training = db.getTraining(mTrainingId);

		// Remains null for trainings without a user, and HeartRateZonesCard.bind then receives
		// null.
		DbUser user = null;
		if(training.mUserId != null) {
			user = db.getUser(training.mUserId);
		}

		mHeaderCard.bind(training);

		// Durations are logged in seconds: for example 1500 ms becomes 1500 * 0.001 = 1.5.
		long t0 = System.currentTimeMillis();
		ArrayList<DbRecord> records = db.loadTrainingRecords(mTrainingId);
		long t1 = System.currentTimeMillis();
		MyLog.i("Loading "+records.size()+" training records: "+((t1 - t0) * 0.001));

		ArrayList<DbTrainingPhoto> trainingPhotos = db.loadTrainingPhotos(mTrainingId);

		mInfoCard.bind(training, records);
		mStaticMapCard.bind(training);
		mPhotosCard.bind(trainingPhotos);

		// The interval logged on the next line spans loading the photos and binding the info, map
		// and photos cards, not only the map card.
		long t2 = System.currentTimeMillis();
		MyLog.i("Bind records to MapCard: "+((t2 - t1) * 0.001));
		mElevationCard.bind(training, records);
		long t3 = System.currentTimeMillis();
		MyLog.i("Bind records to ElevationCard: "+((t3 - t2) * 0.001));
		mHeartRateCard.bind(training, records);
		long t4 = System.currentTimeMillis();
		MyLog.i("Bind records to HeartRateCard: "+((t4 - t3) * 0.001));
		mSpeedCard.bind(training, records);
		long t5 = System.currentTimeMillis();
		MyLog.i("Bind records to SpeedCard: "+((t5 - t4) * 0.001));
		mPowerCard.bind(training, records);
		long t6 = System.currentTimeMillis();
		MyLog.i("Bind records to PowerCard: "+((t6 - t5) * 0.001));
		mCadenceCard.bind(training, records);
		long t7 = System.currentTimeMillis();
		MyLog.i("Bind records to CadenceCard: "+((t7 - t6) * 0.001));
		mRunningCadenceCard.bind(training, records);
		long t8 = System.currentTimeMillis();
		MyLog.i("Bind records to RunningCadenceCard: "+((t8 - t7) * 0.001));
		mHeartRateZonesCard.bind(user, records);
		long t9 = System.currentTimeMillis();
		MyLog.i("Bind records to HeartRateZones: "+((t9 - t8) * 0.001));
		mSpeedGradeCard.bind(records);
		long t10 = System.currentTimeMillis();
		MyLog.i("Bind records to SpeedGrade: "+((t10 - t9) * 0.001));
		mSimilarTrainingsCard.bind(training);
		long t11 = System.currentTimeMillis();
		MyLog.i("Bind training to SimilarTrainings: "+((t11 - t10) * 0.001));

		mInfoCard.mSportTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The sport picker lists all sports from SportHelper.
				final SportArrayAdapter adapter = new SportArrayAdapter(mActivity, SportHelper.getAllSports(), false);

				// dialog
				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.select_sport)
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								int sport = adapter.getItem(item);

								// Fetches the current row instead of reusing the one captured by
								// bind(), so the save starts from the latest stored values.
								DbTraining training = mActivity.mDatabaseRepository.getTraining(mTrainingId);
								training.mSport = sport;
								mActivity.mDatabaseRepository.saveTraining(training);
								// Re-binding refreshes every card with the new sport, and also
								// captures the new sport for the gear picker below.
								bind();

								// Only trainings already linked to a Strava activity are pushed;
								// unlinked ones change locally only.
								if (training.mStravaActivityId != null) {
									mActivity.mStravaClientReceiver.syncTrainingToStrava(mTrainingId);
								}
							}
						})
						.show();
			}
		});
		// Captured at bind time for the gear dialog; because changing the sport calls bind(), the
		// gear filter follows the new sport.
		final int sport = training.mSport;

		mInfoCard.mGearNameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ArrayList<DbGear> gears = mActivity.mDatabaseRepository.getGears();
				int gearType = SportHelper.convertSportToGearType(sport);
				// A gear type of 0 means no filtering, so every gear is offered; otherwise only
				// gear of the sport's type is listed, sorted by name.
				if(gearType != 0) {
					gears = DbGear.filterByType(gears, gearType);
				}
				DbGear.orderByName(gears);

				final GearArrayAdapter adapter = new GearArrayAdapter(mActivity, gears, false, true);

				// dialog
				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.select_gear)
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								DbGear gear = adapter.getItem(item);
								DbTraining training = mActivity.mDatabaseRepository.getTraining(mTrainingId);

								// An entry whose id is 0 is stored as null, so choosing it clears
								// the gear from the training instead of saving id 0.
								training.mGearId = gear.mId == 0L ? null : gear.mId;
								mActivity.mDatabaseRepository.saveTraining(training);
								bind();

								if (training.mStravaActivityId != null) {
									mActivity.mStravaClientReceiver.syncTrainingToStrava(mTrainingId);
								}

							}
						})
						.show();
			}
		});

		// Pull to refresh is only useful when a Strava activity exists to sync from.
		mSwipeRefreshLayout.setEnabled(training.mStravaActivityId != null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_training, menu);

		// Visibility and enabled states are computed from the stored training each time the menu
		// is built; onStravaSuccess calls invalidateOptionsMenu so they follow changes.
		DatabaseRepository db = mActivity.mDatabaseRepository;
		DbTraining training = db.getTraining(mTrainingId);

		MenuItem menuItem = menu.findItem(R.id.action_uploadToStrava);
		// Upload is shown only for type 0 trainings and is disabled once a Strava id is set, so a
		// training cannot be uploaded twice from here.
		menuItem.setVisible(training.mType == 0);
		menuItem.setEnabled(training.mStravaActivityId == null);

		menuItem = menu.findItem(R.id.action_recalculateSpeed);
		// Speed recalculation is offered only for type 1 trainings.
		menuItem.setVisible(training.mType == 1);

		menuItem = menu.findItem(R.id.action_mergeTrainings);
		menuItem.setVisible(training.mType == 0);

		menuItem = menu.findItem(R.id.action_useAsGhost);
		// Type 1 trainings count as having records; other types only when TrainingHelper reports a
		// track. Whether the item shows is decided by canRace, together with whether the currently
		// selected sport profile uses GPS.
		boolean hasRecords = training.mType == 1 || TrainingHelper.hasTrack(training);
		menuItem.setVisible(GhostDistanceSource.canRace(hasRecords, SportProfile.of(mActivity.mCurrentSport).mUsesGps));

		menuItem = menu.findItem(R.id.action_delete);
		// Delete stays visible but is disabled while the training is linked to Strava.
		menuItem.setEnabled(training.mStravaActivityId == null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true; returning false lets other menu handlers process the
		// item.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_useAsGhost) {
			useAsGhost();
			return true;
		}

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_recalculateSpeed) {
			recalculateSpeed();
			return true;
		}

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_guessTrainingTitle) {
			guessTrainingTitle();
			return true;
		}

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_mergeTrainings) {
			mergeTrainings();
			return true;
		}

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_exportFitFile) {
			exportFitFile();
			return true;
		}

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_uploadToStrava) {
			uploadToStrava();
			return true;
		}

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_delete) {
			deleteTraining();
			return true;
		}

		return false;
	}

	/**
	 * Listeners are registered here and removed in onPause, so callbacks only arrive while the
	 * fragment is in the foreground.
	 */
	public void onResume(){
		MyLog.d(NAME+".onResume");
		super.onResume();

		mActivity.setTitle(R.string.fragment_training_title);

		mActivity.mDatabaseRepository.addCacheListener(this);
		mActivity.mStravaClientReceiver.addStravaListener(this);

		DbTraining training = mActivity.mDatabaseRepository.getTraining(mTrainingId);
		// Syncs from Strava when the training is linked and streams were never fetched, or the
		// last update is missing or older than 10 * 60 * 1000 = 600000 ms. For example, an update
		// 11 minutes ago triggers a sync, while one 5 minutes ago does not.
		if(training.mStravaActivityId != null && (training.mStravaStreamsAt == null || training.mStravaUpdatedAt == null || training.mStravaUpdatedAt < System.currentTimeMillis() - 10 * 60 * 1000)) {
			mActivity.mStravaClientReceiver.syncTrainingFromStrava(mTrainingId);
		}

		// Binding on each resume also refreshes the screen after returning from the map or
		// analysis fragments.
		bind();

		MyLog.d(NAME+".onResume(done)");
	}

	public void onPause() {
		// Mirrors the registrations in onResume in the reverse order.
		mActivity.mStravaClientReceiver.removeStravaListener(this);
		mActivity.mDatabaseRepository.removeCacheListener(this);
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored under the same key loadInstanceState reads, which falls back to 0 when the key is
		// missing.
		savedInstanceState.putInt("trainingFragment.scrollView.verticalScrollPosition", mScrollView.getVerticalScrollbarPosition());
	}

	private void loadInstanceState(Bundle savedInstanceState) {
		mScrollView.setVerticalScrollbarPosition(savedInstanceState.getInt("trainingFragment.scrollView.verticalScrollPosition", 0));
	}

	/**
	 * Offers merge partners of type 0 that started strictly within one day on either side of this
	 * training, excluding itself and the training being recorded. For example, a training started
	 * at 12:00 matches others started after 12:00 the previous day and before 12:00 the next day.
	 */
	private void mergeTrainings() {
		final DatabaseRepository db = mActivity.mDatabaseRepository;

		DbTraining training = db.getTraining(mTrainingId);

		final long minStartedAt = training.mStartedAt - DateUtils.DAY_IN_MILLIS;
		final long maxStartedAt = training.mStartedAt + DateUtils.DAY_IN_MILLIS;

		ArrayList<DbTraining> trainings = DbTraining.filterByCallback(db.getTrainings(), new DbTable.FilterCallback<DbTraining>() {
			@Override
			public boolean filter(DbTraining training) {
				return training.mType == 0
						&& training.mStartedAt > minStartedAt && training.mStartedAt < maxStartedAt
						&& training.mId != mTrainingId
						&& !mActivity.isCurrentTraining(training.mId);
			}
		});

		// With no candidates, only a toast is shown and no dialog opens.
		if(trainings.size() == 0) {
			mActivity.showToast(R.string.mergeTrainings_noTrainingsFound, Toast.LENGTH_LONG);
			return;
		}

		// Newest candidates are listed first.
		DbTraining.orderByStartedAtDesc(trainings);

		final TrainingArrayAdapter adapter = new TrainingArrayAdapter(mActivity, trainings);

		// dialog
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.select_training)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						DbTraining training = adapter.getItem(item);
						mergeTrainings2(mTrainingId, training.mId);
					}
				})
				.show();
	}

	/**
	 * The merge creates a new training. Showing the list and then the new training leaves the list
	 * underneath it, so Back leads to the list rather than to the deleted originals.
	 */
	private void mergeTrainings2(final long trainingId1, final long trainingId2) {
		long newTrainingId = TrainingHelper.mergeTrainings(mActivity, new long[]{trainingId1, trainingId2});

		mActivity.showTrainingListFragment();
		mActivity.showTrainingFragment(newTrainingId);


		// Both source trainings are deleted only on Yes; No keeps them next to the merged one.
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.mergeTrainings_deleteExisting_title)
				.setMessage(R.string.mergeTrainings_deleteExisting_description)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						mActivity.deleteTraining(trainingId1);
						mActivity.deleteTraining(trainingId2);
					}
				}).setNegativeButton(R.string.button_no, null).show();
	}

	private void recalculateSpeed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("What is your average speed at 0% grades?");

		final NumberPicker input = new NumberPicker(mActivity);
		// The picker's value is in km/h, limited to 1–60 and defaulting to 30.
		input.setMinValue(1);
		input.setMaxValue(60);
		input.setValue(30);
		builder.setView(input);

		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				int avgSpeed0 = input.getValue();
				// Converts km/h to m/s by dividing by 3.6, so picking 36 passes 10.0; bind() then
				// shows the recalculated values.
				TrainingHelper.recalculateSpeed(mActivity.mDatabaseRepository, mTrainingId, (double)avgSpeed0 / 3.6);
				bind();
			}
		}).setNegativeButton(R.string.button_cancel, null);
		builder.show();

	}

	private void guessTrainingTitle() {
		mActivity.guessTrainingTitle(mTrainingId);
	}

	private void useAsGhost() {
		// Opens the start-training screen with this training's id.
		mActivity.showStartTrainingFragment(mTrainingId);
	}

	private void uploadToStrava() {
		// When permission is already granted the call returns true and the upload starts at once;
		// otherwise onGranted starts it later, and a denial does nothing.
		boolean permissionGranted = mActivity.verifyStoragePermissions(new MainActivity.VerifyPermissionCallback() {
			@Override
			public void onGranted() {
				uploadToStrava2();
			}

			@Override
			public void onDenied() {

			}
		});
		if(permissionGranted) {
			uploadToStrava2();
		}
	}

	private void uploadToStrava2() {
		// Both Strava icons are hidden and the progress bar is shown before the upload is
		// requested; onStravaError rebinds the header for command 20.
		mHeaderCard.mStravaIconImageView.setVisibility(View.GONE);
		mHeaderCard.mStravaGreyImageView.setVisibility(View.GONE);
		mHeaderCard.mStravaProgressBar.setVisibility(View.VISIBLE);

		mActivity.mStravaClientReceiver.uploadTrainingToStrava(mTrainingId);
	}

	private void exportFitFile() {
		boolean permissionGranted = mActivity.verifyStoragePermissions(new MainActivity.VerifyPermissionCallback() {
			@Override
			public void onGranted() {
				exportFitFile2();
			}

			@Override
			public void onDenied() {

			}
		});
		// Uses the same permission pattern as uploadToStrava: export starts immediately or from
		// onGranted.
		if(permissionGranted) {
			exportFitFile2();
		}
	}

	private void exportFitFile2() {
		mActivity.exportFitFile(mTrainingId);
		// The toast is shown right after the export is requested.
		mActivity.showToast(R.string.CreatingFitFile, Toast.LENGTH_LONG);
	}

	private void deleteTraining() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.deleteTrainingDialogTitle);
		builder.setMessage(R.string.deleteTrainingDialogMessage);
		// Deletion happens only after confirmation, and the screen then returns to the training
		// list, since this training no longer exists.
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mActivity.deleteTraining(mTrainingId);
				mActivity.showTrainingListFragment();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	@Override
	public void onStravaError(int command, long id, String error) {
		// Errors for other trainings are ignored.
		if(mTrainingId == id) {
			if(command == 23) {
				// Command 23 ends the pull-to-refresh spinner.
				mSwipeRefreshLayout.setRefreshing(false);
			}
			if(command == 20) {
				// For command 20 the header is rebound from the stored training.
				DbTraining training = mActivity.mDatabaseRepository.getTraining(mTrainingId);
				mHeaderCard.bind(training);
			}
		}
	}

	@Override
	public void onStravaSuccess(int command, long id, String message) {
		// Results for other trainings are ignored.
		if(mTrainingId == id) {
			if(command == 23) {
				// Command 23 stops the spinner and command 20 starts it.
				mSwipeRefreshLayout.setRefreshing(false);
			}
			else if(command == 20) {
				mSwipeRefreshLayout.setRefreshing(true);
			}
			else if(command == 27) {
				// Command 27 reloads and rebinds only the photos card instead of the whole screen.
				DatabaseRepository db = mActivity.mDatabaseRepository;
				ArrayList<DbTrainingPhoto> trainingPhotos = db.loadTrainingPhotos(mTrainingId);
				mPhotosCard.bind(trainingPhotos);
			}
			else if(command == 30) {
				// Command 30 triggers a full re-bind.
				bind();
			}
			// Runs for any command on this training, so menu states such as upload and delete
			// follow the Strava link.
			mActivity.invalidateOptionsMenu();
		}
	}

	@Override
	public void onRefresh() {
		// Linked trainings start a sync from Strava; unlinked ones stop the spinner at once, since
		// no Strava request is made.
		DbTraining training = mActivity.mDatabaseRepository.getTraining(mTrainingId);

		if(training.mStravaActivityId != null) {
			mActivity.mStravaClientReceiver.syncTrainingFromStrava(mTrainingId);
		} else {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onCacheInvalidation(String tableName, int action, long trainingId) {
		// Only action 2 on the "Training" table for this training's id triggers a full re-bind;
		// every other invalidation is ignored.
		if(mTrainingId == trainingId && action == 2 && tableName.equals("Training")) {
			bind();
		}
	}
}

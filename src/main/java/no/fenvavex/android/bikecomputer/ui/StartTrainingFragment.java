/*
 * Shows the screen before a training starts, with a start button and live sensor views from the
 * start-training layout. For sports whose profile does not use GPS, it hides the map and switches
 * the speed view to wheel speed. A location listener, added in onStart and removed in onStop, can
 * then show the summary of the course loaded in the sensor-fusion model. The start button is
 * enabled from the activity's training state in onResume. While the fragment is resumed, service
 * broadcasts also enable or disable it.
 */
package no.fenvavex.android.bikecomputer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.SensorListener;
import no.fenvavex.android.bikecomputer.helpers.SportProfile;
import no.fenvavex.android.bikecomputer.service.FusionModel;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.ui.views.SensorValueView;
import no.fenvavex.android.bikecomputer.ui.views.SensorViewInterface;

public class StartTrainingFragment extends BaseFragment
{
	public static final String NAME = StartTrainingFragment.class.getSimpleName();

	private ArrayList<SensorViewInterface> mSensorViews = new ArrayList<>();
	private Button mStartButton;
	private View mView;
	/**
	 * Training id of the course whose summary is displayed; 0 means none, and onDestroyView resets
	 * it so a new view shows the summary again.
	 */
	private long mShownCourseId;

	public static StartTrainingFragment newInstance()
	{
		StartTrainingFragment fragment = new StartTrainingFragment();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_start_training, container, false);

		mStartButton = (Button) view.findViewById(R.id.button_start);
		mStartButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startTraining();
			}
		});

		mView = view;
		// Decided once per created view from the activity's current sport.
		if (!SportProfile.of(mActivity.mCurrentSport).mUsesGps)
		{
			showIndoor();
		}

		// The sensor views are collected after showIndoor, so the speed view's sensor type is
		// already switched.
		mSensorViews = SensorsPageFragment.findSensorValueViews((ViewGroup) view);
		for (SensorViewInterface v : mSensorViews)
		{
			v.onCreateView(savedInstanceState);
		}

		return view;
	}

	private void showIndoor()
	{
		mView.findViewById(R.id.startMap).setVisibility(View.GONE);
		mView.findViewById(R.id.startIndoorSpacer).setVisibility(View.VISIBLE);

		SensorValueView sensorView = (SensorValueView) mView.findViewById(R.id.sensor_speed);
		// Without GPS the speed view reads wheel speed instead.
		sensorView.setSensorType(History.SensorType.WHEEL_SPEED.name());
	}

	private void showCourse()
	{
		// Does nothing when no course is loaded (id 0) or when the same course is already shown,
		// so repeated location updates do not redo the work.
		FusionModel model = mActivity.mSensorFusion.mModel;

		if (model.mCourseTrainingId == 0)
		{
			return;
		}

		if (model.mCourseTrainingId == mShownCourseId)
		{
			return;
		}

		mShownCourseId = model.mCourseTrainingId;
		mView.findViewById(R.id.startMap).setVisibility(View.VISIBLE);
		mView.findViewById(R.id.startIndoorSpacer).setVisibility(View.GONE);

		// The lookup may return null; a null, missing or empty title falls back to the generic
		// course string.
		DbTraining course = mActivity.mDatabaseRepository.getTraining(model.mCourseTrainingId);

		String title = (course != null && course.mTitle != null && !course.mTitle.isEmpty())
				? course.mTitle : getString(R.string.startTraining_course);
		// A null length counts as 0; the value is multiplied by 1e-3, so 12500 becomes 12.5.
		double lengthKm = (model.mCourseLength != null ? model.mCourseLength : 0.0) * 1e-3;

		TextView summary = (TextView) mView.findViewById(R.id.startCourseSummary);
		// Uses the format with the climb only for a positive elevation gain; otherwise it uses the
		// one with just title and length.
		if (course != null && course.mElevationGain != null && course.mElevationGain > 0)
		{
			summary.setText(getString(R.string.startTraining_courseSummary,
					title, lengthKm, course.mElevationGain));
		}
		else
		{
			summary.setText(getString(R.string.startTraining_courseSummaryNoClimb,
					title, lengthKm));
		}
		summary.setVisibility(View.VISIBLE);
	}

	private void startTraining()
	{
		mActivity.startTraining();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		for (SensorViewInterface v : mSensorViews)
		{
			v.onStart();
		}

		// Only LOCATION updates are subscribed; they drive showCourse.
		mActivity.mSensorFusion.addSensorListener(mCourseListener, History.SensorType.LOCATION);
	}

	@Override
	public void onStop()
	{
		// The listener is removed before the sensor views stop, so no course update arrives during
		// teardown.
		mActivity.mSensorFusion.removeSensorListener(mCourseListener);

		for (SensorViewInterface v : mSensorViews)
		{
			v.onStop();
		}

		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		for (SensorViewInterface v : mSensorViews)
		{
			v.onDestroy();
		}
		mSensorViews.clear();

		mView = null;
		mShownCourseId = 0;

		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		for (SensorViewInterface v : mSensorViews)
		{
			v.onDestroy();
		}

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		mActivity.setTitle(R.string.fragment_start_training_title);

		// Broadcasts are not received while paused, so the state is read again from the activity
		// on each resume.
		mStartButton.setEnabled(!mActivity.isTraining());

		// Registered here and unregistered in onPause, so mStartButton is always set when a
		// broadcast arrives.
		mActivity.mLocalBroadcastManager.registerReceiver(
				mServiceEventReceiver, new IntentFilter("BackgroundService.ServiceEvent.Intent"));

		for (SensorViewInterface v : mSensorViews)
		{
			v.onResume();
		}
	}

	@Override
	public void onPause() {
		mActivity.mLocalBroadcastManager.unregisterReceiver(mServiceEventReceiver);

		for (SensorViewInterface v : mSensorViews)
		{
			v.onPause();
		}

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		for (SensorViewInterface v : mSensorViews)
		{
			v.onSaveInstanceState(outState);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory()
	{
		for (SensorViewInterface v : mSensorViews)
		{
			v.onLowMemory();
		}

		super.onLowMemory();
	}

	private final SensorListener mCourseListener = new SensorListener()
	{
		@Override
		public void setValue(History sensorValue, History.SensorType sensorType, long timestampMs) {
		}

		@Override
		public void setValue(Double sensorValue, History.SensorType sensorType, long timestampMs) {
		}

		@Override
		public void setLocation(Location location) {
			// Ignored once onDestroyView has cleared mView, and only acts for sports whose profile
			// does not use GPS.
			if (mView != null && !SportProfile.of(mActivity.mCurrentSport).mUsesGps)
			{
				showCourse();
			}
		}

		@Override
		public void setLocationAddress(Address address) {
		}
	};

	private final BroadcastReceiver mServiceEventReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing extra reads as 0. Event 1 disables the start button, event 2 enables it,
			// and any other value leaves it unchanged.
			int event = intent.getIntExtra("event", 0);
			switch (event)
			{
				case 1:
					mStartButton.setEnabled(false);
					break;
				case 2:
					mStartButton.setEnabled(true);
					break;
			}
		}
	};
}

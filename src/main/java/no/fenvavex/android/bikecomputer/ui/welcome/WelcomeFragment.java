/*
 * Shows the app's start screen, whose buttons and privacy link hand navigation to the host
 * activity, and keeps that screen in step with whether a training is running and which sport is
 * current. Each resume reads the training state and current sport from the activity, then
 * registers a local broadcast receiver, which is unregistered in onStop. Service events that
 * arrive while it is registered update the sport image or swap the start and resume buttons
 * without rebuilding the view. Both paths apply one rule: while training, start is hidden, resume
 * is shown and sport selection is disabled.
 */
package no.fenvavex.android.bikecomputer.ui.welcome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.SportHelper;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

public class WelcomeFragment extends BaseFragment
{
	/**
	 * Holds the simple class name, "WelcomeFragment".
	 */
	public static final String NAME = WelcomeFragment.class.getSimpleName();

	private View		mView;
	private Button		mButtonStartTraining;
	private Button		mButtonResumeTraining;
	private Button		mButtonTrainingList;
	private Button		mButtonRouteList;
	private Button		mButtonSelectSport;
	private TextView	mPrivacyPolicyLink;
	private ImageView	mSportImageView;

	/**
	 * Sets no arguments bundle; the fragment needs no input to build its screen.
	 */
	public static WelcomeFragment newInstance() {
		WelcomeFragment fragment;

		fragment = new WelcomeFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.fragment_welcome, container, false);

		// Views are kept in fields because onResume and the receiver update them later, so
		// onCreateView must have run before either.
		mSportImageView = (ImageView)mView.findViewById(R.id.sportImageView);

		mButtonStartTraining = (Button)mView.findViewById(R.id.buttonStartTraining);
		mButtonStartTraining.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showStartTrainingFragment(null);
			}
		});
		mButtonResumeTraining = (Button)mView.findViewById(R.id.buttonResumeTraining);
		mButtonResumeTraining.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showMainTrainingFragment();
			}
		});
		mButtonTrainingList = (Button)mView.findViewById(R.id.buttonTrainingList);
		mButtonTrainingList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showTrainingListFragment();
			}
		});
		mButtonRouteList = (Button)mView.findViewById(R.id.buttonRouteList);
		mButtonRouteList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showRouteListFragment();
			}
		});
		mButtonSelectSport = (Button)mView.findViewById(R.id.buttonSelectSport);
		mButtonSelectSport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showSportListFragment();
			}
		});
		mPrivacyPolicyLink = (TextView)mView.findViewById(R.id.privacyPolicyLink);
		mPrivacyPolicyLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.openPrivacyPolicy();
			}
		});

		return mView;
	}// onCreateView

	@Override
	public void onResume() {
		boolean bIsTraining;

		super.onResume();

		mActivity.setTitle(R.string.fragment_welcome_title);

		// Reading the state afresh on each resume keeps the buttons right even for changes made
		// while no receiver was registered.
		bIsTraining = mActivity.isTraining();
		mButtonStartTraining.setVisibility(bIsTraining ? View.GONE : View.VISIBLE);
		mButtonResumeTraining.setVisibility(bIsTraining ? View.VISIBLE : View.GONE);
		mButtonSelectSport.setEnabled(! bIsTraining);
		mSportImageView.setImageResource(SportHelper.resolveSportImageResource(mActivity.mCurrentSport));

		// Registered after the views are set, so any event received from here on overrides the
		// values just read.
		mActivity.mLocalBroadcastManager.registerReceiver(mServiceEventReceiver, new IntentFilter("BackgroundService.ServiceEvent.Intent"));
	}// onResume

	@Override
	public void onStop() {
		// Unregistered before the base class stops the fragment.
		mActivity.mLocalBroadcastManager.unregisterReceiver(mServiceEventReceiver);

		super.onStop();
	}// onStop

	private void onSetCurrentSport(int sportId) {
		mSportImageView.setImageResource(SportHelper.resolveSportImageResource(sportId));
	}// onSetCurrentSport

	private void onSetCurrentTraining(Long trainingId) {
		// A null id stands for no training, as the receiver passes it.
		boolean bIsTraining = (trainingId != null);
		mButtonStartTraining.setVisibility(bIsTraining ? View.GONE : View.VISIBLE);
		mButtonResumeTraining.setVisibility(bIsTraining ? View.VISIBLE : View.GONE);
		mButtonSelectSport.setEnabled(! bIsTraining);
	}// onSetCurrentTraining

	private final BroadcastReceiver mServiceEventReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
    		int sportId;
			// A missing "event" extra yields 0, which matches no case, so the intent is ignored.
			int eventId = intent.getIntExtra("event", 0);

			switch (eventId)
			{
			case 10: // current sport changed
				// Without a "sport" extra, sport 1 is used and its image shown.
				sportId = intent.getIntExtra("sport", 1);
				onSetCurrentSport(sportId);
				break;
			case 8: // current training changed; an id of 0 means no training
				long tid = intent.getLongExtra("trainingId", 0L);
				// Ids of 0 or below become null; for example 42 becomes Long 42, which hides
				// start, shows resume and disables sport selection.
				onSetCurrentTraining(tid > 0L ? Long.valueOf(tid) : null);
				break;
			}
		}
	};// mServiceEventReceiver

}// class WelcomeFragment

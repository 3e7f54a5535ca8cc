/*
 * Shows the stored details and live readings of one Bluetooth device, chosen by the id given to
 * newInstance. While resumed, it polls once a second by asking the activity to broadcast that
 * device's reader state. A local broadcast receiver keeps only broadcasts for this id and hands
 * the model to the seven cards. The fragment also listens for database cache changes to rebind the
 * device card. Dialogs let the user pick the device's owner and gear and save the choice straight
 * to the repository. The poll, the receiver and the cache listener are started in onResume and
 * stopped in onPause.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.UUID;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothHelper;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothModel;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbBluetoothDevice;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card.BluetoothBatteryCard;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card.BluetoothDeviceCard;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card.BluetoothDeviceInformationCard;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card.BluetoothFitnessMachineCard;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card.BluetoothHeartRateCard;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card.BluetoothPowerCard;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card.BluetoothSpeedCadenceCard;
import no.fenvavex.android.bikecomputer.ui.gear.GearArrayAdapter;
import no.fenvavex.android.bikecomputer.ui.user.UserArrayAdapter;

public class BluetoothDeviceFragment extends BaseFragment implements DatabaseRepository.CacheListener {

	public static final String NAME = BluetoothDeviceFragment.class.getSimpleName();

	/**
	 * Key under which newInstance stores the device id; onCreate reads it from the arguments, so
	 * every instance must carry this argument.
	 */
	public static final String ARG_ID = "id";

	private long mDeviceId;

	/**
	 * Created on the thread that builds the fragment, so mUpdateUI runs on that thread's looper.
	 */
	private final Handler mHandler = new Handler();

	private BluetoothDeviceCard mBluetoothDeviceCard;
	private BluetoothDeviceInformationCard mBluetoothDeviceInformationCard;
	private BluetoothHeartRateCard mBluetoothHeartRateCard;
	private BluetoothFitnessMachineCard mBluetoothFitnessMachineCard;
	private BluetoothPowerCard mBluetoothPowerCard;
	private BluetoothSpeedCadenceCard mBluetoothSpeedCadenceCard;
	private BluetoothBatteryCard mBluetoothBatteryCard;

	// ------------------------------------------------------------------------

	public static BluetoothDeviceFragment newInstance(long id) {
		BluetoothDeviceFragment fragment = new BluetoothDeviceFragment();
		Bundle bundle = new Bundle();
		bundle.putLong(ARG_ID, id);
		fragment.setArguments(bundle);
		return fragment;
	}

	// ------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.d(NAME + ".onCreate");
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		// Read once here, so the id stays fixed for the fragment's lifetime.
		mDeviceId = bundle.getLong(ARG_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.d("MyBluetoothFragment.onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		View fragmentView = inflater.inflate(R.layout.fragment_mybluetooth, container, false);

		// The cards are rebuilt on each view creation from views in the freshly inflated layout;
		// the fitness machine card also receives the device id.
		mBluetoothDeviceCard = new BluetoothDeviceCard(mActivity, fragmentView.findViewById(R.id.card_bluetoothdevice));

		mBluetoothDeviceInformationCard = new BluetoothDeviceInformationCard(mActivity, fragmentView.findViewById(R.id.card_deviceinformation));

		mBluetoothHeartRateCard = new BluetoothHeartRateCard(mActivity, fragmentView.findViewById(R.id.card_heartrate));

		mBluetoothFitnessMachineCard = new BluetoothFitnessMachineCard(mActivity, fragmentView.findViewById(R.id.card_fitnessmachine), mDeviceId);

		mBluetoothPowerCard = new BluetoothPowerCard(mActivity, fragmentView.findViewById(R.id.card_power));

		mBluetoothSpeedCadenceCard = new BluetoothSpeedCadenceCard(mActivity, fragmentView.findViewById(R.id.card_speedCadence));

		mBluetoothBatteryCard = new BluetoothBatteryCard(mActivity, fragmentView.findViewById(R.id.card_battery));

		// Tapping the owner name opens a list of users sorted by name, and the chosen user's id is
		// written to the device and saved.
		mBluetoothDeviceCard.mUserNameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final MainActivity activity = mActivity;
				ArrayList<DbUser> users = activity.mDatabaseRepository.getUsers();
				DbUser.orderByName(users);
				final UserArrayAdapter adapter = new UserArrayAdapter(activity, users);

				new AlertDialog.Builder(activity)
						.setTitle(R.string.select_device_owner)
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								// The device is reloaded at click time rather than captured
								// earlier, so the save starts from the repository's current row.
								DbBluetoothDevice device = mActivity.mDatabaseRepository.getBluetoothDevice(mDeviceId);
								device.mUserId = adapter.getItem(item).mId;
								mActivity.mDatabaseRepository.saveBluetoothDevice(device);
							}
						})
						.show();
			}
		});

		mBluetoothDeviceCard.mGearNameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final MainActivity activity = mActivity;
				ArrayList<DbGear> gears = activity.mDatabaseRepository.getGears();
				DbGear.orderByName(gears);
				final GearArrayAdapter adapter = new GearArrayAdapter(activity, gears, true, false);

				new AlertDialog.Builder(activity)
						.setTitle(R.string.select_gear)
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								long gearId = adapter.getItem(item).mId;
								DbBluetoothDevice device = mActivity.mDatabaseRepository.getBluetoothDevice(mDeviceId);
								// Choosing an item whose id is 0 clears the gear link by storing
								// null instead of 0.
								device.mGearId = (gearId == 0) ? null : gearId;
								mActivity.mDatabaseRepository.saveBluetoothDevice(device);
							}
						})
						.show();
			}
		});

		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		mActivity.setTitle(R.string.fragment_myBluetooth_title);

		// Registered before the first bind, so that device edits made while the screen is showing
		// reach onCacheInvalidation.
		mActivity.mDatabaseRepository.addCacheListener(this);

		DbBluetoothDevice device = mActivity.mDatabaseRepository.getBluetoothDevice(mDeviceId);

		// setVisibility only turns cards on for the services the device lists; it never hides a
		// card.
		setVisibility(device);

		// The device card is bound without a model until the first broadcast arrives.
		mBluetoothDeviceCard.bind(device, null);

		mActivity.mLocalBroadcastManager.registerReceiver(mBluetoothReceiver, new IntentFilter("BackgroundService.BluetoothReader.Intent"));

		// Starts the one-second poll immediately; the receiver registered just above is already in
		// place to catch the first reply.
		mHandler.post(mUpdateUI);
	}

	private void setVisibility(DbBluetoothDevice device) {
		// A null service list leaves every card's visibility unchanged; UUIDs not matched below
		// are ignored, and duplicates just set VISIBLE again.
		if (device.mServices != null) {
			for (UUID service : device.mServices) {
				if (service.equals(BluetoothHelper.UUID_DEVICE_INFORMATION_SERVICE)) {
					mBluetoothDeviceInformationCard.mCardView.setVisibility(View.VISIBLE);
				} else if (service.equals(BluetoothHelper.UUID_FITNESS_MACHINE_SERVICE)) {
					mBluetoothFitnessMachineCard.mCardView.setVisibility(View.VISIBLE);
				} else if (service.equals(BluetoothHelper.UUID_HEART_RATE_SERVICE)) {
					mBluetoothHeartRateCard.mCardView.setVisibility(View.VISIBLE);
				} else if (service.equals(BluetoothHelper.UUID_CYCLING_POWER_SERVICE)) {
					mBluetoothPowerCard.mCardView.setVisibility(View.VISIBLE);
				} else if (service.equals(BluetoothHelper.UUID_CYCLING_SPEED_AND_CADENCE_SERVICE)) {
					mBluetoothSpeedCadenceCard.mCardView.setVisibility(View.VISIBLE);
				} else if (service.equals(BluetoothHelper.UUID_BATTERY_SERVICE)) {
					mBluetoothBatteryCard.mCardView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onPause() {
		MyLog.d(NAME + ".onPause");

		// Shuts down in the reverse order of onResume, so no further poll, broadcast or cache
		// callback reaches the paused fragment's views.
		mHandler.removeCallbacks(mUpdateUI);

		mActivity.mLocalBroadcastManager.unregisterReceiver(mBluetoothReceiver);

		mActivity.mDatabaseRepository.removeCacheListener(this);

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Nothing extra is saved; the device id comes back from the fragment arguments when the
		// fragment is re-created.
		super.onSaveInstanceState(bundle);
	}

	private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other devices are ignored, and a missing id extra reads as 0.
			long id = intent.getLongExtra("id", 0);
			if (mDeviceId == id) {
				BluetoothModel model = intent.getParcelableExtra("model");

				// The device is reloaded from the repository on every broadcast, so the card's
				// owner and gear names follow the latest saved values.
				DbBluetoothDevice device = mActivity.mDatabaseRepository.getBluetoothDevice(mDeviceId);
				mBluetoothDeviceCard.bind(device, model);
				mBluetoothHeartRateCard.bind(model.mHeartRate, model.mBodySensorLocation);
				mBluetoothBatteryCard.bind(model.mBatteryLevel);
				mBluetoothFitnessMachineCard.bind(model);
				mBluetoothPowerCard.bind(model.mCyclingPowerMeasurement, model.mSensorLocation);
				mBluetoothSpeedCadenceCard.bind(model.mCyclingSpeedAndCadenceMeasurement, model.mSensorLocation);
				mBluetoothDeviceInformationCard.bind(model.mDeviceInformation);
			}
		}
	};

	private final Runnable mUpdateUI = new Runnable() {
		@Override
		public void run() {
			// Each run asks the activity for one broadcast and re-posts itself 1000 ms later,
			// until onPause removes it.
			mActivity.broadcastBluetoothReader(mDeviceId);
			mHandler.postDelayed(this, 1000);
		}
	};

	// ------------------------------------------------------------------------

	@Override
	public void onCacheInvalidation(String tableName, int op, long id) {
		// just update model if model is changed in cache
		if (mDeviceId == id && op == 2) {
			// Only op 2 for this device's id on the BluetoothDevice table triggers a rebind, which
			// reloads the device and binds it without a model.
			if (tableName.equals("BluetoothDevice")) {
				DbBluetoothDevice device = mActivity.mDatabaseRepository.getBluetoothDevice(id);
				mBluetoothDeviceCard.bind(device, null);
			}
		}
	}

}

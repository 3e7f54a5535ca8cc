/*
 * Shows one saved ANT+ device with its owner, its gear and live readings. While the fragment is
 * resumed, a handler asks the activity once a second to broadcast the reader state for this device
 * id. A local broadcast receiver accepts only messages whose id matches, then re-reads the device
 * row and binds every card. Which measurement cards are visible is fixed in onCreateView from the
 * stored device type. Owner and gear are picked in dialogs and written back to the database, and
 * the device card is rebound from the cache listener when that row is updated. The receiver, the
 * cache listener and the tick are registered in onResume and removed in onPause.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus;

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

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusModel;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbAntPlusDevice;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card.AntPlusBatteryCard;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card.AntPlusDeviceCard;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card.AntPlusDeviceInformationCard;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card.AntPlusFitnessEquipmentCard;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card.AntPlusHeartRateCard;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card.AntPlusPowerCard;
import no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card.AntPlusSpeedCadenceCard;
import no.fenvavex.android.bikecomputer.ui.gear.GearArrayAdapter;
import no.fenvavex.android.bikecomputer.ui.user.UserArrayAdapter;

public class AntPlusDeviceFragment extends BaseFragment implements DatabaseRepository.CacheListener {

    public static final String NAME = AntPlusDeviceFragment.class.getSimpleName();

    public static final String ARG_ID = "id";

    // Fragment arguments
    private long mDeviceId;

    // UI
    private AntPlusDeviceCard mAntPlusDeviceCard;
    /**
     * Every card is bound on each matching broadcast, including the ones hidden for this device
     * type.
     */
    private AntPlusDeviceInformationCard mAntPlusDeviceInformationCard;
    private AntPlusHeartRateCard mAntPlusHeartRateCard;
    private AntPlusFitnessEquipmentCard mAntPlusFitnessEquipmentCard;
    private AntPlusPowerCard mAntPlusPowerCard;
    private AntPlusSpeedCadenceCard mAntPlusSpeedCadenceCard;
    private AntPlusBatteryCard mAntPlusBatteryCard;

    private final Handler mHandler = new Handler();
    /**
     * The action name is shared by every reader broadcast, so the id extra decides whether a
     * message is meant for this screen.
     */
    private final BroadcastReceiver mAntPlusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A message with no id reads as 0 and is ignored unless this device's id is 0.
            long id = intent.getLongExtra("id", 0);

            if (mDeviceId == id) {

                AntPlusModel antPlusModel = intent.getParcelableExtra("model");

                // The row is read again for each message, so owner or gear changes show up in the
                // next bind.
                DbAntPlusDevice antPlusDevice = mActivity.mDatabaseRepository.getAntPlusDevice(mDeviceId);

                mAntPlusDeviceCard.bind(antPlusDevice, antPlusModel);
                mAntPlusHeartRateCard.bind(antPlusModel.mHeartRate);
                mAntPlusBatteryCard.bind(antPlusModel.mBatteryMeasurement);
                mAntPlusFitnessEquipmentCard.bind(antPlusModel);
                mAntPlusPowerCard.bind(antPlusModel.mCyclingPowerMeasurement);
                mAntPlusSpeedCadenceCard.bind(antPlusDevice, antPlusModel.mCyclingSpeedAndCadenceMeasurement);
                mAntPlusDeviceInformationCard.bind(antPlusDevice, antPlusModel.mDeviceInformation);
            }
        }

    };

    /**
     * Each tick asks the activity to broadcast the latest state for this device. The reply arrives
     * through mAntPlusReceiver, which gives one refresh per second.
     */
    private final Runnable mUpdateUI = new Runnable() {
        @Override
        public void run() {

            mActivity.broadcastAntPlusReader(mDeviceId);

            mHandler.postDelayed(this, 1_000);
        }
    };

    public AntPlusDeviceFragment() {
    }

    /**
     * onCreate reads the id back from these arguments and needs them present, so instances should
     * come from this method.
     */
    public static AntPlusDeviceFragment newInstance(long id) {
        AntPlusDeviceFragment fragment = new AntPlusDeviceFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_ID, id);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreate");
        super.onCreate(savedInstanceState);

        mDeviceId = getArguments().getLong(ARG_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_myantplus, container, false);

        // Each card wraps its own CardView from the layout. The fitness equipment card is also
        // given the device id.
        mAntPlusDeviceCard = new AntPlusDeviceCard(mActivity, (CardView) view.findViewById(R.id.card_antplusdevice));
        mAntPlusDeviceInformationCard = new AntPlusDeviceInformationCard(mActivity, (CardView) view.findViewById(R.id.card_deviceinformation));
        mAntPlusHeartRateCard = new AntPlusHeartRateCard(mActivity, (CardView) view.findViewById(R.id.card_heartrate));
        mAntPlusFitnessEquipmentCard = new AntPlusFitnessEquipmentCard(mActivity, (CardView) view.findViewById(R.id.card_fitnessmachine), mDeviceId);
        mAntPlusPowerCard = new AntPlusPowerCard(mActivity, (CardView) view.findViewById(R.id.card_power));
        mAntPlusSpeedCadenceCard = new AntPlusSpeedCadenceCard(mActivity, (CardView) view.findViewById(R.id.card_speedCadence));
        mAntPlusBatteryCard = new AntPlusBatteryCard(mActivity, (CardView) view.findViewById(R.id.card_battery));

        // Card visibility depends only on the stored type, so it is decided once here. For
        // example, a BIKE_SPD device shows the speed and cadence card and hides the heart rate,
        // fitness equipment and power cards. The device, information and battery cards keep their
        // layout visibility.
        DbAntPlusDevice antPlusDevice = mActivity.mDatabaseRepository.getAntPlusDevice(mDeviceId);
        mAntPlusHeartRateCard.mCardView.setVisibility(antPlusDevice.mDeviceType == DeviceType.HEARTRATE ? View.VISIBLE : View.GONE);
        mAntPlusFitnessEquipmentCard.mCardView.setVisibility(antPlusDevice.mDeviceType == DeviceType.FITNESS_EQUIPMENT ? View.VISIBLE : View.GONE);
        mAntPlusPowerCard.mCardView.setVisibility(antPlusDevice.mDeviceType == DeviceType.BIKE_POWER ? View.VISIBLE : View.GONE);
        if (antPlusDevice.mDeviceType == DeviceType.BIKE_SPDCAD || antPlusDevice.mDeviceType == DeviceType.BIKE_SPD || antPlusDevice.mDeviceType == DeviceType.BIKE_CADENCE) {
            mAntPlusSpeedCadenceCard.mCardView.setVisibility(View.VISIBLE);
        } else {
            mAntPlusSpeedCadenceCard.mCardView.setVisibility(View.GONE);
        }

        mAntPlusDeviceCard.mUserNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity activity = mActivity;

                // Users are sorted by name before the adapter is built, so the dialog's which
                // index maps into the sorted list.
                ArrayList<DbUser> dbUsers = activity.mDatabaseRepository.getUsers();
                DbUser.orderByName(dbUsers);
                final UserArrayAdapter adapter = new UserArrayAdapter(activity, dbUsers);

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.select_device_owner)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The row is read at click time rather than captured earlier, so
                                // the save starts from its current stored state.
                                DbAntPlusDevice antPlusDevice = mActivity.mDatabaseRepository.getAntPlusDevice(mDeviceId);

                                antPlusDevice.mUserId = ((DbUser) adapter.getItem(which)).mId;

                                // Nothing is rebound here. The device card refreshes through
                                // onCacheInvalidation when the repository reports an update for
                                // this row.
                                mActivity.mDatabaseRepository.saveAntPlusDevice(antPlusDevice);
                            }

                        })
                        .show();
            }
        });

        mAntPlusDeviceCard.mGearNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<DbGear> dbGears = mActivity.mDatabaseRepository.getGears();
                DbGear.orderByName(dbGears);
                final GearArrayAdapter adapter = new GearArrayAdapter(mActivity, dbGears, true, false);

                // show dialog
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.select_gear)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // which indexes the adapter's sorted list. Choosing the entry with
                                // id 0 stores null, which clears the device's gear link.
                                long id = ((DbGear)adapter.getItem(which)).mId;

                                DbAntPlusDevice antPlusDevice = mActivity.mDatabaseRepository.getAntPlusDevice(mDeviceId);

                                antPlusDevice.mGearId = id == 0 ? null : id;

                                mActivity.mDatabaseRepository.saveAntPlusDevice(antPlusDevice);
                            }
                        })
                        .show();

            }

        });

        return view;
    }

    @Override
    public void onResume() {
        MyLog.d(NAME + ".onResume");
        super.onResume();

        mActivity.setTitle(R.string.fragment_myAntPlus_title);

        mActivity.mDatabaseRepository.addCacheListener(this);

        DbAntPlusDevice antPlusDevice = mActivity.mDatabaseRepository.getAntPlusDevice(mDeviceId);
        // Binds the device card with no live model until the first matching broadcast arrives.
        mAntPlusDeviceCard.bind(antPlusDevice, null);

        // The receiver is registered before the first tick is posted, so the reply to that tick is
        // not missed.
        mActivity.mLocalBroadcastManager.registerReceiver(mAntPlusReceiver, new IntentFilter("BackgroundService.AntPlusReader.Intent"));

        mHandler.post(mUpdateUI);
    }

    @Override
    public void onPause() {
        MyLog.d(NAME + ".onPause");

        // The tick stops first, then the receiver and the cache listener are removed, which undoes
        // onResume.
        mHandler.removeCallbacks(mUpdateUI);

        mActivity.mLocalBroadcastManager.unregisterReceiver(mAntPlusReceiver);

        mActivity.mDatabaseRepository.removeCacheListener(this);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCacheInvalidation(final String table, int op, final long id) {

        // op 2: the row was updated
        if (mDeviceId == id && op == 2 && table.equals("AntPlusDevice")) {
            DbAntPlusDevice antPlusDevice = mActivity.mDatabaseRepository.getAntPlusDevice(id);
            mAntPlusDeviceCard.bind(antPlusDevice, null);
        }
    }
}

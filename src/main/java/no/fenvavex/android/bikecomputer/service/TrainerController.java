/*
 * Drives an indoor trainer from whichever control source wins and publishes the resulting state.
 * Public setters change the shared TrainerTargets under this object's monitor from any thread,
 * then ask the main-looper handler to run pump, which also runs once a second after onStart. Each
 * pump snapshots the effective command, wraps every known Bluetooth and ANT+ fitness machine as a
 * TrainerLink.Trainer, and lets TrainerLink pick and drive one of them. It then builds a fresh
 * TrainerStatus, copies it into the fusion model, publishes it through a volatile field and
 * broadcasts it locally when it changed. TrainerLink and the broadcast bookkeeping are only
 * touched from the main-looper handler.
 */
package no.fenvavex.android.bikecomputer.service;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.TrainerStatus;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusModel;
import no.fenvavex.android.bikecomputer.antPlus.MyAntPlusDevice;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothHelper;
import no.fenvavex.android.bikecomputer.bluetooth.BluetoothModel;
import no.fenvavex.android.bikecomputer.bluetooth.MyBluetoothDevice;
import no.fenvavex.android.bikecomputer.sql.DbBluetoothDevice;

public class TrainerController implements ServiceCycleListener
{
	public static final String StatusIntentName = "TrainerController.Status";
	public static final String StatusExtra = "status";

	/**
	 * The periodic pump also lets TrainerLink resend a command that it deferred to the next
	 * update.
	 */
	private static final long TICK_MS = 1000;

	/**
	 * Full scale of Bluetooth resistance in the device's unit; 100 percent maps to this value.
	 */
	private static final double BLE_RESISTANCE_MAX = 25.5;

	private final BackgroundService mService;
	private final DeviceManager mDeviceManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final TrainerTargets mTargets = new TrainerTargets();
	private final TrainerLink mLink = new TrainerLink();

	private volatile TrainerStatus mStatus = new TrainerStatus();
	/**
	 * Last status actually broadcast, compared with equals so unchanged states send nothing.
	 */
	private TrainerStatus mBroadcastStatus;
	private boolean mForceBroadcast;
	private boolean mStarted;

	/**
	 * Reposts itself after each pump, so exactly one tick chain runs while started.
	 */
	private final Runnable mTick = new Runnable()
	{
		@Override
		public void run()
		{
			pump();
			mHandler.postDelayed(this, TICK_MS);
		}
	};

	/**
	 * A single Runnable instance, so requestPump can cancel a pending pump before posting another.
	 */
	private final Runnable mPump = this::pump;

	public TrainerController(final BackgroundService service, final DeviceManager deviceManager)
	{
		mService = service;
		mDeviceManager = deviceManager;
	}

	@Override
	public void onCreate()
	{
	}

	@Override
	public void onStart()
	{
		// Guards against a second onStart adding a parallel tick chain.
		if (mStarted)
			return;
		mStarted = true;
		mHandler.post(mTick);
	}

	@Override
	public void onDestroy()
	{
		mStarted = false;
		// Both runnables are removed; a pending mPump would otherwise still run after destroy.
		mHandler.removeCallbacks(mTick);
		mHandler.removeCallbacks(mPump);
	}

	@Override
	public void onRequestPermissionsResult(final String[] permissions, final int[] grantResults)
	{
	}

	/**
	 * Sets a mode and target for the given source, or the source's default target when target is null, and
	 * re-evaluates which source wins. Safe from any thread.
	 */
	public void setTarget(final int source, final int mode, final Double target)
	{
		// The lock covers only the TrainerTargets change; the pump is posted outside it.
		synchronized (this)
		{
			mTargets.set(source, mode, target);
		}
		requestPump();
	}

	/** Releases the given source's request and re-evaluates which source now wins. */
	public void release(final int source)
	{
		synchronized (this)
		{
			mTargets.release(source);
		}
		requestPump();
	}

	/** Installs the step handler of a source. */
	public void setStepHandler(final int source, final TrainerTargets.StepHandler handler)
	{
		synchronized (this)
		{
			mTargets.setStepHandler(source, handler);
		}
		requestPump();
	}

	/**
	 * Moves the effective target one increment in direction: the manual target when the manual source wins,
	 * otherwise through the step handler of the winning source. Returns whether anything was stepped.
	 */
	public boolean step(final int direction)
	{
		final boolean handled;
		final TrainerTargets.StepHandler handler;
		// The manual step and the lookup of the winning source's handler happen in one locked
		// snapshot, so both see the same effective source.
		synchronized (this)
		{
			handled = mTargets.stepManual(direction);
			handler = handled ? null : mTargets.stepHandler();
		}
		// The handler runs after the monitor is released, and a pump is requested only when
		// something actually stepped.
		final boolean steppedByHandler = handler != null && handler.onStep(direction);
		if (handled || steppedByHandler)
			requestPump();
		return handled || steppedByHandler;
	}

	/** Sets the mode and target of the manual source. */
	public void setManual(final int mode, final Double target)
	{
		// Source 1 is the manual source in TrainerTargets.
		setTarget(1, mode, target);
	}

	/** Sets the manual source and makes the given trainer the preferred one. */
	public void setManualFromDevice(final boolean isBluetooth, final long deviceId,
			final int mode, final Double target)
	{
		// Posted before setManual posts its pump, so on the FIFO main looper the preference is in
		// place when that pump chooses the trainer.
		mHandler.post(() -> mLink.prefer(isBluetooth, deviceId));
		setManual(mode, target);
	}

	/** Releases the training sources; the manual target stays. */
	public void onTrainingStopped()
	{
		synchronized (this)
		{
			mTargets.releaseTrainingSources();
		}
		requestPump();
	}

	/** Broadcasts the current status even when it has not changed. */
	public void broadcastStatus()
	{
		mHandler.post(() ->
		{
			// Set on the handler thread, so it is read and cleared there by pump without locking.
			mForceBroadcast = true;
			pump();
		});
	}

	/** The state of the trainer, safe to read from any thread. */
	public TrainerStatus getStatus()
	{
		// Each pump replaces the whole object, so one read gives a consistent status; separate
		// getters may read different snapshots.
		return mStatus;
	}

	/** The trainer link state, safe to read from any thread. */
	public int getState()
	{
		return mStatus.mState;
	}

	/** The effective control mode. */
	public int getMode()
	{
		return mStatus.mMode;
	}

	/** The effective control source. */
	public int getSource()
	{
		return mStatus.mSource;
	}

	/** The effective target, null when none. */
	public Double getTarget()
	{
		return mStatus.mTarget;
	}

	private void requestPump()
	{
		// Removing first collapses a burst of requests into one pending pump.
		mHandler.removeCallbacks(mPump);
		mHandler.post(mPump);
	}

	private void pump()
	{
		final TrainerTargets.Command command;
		final int nextSource;
		final boolean canStep;
		// Copies the targets under the lock so the slow device work below runs without holding it.
		synchronized (this)
		{
			command = mTargets.effective();
			nextSource = mTargets.nextSource();
			canStep = mTargets.canStep();
		}
		// A failing update is reported, and the status is still built and published from whatever
		// state the link has.
		try
		{
			mLink.update(trainers(), command.mMode, command.mTarget);
		}
		catch (final Exception e)
		{
			MyLog.sendException(e);
		}

		// Null when no trainer is known; the device fields of the status then keep their defaults.
		final TrainerLink.Trainer active = mLink.active();
		final TrainerStatus status = new TrainerStatus();
		status.mState = mLink.state();
		status.mMode = command.mMode;
		status.mSource = command.mSource;
		status.mNextSource = nextSource;
		status.mTarget = command.mTarget;
		status.mCanStep = canStep;

		if (active != null)
		{
			status.mName = active.name();
			status.mDeviceId = active.id();
			status.mIsBluetooth = active.isBluetooth();
			status.mResistance = active.resistance();
		}

		// Locked on the model so its course difficulty is read and the status written in one step.
		final FusionModel model = mService.mSensorFusion.mModel;
		synchronized (model)
		{
			status.mCourseDifficulty = model.mCourseDifficulty;
			status.writeTo(model);
		}

		mStatus = status;
		// Example: two ticks with an unchanged trainer give equal statuses, so the second sends no
		// broadcast unless broadcastStatus forced it.
		if (mForceBroadcast || !status.equals(mBroadcastStatus))
		{
			mForceBroadcast = false;
			mBroadcastStatus = status;
			final Intent intent = new Intent(StatusIntentName);
			intent.putExtra(StatusExtra, status);
			mService.mLocalBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Built anew on every pump, which is why TrainerLink matches trainers by transport and id
	 * rather than by identity.
	 */
	private List<TrainerLink.Trainer> trainers()
	{
		final ArrayList<TrainerLink.Trainer> trainers = new ArrayList<>();
		for (final MyBluetoothDevice device : mDeviceManager.mBluetoothDevices)
		{
			if (isFitnessMachine(device))
				trainers.add(new BluetoothTrainer(device));
		}
		for (final MyAntPlusDevice device : mDeviceManager.mAntPlusDevices)
		{
			if (device.mReader.mModel.mDeviceType == DeviceType.FITNESS_EQUIPMENT)
				trainers.add(new AntPlusTrainer(device));
		}
		return trainers;
	}

	/** A fitness machine is one that has the fitness machine service now or had it stored in the database. */
	private boolean isFitnessMachine(final MyBluetoothDevice device)
	{
		// Live services are checked first; the database is only consulted when they lack the
		// fitness machine service.
		if (contains(device.mReader.mModel.mServices, BluetoothHelper.UUID_FITNESS_MACHINE_SERVICE))
			return true;
		final DbBluetoothDevice stored = mService.mDatabaseRepository.getBluetoothDevice(device.mDeviceId);
		return stored != null && contains(stored.mServices, BluetoothHelper.UUID_FITNESS_MACHINE_SERVICE);
	}

	/**
	 * A null array means no services; null entries never match because service.equals(null) is
	 * false.
	 */
	private static boolean contains(final UUID[] services, final UUID service)
	{
		if (services == null)
			return false;
		for (final UUID s : services)
		{
			if (service.equals(s))
				return true;
		}
		return false;
	}

	private final class BluetoothTrainer implements TrainerLink.Trainer
	{
		private final MyBluetoothDevice mDevice;
		private final BluetoothModel mModel;

		BluetoothTrainer(final MyBluetoothDevice device)
		{
			mDevice = device;
			mModel = device.mReader.mModel;
		}

		@Override
		public long id()
		{
			return mDevice.mDeviceId;
		}

		@Override
		public boolean isBluetooth()
		{
			return true;
		}

		@Override
		public String name()
		{
			// A stored non-empty name wins over the device address.
			final DbBluetoothDevice stored = mService.mDatabaseRepository.getBluetoothDevice(mDevice.mDeviceId);
			if (stored != null && stored.mDeviceName != null && stored.mDeviceName.length() > 0)
				return stored.mDeviceName;
			return mModel.mDeviceAddress;
		}

		@Override
		public boolean isConnected()
		{
			return mModel.mConnectionState == BluetoothProfile.STATE_CONNECTED;
		}

		@Override
		public boolean isControlGranted()
		{
			return mModel.mTrainerControl.mControlGranted;
		}

		@Override
		public boolean isControlRefused()
		{
			final Integer resultCode = mModel.mTrainerControl.mLastResultCode;
			/* Result code 5: control not permitted. */
			return resultCode != null && resultCode == 5;
		}

		@Override
		public int desiredMode()
		{
			return mModel.mTrainerControl.mMode;
		}

		/** Resistance is kept in the device's unit and given back in percent. */
		@Override
		public Double desiredTarget()
		{
			final Double target = mModel.mTrainerControl.mTarget;
			// Only resistance, mode 2, is converted, so TrainerLink compares targets in percent.
			// Example: a stored 7.65 gives 7.65 * 100 / 25.5 = 30 percent.
			return target != null && mModel.mTrainerControl.mMode == 2
					? Double.valueOf(target * 100 / BLE_RESISTANCE_MAX) : target;
		}

		/** Resistance comes in percent and is sent in the device's unit. */
		@Override
		public void send(final int mode, final double target)
		{
			// Example: 30 percent sends 25.5 * 30 / 100 = 7.65; other modes pass through
			// unchanged.
			mDevice.setTrainerControl(mode, mode == 2
					? BLE_RESISTANCE_MAX * target / 100 : target);
		}

		@Override
		public void forget()
		{
			mDevice.forgetTrainerControl();
		}

		@Override
		public Double resistance()
		{
			// The reported level is given as is, without the percent conversion used for targets.
			final Integer level = mModel.mIndoorBikeDataMeasurement.mResistanceLevel;
			return level != null ? (double)level : null;
		}
	}

	private final class AntPlusTrainer implements TrainerLink.Trainer
	{
		private final MyAntPlusDevice mDevice;
		private final AntPlusModel mModel;

		AntPlusTrainer(final MyAntPlusDevice device)
		{
			mDevice = device;
			mModel = device.mReader.mModel;
		}

		@Override
		public long id()
		{
			return mDevice.mDeviceId;
		}

		@Override
		public boolean isBluetooth()
		{
			return false;
		}

		@Override
		public String name()
		{
			return mService.getString(R.string.trainer_antPlusName, mModel.mDeviceNumber);
		}

		@Override
		public boolean isConnected()
		{
			return mModel.mDeviceState == DeviceState.TRACKING;
		}

		@Override
		public boolean isControlGranted()
		{
			// Granted is derived rather than stored: tracking, trainer methods available and the
			// last request not refused for missing permission.
			return isConnected() && mModel.mTrainerControl.mTrainerMethodsAvailable && !isControlRefused();
		}

		@Override
		public boolean isControlRefused()
		{
			final Integer status = mModel.mTrainerControl.mLastRequestStatus;
			return status != null && status == RequestStatus.FAIL_NO_PERMISSION.getIntValue();
		}

		@Override
		public int desiredMode()
		{
			return mModel.mTrainerControl.mMode;
		}

		@Override
		public Double desiredTarget()
		{
			return mModel.mTrainerControl.mTarget;
		}

		@Override
		public void send(final int mode, final double target)
		{
			mDevice.setTrainerControl(mode, target);
		}

		@Override
		public void forget()
		{
			mDevice.forgetTrainerControl();
		}

		@Override
		public Double resistance()
		{
			// Never reported for ANT+, so the status keeps no resistance for these trainers.
			return null;
		}
	}
}

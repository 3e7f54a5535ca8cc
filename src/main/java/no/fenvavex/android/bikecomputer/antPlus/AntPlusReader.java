/*
 * Connects to one ANT+ sensor, chosen by device type and device number, through the ANT+ plugin,
 * and turns its events into fields of AntPlusModel and calls on registered Listeners. The
 * connection opens when the first listener is added and closes when the last is removed. start()
 * requests plugin access by device type. The matching onResultReceived overload subscribes to
 * events on success, or closes and reopens everything on a search timeout. Each data callback
 * stamps mModel.mTimestamp, stores the value (null when the sensor marks it invalid) and passes it
 * to listeners. For fitness equipment, trainer-control commands and the user-configuration request
 * share one command slot: TrainerCommandArbiter holds the latest control setting and sends it
 * while the sensor is TRACKING, and onNewRequestFinished frees the slot, lets the arbiter
 * continue, then retries any waiting configuration.
 */
package no.fenvavex.android.bikecomputer.antPlus;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumSet;
import java.util.HashSet;

import no.fenvavex.android.bikecomputer.HandlerScheduler;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.TrainerCommandArbiter;

/**
 * Implements the receiver interfaces itself, so one object collects device state, measurements,
 * battery, identity and request results. The receivers that are abstract classes taking a
 * circumference argument are supplied by the inner My*Receiver classes.
 */
public class AntPlusReader
		implements AntPluginPcc.IDeviceStateChangeReceiver,
				   AntPlusBikeSpdCadCommonPcc.IBatteryStatusReceiver,
				   AntPlusBikeCadencePcc.ICalculatedCadenceReceiver,
				   AntPlusBikePowerPcc.ICalculatedPowerReceiver,
				   AntPlusBikePowerPcc.IInstantaneousCadenceReceiver,
				   AntPlusBikePowerPcc.IPedalPowerBalanceReceiver,
				   AntPlusHeartRatePcc.IHeartRateDataReceiver,
				   AntPlusFitnessEquipmentPcc.IGeneralFitnessEquipmentDataReceiver,
				   AntPlusFitnessEquipmentPcc.IRawTrainerDataReceiver,
				   AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver,
				   AntPlusFitnessEquipmentPcc.ICommandStatusReceiver,
				   AntPlusCommonPcc.IBatteryStatusReceiver,
				   AntPlusCommonPcc.IRequestFinishedReceiver,
				   AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver,
				   AntPlusCommonPcc.IManufacturerIdentificationReceiver,
				   AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver,
				   AntPlusLegacyCommonPcc.IVersionAndModelReceiver {
	/**
	 * Most callbacks receive mModel.mTimestamp, the wall-clock time of the latest event, rather
	 * than the plugin's estimated event time.
	 */
	public interface Listener {
		public void onDeviceStateChange(long timestamp, DeviceState deviceState);
		public void onBatteryMeasurement(long timestamp, AntPlusModel.BatteryMeasurement batteryMeasurement);
		/**
		 * Fed by both speed sensors and power meters, whose receivers are built with a 1.0
		 * circumference, so the value is wheel revolutions per second rather than metres per
		 * second.
		 */
		public void onWheelSpeed(long timestamp, double rotation);
		public void onWheelDistance(long timestamp, double distance);
		/**
		 * Called from three sources: cadence sensors, power-meter instantaneous cadence and
		 * trainer raw data.
		 */
		public void onCadence(long timestamp, double cadence);
		public void onSpeed(long timestamp, double speedMs);
		/**
		 * Called from power-meter calculated power and from trainer raw data.
		 */
		public void onPower(long timestamp, double powerWatts);
		/**
		 * A fraction, not a percentage: a reported 52 arrives here as 0.52.
		 */
		public void onPedalPowerBalance(long timestamp, double pedalPowerBalancePercent);
		public void onHeartRate(long timestamp, int heartRate);
		public void onFitnessEquipmentState(long timestamp, AntPlusFitnessEquipmentPcc.EquipmentType equipmentType, AntPlusFitnessEquipmentPcc.EquipmentState equipmentState);
		public void onDeviceInformation(long timestamp, AntPlusModel.DeviceInformation deviceInformation);
	}

	/**
	 * Adding the same listener twice keeps one entry, since this is a set. The set's size decides
	 * when the sensor connection starts and stops.
	 */
	private final HashSet<Listener> mListeners = new HashSet<Listener>();
	private Context mContext;

	/**
	 * Last known sensor state, written by every callback below. It is public so readers can see
	 * fields that the listener calls do not carry.
	 */
	public final AntPlusModel mModel;
	/**
	 * True between setTrainerControl and forgetTrainerControl. It decides whether the arbiter is
	 * woken when the sensor reaches TRACKING, so that the setting is delivered again after a
	 * reconnect.
	 */
	private boolean mControlDesired;
	/**
	 * canSend requires a tracking fitness-equipment connection with control methods and no
	 * configuration request inside its timeout, so a command does not start while a configuration
	 * is in flight.
	 */
	private final TrainerCommandArbiter mControlArbiter = new TrainerCommandArbiter(
			new TrainerCommandArbiter.Transport() {
				@Override
				public boolean canSend() {
					return canSendTrainerControl() && !isUserConfigurationInFlight();
				}
				@Override
				public boolean send(int mode, double target) {
					// Returns the plugin's submit result. A false result is logged and goes back
					// to the arbiter, which decides what happens next.
					final boolean submitted = sendTrainerControl(mode, target);
					if (!submitted) {
						MyLog.w("AntPlusReader(" + mModel.mDeviceNumber + "): trainer control command not submitted — retrying");
					}
					return submitted;
				}
			},
			new HandlerScheduler());
	/**
	 * True once the plugin has accepted the current configuration request. It is cleared by a
	 * failed status, a new configuration, a transition to TRACKING or stop().
	 */
	private boolean mUserConfigurationSent;
	private AntPlusFitnessEquipmentPcc.UserConfiguration mUserConfiguration;
	/**
	 * Tries used since the last reset. sendUserConfiguration stops trying at
	 * USER_CONFIGURATION_MAX_ATTEMPTS.
	 */
	private int mUserConfigurationAttempts;
	/**
	 * Set when a configuration request is accepted and cleared by the next onNewRequestFinished,
	 * whichever request that reports.
	 */
	private boolean mUserConfigurationInFlight;
	/**
	 * Wall-clock start of the current configuration request, measured against
	 * USER_CONFIGURATION_TIMEOUT_MS.
	 */
	private long mUserConfigurationSentAt;

	// Fixed values sent along with trainer commands and user configuration.
	private static final BigDecimal DEFAULT_ROLLING_RESISTANCE = new BigDecimal("0.004");
	/**
	 * Sent as the gear ratio in every user configuration, whatever values the caller gives.
	 */
	private static final BigDecimal USER_CONFIGURATION_GEAR_RATIO = new BigDecimal("0.03");

	// Resolves missed setUserConfiguration callbacks without blocking trainer
	// control indefinitely.
	private static final long USER_CONFIGURATION_TIMEOUT_MS = 5000;
	/**
	 * With 3, a configuration whose request returns false three times is not tried again until a
	 * reset by a new configuration, a TRACKING transition or stop().
	 */
	private static final int USER_CONFIGURATION_MAX_ATTEMPTS = 3;

	/**
	 * Release handles returned by requestAccess, closed in stop(). A combined speed-and-cadence
	 * sensor fills both the cadence and the speed-distance handle.
	 */
	private PccReleaseHandle<AntPlusBikeSpeedDistancePcc> mBikeSpeedDistanceHandle;
	private PccReleaseHandle<AntPlusBikeCadencePcc> mBikeCadenceHandle;
	private PccReleaseHandle<AntPlusBikePowerPcc> mBikePowerHandle;
	private PccReleaseHandle<AntPlusHeartRatePcc> mHeartRateHandle;
	private PccReleaseHandle<AntPlusFitnessEquipmentPcc> mFitnessEquipmentHandle;

	/**
	 * Set only on a SUCCESS result and cleared on DEAD or in stop(). A null here means no usable
	 * connection of that kind, which the null checks below rely on.
	 */
	private AntPlusBikeSpeedDistancePcc mAntPlusBikeSpeedDistancePcc;
	private AntPlusBikeCadencePcc mAntPlusBikeCadencePcc;
	private AntPlusBikePowerPcc mAntPlusBikePowerPcc;
	private AntPlusHeartRatePcc mAntPlusHeartRatePcc;
	private AntPlusFitnessEquipmentPcc mAntPlusFitnessEquipmentPcc;

	/**
	 * Opens no connection; that waits for the first addListener.
	 */
	public AntPlusReader(Context context, DeviceType deviceType, int deviceNumber) {
		mContext = context;
		mModel = new AntPlusModel(deviceType, deviceNumber);
	}

	/**
	 * The size is checked before adding, so only the first listener starts the connection; adding
	 * an existing listener to a non-empty set changes nothing.
	 */
	public void addListener(Listener listener) {
		if (mListeners.size() == 0) {
			start();
		}

		mListeners.add(listener);
	}

	/**
	 * Removing a listener that is not registered, while the set is already empty, calls stop()
	 * again; stop() then finds only null handles and just resets the control state.
	 */
	public void removeListener(Listener listener) {
		mListeners.remove(listener);

		if (mListeners.size() == 0) {
			stop();
		}
	}

	/**
	 * Opens one plugin request chosen by mModel.mDeviceType; other device types open nothing.
	 * Results arrive in the onResultReceived overload for that plugin class, and this object
	 * receives device-state changes.
	 */
	protected void start() {
		// A combined sensor is first opened as cadence with the combined flag set. Its speed half
		// is opened once the cadence result confirms a combined sensor.
		if (mModel.mDeviceType == DeviceType.BIKE_SPDCAD) {
			mBikeCadenceHandle = AntPlusBikeCadencePcc.requestAccess(mContext,
					mModel.mDeviceNumber,
					0,
					true,
					new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {
						@Override
						public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult initialDeviceState, DeviceState deviceState) {
							AntPlusReader.this.onResultReceived(result, initialDeviceState, deviceState);
						}
					},
					this);
		} else if (mModel.mDeviceType == DeviceType.BIKE_SPD) {
			// The false flag opens a stand-alone speed sensor, unlike the combined-sensor path.
			mBikeSpeedDistanceHandle = AntPlusBikeSpeedDistancePcc.requestAccess(mContext,
					mModel.mDeviceNumber,
					0,
					false,
					new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {
						@Override
						public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult initialDeviceState, DeviceState deviceState) {
							AntPlusReader.this.onResultReceived(result, initialDeviceState, deviceState);
						}
					},
					this);
		} else if (mModel.mDeviceType == DeviceType.BIKE_CADENCE) {
			mBikeCadenceHandle = AntPlusBikeCadencePcc.requestAccess(mContext,
					mModel.mDeviceNumber,
					0,
					false,
					new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {
						@Override
						public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult initialDeviceState, DeviceState deviceState) {
							AntPlusReader.this.onResultReceived(result, initialDeviceState, deviceState);
						}
					},
					this);
		} else if (mModel.mDeviceType == DeviceType.BIKE_POWER) {
			mBikePowerHandle = AntPlusBikePowerPcc.requestAccess(mContext,
					mModel.mDeviceNumber,
					0,
					new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
						@Override
						public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult initialDeviceState, DeviceState deviceState) {
							AntPlusReader.this.onResultReceived(result, initialDeviceState, deviceState);
						}
					},
					this);
		} else if (mModel.mDeviceType == DeviceType.HEARTRATE) {
			mHeartRateHandle = AntPlusHeartRatePcc.requestAccess(mContext,
					mModel.mDeviceNumber,
					0,
					new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
						@Override
						public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult initialDeviceState, DeviceState deviceState) {
							AntPlusReader.this.onResultReceived(result, initialDeviceState, deviceState);
						}
					},
					this);
		} else if (mModel.mDeviceType == DeviceType.FITNESS_EQUIPMENT) {
			// This object is passed twice, once as the device-state receiver and once as the
			// equipment-state receiver, so it gets both onDeviceStateChange and
			// onNewFitnessEquipmentState.
			mFitnessEquipmentHandle = AntPlusFitnessEquipmentPcc.requestNewOpenAccess(mContext,
					mModel.mDeviceNumber,
					0,
					new AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc>() {
						@Override
						public void onResultReceived(AntPlusFitnessEquipmentPcc result, RequestAccessResult initialDeviceState, DeviceState deviceState) {
							AntPlusReader.this.onResultReceived(result, initialDeviceState, deviceState);
						}
					},
					this,
					this);
		}
	}

	/**
	 * Asks a power meter for a manual calibration; the receiver gets the outcome. False when this
	 * is no connected power meter.
	 */
	public boolean requestManualCalibration(AntPlusCommonPcc.IRequestFinishedReceiver receiver) {
		return mAntPlusBikePowerPcc != null && mAntPlusBikePowerPcc.requestManualCalibration(receiver);
	}

	/**
	 * Called when the last listener is removed and on every search timeout, before start() reopens
	 * the connection.
	 */
	private void stop() {
		// Clearing the references first makes canSendTrainerControl false, so no command or
		// configuration goes out while the handles close.
		mAntPlusBikeSpeedDistancePcc = null;
		mAntPlusBikeCadencePcc = null;
		mAntPlusBikePowerPcc = null;
		mAntPlusHeartRatePcc = null;
		mAntPlusFitnessEquipmentPcc = null;

		if (mBikeSpeedDistanceHandle != null) {
			mBikeSpeedDistanceHandle.close();
			mBikeSpeedDistanceHandle = null;
		}

		if (mBikeCadenceHandle != null) {
			mBikeCadenceHandle.close();
			mBikeCadenceHandle = null;
		}

		if (mBikePowerHandle != null) {
			mBikePowerHandle.close();
			mBikePowerHandle = null;
		}

		if (mHeartRateHandle != null) {
			mHeartRateHandle.close();
			mHeartRateHandle = null;
		}

		if (mFitnessEquipmentHandle != null) {
			mFitnessEquipmentHandle.close();
			mFitnessEquipmentHandle = null;
		}

		// Drop any queued trainer commands and any pending user configuration:
		// after a reconnect the sensor needs both re-delivered.
		mControlArbiter.dispose();
		mUserConfigurationInFlight = false;
		mUserConfigurationSent = false;
		mUserConfigurationAttempts = 0;
	}

	@Override
	public void onDeviceStateChange(DeviceState deviceState) {
		final DeviceState lastState = mModel.mDeviceState;
		mModel.mDeviceState = deviceState;

		// Only the references are cleared; the handles stay open until stop(), so the plugin can
		// still report later state changes.
		if (deviceState == DeviceState.DEAD) {
			mAntPlusBikeSpeedDistancePcc = null;
			mAntPlusBikeCadencePcc = null;
			mAntPlusBikePowerPcc = null;
			mAntPlusHeartRatePcc = null;
			mAntPlusFitnessEquipmentPcc = null;
		}

		// On DEAD the timestamp is left unchanged, so listeners receive the time of the last
		// contact.
		if (deviceState != DeviceState.DEAD) {
			mModel.mTimestamp = System.currentTimeMillis();
		}

		// Commands requested while searching stay queued and are sent here.
		if (deviceState == DeviceState.TRACKING && lastState != DeviceState.TRACKING && mControlDesired) {
			mControlArbiter.onTransportReady();
			updateControlPending();
		}
		// The attempt count is reset so each reconnect gets three fresh tries, even if earlier
		// tries used them all.
		if (deviceState == DeviceState.TRACKING && lastState != DeviceState.TRACKING) {
			mUserConfigurationSent = false;
			mUserConfigurationAttempts = 0;
			sendUserConfiguration();
		}

		for (Listener listener : mListeners) {
			listener.onDeviceStateChange(mModel.mTimestamp, deviceState);
		}
	}

	/**
	 * Same pattern as the other overloads: subscribe on SUCCESS, restart on SEARCH_TIMEOUT, and
	 * for any other result only record the state. Listeners are told the state in every case.
	 */
	private void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult initialDeviceState, DeviceState deviceState) {
		if (initialDeviceState == RequestAccessResult.SUCCESS) {
			mAntPlusBikeSpeedDistancePcc = result;
			// Distance and speed use inner receiver classes because the plugin takes them as
			// abstract classes built with a circumference.
			mAntPlusBikeSpeedDistancePcc.subscribeCalculatedAccumulatedDistanceEvent(new MyCalculatedAccumulatedDistanceReceiver());
			mAntPlusBikeSpeedDistancePcc.subscribeCalculatedSpeedEvent(new MyCalculatedSpeedReceiver());
			mAntPlusBikeSpeedDistancePcc.subscribeBatteryStatusEvent(this);
			mAntPlusBikeSpeedDistancePcc.subscribeManufacturerAndSerialEvent(this);
			mAntPlusBikeSpeedDistancePcc.subscribeCumulativeOperatingTimeEvent(this);
			mAntPlusBikeSpeedDistancePcc.subscribeVersionAndModelEvent(this);
		} else if (initialDeviceState == RequestAccessResult.SEARCH_TIMEOUT) {
			stop();
			start();
		}

		mModel.mDeviceState = deviceState;

		if (deviceState != DeviceState.DEAD) {
			mModel.mTimestamp = System.currentTimeMillis();
		}

		for (Listener listener : mListeners) {
			listener.onDeviceStateChange(mModel.mTimestamp, deviceState);
		}
	}

	private void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult initialDeviceState, DeviceState deviceState) {
		if (initialDeviceState == RequestAccessResult.SUCCESS) {
			mAntPlusBikeCadencePcc = result;
			mAntPlusBikeCadencePcc.subscribeCalculatedCadenceEvent(this);
			mAntPlusBikeCadencePcc.subscribeBatteryStatusEvent(this);
			mAntPlusBikeCadencePcc.subscribeManufacturerAndSerialEvent(this);
			mAntPlusBikeCadencePcc.subscribeCumulativeOperatingTimeEvent(this);
			mAntPlusBikeCadencePcc.subscribeVersionAndModelEvent(this);

			// The speed half uses the same device number. Its result goes to the speed-distance
			// overload, which tells listeners the state a second time.
			if (mAntPlusBikeCadencePcc.isSpeedAndCadenceCombinedSensor()) {
				mBikeSpeedDistanceHandle = AntPlusBikeSpeedDistancePcc.requestAccess(mContext,
						mModel.mDeviceNumber,
						0,
						true,
						new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {
							@Override
							public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult initialDeviceState, DeviceState deviceState) {
								AntPlusReader.this.onResultReceived(result, initialDeviceState, deviceState);
							}
						},
						this);
			}
		} else if (initialDeviceState == RequestAccessResult.SEARCH_TIMEOUT) {
			stop();
			start();
		}

		mModel.mDeviceState = deviceState;

		if (deviceState != DeviceState.DEAD) {
			mModel.mTimestamp = System.currentTimeMillis();
		}

		for (Listener listener : mListeners) {
			listener.onDeviceStateChange(mModel.mTimestamp, deviceState);
		}
	}

	private void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult initialDeviceState, DeviceState deviceState) {
		if (initialDeviceState == RequestAccessResult.SUCCESS) {
			mAntPlusBikePowerPcc = result;
			mAntPlusBikePowerPcc.subscribeCalculatedPowerEvent(this);
			mAntPlusBikePowerPcc.subscribeInstantaneousCadenceEvent(this);
			mAntPlusBikePowerPcc.subscribePedalPowerBalanceEvent(this);
			mAntPlusBikePowerPcc.subscribeCalculatedWheelSpeedEvent(new MyCalculatedWheelSpeedReceiver());
			mAntPlusBikePowerPcc.subscribeCalculatedWheelDistanceEvent(new MyCalculatedWheelDistanceReceiver());
			mAntPlusBikePowerPcc.subscribeBatteryStatusEvent(this);
			// Power meters report identity through the common manufacturer-identification event,
			// not the legacy manufacturer-and-serial one.
			mAntPlusBikePowerPcc.subscribeManufacturerIdentificationEvent(this);
		} else if (initialDeviceState == RequestAccessResult.SEARCH_TIMEOUT) {
			stop();
			start();
		}

		mModel.mDeviceState = deviceState;

		if (deviceState != DeviceState.DEAD) {
			mModel.mTimestamp = System.currentTimeMillis();
		}

		for (Listener listener : mListeners) {
			listener.onDeviceStateChange(mModel.mTimestamp, deviceState);
		}
	}

	private void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult initialDeviceState, DeviceState deviceState) {
		if (initialDeviceState == RequestAccessResult.SUCCESS) {
			mAntPlusHeartRatePcc = result;
			mAntPlusHeartRatePcc.subscribeHeartRateDataEvent(this);
			mAntPlusHeartRatePcc.subscribeManufacturerAndSerialEvent(this);
			mAntPlusHeartRatePcc.subscribeCumulativeOperatingTimeEvent(this);
			mAntPlusHeartRatePcc.subscribeVersionAndModelEvent(this);
		} else if (initialDeviceState == RequestAccessResult.SEARCH_TIMEOUT) {
			stop();
			start();
		}

		mModel.mDeviceState = deviceState;

		if (deviceState != DeviceState.DEAD) {
			mModel.mTimestamp = System.currentTimeMillis();
		}

		for (Listener listener : mListeners) {
			listener.onDeviceStateChange(mModel.mTimestamp, deviceState);
		}
	}

	private void onResultReceived(AntPlusFitnessEquipmentPcc result, RequestAccessResult initialDeviceState, DeviceState deviceState) {
		if (initialDeviceState == RequestAccessResult.SUCCESS) {
			mAntPlusFitnessEquipmentPcc = result;
			mAntPlusFitnessEquipmentPcc.subscribeGeneralFitnessEquipmentDataEvent(this);
			mAntPlusFitnessEquipmentPcc.subscribeBatteryStatusEvent(this);

			try {
				// getTrainerMethods may throw; the exception is logged and handled as if the
				// methods were absent.
				AntPlusFitnessEquipmentPcc.TrainerMethods trainerMethods = mAntPlusFitnessEquipmentPcc.getTrainerMethods();
				if (trainerMethods != null) {
					mModel.mTrainerControl.mTrainerMethodsAvailable = true;
					trainerMethods.subscribeRawTrainerDataEvent(this);
					trainerMethods.subscribeCommandStatusEvent(this);
				}
			} catch (Exception e) {
				MyLog.sendException(e);
			}

			// Without trainer methods, bike methods can still be used for control.
			try {
				if (!mModel.mTrainerControl.mTrainerMethodsAvailable && mAntPlusFitnessEquipmentPcc.getBikeMethods() != null) {
					mModel.mTrainerControl.mTrainerMethodsAvailable = true;
				}
			} catch (Exception e) {
				MyLog.sendException(e);
			}

			// mModel.mDeviceState is set here so canSendTrainerControl sees the initial state.
			// Unless that is TRACKING, these calls stay queued until the TRACKING transition in
			// onDeviceStateChange.
			// sendUserConfiguration returns before counting an attempt, so the deferral uses none
			// of the three tries.
			mModel.mDeviceState = deviceState;
			if (mControlDesired) {
				mControlArbiter.onTransportReady();
				updateControlPending();
			}
			// A fresh connection gets fresh attempts, whatever the previous connection used.
			mUserConfigurationSent = false;
			mUserConfigurationAttempts = 0;
			sendUserConfiguration();
		} else if (initialDeviceState == RequestAccessResult.SEARCH_TIMEOUT) {
			stop();
			start();
		}

		// On success this repeats the earlier write. For any other result it is the only place the
		// state is recorded.
		mModel.mDeviceState = deviceState;

		if (deviceState != DeviceState.DEAD) {
			mModel.mTimestamp = System.currentTimeMillis();
		}

		for (Listener listener : mListeners) {
			listener.onDeviceStateChange(mModel.mTimestamp, deviceState);
		}
	}

	/**
	 * A null speed clears the stored value but skips the listeners, so they keep the last speed
	 * they were sent.
	 */
	public void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, final BigDecimal speed) {
		mModel.mTimestamp = System.currentTimeMillis();

		if (speed == null) {
			mModel.mCyclingSpeedAndCadenceMeasurement.mWheelRevolutions = null;
		} else {
			final double d = speed.doubleValue();
			mModel.mCyclingSpeedAndCadenceMeasurement.mWheelRevolutions = d;

			for (Listener listener : mListeners) {
				listener.onWheelSpeed(mModel.mTimestamp, d);
			}
		}
	}

	/**
	 * A null value clears the stored distance and skips the listeners.
	 */
	void onNewCalculatedAccumulatedDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, final BigDecimal calculatedAccumulatedDistance) {
		mModel.mTimestamp = System.currentTimeMillis();

		if (calculatedAccumulatedDistance == null) {
			mModel.mCyclingSpeedAndCadenceMeasurement.mWheelDistance = null;
		} else {
			final double d = calculatedAccumulatedDistance.doubleValue();
			mModel.mCyclingSpeedAndCadenceMeasurement.mWheelDistance = d;

			for (Listener listener : mListeners) {
				listener.onWheelDistance(mModel.mTimestamp, d);
			}
		}
	}

	@Override
	public void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, final BigDecimal cadence) {
		mModel.mTimestamp = System.currentTimeMillis();

		if (cadence == null) {
			mModel.mCyclingSpeedAndCadenceMeasurement.mCrankRevolutions = null;
		} else {
			final double d = cadence.doubleValue();
			mModel.mCyclingSpeedAndCadenceMeasurement.mCrankRevolutions = d;

			for (Listener listener : mListeners) {
				listener.onCadence(mModel.mTimestamp, d);
			}
		}
	}

	@Override
	public void onNewCalculatedPower(long estTimestamp,
			EnumSet<EventFlag> eventFlags,
			final AntPlusBikePowerPcc.DataSource dataSource,
			final BigDecimal power) {
		mModel.mTimestamp = System.currentTimeMillis();

		if (power == null) {
			mModel.mCyclingPowerMeasurement.mPower = null;
		} else {
			final double d = power.doubleValue();
			mModel.mCyclingPowerMeasurement.mPower = d;

			for (Listener listener : mListeners) {
				listener.onPower(mModel.mTimestamp, d);
			}
		}
	}

	@Override
	public void onNewInstantaneousCadence(long estTimestamp,
			EnumSet<EventFlag> eventFlags,
			final AntPlusBikePowerPcc.DataSource dataSource,
			final int instantaneousCadence) {
		mModel.mTimestamp = System.currentTimeMillis();

		if (instantaneousCadence < 0) {
			mModel.mCyclingPowerMeasurement.mCrankRevolutions = null;
		} else {
			mModel.mCyclingPowerMeasurement.mCrankRevolutions = (double)instantaneousCadence;

			for (Listener listener : mListeners) {
				listener.onCadence(estTimestamp, instantaneousCadence);
			}
		}
	}

	@Override
	public void onNewPedalPowerBalance(
			long estTimestamp,
			EnumSet<EventFlag> eventFlags,
			final boolean rightPedalIndicator,
			final int pedalPowerPercentage) {
		mModel.mTimestamp = System.currentTimeMillis();

		if (pedalPowerPercentage < 0) {
			mModel.mCyclingPowerMeasurement.mPedalPowerBalance = null;
		} else {
			// Scales percent to a fraction, for example 52 to 0.52.
			final double pedalPowerBalance = ((double)pedalPowerPercentage) * 0.01;
			mModel.mCyclingPowerMeasurement.mPedalPowerBalance = pedalPowerBalance;

			for (Listener listener : mListeners) {
				listener.onPedalPowerBalance(mModel.mTimestamp, pedalPowerBalance);
			}
		}
	}

	/**
	 * Power-meter wheel data goes into mCyclingPowerMeasurement, apart from the speed-sensor
	 * fields, but uses the same listener call.
	 */
	private void onNewCalculatedWheelDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedWheelDistance) {
		mModel.mTimestamp = System.currentTimeMillis();

		if (calculatedWheelDistance == null) {
			mModel.mCyclingPowerMeasurement.mWheelDistance = null;
		} else {
			final double d = calculatedWheelDistance.doubleValue();
			mModel.mCyclingPowerMeasurement.mWheelDistance = d;

			for (Listener listener : mListeners) {
				listener.onWheelDistance(mModel.mTimestamp, d);
			}
		}
	}

	/**
	 * The value is wheel revolutions per second, because of the 1.0 circumference passed to the
	 * receiver.
	 */
	private void onNewCalculatedWheelSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedWheelSpeed) {
		mModel.mTimestamp = System.currentTimeMillis();

		if (calculatedWheelSpeed == null) {
			mModel.mCyclingPowerMeasurement.mWheelRevolutions = null;
		} else {
			final double d = calculatedWheelSpeed.doubleValue();
			mModel.mCyclingPowerMeasurement.mWheelRevolutions = d;

			for (Listener listener : mListeners) {
				listener.onWheelSpeed(mModel.mTimestamp, d);
			}
		}
	}

	@Override
	public void onNewHeartRateData(long estTimestamp,
			EnumSet<EventFlag> eventFlags,
			final int computedHeartRate,
			final long heartBeatCount,
			final BigDecimal heartBeatEventTime,
			final AntPlusHeartRatePcc.DataState dataState) {
		mModel.mTimestamp = System.currentTimeMillis();
		mModel.mHeartRate = computedHeartRate;

		for (Listener listener : mListeners) {
			listener.onHeartRate(mModel.mTimestamp, computedHeartRate);
		}
	}

	@Override
	public void onNewGeneralFitnessEquipmentData(long estTimestamp,
			EnumSet<EventFlag> eventFlags,
			final BigDecimal elapsedTime,
			final long cumulativeDistance,
			final BigDecimal instantaneousSpeed,
			final boolean virtualInstantaneousSpeed,
			final int instantaneousHeartRate,
			final AntPlusFitnessEquipmentPcc.HeartRateDataSource hrDataSource) {
		mModel.mTimestamp = System.currentTimeMillis();

		// A negative speed is treated like a missing one: the model is cleared and listeners are
		// not called.
		if (instantaneousSpeed == null || instantaneousSpeed.doubleValue() < 0.0) {
			mModel.mFitnessEquipmentMeasurement.mSpeed = null;
		} else {
			final double d = instantaneousSpeed.doubleValue();
			mModel.mFitnessEquipmentMeasurement.mSpeed = d;

			for (Listener listener : mListeners) {
				listener.onSpeed(mModel.mTimestamp, d);
			}
		}

		// A negative distance leaves the previous value in place rather than clearing it.
		if (cumulativeDistance >= 0) {
			mModel.mFitnessEquipmentMeasurement.mDistance = (double)cumulativeDistance;
		}

		// A zero or negative heart rate keeps the previous stored value.
		if (instantaneousHeartRate > 0) {
			mModel.mFitnessEquipmentMeasurement.mHeartRate = instantaneousHeartRate;
		}
	}

	@Override
	public void onNewRawTrainerData(
			long estTimestamp,
			EnumSet<EventFlag> eventFlags,
			final long updateEventCount,
			final int instantaneousCadence,
			final int instantaneousPower,
			final long accumulatedPower) {
		mModel.mTimestamp = System.currentTimeMillis();

		if (instantaneousPower >= 0) {
			final double d = (double)instantaneousPower;
			mModel.mFitnessEquipmentMeasurement.mPower = d;

			for (Listener listener : mListeners) {
				listener.onPower(mModel.mTimestamp, d);
			}
		}

		if (instantaneousCadence >= 0) {
			final double d = (double)instantaneousCadence;
			mModel.mFitnessEquipmentMeasurement.mCadence = d;

			for (Listener listener : mListeners) {
				listener.onCadence(mModel.mTimestamp, d);
			}
		}
	}

	@Override
	public void onNewFitnessEquipmentState(long estTimestamp,
			EnumSet<EventFlag> eventFlags,
			final AntPlusFitnessEquipmentPcc.EquipmentType equipmentType,
			final AntPlusFitnessEquipmentPcc.EquipmentState equipmentState) {
		mModel.mTimestamp = System.currentTimeMillis();

		mModel.mFitnessEquipmentMeasurement.mEquipmentType = equipmentType;
		mModel.mFitnessEquipmentMeasurement.mEquipmentState = equipmentState;

		for (Listener listener : mListeners) {
			listener.onFitnessEquipmentState(mModel.mTimestamp, equipmentType, equipmentState);
		}
	}

	@Override
	public void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, final BigDecimal batteryVoltage, final BatteryStatus batteryStatus) {
		mModel.mTimestamp = System.currentTimeMillis();

		// -1 marks an invalid voltage
		Double voltage = null;
		// The check uses the integer part: -1 gives a null voltage, while 2.95 has integer part 2
		// and is kept as 2.95.
		if (batteryVoltage.intValue() != -1) {
			voltage = batteryVoltage.doubleValue();
		}

		mModel.mBatteryMeasurement.mVoltage = voltage;
		mModel.mBatteryMeasurement.mStatus = batteryStatus;
		// Operating time is cleared because this report does not carry it; a later
		// onNewCumulativeOperatingTime fills it again.
		mModel.mBatteryMeasurement.mOperatingTime = null;

		for (Listener listener : mListeners) {
			listener.onBatteryMeasurement(mModel.mTimestamp, mModel.mBatteryMeasurement);
		}
	}

	@Override
	public void onNewBatteryStatus(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final long cumulativeOperatingTime,
			final BigDecimal batteryVoltage, final BatteryStatus batteryStatus, final int cumulativeOperatingTimeResolution,
			final int numberOfBatteries, final int batteryIdentifier) {
		mModel.mTimestamp = System.currentTimeMillis();

		// -1 marks an invalid voltage
		Double voltage = null;
		if (batteryVoltage.intValue() != -1) {
			voltage = batteryVoltage.doubleValue();
		}

		mModel.mBatteryMeasurement.mVoltage = voltage;
		mModel.mBatteryMeasurement.mStatus = batteryStatus;
		mModel.mBatteryMeasurement.mOperatingTime = cumulativeOperatingTime;

		for (Listener listener : mListeners) {
			listener.onBatteryMeasurement(mModel.mTimestamp, mModel.mBatteryMeasurement);
		}
	}

	@Override
	public void onNewManufacturerAndSerial(final long estTimestamp, final EnumSet<EventFlag> eventFlags,
			final int manufacturerID, final int serialNumber) {
		mModel.mTimestamp = System.currentTimeMillis();

		mModel.mDeviceInformation.mManufacturerId = manufacturerID;
		mModel.mDeviceInformation.mSerialNumber = serialNumber;

		if (mAntPlusBikeSpeedDistancePcc != null) {
			mAntPlusBikeSpeedDistancePcc.subscribeManufacturerAndSerialEvent(null);
		}

		if (mAntPlusBikeCadencePcc != null) {
			mAntPlusBikeCadencePcc.subscribeManufacturerAndSerialEvent(null);
		}

		if (mAntPlusHeartRatePcc != null) {
			mAntPlusHeartRatePcc.subscribeManufacturerAndSerialEvent(null);
		}

		for (Listener listener : mListeners) {
			listener.onDeviceInformation(mModel.mTimestamp, mModel.mDeviceInformation);
		}
	}

	@Override
	public void onNewManufacturerIdentification(final long estTimestamp, final EnumSet<EventFlag> eventFlags,
			final int hardwareRevision, final int manufacturerID, final int modelNumber) {
		mModel.mTimestamp = System.currentTimeMillis();

		mModel.mDeviceInformation.mManufacturerId = manufacturerID;
		mModel.mDeviceInformation.mHardwareRevision = hardwareRevision;
		mModel.mDeviceInformation.mModelNumber = modelNumber;

		if (mAntPlusBikePowerPcc != null) {
			mAntPlusBikePowerPcc.subscribeManufacturerIdentificationEvent(null);
		}

		for (Listener listener : mListeners) {
			listener.onDeviceInformation(mModel.mTimestamp, mModel.mDeviceInformation);
		}
	}

	@Override
	public void onNewVersionAndModel(final long estTimestamp, final EnumSet<EventFlag> eventFlags,
			final int hardwareVersion, final int softwareVersion, final int modelNumber) {
		mModel.mTimestamp = System.currentTimeMillis();

		mModel.mDeviceInformation.mHardwareRevision = hardwareVersion;
		mModel.mDeviceInformation.mSoftwareVersion = softwareVersion;
		mModel.mDeviceInformation.mModelNumber = modelNumber;

		if (mAntPlusBikeSpeedDistancePcc != null) {
			mAntPlusBikeSpeedDistancePcc.subscribeVersionAndModelEvent(null);
		}

		if (mAntPlusBikeCadencePcc != null) {
			mAntPlusBikeCadencePcc.subscribeVersionAndModelEvent(null);
		}

		if (mAntPlusHeartRatePcc != null) {
			mAntPlusHeartRatePcc.subscribeVersionAndModelEvent(null);
		}

		for (Listener listener : mListeners) {
			listener.onDeviceInformation(mModel.mTimestamp, mModel.mDeviceInformation);
		}
	}

	@Override
	public void onNewCumulativeOperatingTime(final long estTimestamp, final EnumSet<EventFlag> eventFlags,
			final long cumulativeOperatingTime) {
		mModel.mTimestamp = System.currentTimeMillis();

		mModel.mBatteryMeasurement.mOperatingTime = cumulativeOperatingTime;

		// only need the first event
		if (mAntPlusBikeSpeedDistancePcc != null) {
			mAntPlusBikeSpeedDistancePcc.subscribeCumulativeOperatingTimeEvent(null);
		}

		if (mAntPlusBikeCadencePcc != null) {
			mAntPlusBikeCadencePcc.subscribeCumulativeOperatingTimeEvent(null);
		}

		if (mAntPlusHeartRatePcc != null) {
			mAntPlusHeartRatePcc.subscribeCumulativeOperatingTimeEvent(null);
		}

		for (Listener listener : mListeners) {
			listener.onBatteryMeasurement(mModel.mTimestamp, mModel.mBatteryMeasurement);
		}
	}

	/**
	 * The modes follow sendTrainerControl: 0 is no control, 1 is target power, 2 is basic
	 * resistance and 3 is track grade.
	 */
	public void setTrainerControl(int mode, double target) {
		mModel.mTrainerControl.mMode = mode;
		// Mode 0 stores no target, so the arbiter receives null for it.
		mModel.mTrainerControl.mTarget = mode == 0 ? null : Double.valueOf(target);

		// Remembered until forgetTrainerControl, re-sent when the sensor
		// reconnects. The arbiter takes the latest value.
		mControlDesired = true;
		mControlArbiter.set(mode, mModel.mTrainerControl.mTarget);
		updateControlPending();
	}

	/**
	 * After this, a reconnect delivers no control setting, and any command the arbiter still holds
	 * is cleared.
	 */
	public void forgetTrainerControl() {
		mModel.mTrainerControl.mMode = 0;
		mModel.mTrainerControl.mTarget = null;
		mControlDesired = false;
		mControlArbiter.clear();
		updateControlPending();
	}

	/**
	 * Mirrors the arbiter's pending state into the model. It is called after every arbiter call
	 * that can change that state.
	 */
	private void updateControlPending() {
		mModel.mTrainerControl.mCommandPending = mControlArbiter.isPending();
	}

	// Values are rounded to two decimals; an unchanged configuration is not
	// sent again.
	public void setUserConfiguration(final double userMassKg, final double bicycleMassKg, final double bicycleWheelDiameterMeter) {
		// HALF_UP at two places: 75.455 becomes 75.46 and 75.454 becomes 75.45.
		final BigDecimal userMass = BigDecimal.valueOf(userMassKg).setScale(2, RoundingMode.HALF_UP);
		final BigDecimal bicycleMass = BigDecimal.valueOf(bicycleMassKg).setScale(2, RoundingMode.HALF_UP);
		final BigDecimal wheelDiameter = BigDecimal.valueOf(bicycleWheelDiameterMeter).setScale(2, RoundingMode.HALF_UP);
		// BigDecimal.equals also compares scale. Both sides have scale 2, so 75.454 followed by
		// 75.45 compares equal and the second call returns here.
		if (mUserConfiguration != null &&
		    userMass.equals(mUserConfiguration.userWeight) &&
		    bicycleMass.equals(mUserConfiguration.bicycleWeight) &&
		    wheelDiameter.equals(mUserConfiguration.bicycleWheelDiameter)) {
			return;
		}

		AntPlusFitnessEquipmentPcc.UserConfiguration userConfiguration = new AntPlusFitnessEquipmentPcc.UserConfiguration();
		userConfiguration.userWeight = userMass;
		userConfiguration.bicycleWeight = bicycleMass;
		userConfiguration.bicycleWheelDiameter = wheelDiameter;
		userConfiguration.gearRatio = USER_CONFIGURATION_GEAR_RATIO;

		mUserConfiguration = userConfiguration;
		// A changed configuration gets a fresh set of tries, even if the previous one used them
		// all.
		mUserConfigurationSent = false;
		mUserConfigurationAttempts = 0;
		sendUserConfiguration();
	}

	// If the sensor never answers the configuration request, don't block the
	// trainer-control queue indefinitely.
	private boolean isUserConfigurationInFlight() {
		return mUserConfigurationInFlight &&
			   (System.currentTimeMillis() - mUserConfigurationSentAt) < USER_CONFIGURATION_TIMEOUT_MS;
	}

	// Deferred while a trainer command or an earlier configuration request is
	// outstanding; tried at most USER_CONFIGURATION_MAX_ATTEMPTS times.
	private void sendUserConfiguration() {
		// These early returns use no try, so a configuration deferred while disconnected or
		// waiting costs nothing.
		if (mUserConfiguration == null || mUserConfigurationSent || mUserConfigurationAttempts >= USER_CONFIGURATION_MAX_ATTEMPTS) return;
		if (!canSendTrainerControl() || mControlArbiter.isPending() || isUserConfigurationInFlight()) return;

		// The try is counted before the call, so a false return and an exception each use one of
		// the three.
		mUserConfigurationAttempts++;
		try {
			// The result comes back through onNewRequestFinished. A false return leaves
			// mUserConfigurationSent unset, so later calls try again.
			if (mAntPlusFitnessEquipmentPcc.requestSetUserConfiguration(mUserConfiguration, this)) {
				mUserConfigurationSent = true;
				mUserConfigurationInFlight = true;
				mUserConfigurationSentAt = System.currentTimeMillis();
				MyLog.d("AntPlusReader(" + mModel.mDeviceNumber + "): user configuration " +
						mUserConfiguration.userWeight + " kg + " + mUserConfiguration.bicycleWeight +
						" kg, wheel " + mUserConfiguration.bicycleWheelDiameter + " m");
			}
		} catch (Exception ex) {
			MyLog.sendException(ex);
		}
	}

	/**
	 * Shared by the arbiter's transport and sendUserConfiguration: a connection, trainer or bike
	 * methods, and the TRACKING state are all required.
	 */
	private boolean canSendTrainerControl() {
		return mAntPlusFitnessEquipmentPcc != null &&
			   mModel.mTrainerControl.mTrainerMethodsAvailable &&
			   mModel.mDeviceState == DeviceState.TRACKING;
	}

	// Returns whether the command was submitted to the sensor.
	private boolean sendTrainerControl(int mode, double target) {
		AntPlusFitnessEquipmentPcc.TrainerMethods trainerMethods = getTrainerMethods();
		// Bike methods are asked for only when trainer methods are unavailable.
		AntPlusFitnessEquipmentPcc.BikeMethods bikeMethods = trainerMethods == null ? getBikeMethods() : null;
		if (trainerMethods == null && bikeMethods == null) return false;

		if (mode == 2) {
			// Basic resistance is clamped to the range 0 to 100; 120 becomes 100.
			final double clamped = Math.max(0.0, Math.min(100.0, target));
			BigDecimal basicResistance = BigDecimal.valueOf(clamped);
			return trainerMethods != null ?
					trainerMethods.requestSetBasicResistance(basicResistance, this) :
					bikeMethods.requestSetBasicResistance(basicResistance, this);
		}

		if (mode == 3) {
			// Grade is clamped to the range -40 to 40; -50 becomes -40.
			final double clampedGrade = Math.max(-40.0, Math.min(40.0, target));
			BigDecimal grade = BigDecimal.valueOf(clampedGrade);
			return trainerMethods != null ?
					trainerMethods.requestSetTrackResistance(grade, DEFAULT_ROLLING_RESISTANCE, this) :
					bikeMethods.requestSetTrackResistance(grade, DEFAULT_ROLLING_RESISTANCE, this);
		}

		if (mode == 1) {
			// Target power is clamped to the range 0 to 1000; 1200 becomes 1000.
			final double clampedPower = Math.max(0.0, Math.min(1000.0, target));
			BigDecimal targetPower = BigDecimal.valueOf(clampedPower);
			return trainerMethods != null ?
					trainerMethods.requestSetTargetPower(targetPower, this) :
					bikeMethods.requestSetTargetPower(targetPower, this);
		}

		if (mode == 0) {
			// No control: flat track resistance.
			return trainerMethods != null ?
					trainerMethods.requestSetTrackResistance(BigDecimal.ZERO, DEFAULT_ROLLING_RESISTANCE, this) :
					bikeMethods.requestSetTrackResistance(BigDecimal.ZERO, DEFAULT_ROLLING_RESISTANCE, this);
		}
		// Any other mode submits nothing and reports false to the arbiter.
		return false;
	}

	/**
	 * Returns null both when there is no connection and when the plugin throws, so callers fall
	 * back to bike methods.
	 */
	private AntPlusFitnessEquipmentPcc.TrainerMethods getTrainerMethods() {
		if (mAntPlusFitnessEquipmentPcc == null) return null;
		try {
			return mAntPlusFitnessEquipmentPcc.getTrainerMethods();
		} catch (Exception ex) {
			return null;
		}
	}

	private AntPlusFitnessEquipmentPcc.BikeMethods getBikeMethods() {
		if (mAntPlusFitnessEquipmentPcc == null) return null;
		try {
			return mAntPlusFitnessEquipmentPcc.getBikeMethods();
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public void onNewRequestFinished(RequestStatus requestStatus) {
		mModel.mTrainerControl.mLastRequestStatus = requestStatus.getIntValue();
		mModel.mTrainerControl.mStatusTimestamp = System.currentTimeMillis();

		// Any finished request clears the in-flight flag, even a command result, because the two
		// share the slot.
		if (mUserConfigurationInFlight) {
			mUserConfigurationInFlight = false;
			if (requestStatus != RequestStatus.SUCCESS) {
				MyLog.w("AntPlusReader(" + mModel.mDeviceNumber + "): user configuration not taken: " + requestStatus);
				// A failed configuration is marked unsent, so the sendUserConfiguration call below
				// can try again if tries remain.
				mUserConfigurationSent = false;
			}
		}

		// Whatever the outcome, the command slot is free: start the queued
		// command (latest control state takes precedence), then retry any
		// configuration that was waiting behind it.
		mControlArbiter.onCompleted();
		updateControlPending();
		sendUserConfiguration();
	}

	@Override
	public void onNewCommandStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.CommandStatus commandStatus) {
		// A status without content is ignored, so the last recorded status and its timestamp stay
		// as they were.
		if (commandStatus == null || commandStatus.status == null) {
			return;
		}
		mModel.mTrainerControl.mLastCommandStatus = commandStatus.status.getIntValue();
		mModel.mTrainerControl.mStatusTimestamp = System.currentTimeMillis();
	}

	class MyCalculatedSpeedReceiver extends AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver {
		public MyCalculatedSpeedReceiver() {
			// The argument is the wheel circumference in metres. With 1.0, speed comes out as
			// revolutions per second and distance as revolutions.
			super(new BigDecimal(1.0));
		}

		@Override
		public void onNewCalculatedSpeed(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal calculatedSpeed) {
			AntPlusReader.this.onNewCalculatedSpeed(estTimestamp, eventFlags, calculatedSpeed);
		}
	}

	class MyCalculatedAccumulatedDistanceReceiver extends AntPlusBikeSpeedDistancePcc.CalculatedAccumulatedDistanceReceiver {
		public MyCalculatedAccumulatedDistanceReceiver() {
			super(new BigDecimal(1.0));
		}

		@Override
		public void onNewCalculatedAccumulatedDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedAccumulatedDistance) {
			AntPlusReader.this.onNewCalculatedAccumulatedDistance(estTimestamp, eventFlags, calculatedAccumulatedDistance);
		}
	}

	class MyCalculatedWheelSpeedReceiver extends AntPlusBikePowerPcc.CalculatedWheelSpeedReceiver {
		public MyCalculatedWheelSpeedReceiver() {
			// Same 1.0 circumference for the power meter, giving revolutions per second.
			super(new BigDecimal(1.0));
		}

		@Override
		public void onNewCalculatedWheelSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedWheelSpeed) {
			AntPlusReader.this.onNewCalculatedWheelSpeed(estTimestamp, eventFlags, dataSource, calculatedWheelSpeed);
		}
	}

	class MyCalculatedWheelDistanceReceiver extends AntPlusBikePowerPcc.CalculatedWheelDistanceReceiver {
		public MyCalculatedWheelDistanceReceiver() {
			// With a 1.0 circumference, accumulated distance equals the wheel revolutions counted.
			super(new BigDecimal(1.0));
		}

		@Override
		public void onNewCalculatedWheelDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedWheelDistance) {
			AntPlusReader.this.onNewCalculatedWheelDistance(estTimestamp, eventFlags, dataSource, calculatedWheelDistance);
		}
	}
}

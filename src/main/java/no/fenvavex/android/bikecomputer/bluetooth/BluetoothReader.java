/*
 * Keeps one GATT connection to a fitness sensor or trainer, fills a BluetoothModel from reads and
 * notifications, and forwards each event to registered listeners. The first listener opens the
 * connection and removing the last one closes it. Every GATT operation goes through one FIFO queue
 * that runs a single operation at a time. Each completion callback pulls the next entry, so
 * service discovery, the initial reads and the notification subscriptions run strictly in order.
 * Trainer commands ride on that queue through a small state machine: control is requested first
 * and one command is in flight at a time. Only the newest waiting command is kept, and failed
 * commands are re-applied after a delay on the main thread.
 */
package no.fenvavex.android.bikecomputer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import no.fenvavex.android.bikecomputer.MyLog;

/**
 * Acts as its own GATT callback, so each event for the connection opened in start() lands in the
 * overrides below. Control fields are guarded by this object's lock, because the retry runnable
 * touches them from the main looper. The command queue has its own monitor.
 */
public class BluetoothReader extends BluetoothGattCallback {
    /**
     * An unanswered control request or command stops blocking new ones once it is this old. After
     * 3000 ms, enqueueControlProcedure treats it as lost and lets the next one through.
     */
    private static final long CONTROL_REQUEST_TIMEOUT_MS = 3000;
    /**
     * Delay before mControlRetryRunnable re-applies the desired control after a failed command.
     */
    private static final long CONTROL_RETRY_DELAY_MS = 400;
    /**
     * Number of retries allowed since the count was last reset. With 2, a third failure in a row
     * is recorded but not retried.
     */
    private static final int CONTROL_RETRY_MAX = 2;

    /**
     * Each callback fires after the model has been updated for that event, so listeners can read
     * mModel directly.
     */
    public interface Listener {
        void onConnectionStateChange(final int newState);
        void onServicesDiscovered(final List<BluetoothGattService> services);
        void onCharacteristicRead(final BluetoothGattCharacteristic characteristic);
        void onCharacteristicChanged(final BluetoothGattCharacteristic characteristic);
    }

    /**
     * Its size drives the connection: going from 0 to 1 calls start() and dropping back to 0 calls
     * stop(). Being a set, the same listener added twice counts once.
     */
    private final HashSet<Listener> mListeners = new HashSet<Listener>();
    /**
     * Replaced on each start() and nulled by stop(). Queued runnables either captured a gatt when
     * they were created or read this field when they run.
     */
    private BluetoothGatt mBluetoothGatt;
    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Last service list from discovery, also handed to listeners as is.
     */
    private List<BluetoothGattService> mBluetoothServices;
    /**
     * FIFO of pending GATT operations, guarded by its own monitor together with
     * mGattOperationInFlight. A runnable that starts an asynchronous operation must not advance
     * the queue itself, because the matching callback calls runNextCommand(). A runnable that
     * starts nothing, or whose start is refused, must call runNextCommand() itself, or the queue
     * stalls.
     */
    private final ArrayDeque<Runnable> mGattCommands = new ArrayDeque<Runnable>();
    /**
     * True from the moment a command is taken to run until the queue is found empty. While it is
     * true, enqueueCommand only appends.
     */
    private boolean mGattOperationInFlight;
    /**
     * Set while a request-control write (op code 0) awaits its response. The control fields from
     * here down are guarded by this object's lock, apart from mControlWriteInFlight.
     */
    private boolean mControlRequestInFlight;
    private long mControlRequestTimestamp;
    /**
     * Newest command waiting either for control or for the previous command to finish. A newer one
     * overwrites it, so only the latest target is ever sent.
     */
    private byte[] mPendingControlCommand;
    /**
     * Bytes of the control point write now queued in the GATT layer. The write runnable sets it,
     * and onCharacteristicWrite consumes it to tell a failed request from a failed command.
     */
    private byte[] mControlWriteInFlight;
    /**
     * Command other than a control request that was written and awaits its answer.
     * mControlCommandSentAt dates it for the 3000 ms timeout.
     */
    private byte[] mControlCommandInFlight;
    private long mControlCommandSentAt;
    /**
     * Retries used since the last success, new target or connection change, bounded by
     * CONTROL_RETRY_MAX.
     */
    private int mControlRetryCount;
    /**
     * Keeps mControlRetryRunnable from being posted twice at once.
     */
    private boolean mControlRetryScheduled;
    /**
     * Retries are posted to the main looper, so applyDesiredControl() runs on the main thread
     * rather than on the thread that delivered the failure.
     */
    private final Handler mControlHandler = new Handler(Looper.getMainLooper());
    /**
     * Clears the in-flight command before re-applying. Otherwise enqueueControlProcedure would
     * park the retry as pending behind the very command that just failed.
     */
    private final Runnable mControlRetryRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BluetoothReader.this) {
                mControlRetryScheduled = false;
                mControlCommandInFlight = null;
            }
            // Called outside the lock. It rebuilds bytes from the model's current mode and target,
            // so a retry sends the newest setting rather than the failed bytes.
            applyDesiredControl();
        }
    };

    /**
     * Public and updated in place from GATT callbacks, without any lock held around the model's
     * own fields.
     */
    public final BluetoothModel mModel;
    public final BluetoothDevice mBluetoothDevice;

    /**
     * Only resolves the device from its address and reads its bond state. No connection is opened
     * until the first listener is added. An address that BluetoothAdapter rejects makes
     * getRemoteDevice throw here.
     */
    public BluetoothReader(final Context context, final String deviceAddress) {
        super();
        this.mContext = context;
        this.mModel = new BluetoothModel(deviceAddress);
        this.mBluetoothManager = (BluetoothManager)this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
        this.mBluetoothDevice = this.mBluetoothAdapter.getRemoteDevice(this.mModel.mDeviceAddress);
        this.mModel.mBondState = BluetoothPermissionHelper.getBondState(this.mContext, this.mBluetoothDevice);
    }

    /**
     * Closes any earlier connection before opening a new one, so a restart does not leave two GATT
     * clients calling back into this object. The queue and control flags are reset by the
     * connection callbacks, not here.
     */
    public void start() {
        MyLog.d("BluetoothReader(" + mModel.mDeviceAddress + ").start()");
        if(this.mBluetoothGatt != null) {
            BluetoothPermissionHelper.closeGatt(this.mContext, this.mBluetoothGatt);
        }
        this.mBluetoothGatt = BluetoothPermissionHelper.connectGatt(this.mContext, this.mBluetoothDevice, true, this);
    }

    /**
     * Empties the command queue so a later start() does not replay operations meant for the old
     * link. Control flags are left as they are until the next connect resets them.
     */
    private void stop() {
        MyLog.d("BluetoothReader(" + mModel.mDeviceAddress + ").stop()");
        if(this.mBluetoothGatt != null) {
            BluetoothPermissionHelper.closeGatt(this.mContext, this.mBluetoothGatt);
            this.mBluetoothGatt = null;
        }
        synchronized(this.mGattCommands) {
            this.mGattCommands.clear();
            this.mGattOperationInFlight = false;
        }
    }

    /**
     * The first listener starts the connection. Later ones join the running connection and receive
     * only events from then on.
     */
    public void addListener(final Listener listener) {
        if(this.mListeners.size() == 0) {
            start();
        }
        this.mListeners.add(listener);
    }

    /**
     * Removing a listener that was never added from an already empty set still calls stop(), which
     * then only clears the queue.
     */
    public void removeListener(final Listener listener) {
        this.mListeners.remove(listener);
        if(this.mListeners.size() == 0) {
            stop();
        }
    }

    /**
     * Appends under the queue lock but runs the command outside it, so the monitor is not held
     * across GATT calls. Only the caller that flips mGattOperationInFlight from false to true
     * starts execution; every other caller just appends.
     */
    private void enqueueCommand(final Runnable gattCommand) {
        boolean runNow = false;
        synchronized(this.mGattCommands) {
            this.mGattCommands.add(gattCommand);
            if(!this.mGattOperationInFlight) {
                this.mGattOperationInFlight = true;
                runNow = true;
            }
        }
        if(runNow) {
            runNextCommand();
        }
    }

    /**
     * Advances the queue by one. It is called from each completion callback and from commands that
     * finished without one. An empty queue clears mGattOperationInFlight, so the next
     * enqueueCommand runs at once; a non-empty queue keeps the flag true across the hand-off.
     */
    private void runNextCommand() {
        Runnable next = null;
        synchronized(this.mGattCommands) {
            next = this.mGattCommands.pollFirst();
            if(next == null) {
                this.mGattOperationInFlight = false;
            }
        }
        if(next != null) {
            next.run();
        }
    }

    /**
     * A failed status is ignored unless it reports a disconnect. A failed move into any other
     * state therefore updates neither the model nor the listeners and only logs a warning.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        MyLog.d("bluetoothReader(" + this.mModel.mDeviceAddress + ").onConnectionStateChange(" + status + "): " + newState);
        this.mModel.mBondState = BluetoothPermissionHelper.getBondState(this.mContext, this.mBluetoothDevice);
        if(status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED) {
            // A fresh link starts without a grant, so any grant, in-flight request, in-flight
            // command or posted retry from the previous link is dropped. The parked command in
            // mPendingControlCommand is kept, so it can still go out once control is asked for
            // again.
            if(newState == BluetoothGatt.STATE_CONNECTED) {
                synchronized(this) {
                    this.mControlRequestInFlight = false;
                    this.mControlRequestTimestamp = 0;
                    this.mControlCommandInFlight = null;
                    this.mControlRetryScheduled = false;
                    this.mControlRetryCount = 0;
                    this.mControlHandler.removeCallbacks(this.mControlRetryRunnable);
                    this.mModel.mTrainerControl.mControlGranted = false;
                }
                updateControlPending();
                // Forcing the flag false makes the discovery below start at once, even if an
                // operation from the old link never completed. The queue itself is not cleared
                // here, so any entries still in it run ahead of discovery.
                synchronized(this.mGattCommands) {
                    this.mGattOperationInFlight = false;
                }
                enqueueCommand(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothPermissionHelper.discoverServices(mContext, gatt);
                    }
                });
            } else if(newState == BluetoothGatt.STATE_DISCONNECTED) {
                synchronized(this) {
                    this.mPendingControlCommand = null;
                    this.mControlRequestInFlight = false;
                    this.mControlRequestTimestamp = 0;
                    this.mControlCommandInFlight = null;
                    this.mControlRetryScheduled = false;
                    this.mControlRetryCount = 0;
                    this.mControlHandler.removeCallbacks(this.mControlRetryRunnable);
                    this.mModel.mTrainerControl.mControlGranted = false;
                }
                updateControlPending();
                synchronized(this.mGattCommands) {
                    this.mGattCommands.clear();
                    this.mGattOperationInFlight = false;
                }
            }
            // Recorded for every accepted transition, including connecting and disconnecting
            // states.
            this.mModel.mTimestamp = System.currentTimeMillis();
            this.mModel.mConnectionState = newState;

            for(final Listener listener : this.mListeners) {
                listener.onConnectionStateChange(newState);
            }
            // Connected is skipped because the discovery command already took the queue's turn.
            // After a disconnect the queue is empty, so this only leaves mGattOperationInFlight
            // false. For connecting or disconnecting states it hands the next queued command its
            // turn.
            if(newState != BluetoothGatt.STATE_CONNECTED) {
                runNextCommand();
            }
        } else {
            MyLog.w("bluetoothReader(" + this.mModel.mDeviceAddress + ").onConnectionStateChange failed with status: " + status);
        }
    }

    /**
     * Queues reads and subscriptions in this order: device name and appearance, the device
     * information strings, battery level, heart rate, cycling power, speed and cadence, then
     * fitness machine, ending with a trainer control re-apply. Discovery is still the operation in
     * flight, so each enqueue only appends. The runNextCommand() at the end both finishes
     * discovery and starts the first queued item. Absent services or characteristics are skipped
     * without a message.
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        MyLog.d("bluetoothReader(" + this.mModel.mDeviceAddress + ").onServicesDiscovered(" + status + ")");
        if(status == BluetoothGatt.GATT_SUCCESS) {
            final BluetoothGattService gaService = gatt.getService(BluetoothHelper.UUID_GENERIC_ACCESS_SERVICE);
            if(gaService != null) {
                final UUID[] gaCharacteristics = {
                    BluetoothHelper.UUID_DEVICE_NAME_CHARACTERISTIC,
                    BluetoothHelper.UUID_APPEARANCE_CHARACTERISTIC
                };
                for(final UUID characteristicUUID : gaCharacteristics) {
                    final BluetoothGattCharacteristic characteristic = gaService.getCharacteristic(characteristicUUID);
                    if(characteristic != null) {
                        enqueueCommand(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothPermissionHelper.readCharacteristic(mContext, gatt, characteristic);
                            }
                        });
                    }
                }
            }
            final BluetoothGattService diService = gatt.getService(BluetoothHelper.UUID_DEVICE_INFORMATION_SERVICE);
            if(diService != null) {
                final UUID[] diCharacteristics = {
                    BluetoothHelper.UUID_MANUFACTURER_NAME_STRING_CHARACTERISTIC,
                    BluetoothHelper.UUID_MODEL_NUMBER_STRING_CHARACTERISTIC,
                    BluetoothHelper.UUID_SERIAL_NUMBER_STRING_CHARACTERISTIC,
                    BluetoothHelper.UUID_HARDWARE_REVISION_STRING_CHARACTERISTIC,
                    BluetoothHelper.UUID_FIRMWARE_REVISION_STRING_CHARACTERISTIC,
                    BluetoothHelper.UUID_SOFTWARE_REVISION_STRING_CHARACTERISTIC
                };
                for(final UUID characteristicUUID : diCharacteristics) {
                    final BluetoothGattCharacteristic characteristic = diService.getCharacteristic(characteristicUUID);
                    if(characteristic != null) {
                        enqueueCommand(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothPermissionHelper.readCharacteristic(mContext, gatt, characteristic);
                            }
                        });
                    }
                }
            }
            final BluetoothGattService bService = gatt.getService(BluetoothHelper.UUID_BATTERY_SERVICE);
            if(bService != null) {
                final BluetoothGattCharacteristic bCharacteristic = bService.getCharacteristic(BluetoothHelper.UUID_BATTERY_LEVEL_CHARACTERISTIC);
                if(bCharacteristic != null) {
                    enqueueCommand(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothPermissionHelper.readCharacteristic(mContext, gatt, bCharacteristic);
                        }
                    });
                    // The battery level is subscribed only when it advertises notify. The
                    // measurement characteristics below are subscribed whether or not they
                    // advertise it.
                    if((bCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        enqueueCommand(new Runnable() {
                            @Override
                            public void run() {
                                // Enabling notification locally is not enough, because the peer
                                // sends nothing until its client configuration descriptor is
                                // written. onDescriptorWrite then advances the queue.
                                BluetoothPermissionHelper.setCharacteristicNotification(mContext, gatt, bCharacteristic, true);
                                BluetoothGattDescriptor descriptor = bCharacteristic.getDescriptor(BluetoothHelper.UUID_CLIENT_CHARACTERISTIC_CONFIG);
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                BluetoothPermissionHelper.writeDescriptor(mContext, gatt, descriptor);
                            }
                        });
                    }
                }
            }
            final BluetoothGattService hrService = gatt.getService(BluetoothHelper.UUID_HEART_RATE_SERVICE);
            if(hrService != null) {
                final BluetoothGattCharacteristic bslCharacteristic = hrService.getCharacteristic(BluetoothHelper.UUID_BODY_SENSOR_LOCATION_CHARACTERISTIC);
                if(bslCharacteristic != null) {
                    enqueueCommand(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothPermissionHelper.readCharacteristic(mContext, gatt, bslCharacteristic);
                        }
                    });
                }
                final BluetoothGattCharacteristic hrmCharacteristic = hrService.getCharacteristic(BluetoothHelper.UUID_HEART_RATE_MEASUREMENT_CHARACTERISTIC);
                if(hrmCharacteristic != null) {
                    enqueueCommand(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothPermissionHelper.setCharacteristicNotification(mContext, gatt, hrmCharacteristic, true);
                            BluetoothGattDescriptor descriptor = hrmCharacteristic.getDescriptor(BluetoothHelper.UUID_CLIENT_CHARACTERISTIC_CONFIG);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            BluetoothPermissionHelper.writeDescriptor(mContext, gatt, descriptor);
                        }
                    });
                }
            }
            final BluetoothGattService cpService = gatt.getService(BluetoothHelper.UUID_CYCLING_POWER_SERVICE);
            if(cpService != null) {
                final BluetoothGattCharacteristic slCharacteristic = cpService.getCharacteristic(BluetoothHelper.UUID_SENSOR_LOCATION_CHARACTERISTIC);
                if(slCharacteristic != null) {
                    enqueueCommand(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothPermissionHelper.readCharacteristic(mContext, gatt, slCharacteristic);
                        }
                    });
                }
                final BluetoothGattCharacteristic crmCharacteristic = cpService.getCharacteristic(BluetoothHelper.UUID_CYCLING_POWER_MEASUREMENT_CHARACTERISTIC);
                if(crmCharacteristic != null) {
                    enqueueCommand(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothPermissionHelper.setCharacteristicNotification(mContext, gatt, crmCharacteristic, true);
                            BluetoothGattDescriptor descriptor = crmCharacteristic.getDescriptor(BluetoothHelper.UUID_CLIENT_CHARACTERISTIC_CONFIG);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            BluetoothPermissionHelper.writeDescriptor(mContext, gatt, descriptor);
                        }
                    });
                }
            }
            final BluetoothGattService cscService = gatt.getService(BluetoothHelper.UUID_CYCLING_SPEED_AND_CADENCE_SERVICE);
            if(cscService != null) {
                final BluetoothGattCharacteristic slCharacteristic = cscService.getCharacteristic(BluetoothHelper.UUID_SENSOR_LOCATION_CHARACTERISTIC);
                if(slCharacteristic != null) {
                    enqueueCommand(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothPermissionHelper.readCharacteristic(mContext, gatt, slCharacteristic);
                        }
                    });
                }
                final BluetoothGattCharacteristic cscCharacteristic = cscService.getCharacteristic(BluetoothHelper.UUID_CSC_MEASUREMENT_CHARACTERISTIC);
                if(cscCharacteristic != null) {
                    enqueueCommand(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothPermissionHelper.setCharacteristicNotification(mContext, gatt, cscCharacteristic, true);
                            BluetoothGattDescriptor descriptor = cscCharacteristic.getDescriptor(BluetoothHelper.UUID_CLIENT_CHARACTERISTIC_CONFIG);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            BluetoothPermissionHelper.writeDescriptor(mContext, gatt, descriptor);
                        }
                    });
                }
            }
            final BluetoothGattService fmService = gatt.getService(BluetoothHelper.UUID_FITNESS_MACHINE_SERVICE);
            if(fmService != null) {
                final BluetoothGattCharacteristic fmfCharacteristic = fmService.getCharacteristic(BluetoothHelper.UUID_FITNESS_MACHINE_FEATURE_CHARACTERISTIC);
                if(fmfCharacteristic != null) {
                    enqueueCommand(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothPermissionHelper.readCharacteristic(mContext, gatt, fmfCharacteristic);
                        }
                    });
                }
                final BluetoothGattCharacteristic ibdCharacteristic = fmService.getCharacteristic(BluetoothHelper.UUID_INDOOR_BIKE_DATA_CHARACTERISTIC);
                if(ibdCharacteristic != null) {
                    enqueueCommand(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothPermissionHelper.setCharacteristicNotification(mContext, gatt, ibdCharacteristic, true);
                            BluetoothGattDescriptor descriptor = ibdCharacteristic.getDescriptor(BluetoothHelper.UUID_CLIENT_CHARACTERISTIC_CONFIG);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            BluetoothPermissionHelper.writeDescriptor(mContext, gatt, descriptor);
                        }
                    });
                }
                final BluetoothGattCharacteristic cpcCharacteristic = fmService.getCharacteristic(BluetoothHelper.UUID_FITNESS_MACHINE_CONTROL_POINT_CHARACTERISTIC);
                // Indications are enabled here rather than notifications; responses to control
                // writes arrive this way and are read by readFitnessMachineControlPointResponse.
                // The subscription is queued ahead of any control write from this discovery.
                if(cpcCharacteristic != null && (cpcCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    enqueueCommand(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothPermissionHelper.setCharacteristicNotification(mContext, gatt, cpcCharacteristic, true);
                            BluetoothGattDescriptor descriptor = cpcCharacteristic.getDescriptor(BluetoothHelper.UUID_CLIENT_CHARACTERISTIC_CONFIG);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            BluetoothPermissionHelper.writeDescriptor(mContext, gatt, descriptor);
                        }
                    });
                    // Re-applies a target that was set before this connection. The check here only
                    // decides whether to queue the runnable; the target is read again when the
                    // runnable runs, because it may have changed by then.
                    if(this.mModel.mTrainerControl.mMode != 0
                            && this.mModel.mTrainerControl.mTarget != null) {
                        enqueueCommand(new Runnable() {
                            @Override
                            public void run() {
                                final Double target = mModel.mTrainerControl.mTarget;
                                if(target != null) {
                                    // Control is never granted right after a connect, so this
                                    // normally writes a control request and parks the command as
                                    // pending.
                                    enqueueControlProcedure(buildControlPointCommand(mModel.mTrainerControl.mMode, target.doubleValue()));
                                }
                                // This runnable starts no GATT operation of its own, so it must
                                // advance the queue itself.
                                runNextCommand();
                            }
                        });
                    }
                }
            }
            // UUIDs are copied in the order getServices() returns them.
            this.mBluetoothServices = gatt.getServices();

            final UUID[] services = new UUID[this.mBluetoothServices.size()];
            for(int ii=0; ii<this.mBluetoothServices.size(); ii++) {
                services[ii] = this.mBluetoothServices.get(ii).getUuid();
            }

            // The model keeps only the UUIDs, while listeners get the platform's service objects.
            this.mModel.mServices = services;
            this.mModel.mTimestamp = System.currentTimeMillis();

            for(final Listener listener : this.mListeners) {
                listener.onServicesDiscovered(this.mBluetoothServices);
            }
            runNextCommand();
        } else {
            MyLog.w("bluetoothReader(" + this.mModel.mDeviceAddress + ").onServicesDiscovered failed with status: " + status);
            // A failed discovery must still advance the queue, otherwise nothing would call
            // runNextCommand() again.
            runNextCommand();
        }
    }

    /**
     * Completes a queued subscription whatever the status. A failed descriptor write is only
     * visible in the log, and the queue moves on.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.d("bluetoothReader(" + this.mModel.mDeviceAddress + ").onDescriptorWrite(" + status + ")");
        runNextCommand();
    }

    /**
     * Completes a queued write. Only a failed write whose bytes were recorded in
     * mControlWriteInFlight changes control state; successful control writes wait for the control
     * point's indication instead.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.d("bluetoothReader(" + this.mModel.mDeviceAddress + ").onCharacteristicWrite(" + status + ")");
        if(status != BluetoothGatt.GATT_SUCCESS) {
            MyLog.w("bluetoothReader(" + this.mModel.mDeviceAddress + ").onCharacteristicWrite failed with status: " + status);
        }
        // The marker is taken and cleared before branching. A write that never set it, such as the
        // offset compensation write, therefore sees null and leaves control state untouched.
        byte[] writeValue = this.mControlWriteInFlight;
        this.mControlWriteInFlight = null;

        if(status != BluetoothGatt.GATT_SUCCESS && writeValue != null && writeValue.length > 0) {
            synchronized(this) {
                // op code 0 is the control request
                if(writeValue[0] == 0) {
                    this.mControlRequestInFlight = false;
                    this.mControlRequestTimestamp = 0;
                } else {
                    this.mControlCommandInFlight = null;
                    this.mModel.mTrainerControl.mLastResponseOp = writeValue[0] & 0xFF;
                    this.mModel.mTrainerControl.mLastResultCode = 4;
                    this.mModel.mTrainerControl.mResponseTimestamp = System.currentTimeMillis();
                    scheduleControlRetry();
                }
            }
            updateControlPending();
        }
        // The queue advances regardless of status.
        runNextCommand();
    }

    /**
     * Stores each recognised value in the model by UUID. Strings are decoded from offset 0, and
     * the numbers are unsigned little-endian. Both sensor location reads use one UUID and one
     * model field; the speed-and-cadence read is queued later, so its value wins when both
     * services exist. A failed read skips the model and the listeners but still advances the
     * queue.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.d("bluetoothReader(" + this.mModel.mDeviceAddress + ").onCharacteristicRead(" + status + ")");
        if(status == BluetoothGatt.GATT_SUCCESS) {
            UUID characteristicUUID = characteristic.getUuid();
            if(characteristicUUID.equals(BluetoothHelper.UUID_DEVICE_NAME_CHARACTERISTIC)) {
                this.mModel.mDeviceName = characteristic.getStringValue(0);
            } else if(characteristicUUID.equals(BluetoothHelper.UUID_APPEARANCE_CHARACTERISTIC)) {
                this.mModel.mAppearance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            } else if(characteristicUUID.equals(BluetoothHelper.UUID_MANUFACTURER_NAME_STRING_CHARACTERISTIC)) {
                this.mModel.mDeviceInformation.mManufacturerName = characteristic.getStringValue(0);
            } else if(characteristicUUID.equals(BluetoothHelper.UUID_MODEL_NUMBER_STRING_CHARACTERISTIC)) {
                this.mModel.mDeviceInformation.mModelNumber = characteristic.getStringValue(0);
            } else if(characteristicUUID.equals(BluetoothHelper.UUID_SERIAL_NUMBER_STRING_CHARACTERISTIC)) {
                this.mModel.mDeviceInformation.mSerialNumber = characteristic.getStringValue(0);
            } else if(characteristicUUID.equals(BluetoothHelper.UUID_HARDWARE_REVISION_STRING_CHARACTERISTIC)) {
                this.mModel.mDeviceInformation.mHardwareRevision = characteristic.getStringValue(0);
            } else if(characteristicUUID.equals(BluetoothHelper.UUID_FIRMWARE_REVISION_STRING_CHARACTERISTIC)) {
                this.mModel.mDeviceInformation.mFirmwareRevision = characteristic.getStringValue(0);
            } else if(characteristicUUID.equals(BluetoothHelper.UUID_SOFTWARE_REVISION_STRING_CHARACTERISTIC)) {
                this.mModel.mDeviceInformation.mSoftwareRevision = characteristic.getStringValue(0);
            } else if(characteristicUUID.equals(BluetoothHelper.UUID_BATTERY_LEVEL_CHARACTERISTIC)) {
                this.mModel.mBatteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            } else if(characteristicUUID.equals(BluetoothHelper.UUID_BODY_SENSOR_LOCATION_CHARACTERISTIC)) {
                this.mModel.mBodySensorLocation = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            } else if(characteristicUUID.equals(BluetoothHelper.UUID_SENSOR_LOCATION_CHARACTERISTIC)) {
                this.mModel.mSensorLocation = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            } else if(characteristicUUID.equals(BluetoothHelper.UUID_FITNESS_MACHINE_FEATURE_CHARACTERISTIC)) {
                this.readFitnessMachineFeature(characteristic);
            }
            this.mModel.mTimestamp = System.currentTimeMillis();

            for(final Listener listener : this.mListeners) {
                listener.onCharacteristicRead(characteristic);
            }
        }
        runNextCommand();
    }

    /**
     * Handles notifications and indications, which answer no queued operation and so never advance
     * the queue. The timestamp is refreshed and listeners are called even for an unrecognised
     * UUID, such as the cycling power control point's indication.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID characteristicUUID = characteristic.getUuid();
        if(characteristicUUID.equals(BluetoothHelper.UUID_BATTERY_LEVEL_CHARACTERISTIC)) {
            this.mModel.mBatteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else if(characteristicUUID.equals(BluetoothHelper.UUID_HEART_RATE_MEASUREMENT_CHARACTERISTIC)) {
            // Bit 0 of the flags byte selects the width of the value at offset 1. Flags 0x00
            // followed by 72 give 72; flags 0x01 followed by 0x2C, 0x01 give 300.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            this.mModel.mHeartRate = (flag & 0x01) != 0x0 ?
                    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) :
                    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
        } else if(characteristicUUID.equals(BluetoothHelper.UUID_CYCLING_POWER_MEASUREMENT_CHARACTERISTIC)) {
            this.readCyclingPowerMeasurement(characteristic);
        } else if(characteristicUUID.equals(BluetoothHelper.UUID_CSC_MEASUREMENT_CHARACTERISTIC)) {
            this.readCyclingSpeedAndCadenceMeasurement(characteristic);
        } else if(characteristicUUID.equals(BluetoothHelper.UUID_INDOOR_BIKE_DATA_CHARACTERISTIC)) {
            this.readIndoorBikeDataMeasurement(characteristic);
        } else if(characteristicUUID.equals(BluetoothHelper.UUID_FITNESS_MACHINE_CONTROL_POINT_CHARACTERISTIC)) {
            this.readFitnessMachineControlPointResponse(characteristic);
        }
        this.mModel.mTimestamp = System.currentTimeMillis();

        for(final Listener listener : this.mListeners) {
            listener.onCharacteristicChanged(characteristic);
        }
    }

    /**
     * Needs all 8 bytes; a shorter value leaves both fields as they were. getIntValue returns each
     * little-endian 32-bit word as a signed Integer, and masking into a long restores the unsigned
     * value: 0x80000000 comes back as -2147483648 and is stored as 2147483648.
     */
    public void readFitnessMachineFeature(final BluetoothGattCharacteristic characteristic) {
        final byte[] bytes = characteristic.getValue();
        if(bytes == null || bytes.length < 8) {
            return;
        }
        this.mModel.mFitnessMachineFeatures.mMachineFeatures = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0).longValue() & 0xFFFFFFFFL;
        this.mModel.mFitnessMachineFeatures.mTargetSettingFeatures = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4).longValue() & 0xFFFFFFFFL;
    }

    /**
     * Fields follow in flag-bit order, and each one moves the offset past itself, so they must be
     * parsed in exactly this order. A field whose bit is clear, or that would run past the value's
     * length, keeps its model value from the previous notification. The 2-byte flags word itself
     * is read without a length check.
     */
    public void readIndoorBikeDataMeasurement(final BluetoothGattCharacteristic characteristic) {
        int ofs = 0;
        final BluetoothModel.IndoorBikeDataMeasurement measurement = this.mModel.mIndoorBikeDataMeasurement;
        final int length = characteristic.getValue().length;

        // Bluetooth GATT Specifications Indoor Bike Data characteristics
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, ofs);
        ofs += 2;

        // The speed bit is inverted: instantaneous speed is present when bit 0 is clear. Raw speed
        // is in hundredths of km/h, and dividing by 360 yields metres per second, so 3600 becomes
        // 10.0. Average speed uses the same scale.
        if((flags & 0x0001) == 0) {
            if(ofs + 2 <= length) {
                final Integer speed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, ofs);
                measurement.mInstantaneousSpeed = (double)speed / 360.0;
                ofs += 2;
            }
        }
        if((flags & 0x0002) != 0) {
            if(ofs + 2 <= length) {
                final Integer speed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, ofs);
                measurement.mAverageSpeed = (double)speed / 360.0;
                ofs += 2;
            }
        }
        if((flags & 0x0004) != 0) {
            if(ofs + 2 <= length) {
                final Integer cadence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, ofs);
                // Cadence arrives in half revolutions per minute, so raw 180 becomes 90.0.
                measurement.mInstantaneousCadence = (double)cadence * 0.5;
                ofs += 2;
            }
        }
        if((flags & 0x0008) != 0) {
            if(ofs + 2 <= length) {
                final Integer cadence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, ofs);
                measurement.mAverageCadence = (double)cadence * 0.5;
                ofs += 2;
            }
        }
        // Total distance is a 24-bit little-endian value built from three bytes: 0x10, 0x27, 0x00
        // give 10000.
        if((flags & 0x0010) != 0) {
            if(ofs + 3 <= length) {
                final int byte1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, ofs);
                final int byte2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, ofs + 1);
                final int byte3 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, ofs + 2);
                final int totalDistance = byte1 | (byte2 << 8) | (byte3 << 16);
                measurement.mTotalDistance = (double)totalDistance;
                ofs += 3;
            }
        }
        // Resistance level and both power fields are signed 16-bit values stored as read.
        if((flags & 0x0020) != 0) {
            if(ofs + 2 <= length) {
                final Integer resistanceLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, ofs);
                measurement.mResistanceLevel = resistanceLevel;
                ofs += 2;
            }
        }
        if((flags & 0x0040) != 0) {
            if(ofs + 2 <= length) {
                final Integer power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, ofs);
                measurement.mInstantaneousPower = (double)power;
                ofs += 2;
            }
        }
        if((flags & 0x0080) != 0) {
            if(ofs + 2 <= length) {
                final Integer power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, ofs);
                measurement.mAveragePower = (double)power;
                ofs += 2;
            }
        }
        // This 5-byte block is skipped unread, only to keep the offset right for the heart rate
        // that follows.
        if((flags & 0x0100) != 0) {
            if(ofs + 5 <= length) {
                ofs += 5;
            }
        }
        // Fields signalled by flag bits above this one are not parsed.
        if((flags & 0x0200) != 0) {
            if(ofs + 1 <= length) {
                final Integer heartRate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, ofs);
                measurement.mHeartRate = heartRate;
                ofs += 1;
            }
        }
    }

    /**
     * Reads the flags and the signed power, then the optional fields it knows, in flag-bit order.
     * Unlike the indoor bike parser, offsets are not checked against the value's length. Rates
     * come from diffing against the previous notification's counters kept in the model, so the
     * first one is computed from whatever those fields held before. Fields after the crank data
     * are not parsed.
     */
    public void readCyclingPowerMeasurement(final BluetoothGattCharacteristic characteristic) {
        int ofs = 0;

        // Bluetooth GATT Specifications Cycling Power Measurement characteristics
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, ofs);
        ofs += 2;

        // Power is a signed 16-bit value right after the flags and is present in every
        // notification, so no flag is tested for it.
        this.mModel.mCyclingPowerMeasurement.mPower = (double)characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, ofs);
        ofs += 2;

        //
        // PEDAL POWER BALANCE
        //

        if((flags & 0x01) != 0) {
            // Raw value in half percents, held as a fraction like ANT+: 101 gives 0.505.
            this.mModel.mCyclingPowerMeasurement.mPedalPowerBalance = (double)characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, ofs) * 0.005;
            ofs += 1;
        }

        //
        // ACCUMULATED TORQUE
        //

        if((flags & 0x04) != 0) {
            // Torque arrives in units of 1/32, so raw 64 gives 2.0.
            this.mModel.mCyclingPowerMeasurement.mAccumulatedTorque = (double)characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, ofs) * 0.03125;
            ofs += 2;
        }

        //
        // WHEEL REVOLUTIONS
        //

        if((flags & 0x10) != 0) {
            // The 32-bit count comes back as a signed Integer. Subtracting two of them still gives
            // the right difference across the 2^31 boundary because int arithmetic wraps, so only
            // the 16-bit event time needs masking.
            final int currentWheelRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, ofs);
            ofs += 4;

            final int lastWheelEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, ofs);
            ofs += 2;

            final int revDiff = currentWheelRevolutions - this.mModel.mCyclingPowerMeasurement.mLastCumulativeWheelRevolutions;
            final int timeDiff = (lastWheelEventTime - this.mModel.mCyclingPowerMeasurement.mLastWheelEventTime) & 0xffff;
            // Equal event times mean no new event, so the rate becomes null instead of dividing by
            // zero. Example: 2 revolutions over 2048 ticks give 120.0.
            if(timeDiff != 0) {
                // wheel event times are in 1/2048 s, result is revolutions per minute
                this.mModel.mCyclingPowerMeasurement.mWheelRevolutions = (double)(revDiff * 60 * 2048) / timeDiff;
            } else {
                this.mModel.mCyclingPowerMeasurement.mWheelRevolutions = null;
            }

            this.mModel.mCyclingPowerMeasurement.mLastCumulativeWheelRevolutions = currentWheelRevolutions;
            this.mModel.mCyclingPowerMeasurement.mLastWheelEventTime = lastWheelEventTime;
        }

        //
        // CRANK REVOLUTIONS
        //

        if((flags & 0x20) != 0) {
            // Both crank fields are read as signed 16-bit, and each difference is masked to 16
            // bits, so sign and rollover cancel out. For example, a previous time of 65000 (read
            // as -536) and a new time of 488 differ by 1024 ticks; one revolution over 1024 ticks
            // of 1/1024 s gives 60.0.
            final int currentCrankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, ofs);
            ofs += 2;

            final int lastCrankEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, ofs);
            ofs += 2;

            final int revDiff = (currentCrankRevolutions - this.mModel.mCyclingPowerMeasurement.mLastCumulativeCrankRevolutions) & 0xffff;
            final int timeDiff = (lastCrankEventTime - this.mModel.mCyclingPowerMeasurement.mLastCrankEventTime) & 0xffff;
            if(timeDiff != 0) {
                this.mModel.mCyclingPowerMeasurement.mCadence = (double)(revDiff * 60 * 1024) / timeDiff;
            } else {
                this.mModel.mCyclingPowerMeasurement.mCadence = null;
            }

            // Stored signed as read, which the masked subtraction expects on the next
            // notification.
            this.mModel.mCyclingPowerMeasurement.mLastCumulativeCrankRevolutions = currentCrankRevolutions;
            this.mModel.mCyclingPowerMeasurement.mLastCrankEventTime = lastCrankEventTime;
        }

    }

    /**
     * Uses the same counter diffing as the cycling power parser, but with a one-byte flags field
     * and a wheel time base of 1/1024 s instead of 1/2048 s. No length checks are made, so the
     * flags alone decide which bytes are read.
     */
    public void readCyclingSpeedAndCadenceMeasurement(final BluetoothGattCharacteristic characteristic) {
        int ofs = 0;

        // Bluetooth GATT Specifications Cycling Speed and Cadence Measurement characteristics
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, ofs);
        ofs += 1;

        //
        // WHEEL REVOLUTIONS
        //

        if((flags & 0x01) != 0) {
            final int currentWheelRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, ofs);
            ofs += 4;

            final int lastWheelEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, ofs);
            ofs += 2;

            final int revDiff = currentWheelRevolutions - this.mModel.mCyclingSpeedAndCadenceMeasurement.mLastCumulativeWheelRevolutions;
            final int timeDiff = (lastWheelEventTime - this.mModel.mCyclingSpeedAndCadenceMeasurement.mLastWheelEventTime) & 0xffff;
            if(timeDiff != 0) {
                // For example, 3 revolutions over 1024 ticks give 180.0.
                this.mModel.mCyclingSpeedAndCadenceMeasurement.mWheelRevolutions = (double)(revDiff * 60 * 1024) / timeDiff;
            } else {
                this.mModel.mCyclingSpeedAndCadenceMeasurement.mWheelRevolutions = null;
            }

            this.mModel.mCyclingSpeedAndCadenceMeasurement.mLastCumulativeWheelRevolutions = currentWheelRevolutions;
            this.mModel.mCyclingSpeedAndCadenceMeasurement.mLastWheelEventTime = lastWheelEventTime;
        }

        //
        // CRANK REVOLUTIONS
        //

        if((flags & 0x02) != 0) {
            final int currentCrankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, ofs);
            ofs += 2;

            final int lastCrankEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, ofs);
            ofs += 2;

            final int revDiff = (currentCrankRevolutions - this.mModel.mCyclingSpeedAndCadenceMeasurement.mLastCumulativeCrankRevolutions) & 0xffff;
            final int timeDiff = (lastCrankEventTime - this.mModel.mCyclingSpeedAndCadenceMeasurement.mLastCrankEventTime) & 0xffff;
            // A repeated notification with an unchanged event time turns mCadence to null rather
            // than keeping the last rate.
            if(timeDiff != 0) {
                this.mModel.mCyclingSpeedAndCadenceMeasurement.mCadence = (double)(revDiff * 60 * 1024) / timeDiff;
            } else {
                this.mModel.mCyclingSpeedAndCadenceMeasurement.mCadence = null;
            }

            this.mModel.mCyclingSpeedAndCadenceMeasurement.mLastCumulativeCrankRevolutions = currentCrankRevolutions;
            this.mModel.mCyclingSpeedAndCadenceMeasurement.mLastCrankEventTime = lastCrankEventTime;
        }
    }

    /**
     * Stores the desired mode and target in the model first, so a reconnect or a retry can rebuild
     * the command from them later. A mode that buildControlPointCommand does not know yields null,
     * which enqueueControlProcedure ignores while the model still holds that mode.
     */
    public void setTrainerControl(final int mode, final double target) {
        MyLog.d("bluetoothReader(" + this.mModel.mDeviceAddress + ").setTrainerControl(" + mode + ", " + target + ")");
        this.mModel.mTrainerControl.mMode = mode;
        this.mModel.mTrainerControl.mTarget = mode == 0 ? null : Double.valueOf(target);

        // Cancelled before sending, so a retry posted for an older target cannot fire after this
        // newer one, and the retry budget restarts.
        synchronized(this) {
            this.mControlHandler.removeCallbacks(this.mControlRetryRunnable);
            this.mControlRetryScheduled = false;
            this.mControlRetryCount = 0;
        }

        // Mode 0 sends the single byte 1 instead of a target. It still needs a grant like any
        // other command, so on a fresh link it is preceded by a control request.
        if(mode == 0) {
            enqueueControlProcedure(new byte[] {
                    1
            });
            return;
        }

        enqueueControlProcedure(this.buildControlPointCommand(mode, target));
    }

    /**
     * Drops the desired setting and anything parked, without writing to the trainer. A request or
     * command already in flight is left alone, so mCommandPending can stay true until its answer,
     * a write failure or a connection change clears it.
     */
    public void forgetTrainerControl() {
        synchronized(this) {
            this.mModel.mTrainerControl.mMode = 0;
            this.mModel.mTrainerControl.mTarget = null;
            this.mPendingControlCommand = null;
            this.mControlHandler.removeCallbacks(this.mControlRetryRunnable);
            this.mControlRetryScheduled = false;
            this.mControlRetryCount = 0;
        }
        updateControlPending();
    }

    /**
     * Builds an op code byte followed by little-endian parameters, with the target clamped, scaled
     * and rounded before it is cut into bytes. Mode 1 writes op 5 with 0 to 1000, so 250.4 gives
     * 5, 0xFA, 0x00. Mode 2 writes op 4 with one unsigned byte of tenths, 25.5 at most, so 12.34
     * gives 123. Mode 3 writes op 17 with a signed grade in hundredths between fixed bytes, so
     * -2.5 gives -250, sent as 0x06, 0xFF. Other modes give null.
     */
    private byte[] buildControlPointCommand(final int mode, final double target) {
        switch(mode) {
            case 1:
                int power = (int)Math.round(Math.max(0.0, Math.min(1000.0, target)));
                return new byte[] {
                        5,
                        (byte)power, (byte)(power >> 8)};
            case 2:
                int resistance = (int)Math.round(Math.max(0.0, Math.min(25.5, target)) * 10.0);
                return new byte[] {
                        4,
                        (byte)resistance};
            case 3:
                int grade = (int)Math.round(Math.max(-40.0, Math.min(40.0, target)) * 100.0);
                return new byte[] {
                        17,
                        0x00, 0x00, // wind
                        (byte)grade, (byte)(grade >> 8),
                        0x28, // rolling resistance
                        (byte)0x33 // wind resistance
                };
        }
        return null;
    }

    /**
     * Decides whether a command is written now, parked, or preceded by a control request. Without
     * a grant the command is parked, and op code 0 is written unless a fresh request is already
     * out; the grant response later sends the parked command. With a grant, a command still
     * awaiting an answer and younger than 3000 ms also parks the new one. Parking overwrites, so
     * of several quick changes only the last is sent.
     */
    private void enqueueControlProcedure(final byte[] command) {
        if(command == null) {
            return;
        }

        synchronized(this) {
            boolean requestInFlight = this.mControlRequestInFlight
                    && System.currentTimeMillis() - this.mControlRequestTimestamp < CONTROL_REQUEST_TIMEOUT_MS;
            boolean controlGranted = this.mModel.mTrainerControl.mControlGranted;

            if(!controlGranted || requestInFlight) {
                this.mPendingControlCommand = command;
                if(!controlGranted && !requestInFlight) {
                    // ask the trainer for control before sending the command
                    this.mControlRequestInFlight = true;
                    this.mControlRequestTimestamp = System.currentTimeMillis();
                    writeControlPoint(new byte[] {
                            0
                    });
                }
                updateControlPending();
                return;
            }

            boolean commandInFlight = this.mControlCommandInFlight != null
                    && System.currentTimeMillis() - this.mControlCommandSentAt < CONTROL_REQUEST_TIMEOUT_MS;
            if(commandInFlight) {
                this.mPendingControlCommand = command;
                updateControlPending();
                return;
            }

            // Reached only with control granted and nothing fresh in flight. writeControlPoint
            // marks the command in flight once the GATT layer accepts it.
            writeControlPoint(command);
        }
    }

    /**
     * The characteristic is looked up now, but its value, write type and write are set inside the
     * queued runnable. The object is the one later reads and writes use, so setting its value
     * early could be overwritten before this write runs. With no control point the bytes are
     * dropped after a warning, and any request flag the caller set stays as it is.
     */
    private void writeControlPoint(final byte[] command) {
        final BluetoothGattCharacteristic characteristic = getFitnessMachineControlPointCharacteristic();
        if(characteristic == null) {
            MyLog.w("bluetoothReader(" + this.mModel.mDeviceAddress + "): Fitness Machine Control Point not available");
            return;
        }

        enqueueCommand(new Runnable() {
            @Override
            public void run() {
                // Set before the write so onCharacteristicWrite can tell which control bytes
                // failed.
                mControlWriteInFlight = command;
                characteristic.setValue(command);
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // A refused write produces no callback, so the runnable clears its marker and
                // advances the queue itself. The command is then neither in flight nor parked and
                // is not retried; for op code 0, the caller's request flag only stops blocking
                // after the timeout.
                if(!BluetoothPermissionHelper.writeCharacteristic(mContext, mBluetoothGatt, characteristic)) {
                    mControlWriteInFlight = null;
                    runNextCommand();
                    return;
                }
                // Op code 0 is tracked by mControlRequestInFlight instead. Only other commands
                // start the 3000 ms clock here, and only after the write was accepted.
                if(command.length > 0 && command[0] != 0) {
                    synchronized(BluetoothReader.this) {
                        mControlCommandInFlight = command;
                        mControlCommandSentAt = System.currentTimeMillis();
                    }
                    updateControlPending();
                }
            }
        });
    }

    /**
     * Asks a power meter to zero its offset: the Cycling Power Control Point is subscribed for its
     * indication, then written with op code 0x0C. False when there is no such control point.
     */
    public boolean requestOffsetCompensation() {
        // The connection is captured once and both queued commands use it, even if start()
        // replaces mBluetoothGatt before they run.
        final BluetoothGatt gatt = this.mBluetoothGatt;
        final BluetoothGattService service = gatt != null ? gatt.getService(BluetoothHelper.UUID_CYCLING_POWER_SERVICE) : null;
        final BluetoothGattCharacteristic controlPoint = service != null ?
                service.getCharacteristic(BluetoothHelper.UUID_CYCLING_POWER_CONTROL_POINT_CHARACTERISTIC) : null;
        if(controlPoint == null) {
            return false;
        }
        // The subscription is queued first; its onDescriptorWrite is what starts the write
        // command.
        enqueueCommand(new Runnable() {
            @Override
            public void run() {
                BluetoothPermissionHelper.setCharacteristicNotification(mContext, gatt, controlPoint, true);
                BluetoothGattDescriptor descriptor = controlPoint.getDescriptor(BluetoothHelper.UUID_CLIENT_CHARACTERISTIC_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                BluetoothPermissionHelper.writeDescriptor(mContext, gatt, descriptor);
            }
        });
        enqueueCommand(new Runnable() {
            @Override
            public void run() {
                controlPoint.setValue(new byte[] {0x0C});
                controlPoint.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // A refused write gets no callback, so the queue is advanced here. An accepted one
                // is advanced by onCharacteristicWrite, which leaves control state alone because
                // no control bytes were recorded.
                if(!BluetoothPermissionHelper.writeCharacteristic(mContext, gatt, controlPoint)) {
                    runNextCommand();
                }
            }
        });
        // True means both commands were queued, not that the meter answered. The answer only
        // reaches listeners through onCharacteristicChanged, which has no branch for this
        // characteristic.
        return true;
    }

    /**
     * Looked up on the current connection each time, so it gives null after stop() or while the
     * service is not in the connection's discovered list.
     */
    private BluetoothGattCharacteristic getFitnessMachineControlPointCharacteristic() {
        if(this.mBluetoothGatt == null) {
            return null;
        }
        final BluetoothGattService fmService = this.mBluetoothGatt.getService(BluetoothHelper.UUID_FITNESS_MACHINE_SERVICE);
        if(fmService == null) {
            return null;
        }
        return fmService.getCharacteristic(BluetoothHelper.UUID_FITNESS_MACHINE_CONTROL_POINT_CHARACTERISTIC);
    }

    /**
     * Accepts indications of at least three bytes whose first byte is 128: byte 1 names the op
     * code being answered and byte 2 the result. Anything else returns without touching control
     * state or the model. For example, 0x80, 0x05, 0x01 answer op 5 with result 1, the only result
     * treated as success.
     */
    public void readFitnessMachineControlPointResponse(final BluetoothGattCharacteristic characteristic) {
        final byte[] bytes = characteristic.getValue();
        if(bytes == null || bytes.length < 3) {
            return;
        }

        final int responseCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if(responseCode != 128) {
            return;
        }

        final int requestOpCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
        final int resultCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

        MyLog.d("bluetoothReader(" + this.mModel.mDeviceAddress + ").controlPointResponse: op=0x" +
                Integer.toHexString(requestOpCode) + ", result=0x" + Integer.toHexString(resultCode));

        // An answer to the control request: the grant depends on result 1 alone. A parked command
        // is sent only when control was granted; otherwise it stays parked, and the next
        // enqueueControlProcedure asks again because no request is in flight any more.
        if(requestOpCode == 0) {
            synchronized(this) {
                this.mControlRequestInFlight = false;
                this.mControlRequestTimestamp = 0;
                this.mModel.mTrainerControl.mControlGranted =
                        resultCode == 1;
                final byte[] pending = this.mPendingControlCommand;
                this.mPendingControlCommand = null;
                if(this.mModel.mTrainerControl.mControlGranted && pending != null) {
                    writeControlPoint(pending);
                } else {
                    this.mPendingControlCommand = pending;
                }
            }
        } else {
            // An answer to any other command frees the in-flight slot. A parked command always
            // goes out next, written directly without rechecking the grant. Without one, result 1
            // restores the retry budget and any other result schedules a re-apply. Result 5 also
            // withdraws the grant, so later commands first ask for control again.
            synchronized(this) {
                this.mControlCommandInFlight = null;
                if(resultCode == 5) {
                    this.mModel.mTrainerControl.mControlGranted = false;
                }
                final byte[] pending = this.mPendingControlCommand;
                this.mPendingControlCommand = null;
                if(pending != null) {
                    writeControlPoint(pending);
                } else if(resultCode == 1) {
                    this.mControlRetryCount = 0;
                } else {
                    scheduleControlRetry();
                }
            }
        }

        // Recorded for every accepted response, refused control requests included, after the state
        // above has changed.
        this.mModel.mTrainerControl.mLastResponseOp = requestOpCode;
        this.mModel.mTrainerControl.mLastResultCode = resultCode;
        this.mModel.mTrainerControl.mResponseTimestamp = System.currentTimeMillis();
        updateControlPending();
    }

    /**
     * Rebuilds the command from the model rather than reusing the failed bytes, so it sends the
     * latest setting; with a nonzero mode and no target, 0.0 is used. It runs on the main looper
     * and goes through enqueueControlProcedure like any caller, so it may end up asking for
     * control first.
     */
    private void applyDesiredControl() {
        final int mode = this.mModel.mTrainerControl.mMode;
        final Double target = this.mModel.mTrainerControl.mTarget;
        if(mode == 0) {
            enqueueControlProcedure(new byte[] {
                    1
            });
            updateControlPending();
            return;
        }

        enqueueControlProcedure(this.buildControlPointCommand(mode, target != null ? target.doubleValue() : 0.0));
        updateControlPending();
    }

    /**
     * Callers hold this object's lock. Posts at most one retry at a time and at most
     * CONTROL_RETRY_MAX since the count was reset. With 2, the first and second failures each
     * retry after 400 ms, and the third is only recorded.
     */
    private void scheduleControlRetry() {
        if(this.mControlRetryScheduled || this.mControlRetryCount >= CONTROL_RETRY_MAX) {
            return;
        }
        this.mControlRetryCount += 1;
        this.mControlRetryScheduled = true;
        this.mControlHandler.postDelayed(this.mControlRetryRunnable, CONTROL_RETRY_DELAY_MS);
    }

    /**
     * Publishes one busy flag for the model: true while a command is parked, a request or command
     * awaits an answer, or a retry is posted. Callers run it after changing one of those fields;
     * it takes no lock itself.
     */
    private void updateControlPending() {
        this.mModel.mTrainerControl.mCommandPending =
                this.mPendingControlCommand != null || this.mControlRequestInFlight || this.mControlCommandInFlight != null
                        || this.mControlRetryScheduled;
    }
}

/*
 * Drives a trainer control strip made of four mode buttons, minus and plus steppers that adjust a
 * target, and text fields for the target and a status line. User actions change mMode and mTarget
 * locally and reach the Host through sendControl. Mode changes are sent at once, while stepper
 * taps are debounced by 200 ms and flushed on release, and holding a stepper repeats the step
 * every 400 ms. Trainer reports arrive through bind, which leaves the local state alone for 1500
 * ms after any send. Every change ends in updateUi, which redraws the panel from mMode, mTarget
 * and mControlEnabled.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;

/**
 * Provides a small UI for selecting a trainer control mode (free, ERG, resistance, grade)
 * and pushing target values to the trainer.
 */
public class TrainerControlPanel {

    /**
     * Receives the control commands chosen in the panel.
     */
    public interface Host {
        /**
         * mode is whatever mMode holds at send time; when no target is set, as in free mode,
         * target arrives as 0.0.
         */
        void setTrainerControl(int mode, double target);
    }

    private static final long SEND_DEBOUNCE_MS = 200;  // settle time after last tap before publishing, in case the user is dialing in
    private static final long HOLD_DELAY_MS    = 400;  // initial hold before auto-repeat
    private static final long HOLD_INTERVAL_MS = 400;  // spacing between auto-repeat ticks

    private final MainActivity mActivity;
    private final Host mHost;

    private final Button mFreeButton;
    private final Button mErgButton;
    private final Button mResistanceButton;
    private final Button mGradeButton;

    private final Button mMinusButton;
    private final Button mPlusButton;
    private final TextView mTargetTextView;
    private final TextView mStatusTextView;

    private final double mResistanceStep;
    private final double mResistanceMax;
    private final boolean mResistanceIsPercent;

    // Modes: 0 = free, 1 = ERG, 2 = resistance, 3 = grade
    // Current target ('null' means 'I haven't set one yet')
    private int mMode = 0;
    private Double mTarget = null;
    /**
     * Cleared by setControlEnabled when none of ERG, resistance or grade is allowed. While it is
     * false, the steppers do nothing and are shown disabled, though the mode buttons still reach
     * setMode.
     */
    private boolean mControlEnabled = true;

    /* Debounced command sending */
    private final Handler mSendHandler = new Handler();
    private Runnable mPendingSend;
    /**
     * Wall-clock time of the last sendControl call, which bind compares against. It starts at 0,
     * so reports are accepted until the first send.
     */
    private long mLastCommandSentAt;

    public TrainerControlPanel(final MainActivity activity, final View rootView, Host host, final boolean resistanceIsPercent) {
        mActivity = activity;
        mHost = host;

        mFreeButton = (Button)rootView.findViewById(R.id.controlModeFree);
        mErgButton = (Button)rootView.findViewById(R.id.controlModeErg);
        mResistanceButton = (Button)rootView.findViewById(R.id.controlModeResistance);
        mGradeButton = (Button)rootView.findViewById(R.id.controlModeGrade);

        mMinusButton = (Button)rootView.findViewById(R.id.controlMinus);
        mPlusButton = (Button)rootView.findViewById(R.id.controlPlus);
        mTargetTextView = (TextView)rootView.findViewById(R.id.controlTarget);
        mStatusTextView = (TextView)rootView.findViewById(R.id.controlStatus);

        // Resistance stepping depends on the unit: percent steps by 5.0 up to 100.0 with a default
        // of 50.0, otherwise by 0.5 up to 25.5 with a default of 5.0.
        mResistanceStep = resistanceIsPercent ? 5.0 : 0.5;
        mResistanceMax = resistanceIsPercent ? 100.0 : 25.5;
        mResistanceIsPercent = resistanceIsPercent;

        /* Mode selection */
        mFreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                setMode(0);
            }
        });

        mErgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                setMode(1);
            }
        });

        mResistanceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                setMode(2);
            }
        });

        mGradeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                setMode(3);
            }
        });

        /* Stepper buttons */
        setupStepper(mMinusButton, -1);
        setupStepper(mPlusButton, 1);

        updateUi();
    }

    /* Ignores a report that arrives shortly after a command was sent, as it may predate it. */
    public void bind(final int mode, final Double target) {
        // A trainer report within 1500 ms of a send is dropped, mode and target alike, as its
        // target may predate the send. The UI refreshes either way.
        boolean justCommanded = (System.currentTimeMillis() - mLastCommandSentAt) < 1500L;
        if(!justCommanded) {
            mMode = mode;
            mTarget = target;
        }
        updateUi();
    }

    public void setStatusText(final CharSequence text) {
        mStatusTextView.setText(text);
    }

    /**
     * The free button's enabled state is not touched here, so free ride stays selectable even when
     * all three control modes are turned off.
     */
    public void setControlEnabled(boolean allowErg, boolean allowResistance, boolean allowGrade) {
        mErgButton.setEnabled(allowErg);
        mResistanceButton.setEnabled(allowResistance);
        mGradeButton.setEnabled(allowGrade);
        mControlEnabled = allowErg || allowResistance || allowGrade;
        updateUi();
    }

    // ---------------------------------------------------------------------------------------------

    private void setMode(int mode) {
        // Free mode drops the target. Any other mode keeps a target that is already set and only
        // fills a missing one from defaultTarget; for example, going from free to ERG starts at
        // 200.0.
        mMode = mode;
        if(mode == 0) {
            mTarget = null;
        } else if(mTarget == null) {
            mTarget = defaultTarget(mode);
        }

        // Switching modes is an explicit user action — skip the debounce
        cancelPendingSend();
        sendControl();
        updateUi();
    }

    /* Handles tap + long-press auto-repeat on a stepper button. */
    @SuppressLint("ClickableViewAccessibility")
    private void setupStepper(final Button button, final int direction) {
        // Per-button handler for the hold-to-repeat runnable
        final Handler handler = new Handler();
        // When the button leaves the window, this drops a running repeat and any pending debounced
        // send, so no step or send fires for a panel that is no longer attached.
        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {}
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacksAndMessages(null);
                cancelPendingSend();
            }
        });
        // Touch events are consumed here instead of using a click listener, so the first step
        // happens on press rather than on release, and holding can repeat.
        button.setOnTouchListener(new View.OnTouchListener() {
            private Runnable mRepeater;

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Removes any repeater left from an earlier press so that two repeat
                        // chains never run at once.
                        handler.removeCallbacks(mRepeater);
                        step(direction);
                        mRepeater = new Runnable() {
                            @Override
                            public void run() {
                                step(direction);
                                handler.postDelayed(this, HOLD_INTERVAL_MS);
                            }
                        };
                        // Trace: a press at 0 ms steps once, then steps again at 400, 800 and 1200
                        // ms until release. Each step restarts the 200 ms send timer, so with 400
                        // ms spacing a send goes out about 200 ms after each step.
                        handler.postDelayed(mRepeater, HOLD_DELAY_MS);
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        handler.removeCallbacks(mRepeater);
                        // Sends the last stepped value right away instead of waiting out the
                        // debounce.
                        flushPendingSend();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void step(final int direction) {
        // Returns in free mode or when control is disabled. updateUi also disables the steppers in
        // those cases, but a hold repeater already running can still call this.
        if(mMode == 0 || !mControlEnabled) {
            return;
        }

        if(mTarget == null) {
            mTarget = defaultTarget(mMode);
        }
        // Examples: in ERG, 1000 + 5 clamps to 1000; in percent resistance, 100 + 5 clamps to 100;
        // in grade, 40.0 + 0.5 clamps to 40.0.
        mTarget = clampTarget(mTarget + direction * stepSize());

        scheduleSend();
        updateUi();
    }

    /* Schedule a debounced send. Calling repeatedly resets the timer. */
    private void scheduleSend() {
        // Cancelling first means a burst of taps produces a single send, 200 ms after the last
        // tap.
        cancelPendingSend();
        mPendingSend = new Runnable() {
            @Override
            public void run() {
                // Cleared before sending so that flushPendingSend and cancelPendingSend see
                // nothing pending.
                mPendingSend = null;
                sendControl();
            }
        };
        mSendHandler.postDelayed(mPendingSend, SEND_DEBOUNCE_MS);
    }

    /* Fire any pending send immediately — used on release-from-hold so the final value lands
     * without waiting out the debounce. No-op if nothing is pending. */
    private void flushPendingSend() {
        // If the debounce has already fired, the last step was already sent, so a release sends
        // nothing extra.
        if(mPendingSend == null) {
            return;
        }
        cancelPendingSend();
        sendControl();
    }

    private void cancelPendingSend() {
        if(mPendingSend == null) {
            return;
        }
        mSendHandler.removeCallbacks(mPendingSend);
        mPendingSend = null;
    }

    private void sendControl() {
        mHost.setTrainerControl(mMode, mTarget != null ? mTarget : 0.0);
        // Stamped after the host call; bind ignores trainer reports for the next 1500 ms.
        mLastCommandSentAt = System.currentTimeMillis();
    }

    /**
     * Increments are 5.0 for ERG, the unit-dependent step for resistance and 0.5 for grade. The
     * 1.0 default is only reached for a mode outside 1 to 3 that bind stored, since step returns
     * early in mode 0.
     */
    private double stepSize() {
        switch(mMode) {
            case 1:
                return 5.0;
            case 2:
                return mResistanceStep;
            case 3:
                return 0.5;
            default:
                return 1.0;
        }
    }

    /**
     * Limits are 0 to 1000 for ERG, 0 to the unit maximum for resistance and -40.0 to 40.0 for
     * grade; any other mode is left unclamped.
     */
    private double clampTarget(final double target) {
        switch(mMode) {
            case 1:
                return Math.max(0, Math.min(1000, target));
            case 2:
                return Math.max(0, Math.min(mResistanceMax, target));
            case 3:
                return Math.max(-40.0, Math.min(40.0, target));
            default:
                return target;
        }
    }

    private double defaultTarget(final int mode) {
        switch(mode) {
            case 1:
                return 200.0;
            case 2:
                return mResistanceIsPercent ? 50.0 : 5.0;
            case 3:
                return 0.0;
            case 0:
            default:
                return 0.0;
        }
    }

    /**
     * Examples: ERG 205.0 gives "205 W", percent resistance 50.0 gives "50 %", and grade 2.5 gives
     * "2.5 %". String.format uses the default locale, so the decimal separator follows the device
     * settings.
     */
    private String formatTarget(final double target) {
        switch(mMode) {
            case 1:
                return String.format("%.0f W", target);
            case 2:
                return mResistanceIsPercent ? String.format("%.0f %%", target) : String.format("%.1f", target);
            case 3:
                return String.format("%.1f %%", target);
            case 0:
            default:
                return "—";
        }
    }

    private void updateUi() {
        highlightMode(mFreeButton, mMode == 0);
        highlightMode(mErgButton, mMode == 1);
        highlightMode(mResistanceButton, mMode == 2);
        highlightMode(mGradeButton, mMode == 3);

        // The steppers are usable only with a non-free mode, a set target and control enabled.
        // Otherwise they are dimmed to 0.3 alpha, and the target field shows the free-ride string
        // instead of a number.
        boolean controlVisible = mMode != 0 && mTarget != null && mControlEnabled;
        mMinusButton.setEnabled(controlVisible);
        mPlusButton.setEnabled(controlVisible);
        mMinusButton.setAlpha(controlVisible ? 1.0f : 0.3f);
        mPlusButton.setAlpha(controlVisible ? 1.0f : 0.3f);

        mTargetTextView.setText(controlVisible ? formatTarget(mTarget) : mActivity.getString(R.string.trainerControl_freeRide));
    }

    /**
     * The active mode button is bold at full opacity and the others are normal at 0.45.
     * setTypeface with a null typeface applies the style to the default typeface.
     */
    private void highlightMode(final Button button, final boolean active) {
        button.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        button.setAlpha(active ? 1.0f : 0.45f);
    }
}

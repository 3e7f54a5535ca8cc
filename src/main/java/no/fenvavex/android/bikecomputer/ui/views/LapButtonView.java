/*
 * Shows a Lap button in a custom layout. A long press asks the activity to start a new lap, and
 * the button is enabled only while a training runs. That state is read from the activity when the
 * view starts. After that it follows service events from the local broadcast manager, received
 * between onStart and onStop.
 */
package no.fenvavex.android.bikecomputer.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;

public class LapButtonView extends RelativeLayout implements SensorViewInterface {
    private final MainActivity mActivity;
    private final LinearLayout mSensorLayout;
    private final Button mButton;

    public LapButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = context instanceof MainActivity ? (MainActivity)context : null;

        LayoutInflater.from(context).inflate(R.layout.custom_button, this);
        mSensorLayout = (LinearLayout)findViewById(R.id.sensor_layout);
        // The optional background attribute is read, and the typed array recycled, before the
        // drawable is applied.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LapButtonView);
        Drawable drawable = typedArray.getDrawable(R.styleable.LapButtonView_background);
        typedArray.recycle();
        if (drawable != null) {
            setBackground(drawable);
        }

        mButton = (Button)findViewById(R.id.button);
        mButton.setText("Lap");
    }

    /**
     * Sends the background to the inner sensor layout, so the styled background lands there rather
     * than on this container.
     */
    @Override public void setBackground(Drawable background) {
        mSensorLayout.setBackground(background);
    }

    @Override public void onCreateView(Bundle savedInstanceState) {
        mButton.setOnLongClickListener(new OnLongClickListener() {
            // Only a long press starts a lap; returning true consumes the press so no click
            // follows it.
            @Override public boolean onLongClick(View v) {
                mActivity.startLap();
                return true;
            }
        });
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override public void onStart() {
        // Read from the activity here, because events sent while the view was stopped were not
        // received.
        mButton.setEnabled(mActivity.isTraining());
        // The action must match the one the service broadcasts; the receiver is removed again in
        // onStop.
        mActivity.mLocalBroadcastManager.registerReceiver(mServiceEventReceiver,
                new IntentFilter("BackgroundService.ServiceEvent.Intent"));
    }

    @Override public void onStop() {
        mActivity.mLocalBroadcastManager.unregisterReceiver(mServiceEventReceiver);
    }

    @Override public void onResume() {
    }

    @Override public void onPause() {
    }

    @Override public void onDestroy() {
    }

    @Override public void onLowMemory() {
    }

    // Enables the button while a training is active (event 1) and disables it otherwise (event 2)
    private final BroadcastReceiver mServiceEventReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0 and, like any value other than 1 and 2, leaves the button
            // as it was.
            int event = intent.getIntExtra("event", 0);
            switch (event) {
                case 1:
                    mButton.setEnabled(true);
                    break;
                case 2:
                    mButton.setEnabled(false);
                    break;
            }
        }
    };
}

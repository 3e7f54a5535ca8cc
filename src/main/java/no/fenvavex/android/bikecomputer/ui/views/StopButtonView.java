/*
 * A tile holding a "Stop" button; a long press on it calls the activity's stopTraining. onStart
 * enables the button according to isTraining(). Between onStart and onStop, local broadcast
 * service events keep it in step: event 1 enables it, event 2 disables it, and any other event is
 * ignored. The XML background attribute is applied to the inner sensor layout.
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

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;

public class StopButtonView extends RelativeLayout implements SensorViewInterface {

    private final MainActivity mActivity;
    private final LinearLayout mSensorLayout;
    private final Button mButton;

    public StopButtonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mActivity = context instanceof MainActivity ? (MainActivity)context : null;
        LayoutInflater.from(context).inflate(R.layout.custom_button, this);
        mSensorLayout = findViewById(R.id.sensor_layout);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StopButtonView);
        Drawable attrDrawable = a.getDrawable(R.styleable.StopButtonView_background);
        if (attrDrawable != null)
            setBackground(attrDrawable);
        a.recycle();

        mButton = findViewById(R.id.button);
        mButton.setText("Stop");
    }

    /**
     * Puts the drawable on the inner sensor_layout, not on this view itself.
     */
    @UiThread
    public void setBackground(Drawable drawable) {
        mSensorLayout.setBackground(drawable);
    }

    @Override
    @UiThread
    public void onCreateView(Bundle savedInstanceState) {
        // Only a long press stops the training; this code sets no handler for a plain click.
        mButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mActivity.stopTraining();
                return true;
            }
        });
    }

    @Override
    @UiThread
    public void onSaveInstanceState(Bundle savedInstanceState) {}

    @Override
    @UiThread
    public void onStart() {
        // The initial state is read from the activity before the receiver is registered to take
        // over updates.
        mButton.setEnabled(mActivity.isTraining());
        // The action string must match exactly what the service broadcasts. The receiver is
        // unregistered in onStop, so onStart and onStop calls must pair.
        mActivity.mLocalBroadcastManager.registerReceiver(mServiceEventReceiver, new IntentFilter("BackgroundService.ServiceEvent.Intent"));
    }

    @Override
    @UiThread
    public void onStop() {
        mActivity.mLocalBroadcastManager.unregisterReceiver(mServiceEventReceiver);
    }

    @Override
    @UiThread
    public void onResume() {}

    @Override
    @UiThread
    public void onPause() {}

    @Override
    @UiThread
    public void onDestroy() {}

    @Override
    public void onLowMemory() {}

    // Service events sent from background service

    private final BroadcastReceiver mServiceEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 0, which no case matches, so the button is left
            // unchanged.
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

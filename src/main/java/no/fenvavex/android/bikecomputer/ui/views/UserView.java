/*
 * Shows one chosen user's name and portrait, with that user's live heart rate, power, speed and
 * cadence, inside a MainActivity whose repository, portrait cache, sensor fusion and current user
 * id it reads. onCreateView loads the user id saved for this view, binds it, and installs a
 * long-press picker that saves and binds a new id. onStart subscribes to sensor fusion and
 * rebinds, and onStop unsubscribes. In between, setValue updates the value fields only for samples
 * whose userId matches the shown user.
 */
package no.fenvavex.android.bikecomputer.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.SensorListener;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.ui.user.UserArrayAdapter;

/**
 * User name, portrait and current measurement values.
 */
public class UserView extends RelativeLayout implements SensorViewInterface, SensorListener {
    /**
     * Joined with the view's resource entry name, so several UserViews in one activity each keep
     * their own chosen user.
     */
    private final static String PREFS_USERVIEW_ = "userview.";

    private final MainActivity mActivity;

    private final LinearLayout mLayout;
    private final ImageView mPortraitImageView;
    private final TextView mUserNameTextView;

    private final TextView mHeartRateValueTextView;
    private final TextView mHeartRateLabelTextView;
    private final TextView mPowerValueTextView;
    private final TextView mPowerLabelTextView;
    private final TextView mSpeedValueTextView;
    private final TextView mSpeedLabelTextView;
    private final TextView mCadenceValueTextView;
    private final TextView mCadenceLabelTextView;

    /**
     * The user shown and the filter for incoming samples. It is set from preferences, the picker
     * or bindPreview, and is 0 when no user is known.
     */
    private long mUserId;
    /**
     * Holds the latest wheel speed; while it is non-null, GPS speed samples are ignored. onStart
     * resets it so GPS speed can show until wheel speed arrives again.
     */
    private Double mWheelSpeed = null;

    public UserView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Null when the view is inflated by any other context.
        mActivity = (context instanceof MainActivity) ? (MainActivity) context : null;
        // Attaches custom_user as children of this layout, so the findViewById calls below resolve
        // against it.
        LayoutInflater.from(context).inflate(R.layout.custom_user, this);

        mLayout = (LinearLayout) findViewById(R.id.layout);
        mPortraitImageView = (ImageView) findViewById(R.id.portrait);
        mUserNameTextView = (TextView) findViewById(R.id.userName);

        mHeartRateValueTextView = (TextView) findViewById(R.id.heartrate_value);
        mHeartRateLabelTextView = (TextView) findViewById(R.id.heartrate_label);
        mPowerValueTextView = (TextView) findViewById(R.id.power_value);
        mPowerLabelTextView = (TextView) findViewById(R.id.power_label);
        mSpeedValueTextView = (TextView) findViewById(R.id.speed_value);
        mSpeedLabelTextView = (TextView) findViewById(R.id.speed_label);
        mCadenceValueTextView = (TextView) findViewById(R.id.cadence_value);
        mCadenceLabelTextView = (TextView) findViewById(R.id.cadence_label);

        // The styleable background goes through the overridden setBackground onto the inner
        // layout. mLayout is therefore assigned before this point, and the TypedArray must be
        // recycled after use.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.UserView);
        Drawable background = attributes.getDrawable(R.styleable.UserView_background);
        if (background != null) setBackground(background);
        attributes.recycle();
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        mLayout.setClickable(true);
        // A long press lists all users sorted by name; picking one stores its id, persists it and
        // rebinds.
        mLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ArrayList<DbUser> users = mActivity.mDatabaseRepository.getUsers();
                DbUser.orderByName(users);
                final UserArrayAdapter adapter = new UserArrayAdapter(mActivity, users);
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.select_user)
                        .setAdapter(adapter,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        DbUser user = (DbUser) adapter.getItem(item);
                                        mUserId = user.mId;
                                        saveSharedPreferences();
                                        // bind resets the four values to n/a, which stay until
                                        // samples for the new user arrive.
                                        bind();
                                    }
                                })
                        .show();
                return true;
            }
        });

        // Loading before bind makes the first bind show the stored user rather than id 0.
        loadSharedPreferences();
        bind();
    }

    /**
     * Looks up the user; an unknown id, such as 0, shows n/a and the placeholder portrait. It
     * always clears the four readings, so values from a previous user are never left on screen.
     */
    private void bind() {
        DbUser user = mActivity.mDatabaseRepository.getUser(mUserId);
        if (user != null) {
            mUserNameTextView.setText(user.mName);
            mPortraitImageView.setImageBitmap(mActivity.mUserPortraitCache.getPortrait(mUserId));
        } else {
            mUserNameTextView.setText("n/a");
            mPortraitImageView.setImageBitmap(mActivity.mUserPortraitCache.getNoPortrait());
        }
        mHeartRateValueTextView.setText("n/a");
        mPowerValueTextView.setText("n/a");
        mSpeedValueTextView.setText("n/a");
        mCadenceValueTextView.setText("n/a");
    }

    /**
     * Fills fixed sample readings for previewing. The speed uses the default locale, so 32.4 may
     * read "32,4".
     */
    public void bindPreview() {
        mUserId = (mActivity.mCurrentUserId != null) ? mActivity.mCurrentUserId : 0;
        bind();
        mHeartRateValueTextView.setText("142");
        mPowerValueTextView.setText("235");
        mSpeedValueTextView.setText(String.format(Locale.getDefault(), "%.1f", 32.4));
        mCadenceValueTextView.setText("88");
    }

    private void loadSharedPreferences() {
        int id = getId();
        // A view without an id has no key, so nothing is loaded and mUserId keeps its current
        // value.
        if (id == View.NO_ID) return;
        String name = getResources().getResourceName(id);

        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        // With no stored entry, it falls back to the activity's current user, or 0 if there is
        // none.
        mUserId = prefs.getLong(PREFS_USERVIEW_ + name, (mActivity.mCurrentUserId != null) ? mActivity.mCurrentUserId : 0);
    }

    private void saveSharedPreferences() {
        int id = getId();
        if (id == View.NO_ID) return;
        String name = getResources().getResourceName(id);

        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREFS_USERVIEW_ + name, mUserId);
        // apply commits the change in memory now and writes it to disk in the background.
        editor.apply();
    }

    /**
     * The selection survives through SharedPreferences instead of the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // don't save instance state in Bundle
    }

    @Override
    public void onStart() {
        mWheelSpeed = null;
        // Registers for the five types handled in setValue; onStop removes the registration.
        mActivity.mSensorFusion.addSensorListener(this, History.SensorType.HEARTRATE, History.SensorType.POWER_ZERO, History.SensorType.WHEEL_SPEED, History.SensorType.GPS_SPEED, History.SensorType.CADENCE_ZERO);
        bind();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        mActivity.mSensorFusion.removeSensorListener(this);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onLowMemory() {
    }

    /**
     * Redirects the background to the inner layout, including the call made from the constructor.
     */
    @Override
    public void setBackground(Drawable drawable) {
        mLayout.setBackground(drawable);
    }

    @Override
    public void setLocation(Location location) {
    }

    @Override
    public void setLocationAddress(Address address) {
    }

    @Override
    public void setValue(Double value, History.SensorType sensorType, long userId) {
    }

    /**
     * Samples for other users are dropped. A null current value shows n/a. Speeds are multiplied
     * by 3.6 (m/s to km/h), so 8.5 shows as 30.6, and whole-number fields round, so 142.4 shows as
     * 142.
     */
    @Override
    public void setValue(History history, History.SensorType sensorType, long userId) {
        if (mUserId == userId) {
            Double value = history.getCurrent();
            switch (sensorType) {
                case HEARTRATE:
                    mHeartRateValueTextView.setText((value != null) ? String.format(Locale.getDefault(), "%.0f", value) : "n/a");
                    break;
                case POWER_ZERO:
                    mPowerValueTextView.setText((value != null) ? String.format(Locale.getDefault(), "%.0f", value) : "n/a");
                    break;
                case WHEEL_SPEED:
                    mWheelSpeed = value;
                    // A null wheel value leaves the speed text as it is, but clears mWheelSpeed,
                    // so later GPS samples take over the field.
                    if (value != null)
                        mSpeedValueTextView.setText(String.format(Locale.getDefault(), "%.1f", value * 3.6));
                    break;
                case GPS_SPEED:
                    // GPS speed is used only as a fallback while no wheel speed is present.
                    if (mWheelSpeed == null)
                        mSpeedValueTextView.setText((value != null) ? String.format(Locale.getDefault(), "%.1f", value * 3.6) : "n/a");
                    break;
                case CADENCE_ZERO:
                    mCadenceValueTextView.setText((value != null) ? String.format(Locale.getDefault(), "%.0f", value) : "n/a");
                    break;
                default:
                    // nothing
            }
        }
    }
}

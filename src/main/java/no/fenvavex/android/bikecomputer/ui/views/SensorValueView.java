/*
 * A dashboard tile that shows one sensor's value with a label, a unit and an icon, configured from
 * XML attributes in the constructor and later through setters and setStyle. Live values from the
 * sensor fusion are filtered by rider and reduced to one number through SensorFormatter, according
 * to the chosen Display and average period. The number is then written as text and handed to the
 * current StyleRenderer, which draws the style-specific part. onStart subscribes for the
 * configured sensor type and onStop unsubscribes. For power tiles, onCreateView adds a long press
 * that calls the activity's calibratePowerMeter, and bindPreview feeds sample data in place of
 * live values.
 */
package no.fenvavex.android.bikecomputer.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.UiThread;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.SensorListener;
import no.fenvavex.android.bikecomputer.dashboard.TileStyle;
import no.fenvavex.android.bikecomputer.dashboard.data.TileHistory;
import no.fenvavex.android.bikecomputer.dashboard.tiles.SensorFormatter;
import no.fenvavex.android.bikecomputer.ui.views.tiles.StyleRenderer;
import no.fenvavex.android.bikecomputer.ui.views.tiles.TileViews;

public class SensorValueView extends RelativeLayout implements SensorViewInterface, SensorListener {

    // XML parameters

    public enum Display {
        /**
         * Selects which figure SensorFormatter.valueOf takes from a History. CURRENT is also the
         * fallback for a missing or unknown name.
         */
        CURRENT,
        TRAINING_AVERAGE,
        TRAINING_TOTAL,
        TRAINING_MAX,
        TRAINING_MIN,
        LAP_AVERAGE,
        LAP_TOTAL,
        LAP_MAX,
        LAP_MIN,
        AVERAGE,
    }
    private Long mUserId;       // null: Current user, else the specific user
    private History.SensorType mSensorType;
    /**
     * Only stored here and returned by getSecondSensorType; this class subscribes to mSensorType
     * alone.
     */
    private History.SensorType mSecondSensorType;

    /**
     * Scale and format are handed together to a new SensorFormatter whenever either one changes.
     */
    private double mUnitScale = 1;
    private SensorFormatter mFormatter = new SensorFormatter(null, 1);
    private Display mHistoryDisplay = Display.CURRENT;
    private History.Average mHistoryAverage = History.Average.AVERAGE_3;
    /**
     * Set only by setStyle, from TileStyle.window; it stays 0 until then.
     */
    private int mWindow;
    /** Style */
    private TileStyle mStyle = TileStyle.VALUE;
    private String mUnitFormat ;

    // The helper views to create and update the tile views

    private final TileViews mViews;
    /**
     * Starts as the renderer for the default VALUE style; setStyle replaces it.
     */
    private StyleRenderer mRenderer;

    // Set when the view shows preview data

    private boolean mPreview;

    // Others

    private String mUnit = "";
    private String mLabel = "";

    private final MainActivity mActivity;

    public SensorValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = context instanceof MainActivity ? (MainActivity)context : null;
        LayoutInflater.from(context).inflate(R.layout.custom_sensorvalue, this);
        mViews = new TileViews(this);
        // Clips the tile's content to its outline, which by default follows its background shape.
        mViews.mTile.setClipToOutline(true);
        mRenderer = StyleRenderer.create(mStyle);
        mRenderer.attach(this);

        // Each attribute is applied only when present, so the field defaults above remain for
        // anything the layout omits.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SensorValueView);
        String attrString;
        Drawable attrDrawable;
        float attrFloat;
        int attrInt;

        attrString = a.getString(R.styleable.SensorValueView_sensor);
        if (attrString != null)
            setSensorType(attrString);

        attrDrawable = a.getDrawable(R.styleable.SensorValueView_icon);
        if (attrDrawable != null)
            setIcon(attrDrawable);

        attrDrawable = a.getDrawable(R.styleable.SensorValueView_background);
        if (attrDrawable != null)
            setBackground(attrDrawable);

        attrString = a.getString(R.styleable.SensorValueView_label);
        if (attrString != null)
            setLabel(attrString);

        attrString = a.getString(R.styleable.SensorValueView_unit_value);
        if (attrString != null)
            setUnitValue(attrString);

        attrString = a.getString(R.styleable.SensorValueView_unit_label);
        if (attrString != null)
            setUnitLabel(attrString);

        attrString = a.getString(R.styleable.SensorValueView_unit_format);
        if (attrString != null)
            setUnitFormat(attrString);

        // unit_scale is always applied, with 1 as the default, so the formatter is rebuilt at
        // least once during construction.
        attrFloat = a.getFloat(R.styleable.SensorValueView_unit_scale, 1);
        setUnitScale(attrFloat);

        // A missing or 0 history_average keeps AVERAGE_3; a positive n is looked up as AVERAGE_n.
        attrInt = a.getInt(R.styleable.SensorValueView_history_average, 0);
        if (attrInt > 0)
            setHistoryAverage(attrInt);

        attrString = a.getString(R.styleable.SensorValueView_history_display);
        if (attrString != null)
            setHistoryDisplay(attrString);

        // A missing or non-positive userId leaves mUserId null, so the tile follows the activity's
        // current user.
        attrInt = a.getInt(R.styleable.SensorValueView_userId, 0);
        if (attrInt > 0)
            mUserId = Long.valueOf(attrInt);

        // The TypedArray is recycled only after all attributes have been read from it.
        a.recycle();
    }

    // SensorViewInterface

    @Override
    @UiThread
    public void onCreateView(Bundle savedInstanceState) {
        // Relies on the sensor attribute already applied in the constructor; only POWER tiles get
        // the long press.
        if (mSensorType == History.SensorType.POWER) {
            setClickable(true);
            setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mActivity.calibratePowerMeter();
                    return true;
                }
            });
        }
    }

    @Override
    @UiThread
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    @UiThread
    public void onStart() {
        // With no sensor type set, nothing is subscribed and the tile keeps its static text.
        if (mSensorType != null)
            mActivity.mSensorFusion.addSensorListener(this, mSensorType);
    }

    @Override
    @UiThread
    public void onStop() {
        // Unsubscribes unconditionally, even when onStart subscribed nothing because no sensor
        // type was set.
        mActivity.mSensorFusion.removeSensorListener(this);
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
    @UiThread
    public void onLowMemory() {}

    public void setSensorType(String name) {
        mSensorType = SensorValueView.sensorTypeOf(name);
    }

    public void setSecondSensor(String name) {
        // A null or empty name clears the second sensor without logging, unlike an unknown name,
        // which sensorTypeOf logs.
        mSecondSensorType = name != null && name.length() != 0 ? sensorTypeOf(name) : null;
    }

    public void setHistoryDisplay(String enumName) {
        mHistoryDisplay = SensorValueView.displayOf(enumName);
    }

    public void setHistoryAverage(int period) {
        mHistoryAverage = SensorValueView.averageOf(period);
    }

    /**
     * Returns null for a null name, and for a name that is not an exact, case-sensitive constant
     * name; unknown names are logged.
     */
    public static History.SensorType sensorTypeOf(String name) {
        if (name == null)
            return null;
        try {
            return History.SensorType.valueOf(name);
        } catch (IllegalArgumentException e) {
            MyLog.e("Unknown SensorType enum called " + name);
            return null;
        }
    }

    public static Display displayOf(String enumName) {
        if (enumName == null)
            return Display.CURRENT;
        try {
            return Display.valueOf(enumName);
        } catch (IllegalArgumentException e) {
            MyLog.e("Unknown Display enum called " + enumName);
            return Display.CURRENT;
        }
    }

    /**
     * Builds the constant name from the period: 5 gives "AVERAGE_5". A non-positive period, or one
     * with no matching constant, falls back to AVERAGE_3 (unknown ones are logged).
     */
    public static History.Average averageOf(int period) {
        if (period <= 0)
            return History.Average.AVERAGE_3;
        try {
            String name = "AVERAGE_" + period;
            return History.Average.valueOf(name);
        } catch (IllegalArgumentException e) {
            MyLog.e("Unknown Average enum called AVERAGE_" + period);
            return History.Average.AVERAGE_3;
        }
    }

    @Override
    @UiThread
    public void setBackground(Drawable drawable) {
        // The drawable goes on the inner tile view rather than on this layout; the XML background
        // attribute is routed here as well.
        mViews.mTile.setBackground(drawable);
    }

    public void setLabel(String label) {
        mLabel = label != null ? label : "";
        mViews.mLabel.setText(mLabel);
    }

    public void setUnitFormat(String fmt) {
        mUnitFormat = fmt;
        updateFormatter();
    }

    public void setUnitScale(float scale) {
        mUnitScale = scale;
        updateFormatter();
    }

    private void updateFormatter() {
        // A fresh formatter is built on each change. An invalid format is only logged, and the new
        // formatter is kept anyway.
        mFormatter = new SensorFormatter(mUnitFormat, mUnitScale);
        if (!mFormatter.isFormatValid())
            MyLog.e("Invalid unit format '" + mUnitFormat + "', showing one decimal instead");
    }

    public void setUnitLabel(String label) {
        mUnit = label != null ? label : "";
        // An empty unit is set to GONE, so it takes no space in the layout.
        mViews.mUnit.setVisibility(mUnit.length() > 0 ? VISIBLE : GONE);
        mViews.mUnit.setText(mUnit);
    }

    /** Applies the tile style and window, and rebuilds the renderer. */
    public void setStyle(TileStyle style, int window) {
        // Falls back to VALUE when the style is null or no sensor type is set. The sensor type
        // must therefore be set before setStyle for a style to take effect.
        mStyle = style != null && mSensorType != null ? style : TileStyle.VALUE;
        mWindow = mStyle.window(window, mSensorType != null ? mSensorType.name() : null);
        // The views are reset before the new renderer attaches, so nothing drawn by the previous
        // style remains.
        mViews.reset();

        // Update renderer with current style
        mRenderer = StyleRenderer.create(mStyle);
        mRenderer.attach(this);
    }

    public void setIcon(Drawable resSrc) {
        mViews.mIcon.setImageDrawable(resSrc);
    }

    public History.SensorType getSensorType() {
        return mSensorType;
    }

    public History.SensorType getSecondSensorType() {
        return mSecondSensorType;
    }

    public TileViews views() {
        return mViews;
    }

    public SensorFormatter getFormatter() {
        return mFormatter;
    }

    public String getUnitLabel() {
        return mUnit;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * Returns the window that setStyle computed.
     */
    public int getWindow_2() {
        return mWindow;
    }

    /**
     * Only the AVERAGE display smooths, over mHistoryAverage.mSeconds; every other display returns
     * 1.
     */
    public int getSmoothSeconds() {
        return mHistoryDisplay == Display.AVERAGE
                ? mHistoryAverage.mSeconds
                : 1;
    }

    public boolean isPreview() {
        return mPreview;
    }

    @UiThread
    public void setUnitValue(String value) {
        mViews.mValue.setText(value);
    }

    @UiThread
    public void setUnitValue(Double value) {
        // Goes through the current formatter, so a changed scale or format applies from the next
        // value on.
        mViews.mValue.setText(mFormatter.format(value));
    }

    @UiThread
    public void setUnitValue(History history) {
        // Reduces the history with the tile's Display and average before formatting it.
        setUnitValue(SensorFormatter.valueOf(history, mHistoryDisplay, mHistoryAverage));
    }

    /** Shows the given preview samples and value. */
    public void bindPreview(TileHistory tileHistory, long userId, Double sensorValue) {
        // Marks the tile as a preview; no code in this class clears the flag. The renderer gets
        // the sample TileHistory in place of the activity's mTileData, with no History.
        mPreview = true;
        setUnitValue(sensorValue);
        mRenderer.update(sensorValue, null, tileHistory, userId);
    }

    /** Check if this tile should be shown for the provided user. */
    private boolean isShownRider(long userId) {
        // A fixed user id takes priority. Otherwise the tile shows a value only when the activity
        // has a current user equal to userId, so with a null current user it shows nothing.
        if (mUserId != null)
            return mUserId.longValue() == userId;
        return mActivity.mCurrentUserId != null && mActivity.mCurrentUserId.longValue() == userId;
    }

    // SensorListener

    @Override
    @UiThread
    public void setLocation(Location location) {}

    @Override
    @UiThread
    public void setLocationAddress(Address address) {

    }

    @Override
    @UiThread
    public void setValue(History history, History.SensorType sensorType, long userId) {
        // Values for other riders are dropped before any formatting or rendering.
        if (!isShownRider(userId))
            return;
        Double value = SensorFormatter.valueOf(history, mHistoryDisplay, mHistoryAverage);
        setUnitValue(value);
        // The renderer receives the reduced value, the raw history and the activity's shared tile
        // data.
        mRenderer.update(value, history, mActivity.mTileData, userId);
    }

    @Override
    @UiThread
    public void setValue(Double value, History.SensorType sensorType, long userId) {
        if (!isShownRider(userId))
            return;
        setUnitValue(value);
        // Plain values come with no history, so null is passed in its place.
        mRenderer.update(value, null, mActivity.mTileData, userId);
    }
}

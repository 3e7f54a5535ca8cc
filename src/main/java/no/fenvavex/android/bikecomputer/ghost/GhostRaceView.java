/*
 * Shows the gap to the ghost, as time behind or ahead and as distance, from ghost listener
 * callbacks. It inflates a layout with a label and takes an optional background from styled
 * attributes. The view is registered on the activity's ghost rider between onStart and onStop.
 * After onCreateView, a long press resets the rider and shows a toast. The enable callback clears
 * both values and the unit. The out-of-range callback shows only the distance and relabels the
 * time field.
 */
package no.fenvavex.android.bikecomputer.ghost;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.TimeHelper;
import no.fenvavex.android.bikecomputer.ui.views.SensorViewInterface;

public class GhostRaceView extends RelativeLayout
    implements SensorViewInterface, GhostListener {

  private final MainActivity mActivity;

  private final LinearLayout mLayout;
  private final ImageView mGhostIconImageView;
  private final TextView mTimeValueTextView;
  private final TextView mTimeLabelTextView;
  private final TextView mDistanceValueTextView;
  private final TextView mDistanceLabelTextView;
  private final TextView mLabelTextView;

  public GhostRaceView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Any context other than MainActivity leaves this null, but the lifecycle and long-press
    // methods dereference it.
    mActivity = (context instanceof MainActivity) ? (MainActivity) context : null;

    LayoutInflater.from(context).inflate(R.layout.custom_ghost_race, this);

    // The inner layout is looked up before the styled background is applied, because setBackground
    // writes to it.
    mLayout = findViewById(R.id.layout);
    mGhostIconImageView = findViewById(R.id.ghost_icon);
    mTimeValueTextView = findViewById(R.id.time_value);
    mTimeLabelTextView = findViewById(R.id.time_label);
    mDistanceValueTextView = findViewById(R.id.distance_value);
    mDistanceLabelTextView = findViewById(R.id.distance_label);
    mLabelTextView = findViewById(R.id.label);

    TypedArray layoutAttrs = context.obtainStyledAttributes(attrs, R.styleable.GhostRaceView);
    Drawable background = layoutAttrs.getDrawable(R.styleable.GhostRaceView_background);
    if (background != null) {
      setBackground(background);
    }
    String label = layoutAttrs.getString(R.styleable.GhostRaceView_label);
    if (label != null) {
      setLabel(label);
    }
    // The TypedArray is recycled once both attributes have been read.
    layoutAttrs.recycle();
  }


  @Override
  public void onCreateView(Bundle savedInstanceState) {
    // enable long-press to reset ghost-rider
    mLayout.setClickable(true);
    mLayout.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        mActivity.mGhostRider.reset();
        mActivity.showToast("GhostRider reset", Toast.LENGTH_SHORT);
        return true;
      }
    });
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onStart() {
    mActivity.mGhostRider.addGhostListener(this);
  }

  @Override
  public void onStop() {
    mActivity.mGhostRider.removeGhostListener(this);
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public void onLowMemory() {
  }

  @Override
  public void setBackground(Drawable background) {
    mLayout.setBackground(background);
  }

  public void setLabel(String string) {
    mLabelTextView.setText(string);
  }

  @Override
  public void onGhostEnabled(boolean isEnabled) {
    // The isEnabled flag is ignored: both values become not-available and the unit goes back to
    // metres.
    mTimeValueTextView.setText(R.string.not_available);
    mDistanceValueTextView.setText(R.string.not_available);
    mDistanceLabelTextView.setText("m");
  }

  @Override
  public void onGhostPosition(GhostRecord ghostPosition) {
  }

  @Override
  public void onUserPosition(GhostRecord userPosition) {
  }

  @Override
  public void onGhostInRange(double distance, long timeBehind, long timeToFinish, long finishTime) {
    // Zero counts as behind, and only a negative value is labelled ahead.
    String timeLabel = timeBehind >= 0 ? "behind" : "ahead";
    // The gap is converted from milliseconds to seconds, and its sign is kept, before it is
    // formatted.
    mTimeValueTextView.setText(TimeHelper.gapToString(0.001 * timeBehind));
    mTimeLabelTextView.setText(timeLabel);
    setDistance(distance);
  }

  @Override
  public void onGhostOutOfRange(double distance) {
    mTimeValueTextView.setText(R.string.not_available);
    // Out of range there is no time gap, so the label is set to a generic word in place of behind
    // or ahead.
    mTimeLabelTextView.setText("time");
    setDistance(distance);
  }

  /**
   * The unit is picked by magnitude, but the signed value is printed, so -1500 shows "-1.5" km. A
   * value of 999.96 stays in metres and prints as "1000.0".
   */
  private void setDistance(double distance) {
    double d = Math.abs(distance);
    if (d < 1000) {
      // The default locale decides the decimal separator, so some locales print a comma.
      mDistanceValueTextView.setText(String.format(Locale.getDefault(), "%.1f", distance));
      mDistanceLabelTextView.setText("m");
    } else {
      mDistanceValueTextView.setText(String.format(Locale.getDefault(), "%.1f", 0.001 * distance));
      mDistanceLabelTextView.setText("km");
    }
  }
}

/*
 * Shows the projected time left and the projected finish time of a ghost race as hh:mm:ss text. It
 * inflates a layout with a label and takes an optional background from styled attributes. Between
 * onStart and onStop it is registered as a ghost listener on the activity's ghost rider. In-range
 * callbacks fill both values, while enable and out-of-range callbacks set both to a not-available
 * string. After onCreateView, a long press on the inner layout resets the ghost rider and shows a
 * toast.
 */
package no.fenvavex.android.bikecomputer.ghost;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.ui.views.SensorViewInterface;

public class GhostFinishView extends RelativeLayout
    implements SensorViewInterface, GhostListener {

  private final MainActivity mActivity;

  private final LinearLayout mLayout;
  private final TextView mTimeLeftValueTextView;
  private final TextView mTimeLeftLabelTextView;
  private final TextView mFinishTimeValueTextView;
  private final TextView mFinishTimeLabelTextView;
  private final TextView mLabelTextView;

  public GhostFinishView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Any context other than MainActivity leaves this null, but the lifecycle and long-press
    // methods dereference it.
    mActivity = (context instanceof MainActivity) ? (MainActivity) context : null;

    LayoutInflater.from(context).inflate(R.layout.custom_ghost_finish, this);

    // The inner layout must be found before the styled attributes are read below, because
    // setBackground writes to it.
    mLayout = findViewById(R.id.layout);
    mTimeLeftValueTextView = findViewById(R.id.timeLeft_value);
    mTimeLeftLabelTextView = findViewById(R.id.timeLeft_label);
    mFinishTimeValueTextView = findViewById(R.id.finishTime_value);
    mFinishTimeLabelTextView = findViewById(R.id.finishTime_label);
    mLabelTextView = findViewById(R.id.label);

    TypedArray layoutAttrs = context.obtainStyledAttributes(attrs, R.styleable.GhostFinishView);
    Drawable background = layoutAttrs.getDrawable(R.styleable.GhostFinishView_background);
    if (background != null) {
      setBackground(background);
    }
    String label = layoutAttrs.getString(R.styleable.GhostFinishView_label);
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
        // The long-click listener returns true, so the long press counts as consumed.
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
    // The isEnabled flag is ignored, so enabling and disabling both clear the shown values.
    mTimeLeftValueTextView.setText(R.string.not_available);
    mFinishTimeValueTextView.setText(R.string.not_available);
  }

  @Override
  public void onGhostPosition(GhostRecord ghostPosition) {
  }

  @Override
  public void onUserPosition(GhostRecord userRecord) {
  }

  @Override
  public void onGhostInRange(double distanceToGhost, long timeBehind, long timeToFinish, long finishTime) {
    // A projection of -1 is shown as 00:00:00, because -1 / 1000 truncates to 0 in every field.
    mTimeLeftValueTextView.setText(timeToString(timeToFinish));
    mFinishTimeValueTextView.setText(timeToString(finishTime));
  }

  @Override
  public void onGhostOutOfRange(double euclideanDistance) {
    mTimeLeftValueTextView.setText(R.string.not_available);
    mFinishTimeValueTextView.setText(R.string.not_available);
  }

  /**
   * Splits milliseconds into fields, so for example 3723000 ms gives 1 h, 2 min and 3 s, shown as
   * "01:02:03".
   */
  private String timeToString(long t) {
    long s = (t / 1000) % 60;
    long m = (t / (1000 * 60)) % 60;
    // Hours wrap at 100 to keep two digits, so 100 hours shows as 00.
    long h = (t / (1000 * 60 * 60)) % 100;
    return String.format(Locale.getDefault(),"%02d:%02d:%02d", h, m, s);
  }

}

/*
 * Draws a trainer tile from the latest TrainerStatus snapshot, which is either pushed live by the
 * hosting MainActivity's mTrainerStatus between onStart and onStop or fixed once by bindPreview.
 * Every new snapshot runs the subclass hook onStatusChanged and then invalidate, so subclasses
 * derive their state before the redraw. The helpers turn mode, source and state codes into
 * localized strings and colours for subclasses to draw. bindPreview has to run before onStart,
 * because onStart reads mPreview to decide whether to register.
 */
package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.TrainerStatus;
import no.fenvavex.android.bikecomputer.TrainerStatusReceiver;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TrainerText;
import no.fenvavex.android.bikecomputer.ui.views.SensorViewInterface;

/** Shared base for the trainer tiles. It owns the status snapshot and the MainActivity
  * receiver registration; previews get a fixed status through bindPreview(). */
public abstract class TrainerTileView extends View implements SensorViewInterface, TrainerStatusReceiver.Listener {

    protected static final float SIDE_DP = 12f;

    /**
     * Opaque ARGB accents (alpha byte 0xFF) shared by the subclasses; stateColor picks from them.
     */
    protected static final int AMBER = 0xFFFFA726;
    protected static final int BLUE = 0xFF42A5F5;
    protected static final int GREEN = 0xFF66BB6A;
    protected static final int RED = 0xFFEF5350;
    protected static final int GREY = 0xFF9E9E9E;

    /**
     * Null when the view is built on any other Context, in which case onStart and onStop skip the
     * listener calls.
     */
    protected final MainActivity mActivity;
    /**
     * Pixels per dp, computed once at construction.
     */
    protected final float mDp;

    /**
     * Starts as a default snapshot, so the helpers have a status to read before the first update
     * arrives.
     */
    protected TrainerStatus mStatus = new TrainerStatus();
    /**
     * Set only by bindPreview; once it is true, onStart no longer registers for live updates.
     */
    protected boolean mPreview;

    protected TrainerTileView(Context context) {
        super(context);
        mActivity = context instanceof MainActivity ? (MainActivity) context : null;
        mDp = TileDraw.dp(context, 1f);
    }

    /** Sample status for previews: controlling in ERG mode at 240, set manually. */
    public static TrainerStatus sampleStatus() {
        TrainerStatus s = new TrainerStatus();
        // Traced through the helpers: state 2 gives the controlling text and GREEN, mode 1 gives
        // the ERG name, and source 1 falls to the manual default.
        s.mState = 2;
        s.mMode = 1;
        s.mSource = 1;
        s.mTarget = 240.0;
        s.mCanStep = true;
        s.mName = "Smart trainer";
        return s;
    }

    /** Shows a fixed status; a preview never registers for live updates. */
    public void bindPreview(TrainerStatus status) {
        // The flag only blocks a later onStart; a tile that has already registered stays
        // registered.
        mPreview = true;
        mStatus = status;
        // The hook runs before invalidate so the subclass state is current when onDraw runs.
        onStatusChanged();
        invalidate();
    }

    @Override
    public void onTrainerStatus(TrainerStatus status) {
        mStatus = status;
        onStatusChanged();
        invalidate();
    }

    /** Hook for subclasses to react to a new status snapshot. */
    protected abstract void onStatusChanged();

    // ---- status formatting helpers ----------------------------------------------------------

    protected String modeName(int mode) {
        // Mode 0 and any code not listed fall to the free-ride string.
        switch (mode) {
            case 1: return getContext().getString(R.string.tile_trainer_modeErg);
            case 2: return getContext().getString(R.string.tile_trainer_modeResistance);
            case 3: return getContext().getString(R.string.tile_trainer_modeGrade);
            default: return getContext().getString(R.string.trainerControl_freeRide);
        }
    }

    protected String sourceName(int source) {
        // Source 1 and any code not listed fall to the manual string.
        switch (source) {
            case 2: return getContext().getString(R.string.tile_trainer_sourceCourse);
            case 3: return getContext().getString(R.string.tile_trainer_sourceWorkout);
            default: return getContext().getString(R.string.tile_trainer_sourceManual);
        }
    }

    /** Mode name followed by the target, or just the mode name when no mode is set. */
    protected String modeAndTarget(TrainerStatus s) {
        // Mode 0 has no target to show. For the sample status the result is the ERG name, a space,
        // then TrainerText.target(1, 240.0).
        if (s.mMode == 0) return modeName(s.mMode);
        return modeName(s.mMode) + " " + TrainerText.target(s.mMode, s.mTarget);
    }

    protected String stateText(TrainerStatus s) {
        // Checked before mState, so a status without a trainer shows this text whatever its state
        // code is.
        if (!s.hasTrainer()) return getContext().getString(R.string.tile_trainer_noTrainer);
        switch (s.mState) {
            case 2:
                return getContext().getString(R.string.tile_trainer_stateControlling);
            case 1:
                return getContext().getString(R.string.tile_trainer_stateConnected);
            case 3:
                return getContext().getString(R.string.tile_trainer_stateRefused);
            default:
                return getContext().getString(R.string.tile_trainer_notConnected);
        }
    }

    /** Colour for the status dot/text: green controlling, blue connected, red refused, grey none. */
    protected int stateColor(TrainerStatus s) {
        // Unlike stateText there is no hasTrainer check here, so the colour depends on mState
        // alone.
        switch (s.mState) {
            case 2: return GREEN;
            case 1: return BLUE;
            case 3: return RED;
            default: return GREY;
        }
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {}

    @Override
    public void onStart() {
        // Previews skip registration so live updates cannot replace their fixed status.
        if (mActivity != null && !mPreview)
            mActivity.mTrainerStatus.addListener(this);
    }

    @Override
    public void onStop() {
        // Not gated on mPreview, so previews also call removeListener.
        if (mActivity != null)
            mActivity.mTrainerStatus.removeListener(this);
    }

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onLowMemory() {}
}

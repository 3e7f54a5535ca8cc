/*
 * Fills a summary card of text fields for one training. Distance, moving and elapsed time,
 * elevation, average speed and calories come from the training itself. Average power, heart rate
 * and cadence are computed here from the record list, leaving out paused records. Sport and gear
 * names are resolved through helper classes and the activity's database repository. A value that
 * is absent becomes the not-available string.
 */
package no.fenvavex.android.bikecomputer.ui.training.card;

import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.GearHelper;
import no.fenvavex.android.bikecomputer.helpers.SportHelper;
import no.fenvavex.android.bikecomputer.helpers.TimeHelper;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;

public class InfoCard extends TrainingCard {

    private final MainActivity mActivity;
    private final TextView mDistanceTextView;
    private final TextView mMovingTimeTextView;
    private final TextView mElevationGainTextView;
    private final TextView mPowerTextView;
    private final TextView mHeartRateTextView;
    private final TextView mCadenceTextView;
    private final TextView mSpeedTextView;
    private final TextView mElapsedTimeTextView;
    private final TextView mCaloriesTextView;
    public final TextView mGearNameTextView;
    private final TextView mGearTypeTextView;
    public final TextView mSportTextView;

    public InfoCard(MainActivity activity, CardView cardView) {
        super(cardView);
        mActivity = activity;
        mDistanceTextView = (TextView) cardView.findViewById(R.id.distance);
        mMovingTimeTextView = (TextView) cardView.findViewById(R.id.movingTime);
        mElevationGainTextView = (TextView) cardView.findViewById(R.id.elevationGain);
        mPowerTextView = (TextView) cardView.findViewById(R.id.power);
        mHeartRateTextView = (TextView) cardView.findViewById(R.id.heartrate);
        mCadenceTextView = (TextView) cardView.findViewById(R.id.cadence);
        mSpeedTextView = (TextView) cardView.findViewById(R.id.speed);
        mElapsedTimeTextView = (TextView) cardView.findViewById(R.id.elapsedTime);
        mCaloriesTextView = (TextView) cardView.findViewById(R.id.calories);
        mGearNameTextView = (TextView) cardView.findViewById(R.id.gearName);
        mGearTypeTextView = (TextView) cardView.findViewById(R.id.gearType);
        mSportTextView = (TextView) cardView.findViewById(R.id.sport);
    }

    public void bind(DbTraining training, ArrayList<DbRecord> records) {
        // basic info
        if (training.mDistance != null) mDistanceTextView.setText(mActivity.getString(R.string.unit_distance, training.mDistance * 0.001));
        else mDistanceTextView.setText(R.string.not_available);
        // Both moving and elapsed time are scaled by 0.001 before TimeHelper formats them, so
        // 90000 becomes 90.0.
        Long duration = training.getDuration();
        if (duration != null) mMovingTimeTextView.setText(TimeHelper.durationToString(duration * 0.001));
        else mMovingTimeTextView.setText(R.string.not_available);
        Long elapsedTime = training.getElapsedTime();
        if (elapsedTime != null) mElapsedTimeTextView.setText(TimeHelper.durationToString(elapsedTime * 0.001));
        else mElapsedTimeTextView.setText(R.string.not_available);
        if (training.mElevationGain != null) mElevationGainTextView.setText(mActivity.getString(R.string.unit_elevation, training.mElevationGain));
        else mElevationGainTextView.setText(R.string.not_available);

        // average speed
        if (duration == null || duration <= 0 || training.mDistance == null) mSpeedTextView.setText(R.string.not_available);
        else mSpeedTextView.setText(mActivity.getString(R.string.unit_speed, 3600.0 * training.mDistance / (double) duration));

        // sport name
        mSportTextView.setText(SportHelper.resolveSport(mActivity, training.mSport));

        // detailed info
        double powerTotal = 0, heartRateTotal = 0, cadenceTotal = 0, runningCadenceTotal = 0;
        int powerAmount = 0, heartRateAmount = 0, cadenceAmount = 0, runningCadenceAmount = 0;
        // Each metric keeps its own count in one pass, so a record with heart rate but no power
        // still counts toward the heart-rate average. Paused records add to none of them.
        for (DbRecord record : records) {
            if (record.mPause) continue;
            if (record.mPower != null) {
                powerTotal += record.mPower;
                powerAmount++;
            }
            if (record.mHeartRate != null) {
                heartRateTotal += record.mHeartRate;
                heartRateAmount++;
            }
            if (record.mCadence != null) {
                cadenceTotal += record.mCadence;
                cadenceAmount++;
            }
            if (record.mRunningCadence != null) {
                runningCadenceTotal += record.mRunningCadence;
                runningCadenceAmount++;
            }
        }
        // Requiring a positive total also shows not-available when every sample is zero, not just
        // when none exist.
        if (powerAmount > 0 && powerTotal > 0) {
            mPowerTextView.setText(mActivity.getString(R.string.unit_watt, powerTotal / (double) powerAmount));
        } else {
            mPowerTextView.setText(R.string.not_available);
        }
        if (heartRateAmount > 0 && heartRateTotal > 0) {
            // Heart rate is rounded to a whole number with Math.round. The other averages are
            // passed to their format strings as doubles.
            mHeartRateTextView.setText(mActivity.getString(R.string.unit_heartRate, Math.round(heartRateTotal / (double) heartRateAmount)));
        } else {
            mHeartRateTextView.setText(R.string.not_available);
        }
        // Cycling cadence is preferred. Running cadence is shown, in its own unit, only when there
        // is no positive cycling cadence.
        if (cadenceAmount > 0 && cadenceTotal > 0) {
            mCadenceTextView.setText(mActivity.getString(R.string.unit_rpm, cadenceTotal / (double) cadenceAmount));
        } else if (runningCadenceAmount > 0 && runningCadenceTotal > 0) {
            mCadenceTextView.setText(mActivity.getString(R.string.unit_spm, runningCadenceTotal / (double) runningCadenceAmount));
        } else {
            mCadenceTextView.setText(R.string.not_available);
        }

        // calories
        if (training.mCalories != null) mCaloriesTextView.setText(mActivity.getString(R.string.unit_calories, training.mCalories));
        else mCaloriesTextView.setText(R.string.not_available);

        // gear
        if (training.mGearId != null) {
            // The gear row is looked up by id in the repository, and its name and resolved type
            // fill the two gear fields.
            DbGear gear = mActivity.mDatabaseRepository.getGear(training.mGearId);
            mGearNameTextView.setText(gear.mName);
            mGearTypeTextView.setText(GearHelper.resolveGearType(mActivity, gear.mType));
        }
        else {
            mGearNameTextView.setText(R.string.not_available);
            mGearTypeTextView.setText(R.string.not_available);
        }
    }
}

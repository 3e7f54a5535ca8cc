/*
 * Shows a touch-enabled chart for one stored training, plotting elevation and power against
 * distance on a shared X axis, with elevation on a left Y axis and power on a right one.
 * newInstance puts the training id into the arguments Bundle, and onCreate reads it back.
 * onCreateView builds the axes and empty traces, and onResume fills them from the database through
 * bind, so the data is reloaded on every resume. While the fragment is visible, the screen follows
 * the sensor orientation and the action bar is hidden; onPause restores portrait and the bar.
 */
package no.fenvavex.android.bikecomputer.ui.training;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DecimalFormat;
import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;
import no.fenvavex.android.bikecomputer.ui.chart.AxisX;
import no.fenvavex.android.bikecomputer.ui.chart.AxisY;
import no.fenvavex.android.bikecomputer.ui.chart.ChartView;
import no.fenvavex.android.bikecomputer.ui.chart.LineTrace;

public class TrainingAnalysisFragment extends BaseFragment {

    public static final String ARG_TRAINING_ID = "trainingId";

    public static final String NAME = TrainingAnalysisFragment.class.getSimpleName();

    private ChartView mChartView;
    private AxisY mAxisYElevation;
    private LineTrace mElevationLineTrace;
    private AxisY mAxisYPower;
    private LineTrace mPowerLineTrace;
    private long mTrainingId;

    public static TrainingAnalysisFragment newInstance(long trainingId) {
        TrainingAnalysisFragment fragment = new TrainingAnalysisFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_TRAINING_ID, trainingId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreate");
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // This relies on the arguments set by newInstance; Bundle.getLong returns 0 when the key
        // is absent.
        mTrainingId = args.getLong(ARG_TRAINING_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_training_analysis, container, false);

        mChartView = (ChartView)view.findViewById(R.id.chart);
        // The saved Bundle is handed to the chart, so it can restore what it wrote in
        // onSaveInstanceState after a rotation.
        mChartView.onCreateView(savedInstanceState);
        mChartView.mEnableTouch = true;

        AxisX axisX = new AxisX(mChartView);
        axisX.mDecimalFormat = new DecimalFormat("#.##");
        mChartView.mChart.mAxisX.add(axisX);

        mChartView.mViewMaxRelativeY = 1.25f;

        mAxisYElevation = new AxisY(mChartView);
        mAxisYElevation.mNumSteps = 6;
        mAxisYElevation.mDecimalFormat = new DecimalFormat("#");
        mChartView.mChart.mAxisY.add(mAxisYElevation);
        mElevationLineTrace = new LineTrace(mChartView);
        // Colours are ARGB ints: each fill reuses its line's RGB with alpha 0x30 (48 of 255, about
        // 19%), so the area under the line stays translucent.
        mElevationLineTrace.mLinePaint.setColor(0xFF66CBE6);
        mElevationLineTrace.mFillPaint.setColor(0x3066CBE6);
        mElevationLineTrace.mAxisX = axisX;
        mElevationLineTrace.mAxisY = mAxisYElevation;
        mChartView.mChart.mTraces.add(mElevationLineTrace);

        mAxisYPower = new AxisY(mChartView);
        // Power gets its own Y axis on the right, so its scale is independent of elevation while
        // both traces share axisX.
        mAxisYPower.mAlignLeft = false;
        mAxisYPower.mNumSteps = 6;
        mAxisYPower.mDecimalFormat = new DecimalFormat("#");
        mChartView.mChart.mAxisY.add(mAxisYPower);
        mPowerLineTrace = new LineTrace(mChartView);
        mPowerLineTrace.mLinePaint.setColor(0xFFFDD93A);
        mPowerLineTrace.mFillPaint.setColor(0x30FDD93A);
        mPowerLineTrace.mAxisX = axisX;
        mPowerLineTrace.mAxisY = mAxisYPower;
        mChartView.mChart.mTraces.add(mPowerLineTrace);

        MyLog.d(NAME + ".onCreateView(done)");
        return view;
    }

    @Override
    public void onResume() {
        MyLog.d(NAME + ".onResume");
        super.onResume();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mActivity.getSupportActionBar().hide();
        bind();
        MyLog.d(NAME + ".onResume(done)");
    }

    @Override
    public void onPause() {
        // This undoes the sensor orientation and hidden action bar from onResume, so the next
        // screen is back in portrait with the bar shown.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mActivity.getSupportActionBar().show();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyLog.d(NAME + ".Orientation: " + newConfig.orientation);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        MyLog.d(NAME + ".onSaveInstanceState");
        // Only the chart writes to the Bundle, and onCreateView passes that Bundle back to it.
        mChartView.onSaveInstanceState(savedInstanceState);
    }

    private void bind() {
        DbTraining training = mActivity.mDatabaseRepository.getTraining(mTrainingId);
        // An empty or null title falls back to a fixed string resource.
        if (!TextUtils.isEmpty(training.mTitle)) {
            mActivity.setTitle(training.mTitle);
        } else {
            mActivity.setTitle(R.string.fragment_training_map_title);
        }

        // The records are loaded once per bind and shared by both traces.
        ArrayList<DbRecord> records = mActivity.mDatabaseRepository.loadTrainingRecords(mTrainingId);
        bindElevationLineTrace(mElevationLineTrace, records);
        bindPowerLineTrace(mPowerLineTrace, records);
    }

    private void bindElevationLineTrace(LineTrace trace, ArrayList<DbRecord> records) {
        // There are two passes: the first counts records that have both values, so the arrays are
        // exactly that size. The second fills them in order. For example, 5 records with 2 missing
        // elevation give arrays of length 3, and X and Y stay index-aligned.
        int numRecords = 0;
        for (DbRecord record : records) {
            if (record.getBestElevation() != null && record.mDistance != null) {
                numRecords++;
            }
        }
        trace.mDataX = new float[numRecords];
        trace.mDataY = new float[numRecords];
        int i = 0;
        for (DbRecord record : records) {
            if (record.getBestElevation() != null && record.mDistance != null) {
                // Distance is scaled by 0.001 for the X axis; for example, 1500 becomes 1.5, which
                // the #.## axis format shows as 1.5.
                trace.mDataX[i] = record.mDistance.floatValue() * 0.001f;
                trace.mDataY[i] = record.getBestElevation().floatValue();
                i++;
            }
        }
        // The arrays were replaced, so the trace is invalidated to redraw with the new data.
        trace.invalidate();
    }

    private void bindPowerLineTrace(LineTrace trace, ArrayList<DbRecord> records) {
        // This uses the same count-then-fill pattern as the elevation trace, but it filters on
        // power. The two traces can therefore have different lengths and X positions.
        int numRecords = 0;
        for (DbRecord record : records) {
            if (record.mPower != null && record.mDistance != null) {
                numRecords++;
            }
        }
        trace.mDataX = new float[numRecords];
        trace.mDataY = new float[numRecords];
        int i = 0;
        for (DbRecord record : records) {
            if (record.mPower != null && record.mDistance != null) {
                trace.mDataX[i] = record.mDistance.floatValue() * 0.001f;
                trace.mDataY[i] = record.mPower.floatValue();
                i++;
            }
        }
        trace.invalidate();
    }
}

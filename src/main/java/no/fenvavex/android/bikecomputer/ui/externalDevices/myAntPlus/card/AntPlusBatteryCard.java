/*
 * Fills a card's three battery fields from one battery measurement. Voltage is shown with two
 * decimals and a "v" suffix, operating time as an approximate duration from LastSeenHelper, and
 * status as text from AntPlusHelper. A null voltage or operating time shows the not-available
 * text, while the status is always passed to the helper.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card;

import android.content.Context;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.Locale;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusHelper;
import no.fenvavex.android.bikecomputer.antPlus.AntPlusModel;
import no.fenvavex.android.bikecomputer.helpers.LastSeenHelper;

public class AntPlusBatteryCard {
    public final MainActivity mActivity;
    public final CardView mCardView;

    // Battery info
    private final TextView mBatteryVoltageTextView;
    private final TextView mBatteryStatusTextView;

    private final TextView mBatteryOperatingTimeTextView;

    public AntPlusBatteryCard(MainActivity activity, CardView cardView) {
        mActivity = activity;
        mCardView = cardView;
        mBatteryVoltageTextView = (TextView)cardView.findViewById(R.id.batteryVoltage);
        mBatteryStatusTextView = (TextView)cardView.findViewById(R.id.batteryStatus);
        mBatteryOperatingTimeTextView = (TextView)cardView.findViewById(R.id.batteryOperatingTime);
    }

    public void bind(AntPlusModel.BatteryMeasurement batteryMeasurement) {
        Context context = mCardView.getContext();

        if (batteryMeasurement.mVoltage != null) {
            // Example: a voltage of 3.0 shows "3.00 v". The decimal separator follows the default
            // locale, so some locales show "3,00 v".
            mBatteryVoltageTextView.setText(String.format(Locale.getDefault(), "%.2f v", batteryMeasurement.mVoltage));
        } else {
            mBatteryVoltageTextView.setText(R.string.not_available);
        }

        if (batteryMeasurement.mOperatingTime != null) {
            mBatteryOperatingTimeTextView.setText(LastSeenHelper.resolveDurationApprox(batteryMeasurement.mOperatingTime));
        } else {
            mBatteryOperatingTimeTextView.setText(R.string.not_available);
        }

        // The status is passed on without a null check, so the helper decides what text a missing
        // status gets.
        String status = AntPlusHelper.resolveBatteryStatus(context, batteryMeasurement.mStatus);
        mBatteryStatusTextView.setText(status);
    }
}

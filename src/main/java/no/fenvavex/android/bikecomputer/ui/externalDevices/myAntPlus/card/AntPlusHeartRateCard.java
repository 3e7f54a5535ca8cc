/*
 * Shows one heart rate reading on a card as "<value> bpm", or the not-available text when the
 * reading is null.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myAntPlus.card;

import android.widget.TextView;

import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;

public class AntPlusHeartRateCard {
    public final MainActivity mActivity;
    public final CardView mCardView;

    private final TextView mHeartRateTextView;

    public AntPlusHeartRateCard(MainActivity activity, CardView cardView) {
        mActivity = activity;
        mCardView = cardView;
        mHeartRateTextView = (TextView)cardView.findViewById(R.id.heartrate);
    }

    public void bind(Integer heartRate) {
        if (heartRate != null) {
            // The "bpm" suffix is fixed text, unlike the not-available string, which comes from
            // resources.
            mHeartRateTextView.setText(heartRate + " bpm");
        } else {
            mHeartRateTextView.setText(R.string.not_available);
        }
    }
}

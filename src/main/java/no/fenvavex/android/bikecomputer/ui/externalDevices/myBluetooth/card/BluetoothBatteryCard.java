/*
 * Fills a card with a device's battery level, or with the not-available text when no level is
 * known. The card starts hidden and binding never changes that.
 */
package no.fenvavex.android.bikecomputer.ui.externalDevices.myBluetooth.card;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;

public class BluetoothBatteryCard {
    public final MainActivity mActivity;
    public final CardView mCardView;
    private final TextView mBatteryLevelTextView;

    public BluetoothBatteryCard(MainActivity mainActivity, CardView cardView) {
        mActivity = mainActivity;
        mCardView = cardView;
        mBatteryLevelTextView = mCardView.findViewById(R.id.batteryLevel);
        // Starts hidden; bind leaves visibility alone, so the caller must show the card.
        mCardView.setVisibility(View.GONE);
    }

    /**
     * A null level shows the not-available string; any integer, e.g. 80, goes through the
     * unit_batteryLevel format.
     */
    public void bind(@Nullable Integer batteryLevel) {
        if (batteryLevel != null) {
            mBatteryLevelTextView.setText(mActivity.getString(R.string.unit_batteryLevel, batteryLevel));
        }
        else {
            mBatteryLevelTextView.setText(R.string.not_available);
        }
    }
}

/*
 * Base for gear detail cards, holding the CardView each card wraps.
 */
package no.fenvavex.android.bikecomputer.ui.gear.card;

import androidx.cardview.widget.CardView;

public abstract class GearCard {

    public final CardView mCardView;

    public GearCard(CardView view) {
        mCardView = view;
    }

}

/*
 * Base for the user screen cards, holding the card view they wrap.
 */
package no.fenvavex.android.bikecomputer.ui.user.card;

import androidx.cardview.widget.CardView;

public abstract class UserCard {
    public final CardView mCardView;

    public UserCard(CardView cardView) {
        mCardView = cardView;
    }
}

/*
 * Base for the training cards: holds the card's view and lets subclasses show or hide it.
 */
package no.fenvavex.android.bikecomputer.ui.training.card;

import android.view.View;

import androidx.cardview.widget.CardView;

public abstract class TrainingCard
{
  public final CardView mCardView;

  public TrainingCard(CardView cardView)
  {
    mCardView = cardView;
  }

  /**
   * false maps to GONE rather than INVISIBLE, so a hidden card takes no layout space.
   */
  protected void setVisibility(boolean visibility)
  {
    if(visibility)
    {
      mCardView.setVisibility(View.VISIBLE);
    }
    else
    {
      mCardView.setVisibility(View.GONE);
    }
  }
}

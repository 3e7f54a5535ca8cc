/*
 * Shows a static map image of a training's route, loaded from a URL through Volley's
 * NetworkImageView. bind hides the card when the training has no polyline. Otherwise it builds the
 * image URL once the view has been laid out and its size is known.
 */
package no.fenvavex.android.bikecomputer.ui.training.card;

import androidx.cardview.widget.CardView;

import com.android.volley.toolbox.NetworkImageView;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.TrainingHelper;
import no.fenvavex.android.bikecomputer.sql.DbTraining;

public class StaticMapCard extends TrainingCard
{
  private final MainActivity mActivity;
  private NetworkImageView mStaticMapView;

  public StaticMapCard(MainActivity activity, CardView cardView)
  {
    super(cardView);

    mActivity = activity;
    mStaticMapView = (NetworkImageView) cardView.findViewById(R.id.staticMap);
  }

  public void bind(DbTraining training)
  {
    if (training.mPolyline == null)
    {
      setVisibility(false);
      return;
    }
    // Posting defers the work until after layout, so the measured size is available. Before layout
    // the width may still be 0, and the else branch below covers that case.
    mStaticMapView.post(new Runnable()
    {

      @Override
      public void run()
      {
        int width = mStaticMapView.getMeasuredWidth();
        int height = mStaticMapView.getMeasuredHeight();
        final int maxSize = 640;
        if (width > 0)
        {
          // The requested width is fixed at 640 and the height keeps the view's aspect ratio.
          // Example: a 1080x720 view gives 720 * 640 / 1080 = 426, using integer division.
          height = height * maxSize / width;
        }
        else
        {
          // An unmeasured view falls back to a 640x480 request.
          height = 480;
        }
        width = maxSize;
        // The activity's image loader performs the fetch. The dark-mode flag is passed in, so the
        // URL differs by theme.
        mStaticMapView.setImageUrl(
            TrainingHelper.createTrainingMapUrl(training.mPolyline, width, height, 2,
                mActivity.isDarkMode()), mActivity.mImageLoader);
      }
    });
  }
}

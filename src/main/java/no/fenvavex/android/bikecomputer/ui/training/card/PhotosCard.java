/*
 * Shows a training's photos as swipeable pages in a ViewPager. bind copies the photo URLs into a
 * list, which the inner adapter reads to count pages and load each page's image through the
 * activity's image loader. The card hides itself when there are no photos. While the pager is
 * moving, the surrounding swipe-to-refresh layout is turned off.
 */
package no.fenvavex.android.bikecomputer.ui.training.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbTrainingPhoto;

public class PhotosCard extends TrainingCard {

    private final MainActivity mActivity;
    private final SwipeRefreshLayout mSwipeRefreshLayout;
    private final PhotosPagerAdapter mPhotosPagerAdapter;
    /**
     * Shared by bind, which refills it, and the adapter, which reads its size and its URL at each
     * position.
     */
    private final ArrayList<String> mPhotoUrls = new ArrayList<>();

    private ViewPager mViewPager;

    public PhotosCard(MainActivity activity, SwipeRefreshLayout swipeRefreshLayout, CardView cardView) {
        super(cardView);
        mActivity = activity;
        mSwipeRefreshLayout = swipeRefreshLayout;
        mPhotosPagerAdapter = new PhotosPagerAdapter();
        mViewPager = (ViewPager) cardView.findViewById(R.id.viewpager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Refresh is enabled only when the pager is idle, so it stays off while a page is
                // dragged or settling.
                mSwipeRefreshLayout.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });
        mViewPager.setAdapter(mPhotosPagerAdapter);
    }

    public void bind(ArrayList<DbTrainingPhoto> trainingPhotos) {
        // Visibility follows the list size. An empty list still clears the URLs, leaving the
        // adapter a count of 0.
        setVisibility(trainingPhotos.size() > 0);
        mPhotoUrls.clear();
        for (DbTrainingPhoto trainingPhoto : trainingPhotos) {
            mPhotoUrls.add(trainingPhoto.mPhotoUrl);
        }
        // Because getItemPosition returns POSITION_NONE, this makes the pager drop every page and
        // build it again from the new URLs.
        mPhotosPagerAdapter.notifyDataSetChanged();
    }

    public class PhotosPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String url = mPhotoUrls.get(position);
            // The page is inflated without attaching and then added explicitly, matching the
            // removeView in destroyItem.
            NetworkImageView networkImageView = (NetworkImageView) LayoutInflater.from(container.getContext()).inflate(R.layout.photo_view, container, false);
            networkImageView.setImageUrl(url, mActivity.mImageLoader);
            container.addView(networkImageView);
            // The page view itself serves as the pager's key for the page, which is why
            // isViewFromObject compares by identity.
            return networkImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return mPhotoUrls.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt whenever the list changes, so existing ones are never kept.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}

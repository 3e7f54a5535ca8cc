/*
 * Shows the dashboard pages held by the host activity in a ViewPager, with one SensorsPagerAdapter
 * built from the activity's page list. The activity keeps a version number for that list. The
 * fragment stores the version it last built from, and onResume rebuilds the adapter when the two
 * differ. The selected page index goes back to the activity in onPause and reloadPages, and
 * onResume restores it.
 */
package no.fenvavex.android.bikecomputer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import no.fenvavex.android.bikecomputer.R;

public class MainFragment extends BaseFragment
{
	public static final String NAME = MainFragment.class.getSimpleName();

	private ViewPager mViewPager;
	private SensorsPagerAdapter mSensorsPagerAdapter;
	/**
	 * Version of the activity's page list the current adapter was built from; -1 until
	 * onCreateView copies it.
	 */
	private int mPagesVersion = -1;

	public MainFragment() {
	}

	public static MainFragment newInstance() {
		MainFragment fragment = new MainFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_main, container, false);

		mSensorsPagerAdapter = new SensorsPagerAdapter(getChildFragmentManager(), mActivity.mCurrentDashboardPages);

		mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		mViewPager.setAdapter(mSensorsPagerAdapter);

		mPagesVersion = mActivity.mDashboardPagesVersion;

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		mActivity.setTitle(R.string.app_name);

		// Rebuild only when the activity's page list changed while this fragment was away.
		if (mPagesVersion != mActivity.mDashboardPagesVersion)
		{
			reloadPages();
		}

		mViewPager.setCurrentItem(mActivity.mCurrentPage);
	}

	@Override
	public void onPause()
	{
		// Saved before super.onPause so the next onResume, or a rebuilt adapter, can return to the
		// same page.
		mActivity.mCurrentPage = mViewPager.getCurrentItem();

		super.onPause();
	}

	/**
	 * Safe to call before the view exists: it returns early while mViewPager is null, and
	 * onCreateView then builds from the current list anyway.
	 */
	public void reloadPages()
	{
		if (mViewPager == null)
		{
			return;
		}

		int oldPage = mViewPager.getCurrentItem();

		mSensorsPagerAdapter = new SensorsPagerAdapter(getChildFragmentManager(), mActivity.mCurrentDashboardPages);

		mViewPager.setAdapter(mSensorsPagerAdapter);

		mPagesVersion = mActivity.mDashboardPagesVersion;

		if (mSensorsPagerAdapter.getCount() > 0)
		{
			// Keeps the old position but clamps it to the new last page, so with oldPage 4 and 3
			// pages it selects page 2, without a scroll animation.
			mViewPager.setCurrentItem(Math.min(oldPage, mSensorsPagerAdapter.getCount() - 1), false);
		}

		// Stored so the next onResume does not jump back to an index from the old list.
		mActivity.mCurrentPage = mViewPager.getCurrentItem();
	}
}

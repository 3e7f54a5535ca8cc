/*
 * Builds and runs the view of one dashboard page, chosen by the index passed to newInstance. The
 * view comes from the page's stored JSON layout through DashboardPageBuilder, or is a gray
 * placeholder text when the activity has no page at that index. All SensorViewInterface
 * descendants are collected once per built view, and each fragment lifecycle callback is forwarded
 * to every one of them. The built view is cached in mView until onDestroyView clears it.
 */
package no.fenvavex.android.bikecomputer.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.DashboardPageBuilder;
import no.fenvavex.android.bikecomputer.dashboard.PageLayout;
import no.fenvavex.android.bikecomputer.sql.DbDashboardPage;
import no.fenvavex.android.bikecomputer.ui.views.SensorViewInterface;

public class SensorsPageFragment extends BaseFragment
{
	//
	// Configuration
	//
	public static final String ARG_PAGE = "page";

	//
	// Runtime
	//
	private int mPage = -1;

	/**
	 * Cached page view; null means onCreateView must build it again.
	 */
	private View mView;
	/**
	 * Sensor views found inside mView, which receive the forwarded lifecycle calls; emptied in
	 * onDestroyView.
	 */
	private ArrayList<SensorViewInterface> mSensorViews = new ArrayList<>();

	private static final String PREFS_MAP_ZOOM = "map.zoom";
	private static final String PREFS_MAP_LATITUDE = "map.latitude";
	private static final String PREFS_MAP_LONGITUDE = "map.longitude";

	public SensorsPageFragment() {
		MyLog.d("SensorsPageFragment()");
	}

	public static SensorsPageFragment newInstance(int page) {
		SensorsPageFragment fragment = new SensorsPageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the arguments bundle set by newInstance; a fragment created without it has no
		// page index.
		mPage = getArguments().getInt(ARG_PAGE);
		MyLog.d("onCreate " + mPage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		MyLog.d("onCreateView " + mPage);

		// Reuses an existing view, so the layout is parsed and built only once until onDestroyView
		// resets mView.
		if (mView == null)
		{
			DbDashboardPage dashboardPage = mActivity.getDashboardPage(mPage);
			if (dashboardPage != null)
			{
				PageLayout pageLayout = PageLayout.fromJson(dashboardPage.mLayout);
				mView = DashboardPageBuilder.buildPageView(mActivity, pageLayout);
			}
			else
			{
				TextView emptyView = new TextView(mActivity);
				emptyView.setText(R.string.dashboard_emptyPage);
				emptyView.setTextColor(Color.GRAY);
				// Pads the placeholder by 12 dp on every side, converted to pixels by the
				// builder's dp helper.
				emptyView.setPadding(
						DashboardPageBuilder.dp(mActivity, 12),
						DashboardPageBuilder.dp(mActivity, 12),
						DashboardPageBuilder.dp(mActivity, 12),
						DashboardPageBuilder.dp(mActivity, 12));
				mView = emptyView;
			}

			// Reset first, so the placeholder TextView, which is not a ViewGroup, ends with no
			// sensor views.
			mSensorViews = new ArrayList<>();
			if (mView instanceof ViewGroup)
			{
				mSensorViews = findSensorValueViews((ViewGroup) mView);
			}
		}

		// Runs on every onCreateView call, including when the cached view was reused.
		for (SensorViewInterface v : mSensorViews)
		{
			v.onCreateView(savedInstanceState);
		}

		loadSharedPreferences();

		return mView;
	}

	@Override
	public void onDestroyView()
	{
		MyLog.d("onDestroyView " + mPage);

		// Destroy the views and then clear the list, so the later onDestroy does not destroy them
		// a second time.
		for (SensorViewInterface v : mSensorViews) {
			v.onDestroy();
		}
		mSensorViews.clear();

		mView = null;

		super.onDestroyView();
	}

	/**
	 * Walks the tree depth first and adds each child after its own descendants, never the root
	 * passed in. For root > A (group and sensor) > B (sensor), the result is [B, A].
	 */
	public static ArrayList<SensorViewInterface> findSensorValueViews(ViewGroup view)
	{
		ArrayList<SensorViewInterface> result = new ArrayList<>();

		int count = view.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View v = view.getChildAt(i);

			if (v instanceof ViewGroup)
			{
				result.addAll(findSensorValueViews((ViewGroup) v));
			}

			if (v instanceof SensorViewInterface)
			{
				result.add((SensorViewInterface) v);
			}
		}

		return result;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		MyLog.d("onStart " + mPage);

		for (SensorViewInterface v : mSensorViews)
		{
			v.onStart();
		}
	}

	@Override
	public void onStop()
	{
		// Sensor views are stopped before the page's preferences are saved.
		MyLog.d( "onStop " + mPage);

		for (SensorViewInterface v : mSensorViews)
		{
			v.onStop();
		}

		saveSharedPreferences();

		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		MyLog.d("onDestroy " + mPage);

		// Once onDestroyView has run, the list is empty and this loop does nothing.
		for (SensorViewInterface v : mSensorViews)
		{
			v.onDestroy();
		}

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MyLog.d("onResume " + mPage);

		for (SensorViewInterface v : mSensorViews)
		{
			v.onResume();
		}
	}

	@Override
	public void onPause() {
		MyLog.d("onPause " + mPage);

		for (SensorViewInterface v : mSensorViews)
		{
			v.onPause();
		}

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		MyLog.d("onSaveInstanceState " + mPage);

		// An index of -1 means onCreate never read the arguments; the error is logged but saving
		// continues.
		if (mPage == -1)
			MyLog.e("ERROR");

		for (SensorViewInterface v : mSensorViews)
		{
			v.onSaveInstanceState(outState);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory()
	{
		for (SensorViewInterface v : mSensorViews)
		{
			v.onLowMemory();
		}

		super.onLowMemory();
	}

	private void loadSharedPreferences() {
	}

	private void saveSharedPreferences() {
	}

}

/*
 * Supplies one SensorsPageFragment per dashboard page to a ViewPager, identified only by position.
 * It always reports at least one page, so an empty or null page list still shows a single
 * placeholder page.
 */
package no.fenvavex.android.bikecomputer.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.sql.DbDashboardPage;

public class SensorsPagerAdapter extends FragmentPagerAdapter
{
	private final ArrayList<DbDashboardPage> mPages;

	public SensorsPagerAdapter(FragmentManager fm, ArrayList<DbDashboardPage> pages) {
		// With this behavior only the visible page's fragment is resumed, so sensor views on the
		// other pages stay paused.
		super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		// A null list is treated as empty.
		mPages = pages != null ? pages : new ArrayList<>();
	}

	@Override
	public Fragment getItem(int position)
	{
		// FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
		return SensorsPageFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		// Never below one: 0 pages gives 1, 3 pages gives 3.
		return Math.max(1, mPages.size());
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		if (position < mPages.size())
		{
			return mPages.get(position).mName;
		}
		// Title of the single placeholder page when the list is empty.
		return "Page 1";
	}
}

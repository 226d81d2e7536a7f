/*
 * Feeds a pager from two parallel lists, so the fragment and the title at the same index belong to
 * one page. Only the current page's fragment is resumed.
 */
package com.quavazo.mynews360.stats2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over fragments added with their tab titles
 */
public class FragAdapter extends FragmentStatePagerAdapter
{
	private final ArrayList<Fragment> _fragments = new ArrayList<Fragment>();
	private final ArrayList<String> _titles = new ArrayList<String>();

	public FragAdapter(FragmentManager fm)
	{
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	public void addItem(Fragment fragment, String title)
	{
		_fragments.add(fragment);
		_titles.add(title);
		// Tells the pager that the count changed, so the new page appears.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position)
	{
		// A position outside the pages added so far throws IndexOutOfBoundsException.
		return _fragments.get(position);
	}

	@Override
	public int getCount()
	{
		return _fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return _titles.get(position);
	}
}

package com.quavazo.mynews360.logic;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter that gives a tab strip its titles. Its pages are empty (TabStripFragment):
 * the content shown for the selected tab lives outside the pager.
 */
public class TabStripAdapter extends FragmentPagerAdapter
{
	private final ArrayList<TabStripFragment> _fragments = new ArrayList<TabStripFragment>();

	public TabStripAdapter(FragmentManager fragMan)
	{
		super(fragMan, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	public void addItem(String title)
	{
		_fragments.add(TabStripFragment.newInstance(title));
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position)
	{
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
		return _fragments.get(position).getTitle();
	}
}

package com.quavazo.mynews360.logic;

import androidx.fragment.app.FragmentManager;

import com.quavazo.mynews360.stats2.FragAdapter;

/**
 * Pager adapter that gives a tab strip its titles. Its pages are empty (TabStripFragment):
 * the content shown for the selected tab lives outside the pager.
 */
public class TabStripAdapter extends FragAdapter
{
	public TabStripAdapter(FragmentManager fragMan)
	{
		super(fragMan);
	}

	public void addItem(String title)
	{
		addItem(TabStripFragment.newInstance(title), title);
	}
}

/*
 * A placeholder tab page that carries a title for getTitle and shows an empty LinearLayout.
 */
package com.quavazo.mynews360.logic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class TabStripFragment extends Fragment
{
	private String _title;



	public TabStripFragment()
	{

	}



	public static TabStripFragment newInstance(String title)
	{
		TabStripFragment fragment = new TabStripFragment();

		// The title lives in a field, not the arguments Bundle, so a copy recreated through the
		// empty constructor has a null title.
		fragment._title = title;

		return fragment;
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return new LinearLayout(getContext());
	}



	public String getTitle()
	{
		return _title;
	}


}

/*
 * Shows the portal's news as category blocks filtered by the sport filter held in MyNewsApp.
 * BlockActivityHelper does the work: onCreate gives it the content view and the fragment manager,
 * then the subcategories. The lifecycle methods forward resume and pause to the helper.
 */
package com.quavazo.mynews360;

import android.graphics.Color;
import android.os.Bundle;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.SubCategoryMts;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;
import com.quavazo.mynews360.mtslogic.iFilterBySport;

public class MtsNewsActivity
		extends
		MyNewsActivity
		implements iFilterBySport
{

	@Override
	public void onResume ()
	{
		// The helper gets onResume before the base class resumes, and onPause below also runs
		// before the base class pauses.
		if(_helper!= null)
			_helper.onResume();
		super.onResume();
	}

	@Override
	public void onPause ()
	{
		if(_helper!= null)
			_helper.onPause();
		super.onPause();
	}

	private BlockActivityHelper		_helper;



	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.category_block_activity);

		// light gray background: #e5e5e5
		findViewById(R.id.catBlockMaster).setBackgroundColor(Color.parseColor("#e5e5e5"));

		// the portal's news, filtered by the chosen sport
		_helper = new BlockActivityHelper(this);
		_helper.onCreate(findViewById(android.R.id.content), this.getSupportFragmentManager());
		// The sport filter is read once, here. Nothing in this class reads it again on resume.
		_helper.setSubCategories(new SubCategoryMts(new SubCategoryMts.Filters(MyNewsApp.getSportFilter())));
	}

	@Override
	public GTracker	getTrackingName ()
	{
		return GTracker.for360(Tracking.Name360.NEWS);
	}
}

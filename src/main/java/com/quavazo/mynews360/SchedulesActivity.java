/*
 * Shows sports schedules on the shared category-block layout over a light grey background.
 * BlockActivityHelper does the work and is fed schedule sub-categories built from the app's
 * current sport filter. The helper is created in onCreate, and the resume and pause callbacks
 * forward to it whenever it exists.
 */
package com.quavazo.mynews360;

import android.graphics.Color;
import android.os.Bundle;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.SubCategorySchedules;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;
import com.quavazo.mynews360.mtslogic.iFilterBySport;

public class SchedulesActivity extends MyNewsActivity implements iFilterBySport
{
    private BlockActivityHelper _helper;

    @Override
    public void onResume()
    {
        if (_helper != null)
        {
            _helper.onResume();
        }

        super.onResume();
    }

    @Override
    public void onPause()
    {
        if (_helper != null)
        {
            _helper.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.category_block_activity);

        // Sets the grey background of the category-block container for this screen.
        findViewById(R.id.catBlockMaster).setBackgroundColor(Color.parseColor("#e5e5e5"));

        _helper = new BlockActivityHelper(this);
        _helper.onCreate(findViewById(android.R.id.content), getSupportFragmentManager());

        _helper.setSubCategories(new SubCategorySchedules(MyNewsApp.getSportFilter()));
    }

    @Override
    public GTracker getTrackingName()
    {
        return GTracker.for360(Tracking.Name360.SCHEDULES);
    }
}

/*
 * Shows photo album sub-categories through a BlockActivityHelper, which onCreate builds on the
 * activity's content view and fragment manager and which receives the activity's resume and pause
 * calls. The ForMts extra, false when absent, selects which album set SubCategoryAlbum provides.
 */
package com.quavazo.mynews360;

import android.os.Bundle;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.SubCategoryAlbum;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;

public class PhotosBlockActivity extends MyNewsActivity
{
    private BlockActivityHelper _helper;

    @Override
    public void onResume()
    {
        if (_helper != null)
            _helper.onResume();
        super.onResume();
    }

    @Override
    public void onPause()
    {
        if (_helper != null)
            _helper.onPause();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_block_activity);
        boolean forMts = getIntent().getBooleanExtra("com.quavazo.mynews360.ForMts", false);
        _helper = new BlockActivityHelper(this);
        _helper.onCreate(findViewById(android.R.id.content), getSupportFragmentManager());
        _helper.setSubCategories(new SubCategoryAlbum(forMts));
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.PHOTOS);
    }
}

/*
 * Abstract story block used two ways: as a template built with zero dimensions, and as the real
 * block that createNew returns from the shared story list.
 */
package com.quavazo.mynews360.logic.categoryBlocks;

import android.content.Context;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.settings.BlockSettings;

import java.util.ArrayList;

public abstract class StoryBlock extends StoryItem {
    
    protected Class<? extends BlockSettings> _blockSettings;

    protected ArrayList<StoryItem> _children;
    public boolean isBreaking, hasMN360Stories;

    public void useBlockSettings(Class<? extends BlockSettings> settingsClass) {
        _blockSettings = settingsClass;
    }

    protected StoryBlock(Dimensions defaultLayoutDims) {
		super(defaultLayoutDims);
	}
	
	/**
	 * Returns a new filled block, or null when none can be built; BlockFactory treats null as the
	 * end of a pattern pass.
	 */
	public abstract StoryBlock createNew(Context context, ArrayList<Story> stories, boolean allowFillEnd, boolean isBreaking);

}

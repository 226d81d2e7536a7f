package com.quavazo.mynews360.logic.categoryBlocks;

import com.quavazo.mynews360.api.Story;

/**
 * Describes a block and, after a click, what was hit. The factories set only what they need; other
 * fields stay false or null.
 */
public class BlockData
{
	// The story(-ies) to create this blocks data from...
	//	NOTE: a story only needs to be set to build the block. All other values are set after
	public com.quavazo.mynews360.api.Story Story;
	// Class of what type of block this is...
	public Class BlockType;
	// If the album or picture item is clicked
	public boolean IsAlbum;
	// If the 'real time' item next to real time tab is clicked
	public boolean IsRealTimeClick;
	// A string representing what item was clicked
	public String ClickedItem;
	
	public static BlockData story(Story story)
	{
		BlockData ret = new BlockData();
		ret.Story = story;
		return ret;
	}
	
	public static BlockData album(Story story)
	{
		BlockData ret = new BlockData();
		ret.Story = story;
		ret.IsAlbum = true;
		return ret;
	}
	
	/**
	 * Has no Story, so click handlers must allow a null Story.
	 */
	public static BlockData realTime()
	{
		BlockData ret = new BlockData();
		ret.IsRealTimeClick = true;
		return ret;
	}
}

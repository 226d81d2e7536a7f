/*
 * Lays out one text-only story beside a fixed-width ad cell in a single horizontal row. createNew
 * removes the first story from the caller's list, so the list shrinks by one, and storiesConsumed
 * reports that one story. create builds a throwaway 0x0 instance only to call createNew, which
 * makes the real block at match-parent width and 500 dip height. getView inflates on first call,
 * and update forwards to both items once inflated.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryAd;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryNoImage;

import java.util.ArrayList;

public class Stories1x2AdRight  extends StoryBlock {

	protected Story _story;
	
	protected Stories1x2AdRight(Dimensions defaultLayoutDims) {
		super(defaultLayoutDims);
	}

	@Override
	public StoryBlock createNew(Context context, ArrayList<Story> stories, boolean fillEvenly, boolean isBreaking) {
		// Returns null before touching the list, so nothing is consumed when the block cannot be
		// filled.
		if(stories == null || stories.size() == 0) {
			return null;
		}
		
		Stories1x2AdRight block = new Stories1x2AdRight(new Dimensions(LinearLayout.LayoutParams.MATCH_PARENT, Device.getDIPInt(500)));
		
		block._context = context;
		
		block._story = stories.remove(0);
		block.isBreaking = isBreaking;
		
		return block;
	}
	
	public static Stories1x2AdRight create(Context context, ArrayList<Story> stories,  boolean fillEvenly, boolean isBreaking) {
		return (Stories1x2AdRight) new Stories1x2AdRight(new Dimensions(0, 0)).createNew(context, stories, fillEvenly, isBreaking);
	}

	@Override
	public int storiesConsumed() {
		// Zero on the throwaway instance used by create, one on a built block.
		return _story == null ? 0 : 1;
	}

	@Override
	public void inflate() {
		LinearLayout baseLayout = new LinearLayout(_context);
		LinearLayout topRow = new LinearLayout(_context);

		StoryItem leftStory = StoryNoImage.create(_context, _story, isBreaking);
		StoryItem rightStory = new StoryAd(_context);
		
		// Half the block height, but never below 250 dip; with the 500 dip height set in
		// createNew, half is 250 dip, equal to the floor.
		Dimensions suggestedDims = new Dimensions(0, Math.max((int)Math.ceil(_layoutDims.getHeight() / 2), Device.getDIPInt(250)));
		
		baseLayout.setTag(this);

		_children = new ArrayList<StoryItem>();
		_children.add(leftStory);
		_children.add(rightStory);
		
		topRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		topRow.setOrientation(LinearLayout.HORIZONTAL);
		
		// The story gets zero width and a 1.0 ratio, while the ad gets a fixed 300 dip width at
		// the same height.
		leftStory.setLayoutDims(suggestedDims, 1.0f);
		rightStory.setLayoutDims(new Dimensions(Device.getDIPInt(300), suggestedDims.getHeight()));
		
		// Only the story gets the block's click listener; the ad item is not given it.
		leftStory.setOnClickListener(_onClickListener);
		
		topRow.addView(leftStory.getView());
		topRow.addView(verticalDivider());
		topRow.addView(rightStory.getView());
		
		// Height wraps the row, so the item heights set above decide the block's final height.
		baseLayout.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
		
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.addView(topRow);
		
		_inflated = baseLayout;
		
	}

	@Override
	public void update() {
		if(_inflated != null && _children != null) {
			for(StoryItem s : _children) {
				s.update();
			}
		}
	}

	@Override
	public ViewGroup getView() {
		if(_inflated == null) {
			inflate();
		}
		return _inflated;
	}
}

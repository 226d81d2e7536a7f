/*
 * Pairs a story with media, shown with an image, and a text-only story in one row, with the image
 * item on the left. createNew needs at least two stories and media on the first one, and removes
 * the first two from the caller's list. The two items share the row by the .67 and .33 ratios,
 * about two thirds and one third. getView inflates lazily on first call, and update forwards to
 * the two items once inflated.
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
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryNoImage;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryRightImage;

import java.util.ArrayList;

public class Stories1x2MediaLeft  extends StoryBlock {
	
	protected Story _storyWithMedia;
	protected Story _storyWithoutMedia;
	protected static final float WITHOUT_IMAGE_RATIO = .33f;
	protected static final float WITH_IMAGE_RATIO = .67f;
	
	protected Stories1x2MediaLeft(Dimensions defaultLayoutDims) {
		super(defaultLayoutDims);
		
	}

	@Override
	public StoryBlock createNew(Context context, ArrayList<Story> stories, boolean fillEvenly, boolean isBreaking) {
		// Any failed check returns null with the list untouched; the media check applies only to
		// the first story.
		if(stories == null || stories.size() < 2 || stories.get(0).getMedia() == null || stories.get(0).getMedia().size() == 0) {
			return null;
		}
		
		Stories1x2MediaLeft block = new Stories1x2MediaLeft(new Dimensions(LinearLayout.LayoutParams.MATCH_PARENT, Device.getDIPInt(500)));
		
		block._context = context;
		block.isBreaking = isBreaking;
		block._storyWithMedia = stories.remove(0);
		// The first removal shifted the list, so this second remove(0) takes what was index 1.
		block._storyWithoutMedia = stories.remove(0);
		
		return block;
	}

	public static Stories1x2MediaLeft create(Context context, ArrayList<Story> stories,  boolean fillEvenly, boolean isBreaking) {
		return (Stories1x2MediaLeft) new Stories1x2MediaLeft(new Dimensions(0, 0)).createNew(context, stories, fillEvenly, isBreaking);
	}

	@Override
	public int storiesConsumed() {
		// Two on a built block, zero on the throwaway instance that create uses.
		return (_storyWithMedia == null ? 0 : 1) + (_storyWithoutMedia == null ? 0 : 1);
	}

	@Override
	public void inflate() {
		LinearLayout baseLayout = new LinearLayout(_context);
		LinearLayout topRow = new LinearLayout(_context);

		StoryItem leftStory = StoryRightImage.create(_context, _storyWithMedia, isBreaking);
		StoryItem rightStory = StoryNoImage.create(_context, _storyWithoutMedia, isBreaking);
		
		// Both items get half the block height, 250 dip with the 500 dip height from createNew.
		Dimensions suggestedDims = new Dimensions(0, (int)Math.ceil(_layoutDims.getHeight() / 2));
		
		baseLayout.setTag(this);

		_children = new ArrayList<StoryItem>();
		_children.add(leftStory);
		_children.add(rightStory);
		
		topRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		topRow.setOrientation(LinearLayout.HORIZONTAL);
		
		leftStory.setLayoutDims(suggestedDims, WITH_IMAGE_RATIO);
		rightStory.setLayoutDims(suggestedDims, WITHOUT_IMAGE_RATIO);
		
		// Both items get the block's listener, unlike the ad layout, where only the story gets it.
		leftStory.setOnClickListener(_onClickListener);
		rightStory.setOnClickListener(_onClickListener);
		
		topRow.addView(leftStory.getView());
		topRow.addView(verticalDivider());
		topRow.addView(rightStory.getView());

		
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

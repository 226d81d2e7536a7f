/*
 * Builds a block holding one full-width event item that takes no stories from the list. createNew
 * refuses a null or empty list but leaves the list as it is, and storiesConsumed reports zero. The
 * view is built lazily: getView calls inflate on first use, which wraps a single EventRealTimeItem
 * in a LinearLayout, and update reaches that item only once inflation has happened.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.EventRealTimeItem;

import java.util.ArrayList;

public class EventRealTime  extends StoryBlock {

	protected EventRealTime(Dimensions defaultLayoutDims) {
		super(defaultLayoutDims);
	}

	@Override
	public StoryBlock createNew(Context context, ArrayList<Story> stories,
			boolean fillEvenly, boolean isBreaking) {
		if(stories == null || stories.size() == 0) {
			return null;
		}
		
		// Full width with wrap-content height, so the event item's own content sets the block's
		// height.
		EventRealTime block = new EventRealTime(new Dimensions(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		block._context = context;
		block.isBreaking = isBreaking;
		
		return block;
	}

	@Override
	public int storiesConsumed() {
		return 0;
	}

	@Override
	public void inflate() {
		LinearLayout baseLayout = new LinearLayout(_context);
		
		StoryItem topStory = EventRealTimeItem.create(_context);
		topStory.setLayoutDims(_layoutDims);
		topStory.setOnClickListener(_onClickListener);
		topStory.inflate();
		
		baseLayout.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight()));
		
		// The block is stored on its root view, so code that holds only the view can get back to
		// the block.
		baseLayout.setTag(this);
		
		baseLayout.addView(topStory.getView());

		_children = new ArrayList<StoryItem>();
		_children.add(topStory);
		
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

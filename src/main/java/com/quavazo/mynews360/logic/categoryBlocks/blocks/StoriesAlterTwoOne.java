/*
 * Arranges four stories in two rows that alternate: the top row puts an image item left of a text
 * item, and the bottom row mirrors that. createNew needs at least four stories and removes exactly
 * four from the caller's list, placing stories with media in the two image slots where it can.
 * Media is judged by image ids when the first story is a MyNews360Story, and by hasMedia
 * otherwise. inflate renders a text-only item for any image slot whose story has no media. getView
 * inflates lazily.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryNoImage;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryRightImage;

import java.util.ArrayList;

public class StoriesAlterTwoOne  extends StoryBlock {
	
	protected Story[] _storiesWithMedia;
	protected Story[] _storiesWithoutMedia;
	protected static final float WITHOUT_IMAGE_RATIO = .33f;
	protected static final float WITH_IMAGE_RATIO = .67f;
	
	protected StoriesAlterTwoOne(Dimensions defaultLayoutDims) {
		super(defaultLayoutDims);
		
	
	}

	@Override
	public StoryBlock createNew(Context context, ArrayList<Story> stories, boolean fillEvenly, boolean isBreaking) {
		// Fewer than four stories returns null with the list untouched.
		if(stories.size() < 4) {
			return null;
		}
		
		StoriesAlterTwoOne block = new StoriesAlterTwoOne(new Dimensions(LinearLayout.LayoutParams.MATCH_PARENT, Device.getDIPInt(500)));
		
		block._context = context;
		block.isBreaking = isBreaking;
		block._storiesWithMedia = new Story[2];
		block._storiesWithoutMedia = new Story[2];

		// The first story's type decides which media test is used for all four stories; this line
		// also sets the field on the instance createNew is called on.
		hasMN360Stories = stories.get(0) instanceof MyNews360Story;
		block.hasMN360Stories = hasMN360Stories;

		// When the first and fourth stories both have media, the four are taken in list order, so
		// A,B,C,D shows as A|B on top and C|D below.
		if(hasMN360Stories && !((MyNews360Story) stories.get(0)).getImageIds().isEmpty() && !((MyNews360Story) stories.get(3)).getImageIds().isEmpty() ||
				!hasMN360Stories && stories.get(0).hasMedia() && stories.get(3).hasMedia()) {

			block._storiesWithMedia[0] = stories.remove(0);
			block._storiesWithoutMedia[0] = stories.remove(0);
			block._storiesWithoutMedia[1] = stories.remove(0);
			block._storiesWithMedia[1] = stories.remove(0);

		} else {

			// pull up to two stories with media out of the first four
			int numStories = 4;
			int numSet = 0;
			for (int i = 0; i < numStories; i++) {
				// Each removal shifts later stories down, so numStories and i both drop by one to
				// recheck the same index. For [A, B(m), C, D(m), E], this removes B, then D, and
				// stops.
				if (hasMN360Stories && !((MyNews360Story) stories.get(i)).getImageIds().isEmpty() || !hasMN360Stories && stories.get(i).hasMedia()) {
					block._storiesWithMedia[numSet] = stories.remove(i);
					numStories--;
					i--;
					numSet++;
				}

				// Stops once both image slots are filled.
				if (numSet > 1) {
					break;
				}
			}

			// If no media story was found, the first remaining story fills the slot, and inflate
			// shows it without an image.
			if (block._storiesWithMedia[0] == null) {
				block._storiesWithMedia[0] = stories.remove(0);
			}

			// In the example above, A and C remain at the front here and become the two text
			// items.
			block._storiesWithoutMedia[0] = stories.remove(0);
			block._storiesWithoutMedia[1] = stories.remove(0);

			// With only one media story found, this slot takes the story that follows the two text
			// items.
			if (block._storiesWithMedia[1] == null) {
				block._storiesWithMedia[1] = stories.remove(0);
			}
		}
		
		return block;
	}
	
	public static StoriesAlterTwoOne create(Context context, ArrayList<Story> stories,  boolean fillEvenly, boolean isBreaking) {
		return (StoriesAlterTwoOne) new StoriesAlterTwoOne(new Dimensions(0, 0)).createNew(context, stories, fillEvenly, isBreaking);
	}

	@Override
	public int storiesConsumed() {
		// Four for any built block, since both arrays have length two; zero on the throwaway
		// instance.
		return (_storiesWithMedia == null ? 0 : _storiesWithMedia.length) + (_storiesWithoutMedia == null ? 0 : _storiesWithoutMedia.length);
	}

	@Override
	public void inflate() {
		LinearLayout baseLayout = new LinearLayout(_context);
		LinearLayout topRow = new LinearLayout(_context);
		LinearLayout bottomRow = new LinearLayout(_context);

		StoryItem leftTopStory;
		// Fallback slots can hold stories without media, so each slot is checked again before
		// picking the image item.
		if(_storiesWithMedia != null && _storiesWithMedia.length > 0 && (hasMN360Stories && !((MyNews360Story) _storiesWithMedia[0]).getImageIds().isEmpty() ||
				!hasMN360Stories && _storiesWithMedia[0].hasMedia())) {
			leftTopStory = StoryRightImage.create(_context, _storiesWithMedia[0], isBreaking);
		} else {
			leftTopStory = StoryNoImage.create(_context, _storiesWithMedia[0], isBreaking);
		}
		StoryItem rightTopStory = StoryNoImage.create(_context, _storiesWithoutMedia[0], isBreaking);
		StoryItem leftBottomStory;
		if(_storiesWithMedia != null && _storiesWithMedia.length > 0 && (hasMN360Stories && !((MyNews360Story) _storiesWithMedia[1]).getImageIds().isEmpty() ||
				!hasMN360Stories && _storiesWithMedia[1].hasMedia())) {
			leftBottomStory = StoryRightImage.create(_context, _storiesWithMedia[1], isBreaking);
		} else {
			leftBottomStory = StoryNoImage.create(_context, _storiesWithMedia[1], isBreaking);
		}
		StoryItem rightBottomStory = StoryNoImage.create(_context, _storiesWithoutMedia[1], isBreaking);

		// Each item gets half the block height, 250 dip with the 500 dip height from createNew.
		Dimensions suggestedDims = new Dimensions(0, (int)Math.ceil(_layoutDims.getHeight() / 2));
		
		baseLayout.setTag(this);

		_children = new ArrayList<StoryItem>();
		_children.add(leftTopStory);
		_children.add(rightTopStory);
		_children.add(leftBottomStory);
		_children.add(rightBottomStory);
		
		topRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		topRow.setOrientation(LinearLayout.HORIZONTAL);

		leftTopStory.setLayoutDims(suggestedDims, WITH_IMAGE_RATIO);
		rightTopStory.setLayoutDims(suggestedDims, WITHOUT_IMAGE_RATIO);
		
		leftTopStory.setOnClickListener(_onClickListener);
		rightTopStory.setOnClickListener(_onClickListener);
		
		topRow.addView(leftTopStory.getView());
		topRow.addView(verticalDivider());
		topRow.addView(rightTopStory.getView());

		bottomRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		bottomRow.setOrientation(LinearLayout.HORIZONTAL);

		rightBottomStory.setLayoutDims(suggestedDims, WITHOUT_IMAGE_RATIO);
		leftBottomStory.setLayoutDims(suggestedDims, WITH_IMAGE_RATIO);

		rightBottomStory.setOnClickListener(_onClickListener);
		leftBottomStory.setOnClickListener(_onClickListener);

		// The bottom row adds the text item first, so its image item sits on the right, mirroring
		// the top row.
		bottomRow.addView(rightBottomStory.getView());
		bottomRow.addView(verticalDivider());
		bottomRow.addView(leftBottomStory.getView());

		baseLayout.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
		
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.addView(topRow);
		// A horizontal divider separates the two rows inside the vertical base layout.
		baseLayout.addView(horizontalDivider());
		baseLayout.addView(bottomRow);
		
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

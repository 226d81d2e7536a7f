/*
 * Builds a fixed-height block from exactly three stories plus an ad slot: a story with media
 * beside a text story in the top row, and a second text story beside an ad in the bottom row.
 * createNew removes the three stories from the front of the caller's list and returns null when
 * fewer than three exist. It ignores fillEvenly. inflate runs lazily from getView, and update
 * refreshes all four children, including the ad, once the tree exists.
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
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryAd;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryNoImage;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryRightImage;

import java.util.ArrayList;

public class StoriesAlterTwoOneAd extends StoryBlock {
    //Setting boundaries for the story pane layout when 3 stories are present.
    protected static final float WITH_IMAGE_RATIO = 0.67f;
    protected static final float WITHOUT_IMAGE_RATIO = 0.33f;
    /**
     * One story for the wide top-left slot. It may lack media when none of the first three stories
     * has any.
     */
    protected Story[] _storiesWithMedia;
    /**
     * Two stories: the narrow top-right slot and the bottom-left slot beside the ad.
     */
    protected Story[] _storiesWithoutMedia;

    protected StoriesAlterTwoOneAd(Dimensions layoutDims) {
        super(layoutDims);
    }

    @Override
    public StoryBlock createNew(Context c, ArrayList<Story> stories, boolean fillEvenly,  boolean isBreaking) {
        StoryBlock block = null;

        // Short lists return null without removing anything.
        if(stories.size() < 3)
            return block;

        // The block height is fixed at 500 dip; inflate halves it per row.
        block = new StoriesAlterTwoOneAd(new Dimensions(-1, Device.getDIPInt(500)));
        ((StoriesAlterTwoOneAd) block)._context = c;
        block.isBreaking = isBreaking;

        ((StoriesAlterTwoOneAd) block)._storiesWithMedia = new Story[1];
        ((StoriesAlterTwoOneAd) block)._storiesWithoutMedia = new Story[2];

        // The first story's type decides whether media is judged by image ids or by hasMedia().
        // The flag is set on the receiver as well as the new block.
        hasMN360Stories = stories.get(0) instanceof MyNews360Story;
        block.hasMN360Stories = hasMN360Stories;

        // Example: [A text, B text, C image] has no media on A, so the loop finds C at i = 2. C
        // goes on top, and A and B take the text slots.
        if((hasMN360Stories && ((MyNews360Story) stories.get(0)).getImageIds().isEmpty()) || !hasMN360Stories && !stories.get(0).hasMedia()){
            for(int i = 0; i < 3; i ++){
                if((hasMN360Stories && !((MyNews360Story) stories.get(i)).getImageIds().isEmpty()) || !hasMN360Stories && stories.get(i).hasMedia()){
                    ((StoriesAlterTwoOneAd) block)._storiesWithMedia[0] = stories.remove(i);
                    break;
                }
            }
            // None of the three has media, so A takes the top slot anyway.
            if(((StoriesAlterTwoOneAd) block)._storiesWithMedia[0] == null)
                ((StoriesAlterTwoOneAd) block)._storiesWithMedia[0] = stories.remove(0);
            ((StoriesAlterTwoOneAd) block)._storiesWithoutMedia[0] = stories.remove(0);
            ((StoriesAlterTwoOneAd) block)._storiesWithoutMedia[1] = stories.remove(0);
        }else{
            ((StoriesAlterTwoOneAd) block)._storiesWithMedia[0] = stories.remove(0);
            ((StoriesAlterTwoOneAd) block)._storiesWithoutMedia[0] = stories.remove(0);
            ((StoriesAlterTwoOneAd) block)._storiesWithoutMedia[1] = stories.remove(0);
        }
        return block;
    }

    public static StoriesAlterTwoOneAd create(Context c, ArrayList<Story> stories, boolean fillEvenly, boolean isBreaking){
        return (StoriesAlterTwoOneAd)new StoriesAlterTwoOneAd(new Dimensions(0, 0)).createNew(c, stories, fillEvenly, isBreaking);
    }

    @Override
    public int storiesConsumed(){
        int size = 0;

        size += (_storiesWithMedia == null) ? 0 : _storiesWithMedia.length;
        size += (_storiesWithoutMedia == null) ? 0 : _storiesWithoutMedia.length;
        return size;
    }

    @Override
    public void inflate() {
        LinearLayout root = new LinearLayout(_context);
        LinearLayout linearLayout2 = new LinearLayout(_context);
        LinearLayout linearLayout3 = new LinearLayout(_context);
        // rightTopItem is the wide media item on the left of the top row; leftTopItem is the
        // narrow text item to its right.
        StoryItem rightTopItem = StoryRightImage.create(this._context, _storiesWithMedia[0], isBreaking);
        StoryItem leftTopItem = StoryNoImage.create(_context, _storiesWithoutMedia[0], isBreaking);
        StoryItem leftItem = StoryNoImage.create(_context, _storiesWithoutMedia[1], isBreaking);
        StoryAd ad = new StoryAd(_context);
        // Each row is half the block height, but never less than 250 dip.
        Dimensions paneSize = new Dimensions(0, Math.max((int)Math.ceil(_layoutDims.getHeight() / 2), Device.getDIPInt(250)));
        Dimensions layoutDimens =  paneSize;

        // A null result from StoryRightImage.create falls back to a text-only item for the same
        // story.
        if(rightTopItem == null)
            rightTopItem = StoryNoImage.create(_context, _storiesWithMedia[0], isBreaking);

        root.setTag(this);

        this._children = new ArrayList<>();
        this._children.add(rightTopItem);
        this._children.add(leftTopItem);
        this._children.add(leftItem);
        // The ad is a child too, so update refreshes it along with the stories.
        this._children.add(ad);

        linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        linearLayout2.setOrientation(0);

        // Weights 0.67 and 0.33 split the top row about two thirds to one third.
        rightTopItem.setLayoutDims(layoutDimens, WITH_IMAGE_RATIO);
        leftTopItem.setLayoutDims(layoutDimens, WITHOUT_IMAGE_RATIO);
        rightTopItem.setOnClickListener(this._onClickListener);
        leftTopItem.setOnClickListener(this._onClickListener);
        linearLayout2.addView(rightTopItem.getView());
        linearLayout2.addView(this.verticalDivider());
        linearLayout2.addView(leftTopItem.getView());

        linearLayout3.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        linearLayout3.setOrientation(0);

        // The text story takes weight 1.0 and sits beside the ad, which gets a fixed 300 dip width
        // at the same row height.
        leftItem.setLayoutDims(layoutDimens, 1.0f);
        ad.setLayoutDims(new Dimensions(Device.getDIPInt(300), layoutDimens.getHeight()));
        leftItem.setOnClickListener(_onClickListener);
        linearLayout3.addView(leftItem.getView());
        linearLayout3.addView(verticalDivider());
        linearLayout3.addView(ad.getView());

        // The root width comes from the block's -1 (MATCH_PARENT) width, and the height wraps both
        // rows and the divider.
        root.setLayoutParams(new LinearLayout.LayoutParams(this._layoutDims.getWidth(), -2));
        root.setOrientation(1);
        root.addView(linearLayout2);
        root.addView(horizontalDivider());
        root.addView(linearLayout3);
        this._inflated = root;
    }

    @Override
    public void update() {
        if(_inflated != null && _children != null)
            for(StoryItem child : _children)
                child.update();
    }

    @Override
    public ViewGroup getView() {
        if(_inflated == null)
            this.inflate();

        return _inflated;
    }
}

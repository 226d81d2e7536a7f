/*
 * Lays out up to six text-only stories in two rows of three, filling empty slots with blank items.
 * createNew removes the stories from the front of the caller's list and records how many real
 * stories it took, which is what storiesConsumed reports. inflate builds both rows through
 * addStories, which also collects the children update later refreshes. The second row is attached
 * only when more than three slots exist.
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
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryBlank;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryNoImage;

import java.util.ArrayList;
import java.util.List;

public class StoriesNoImages3x2 extends StoryBlock {
    protected List<Story> _stories;
    /**
     * Counts real stories only, before padding with nulls.
     */
    protected int _storiesConsumed;
    /**
     * Maximum number of stories taken per block.
     */
    protected int _fillTo = 6;

    protected StoriesNoImages3x2(Dimensions layoutDims) {
        super(layoutDims);
    }

    @Override
    public StoryBlock createNew(Context c, ArrayList<Story> stories, boolean fillEvenly, boolean isBreaking) {
        StoryBlock block = null;
        List<Story> list = new ArrayList<Story>();

        // With fillEvenly, fewer than three stories gives null, and three to five take only three.
        // _fillTo is set on the receiver, so the value 3 stays for later calls on the same
        // instance.
        if(fillEvenly){
            if(stories.size() < 3)
                return block;
            if(stories.size() < 6)
                _fillTo = 3;
        }

        while(list.size() < _fillTo && stories.size() != 0) {
            list.add(stories.remove(0));
        }

        // An empty source list yields null.
        if(list.size() > _fillTo || list.size() == 0) {
            return block;
        }

        block = new StoriesNoImages3x2(new Dimensions(-1, Device.getDIPInt(500)));
        ((StoriesNoImages3x2)block)._context = c;
        ((StoriesNoImages3x2)block)._storiesConsumed = list.size();
        block.isBreaking = isBreaking;

        // Example: one story becomes [A, null, null], so the single row shows A and two blank
        // items.
        if(list.size() < 3) { //If we only got one or two stories, pad with null entries.
            while(list.size() < 3)
                list.add(null);
        }else if(list.size() > 3 && list.size() < 6) { //If we got four or five stories, pad with null entries.
            while(list.size() <= 6)
                list.add(null);
        }

        ((StoriesNoImages3x2)block)._stories = list;
        return block;
    }

    public static StoriesNoImages3x2 create(Context c, ArrayList<Story> stories, boolean fillEvenly, boolean isBreaking) {
        return (StoriesNoImages3x2)new StoriesNoImages3x2(new Dimensions(0, 0)).createNew(c, stories, fillEvenly, isBreaking);
    }

    @Override
    public int storiesConsumed(){
        return _storiesConsumed;
    }

    @Override
    public void inflate() {
        LinearLayout root = new LinearLayout(_context);
        LinearLayout row1 = new LinearLayout(_context);
        LinearLayout row2 = new LinearLayout(_context);
        int lastStoryIndex;

        this._children = new ArrayList<StoryItem>();

        root.setTag(this);

        row1.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        row1.setOrientation(0);
        // The returned index is 3, or the list size if smaller, and the second row starts from
        // there.
        lastStoryIndex = addStories(0, row1);

        row2.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        row2.setOrientation(0);
        addStories(lastStoryIndex, row2);

        root.setLayoutParams(new LinearLayout.LayoutParams(this._layoutDims.getWidth(), -2));
        root.setOrientation(1);
        root.addView(row1);

        // With exactly three slots, row2 is left empty and not attached, and neither is its
        // divider.
        if(_stories.size() > 3) {
            root.addView(horizontalDivider());
            root.addView(row2);
        }
        this._inflated = root;
    }

    //Adds the stories located starting from "start" to the local children and the viewGroup param.  Will never add more than 3, and will return the index of the next story to insert from.
    public int addStories(int start, ViewGroup root) {
        // Each item is half the block height, for two rows.
        Dimensions paneSize = new Dimensions(0, (int)Math.ceil(_layoutDims.getHeight() / 2));
        int endIndex = Math.min(start + 3, _stories.size());
        StoryItem story;

        for(int i = start; i < endIndex; i++) {
            // A divider goes before an item only when the previous slot holds a real story.
            // Example: [A, null, null] gives A, divider, blank, blank.
            if(i != start && _stories.get(i - 1) != null) {
                root.addView(verticalDivider());
            }
            if(_stories.get(i) == null) {
                story = StoryBlank.create(_context);
            }else {
                story = StoryNoImage.create(_context, _stories.get(i), isBreaking);
            }

            // Weight 0.33 gives each of the three slots a third of the row.
            story.setLayoutDims(paneSize, 0.33f);
            story.setOnClickListener(_onClickListener);
            // The item is inflated explicitly before its view is added.
            story.inflate();
            root.addView(story.getView());
            _children.add(story);
        }
        return endIndex;
    }

    @Override
    public void update() {
        // Nothing is refreshed until inflate has built the rows and children.
        if(_inflated != null && _children != null) {
            for(StoryItem child : _children)
                child.update();
        }
    }

    @Override
    public ViewGroup getView() {
        if(_inflated == null)
            inflate();
        return _inflated;
    }
}

/*
 * Builds a full-width, wrap-content block that shows one story drawn by StoryRightPortraitMode,
 * followed by a vertical divider. createNew is called on an existing instance and returns a new
 * block that removes the first story from the caller's list. getView builds the views on its first
 * call, and update then refreshes the single story item.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryRightPortraitMode;

import java.util.ArrayList;

public class StoriesPhonePortraitMode extends StoryBlock {
    protected Story _story;

    protected StoriesPhonePortraitMode(Dimensions d) {
        super(d);
    }

    @Override
    public StoryBlock createNew(Context context, ArrayList<Story> stories, boolean fillEvenly, boolean isBreaking) {
        // A null or empty list returns null instead of a block that has no story.
        if (stories == null || stories.size() == 0) return null;

        StoriesPhonePortraitMode sb = new StoriesPhonePortraitMode(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sb._context = context;
        // Taking element 0 moves the caller's list forward by one story, which matches the 1 that
        // storiesConsumed reports.
        sb._story = stories.remove(0);
        sb.isBreaking = isBreaking;

        return sb;
    }

    @Override
    public int storiesConsumed() {
        if (_story == null) return 0;
        else return 1;
    }

    @Override
    public void inflate() {
        LinearLayout container = new LinearLayout(_context);

        // Dimensions and click listener are passed to the item before its inflate, so both must be
        // set on this block before getView first runs.
        StoryItem story = StoryRightPortraitMode.create(_context, _story, isBreaking);
        story.setLayoutDims(_layoutDims);
        story.setOnClickListener(_onClickListener);
        story.inflate();

        container.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight()));
        container.setTag(this);
        container.addView(story.getView());
        // The divider is added after the story, so it sits at the end of the container. It is not
        // in _children, so update leaves it alone.
        container.addView(verticalDivider());

        // items that need an update, saved for later reference
        _children = new ArrayList<>();
        // Only the story item is listed, so update refreshes just that item.
        _children.add(story);

        _inflated = container;
    }

    @Override
    public void update() {
        // we need to pass this to children to update
        if (_inflated == null || _children == null) return;

        for (StoryItem si : _children) {
            si.update();
        }
    }

    @Override
    public ViewGroup getView() {
        if (_inflated == null) inflate();

        return _inflated;
    }
}

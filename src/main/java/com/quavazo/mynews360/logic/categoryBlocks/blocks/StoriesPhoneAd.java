/*
 * Builds a centred block that holds one StoryAd view instead of a story. createNew ignores the
 * list it is given, so storiesConsumed is 0 and the caller's list keeps every story. getView
 * builds the view on its first call.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryAd;

import java.util.ArrayList;

public class StoriesPhoneAd extends StoryBlock{

    protected StoriesPhoneAd(Dimensions d) {
        super(d);
    }

    @Override
    public StoryBlock createNew(Context context, ArrayList<Story> stories, boolean fillEvenly, boolean isBreaking) {
        StoriesPhoneAd sb = new StoriesPhoneAd(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sb._context = context;
        sb.isBreaking = isBreaking;

        return sb;
    }

    @Override
    public void inflate() {
        LinearLayout container = new LinearLayout(_context);
        // The container takes the block's MATCH_PARENT width and WRAP_CONTENT height, and the
        // gravity set below centres the ad inside it.
        LinearLayout.LayoutParams cparams = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());

        StoryAd bn = new StoryAd(_context);

        container.setGravity(Gravity.CENTER);
        container.setLayoutParams(cparams);
        container.addView(bn.getView());

        _inflated = container;
    }

    @Override
    public ViewGroup getView() {
        if (_inflated == null) inflate();
        return _inflated;
    }

    @Override
    public int storiesConsumed() {
        return 0;
    }

    /**
     * Nothing is refreshed here because the StoryAd is not kept in _children, so the ad stays as
     * inflate built it.
     */
    @Override
    public void update() {

    }
}

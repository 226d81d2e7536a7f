/*
 * Builds a text-only item for one story that shows just its title. create wraps a non-null story,
 * inflate sizes the inflated layout and fills the title, and update sets the title again on the
 * existing view. Both inflate and setOnClickListener register the whole-view click with the
 * story's data.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

public class AllTabStoryItem extends StoryItem {
    protected Story _story;

    protected AllTabStoryItem(Dimensions dims) {
        super(dims);
    }

    @Override
    public int storiesConsumed() {
        if (_story == null) return 0;
        else return 1;
    }

    public static AllTabStoryItem create(Context context, Story story) {
        // A null story returns null, so fill and the click data can use _story without a check.
        if (story == null) return null;

        AllTabStoryItem is = new AllTabStoryItem(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        is._context = context;
        is._story = story;

        return is;
    }

    @Override
    public void inflate() {
        // The layout is inflated with no parent, so the params may be missing. The null branch
        // supplies them from the item's dimensions.
        ViewGroup content = (ViewGroup) LayoutInflater.from(_context).inflate(R.layout.category_alltab_item, null);
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) content.getLayoutParams();

        if (contentParams == null) {
            contentParams = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());
            content.setLayoutParams(contentParams);
        } else {
            contentParams.width = _layoutDims.getWidth();
            contentParams.height = _layoutDims.getHeight();
        }

        // The weight applies only when weighted layout was enabled on the item.
        if (_useLayoutWeight) contentParams.weight = _layoutWeight;
        fill(content);

        _inflated = content;
        // Clicks on the whole view report the story's data to the listener.
        super.addOnClickToInflated(BlockData.story(_story));
    }

    private void fill(ViewGroup container) {
        ((TextView) container.findViewById(R.id.storyTitle)).setText(_story.getTitle());
    }

    @Override
    public ViewGroup getView() {
        if (_inflated == null) inflate();

        return _inflated;
    }

    @Override
    public void update() {
        if (_inflated == null) return;

        fill(_inflated);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        // The click data is registered again after the listener is stored, so a listener set after
        // inflate is also attached.
        super.addOnClickToInflated(BlockData.story(_story));
    }
}

/*
 * Builds a compact item for one story: an optional image from the first media entry, the story
 * title, and, when requested, a tappable category title strip. create wraps a non-null story, and
 * inflate sizes the inflated layout and fills it. update runs fill again on the existing views.
 * displayCategoryTitle has to be called before inflate or update for the strip to appear, because
 * fill checks that flag each time.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Media;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

public class AllTabSmallItem extends StoryItem {
    protected Story _story;
    /**
     * Set only by displayCategoryTitle. Once true, it stays true for the life of the item.
     */
    protected boolean _displayCategoryTitle;

    protected AllTabSmallItem(Dimensions dims) {
        super(dims);
    }

    @Override
    public int storiesConsumed() {
        if (_story == null) return 0;
        else return 1;
    }

    public static AllTabSmallItem create(Context context, Story story) {
        // A null story returns no item, so the remaining code normally has a story to work with.
        if (story == null) return null;

        AllTabSmallItem is = new AllTabSmallItem(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        is._context = context;
        is._story = story;

        return is;
    }

    @Override
    public void inflate() {
        ViewGroup content = (ViewGroup) LayoutInflater.from(_context).inflate(R.layout.category_alltab_small, null);
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) content.getLayoutParams();

        // A layout inflated without a parent may have no params, so new ones are made from the
        // item's dimensions. Existing params get their width and height overwritten instead.
        if (contentParams == null) {
            contentParams = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());
            content.setLayoutParams(contentParams);
        } else {
            contentParams.width = _layoutDims.getWidth();
            contentParams.height = _layoutDims.getHeight();
        }

        // Weight is copied only when weighted layout is on.
        if (_useLayoutWeight) contentParams.weight = _layoutWeight;
        fill(content);

        _inflated = content;
        // Clicking the whole view reports plain story data.
        if (_story != null) {
            super.addOnClickToInflated(BlockData.story(_story));
        }
    }

    public void displayCategoryTitle() {
        _displayCategoryTitle = true;
    }

    private void fill(ViewGroup container) {
        // With no story, fill leaves the inflated layout as it came from the resource.
        if (_story == null) return;

        SmartImageViewDl bitmap = (SmartImageViewDl) container.findViewById(R.id.image);

        // Without media, the image view is left untouched rather than hidden, so the layout's own
        // visibility for it applies.
        if (_story.hasMedia()) {
            // hardcoding the image size for this specific layout, and only using the first image
            Media media = _story.getMedia().get(0);
            String url = media.getBitmapPath(ImageSize.SMALL_48);
            // The image uses mts cropping and is loaded from the first media entry at SMALL_48.
            bitmap.useMtsCrop(true);
            bitmap.setUrl(url, true);
        }

        ((TextView) container.findViewById(R.id.storyTitle)).setText(_story.getTitle());

        if (_displayCategoryTitle) {
            final View wrapper = container.findViewById(R.id.navTitleWrapper);

            ((TextView) container.findViewById(R.id.navTitle)).setText(_story.getCategoryTitle());
            // The strip is made visible only in this branch, so items without the flag show it as
            // the layout resource sets it.
            wrapper.setVisibility(View.VISIBLE);
            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click data is marked with this class and the "title" item, so the
                    // listener can tell a category tap apart from a story tap.
                    BlockData bd = BlockData.story(_story);
                    bd.BlockType = AllTabSmallItem.class;
                    bd.ClickedItem = "title";

                    // The listener is looked up when the tap happens, so a listener set after fill
                    // still receives the tap.
                    if (_onClickListener != null) {
                        _onClickListener.onClick(bd);
                    }
                }
            });
        }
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
    }
}

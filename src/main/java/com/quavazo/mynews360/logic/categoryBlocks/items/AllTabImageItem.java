/*
 * Builds the leading item of a list for one story: a 4:3 image, a category title strip and the
 * story title. Tapping the title strip sends the listener BlockData marked with this class and the
 * "title" item. Tapping the item opens the story's source link in an external viewer if it has
 * one, and otherwise reports the story. fill sets the content and wires both click handlers;
 * update calls fill again on the views that already exist.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

public class AllTabImageItem extends StoryItem {
    /**
     * These hold the two tap targets found during fill. They are replaced each time fill runs.
     */
    protected ViewGroup _naveTitleWrapper;
    protected ViewGroup _itemWrapper;
    protected Story _story;

    protected AllTabImageItem(Dimensions dims) {
        super(dims);
    }

    @Override
    public int storiesConsumed() {
        if (_story == null) return 0;
        else return 1;
    }

    public static AllTabImageItem create(Context context, Story story) {
        AllTabImageItem is = new AllTabImageItem(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        is._context = context;
        // A null story returns null, even though a context was already assigned to the discarded
        // instance.
        if (story == null) return null;
        is._story = story;

        return is;
    }

    @Override
    public void inflate() {
        // The layout is inflated without a parent, so the params may be null. In that case they
        // are built from the item's dimensions.
        ViewGroup content = (ViewGroup) LayoutInflater.from(_context).inflate(R.layout.category_alltab_first, null);
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) content.getLayoutParams();

        if (contentParams == null) {
            contentParams = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());
            content.setLayoutParams(contentParams);
        } else {
            contentParams.width = _layoutDims.getWidth();
            contentParams.height = _layoutDims.getHeight();
        }

        if (_useLayoutWeight) contentParams.weight = _layoutWeight;

        fill(content);

        _inflated = content;
        // The whole-view click is registered only when a story exists.
        if (_story != null) {
            super.addOnClickToInflated(BlockData.story(_story));
        }
    }

    private void fill(ViewGroup container) {
        SmartImageViewDl bitmap = (SmartImageViewDl) container.findViewById(R.id.image);
        // The image is hidden when there is no story or no media, so only the text rows take
        // space.
        if (_story == null || _story.getMedia() == null || _story.getMedia().size() == 0) {
            bitmap.setVisibility(View.GONE);
        } else {
           String imageUrl = _story.getMedia().get(0).getBitmapPath(ImageSize.SMALL_48);

            bitmap.useMtsCrop(true);
            bitmap.setVisibility(View.VISIBLE);
            // images are 4x3, so the height follows from the width
            int width = _layoutDims.getWidth();
            // A negative width means MATCH_PARENT or WRAP_CONTENT, so the screen's pixel width is
            // used instead. For example, a 1080-pixel-wide screen gives a height of about 810.
            if (width < 0) width = _context.getResources().getDisplayMetrics().widthPixels;
            bitmap.setHeight((int) ((float) width / 1.3333334f));
            bitmap.setUrl(imageUrl, true);
        }

        ((TextView) container.findViewById(R.id.navTitle)).setText(_story.getCategoryTitle());
        ((TextView) container.findViewById(R.id.storyTitle)).setText(_story.getTitle());

        _naveTitleWrapper = (ViewGroup) container.findViewById(R.id.navTitleWrapper);
        // The listener is read when the tap happens, not when this handler is created, so a
        // listener set after inflation still receives title taps.
        _naveTitleWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlockData bd = BlockData.story(_story);
                bd.BlockType = AllTabImageItem.class;
                bd.ClickedItem = "title";

                if (_onClickListener != null) {
                    _onClickListener.onClick(bd);
                }
            }
        });

        _itemWrapper = (ViewGroup) container.findViewById(R.id.itemWrapper);
        _itemWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, taps on the item do nothing, even when the story has a
                // source link.
                if (_onClickListener != null) {
                    if (_story != null && _story.hasSourceLink()) {
                        // A story with a source link opens that link through an ACTION_VIEW
                        // intent, and the listener is not called.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(_story.getSourceLink()));
                        _context.startActivity(intent);
                    } else {
                        _onClickListener.onClick(BlockData.story(_story));
                    }
                }
            }
        });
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
        // Only the listener is stored here. The wrapper handlers read it at tap time, so nothing
        // has to be attached again.
        super.setOnClickListener(onClickListener);
    }
}

/*
 * Builds the view for one album entry shown as an image with its title over it. create wraps a
 * story, inflate builds the layout and fills it from the story's first media entry, and update
 * fills the existing views again. Crop and height behaviour come from flags set by
 * setCustomSettings, which fill reads each time it runs. Those flags must therefore be set before
 * inflate or update to take effect.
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

public class AlbumOnImage extends StoryItem {
    protected Story _story;

    /**
     * When true, the image height is set to the layout height exactly; when false, the layout
     * height is only a maximum.
     */
    protected boolean _useExactHeight;
    /**
     * Chooses mts cropping over top cropping for the image.
     */
    protected boolean _useMtsCrop;

    protected AlbumOnImage(Dimensions dims) {
        super(dims);
    }

    @Override
    public int storiesConsumed() {
        if (_story == null) return 0;
        else return 1;
    }

    public static AlbumOnImage create(Context context, Story story) {
        // A null story gives no item, so every later method can rely on _story being present.
        if (story == null) return null;

        AlbumOnImage is = new AlbumOnImage(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        is._context = context;
        is._story = story;

        return is;
    }

    @Override
    public void inflate() {
        // The layout is inflated with no parent, so its layout params may be absent. The null
        // branch below creates them from the item's dimensions.
        ViewGroup content = (ViewGroup) LayoutInflater.from(_context).inflate(R.layout.category_block_album_on_image, null);
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) content.getLayoutParams();

        if (contentParams == null) {
            contentParams = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());
            content.setLayoutParams(contentParams);
        } else {
            contentParams.width = _layoutDims.getWidth();
            contentParams.height = _layoutDims.getHeight();
        }

        // Weight is applied only when weighted layout was requested. Otherwise the params keep
        // whatever weight they already carry.
        if (_useLayoutWeight) contentParams.weight = _layoutWeight;

        fill(content);

        _inflated = content;

        // Clicks on the whole view are reported as album data, not story data.
        super.addOnClickToInflated(BlockData.album(_story));
    }

    public void setCustomSettings(boolean useMtsCrop, boolean useExactHeight) {
        _useMtsCrop = useMtsCrop;
        _useExactHeight = useExactHeight;
    }

    private void fill(ViewGroup container) {
        SmartImageViewDl bitmap = (SmartImageViewDl) container.findViewById(R.id.image);
        // A missing or empty media list hides the image with GONE, so it takes no space and only
        // the title remains.
        if (_story.getMedia() == null || _story.getMedia().size() <= 0) {
            // no bitmap, just put up the title
            bitmap.setVisibility(View.GONE);

        } else {
            Media media = _story.getMedia().get(0);
            // Only the first media entry is used, always at the SMALL_48 size.
            ImageSize size = ImageSize.SMALL_48;

            if (_useMtsCrop) bitmap.useMtsCrop(true);
            else bitmap.useTopCrop(true);

            bitmap.setVisibility(View.VISIBLE);

            // instead of a max height, this article needs to match the dimensions
            if (_useExactHeight) {
                // Under WRAP_CONTENT, the layout height is a negative constant, so it is passed to
                // setHeight or setMaxHeight as that value.
                bitmap.setHeight(_layoutDims.getHeight());
            } else {
                bitmap.setMaxHeight(_layoutDims.getHeight());
            }

            bitmap.setUrl(media.getBitmapPath(size), true);
        }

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
        // inflate and this method both register the album click data, so the stored listener is
        // attached whichever of the two runs last.
        super.addOnClickToInflated(BlockData.album(_story));
    }
}

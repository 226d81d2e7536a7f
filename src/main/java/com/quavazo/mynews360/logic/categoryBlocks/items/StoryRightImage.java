/*
 * Builds a story cell that shows a picture beside the story's title, summary, author and date
 * inside a category block. create refuses null stories and stories without images, and it fixes
 * the preferred size. getView inflates the layout only on its first call, and inflate sizes the
 * root, fills it and attaches the click data. fill is the one place that binds story data to the
 * views, so update reruns it on the inflated root to refresh text and read state.
 * setOnClickListener hands the listener to the base class and then attaches the story's block data
 * again.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Media;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.BitmapCache;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.SmartImageView;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.StoryReadInfo;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

import java.lang.ref.SoftReference;

public class StoryRightImage extends StoryItem {
    //region Class members
    protected Story _story;
    /**
     * Set by create. fill shows the breaking mark only while this is true and the story is unread,
     * unless a source link turns the mark on anyway.
     */
    protected boolean isBreaking;
    //endregion

    //region Constructors
    protected StoryRightImage(Dimensions dims) {
        super(dims);
    }
    //endregion

    @Override
    public int storiesConsumed() {
        // Counts this item as using one story from the feed, or none when no story was set.
        return (_story == null) ? 0 : 1;
    }

    /**
     * Returns null instead of an item when there is nothing to show. That covers a null story, a
     * MyNews360Story with an empty image-id list, and any other story whose media list is null or
     * empty, so callers must handle null.
     */
    public static StoryRightImage create(Context context, Story story, boolean isBreaking) {
        if (story == null)
            return null;

        // No media so we don't need to show ourselves
        if ((story instanceof MyNews360Story && ((MyNews360Story)story).getImageIds().isEmpty()) ||
                ((story instanceof MyNews360Story == false) && (story.getMedia() == null || story.getMedia().size() == 0)))
            return null;

        // Preferred size is 500 by 250 density-independent pixels, converted to device pixels
        // before it is stored.
        StoryRightImage item = new StoryRightImage(new Dimensions(Device.getDIPInt(500), Device.getDIPInt(250)));
        item._context = context;
        item._story = story;
        item.isBreaking = isBreaking;

        return item;
    }

    @Override
    public void inflate() {
        LayoutInflater inflater = LayoutInflater.from(_context);
        // The layout is inflated without a parent, so its root may have no layout params yet, and
        // the null branch below creates them.
        ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.category_block_story_right_of_image, null);

        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)vg.getLayoutParams();
        if (llp == null) {
            llp = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());
            vg.setLayoutParams(llp);
        } else {
            llp.width = _layoutDims.getWidth();
            llp.height = _layoutDims.getHeight();
        }

        // Weight is applied only when the inherited flag enables it; otherwise the fixed width and
        // height stay in force.
        if (_useLayoutWeight)
            llp.weight = _layoutWeight;

        // Views are filled before the root is stored in _inflated, so getView never returns an
        // unfilled layout.
        fill(vg);

        _inflated = vg;

        // Click handling is wired only after _inflated is set, using the story wrapped as block
        // data.
        super.addOnClickToInflated(BlockData.story(_story));
    }

    private void fill(final ViewGroup vg) {
        // fill data
        if (_story instanceof MyNews360Story && ((MyNews360Story) _story).getImageLinks().size() > 0) {
            String imageLink = ((MyNews360Story) _story).getImageLinks().get(0);
            final ImageSize size = ImageSize.MEDIUM_96;
            ((SmartImageViewDl)vg.findViewById(R.id.image)).setUrl(((MyNews360Story) _story).getImageLinksSlideshow().get(0), true);
        } else {
            final Media media = _story.getMedia().get(0);
            final ImageSize size = ImageSize.MEDIUM_96;
            ((SmartImageViewDl)vg.findViewById(R.id.image)).setInterfaces(
                    new SmartImageViewDl.iCheckCache() {
                        @Override
                        public Bitmap checkCache() {
                            // The cache key is the media id as text plus the size, so the same
                            // media at another size misses. A null or cleared soft reference falls
                            // through to a disc-only load.
                            SoftReference<Bitmap> bitmapRef = BitmapCache.getBitmap(String.valueOf(media.getId()), size);
                            Bitmap bitmap = null;
                            if (bitmapRef == null) {
                                bitmap = null;
                            } else {
                                bitmap = bitmapRef.get();
                            }

                            if (bitmap == null)
                                bitmap = media.downloadAsBitmap(size.toInt(), DownloadOptions.discOnly());
                            return bitmap;
                        }
                    },
                    new SmartImageViewDl.iDownload() {
                        @Override
                        public Bitmap download() {
                            // The download callback passes no options, unlike the disc-only
                            // fallback in the cache check above.
                            return media.downloadAsBitmap(size.toInt(), null);
                        }
                    },
                    true
            );
        }

        TextView title = (TextView)vg.findViewById(R.id.storyTitle);
        TextView author = (TextView)vg.findViewById(R.id.storyBy);
        TextView date = (TextView)vg.findViewById(R.id.storyDate);
        TextView summary = (TextView)vg.findViewById(R.id.storySummary);
        View breaking = vg.findViewById(R.id.breakingNewsMark);
        SmartImageView cornerMark = (SmartImageView) vg.findViewById(R.id.cornerMark);

        title.setText(_story.getTitle());
        // In this layout the summary is capped at eight lines.
        summary.setMaxLines(8);
        summary.setText(_story.getSummary());

        if (_story instanceof MyNews360Story) {
            MyNews360Story s = (MyNews360Story) _story;
            boolean read = false;

            // Scans the app-wide read list and stops at the first entry whose story id equals this
            // story's numeric id.
            for (StoryReadInfo readInfo : MyNewsApp.getListOfReadStories()) {
                if (readInfo.getStoryId() != s.getIdNum()) {
                    continue;
                }

                read = true;
                break;
            }

            // Example: a breaking story whose id is in the read list hides its mark, while the
            // same story unread shows it.
            breaking.setVisibility((isBreaking && !read) ? View.VISIBLE : View.GONE);
        } else {
            breaking.setVisibility(View.GONE);
        }

        // This runs after the read check, so a story with a source link gets the green half-globe
        // corner image and a visible breaking mark whatever isBreaking or the read state say.
        if (_story.hasSourceLink()) {
            cornerMark.setImageResource(R.drawable.half_globe_green);
            breaking.setVisibility(View.VISIBLE);
        }


        if (_story instanceof MyNews360Story) {
            MyNews360Story mns = (MyNews360Story)_story;
            // The author view shows only when both the author info and its name exist. Every other
            // path sets it to GONE, so a refresh through update clears an author shown earlier.
            if (mns.getAuthorInfo() != null && mns.getAuthorInfo().getName() != null) {
                author.setText(mns.getAuthorInfo().getName());
                author.setVisibility(View.VISIBLE);
            } else {
                author.setVisibility(View.GONE);
            }
        } else {
            author.setVisibility(View.GONE);
        }

        date.setText(_story.getPostDate("MMM d, yyy h:mm a"));
    }

    @Override
    public ViewGroup getView() {
        // Inflates lazily, so the first call builds and fills the view and later calls return the
        // same instance.
        if (_inflated == null)
            inflate();
        return _inflated;
    }

    @Override
    public void update() {
        // There is nothing to refresh before the first inflate, and the later getView fills from
        // current data anyway.
        if (_inflated == null)
            return;
        fill(_inflated);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // After the listener changes, the same story block data that inflate uses is attached
        // again.
        super.setOnClickListener(listener);
        super.addOnClickToInflated(BlockData.story(_story));
    }
}

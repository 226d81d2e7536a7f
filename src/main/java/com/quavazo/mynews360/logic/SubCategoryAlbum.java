/*
 * Album list that pages albums `_grab` (10) at a time, drops albums without images, and stores the
 * rest as stories so the shared list and block code can show them. Refresh is disabled, and a
 * click opens the image viewer with the album id and the `_forMts` flag instead of the story
 * reader.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.Bundle;

import com.quavazo.mynews360.NewsImageViewerActivity;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Album;
import com.quavazo.mynews360.api.MyNewsStoryAlbum;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.BlockFactory;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.Albums1Col;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.Albums2Col;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubCategoryAlbum extends SubCategory {

    private static final String TAG = ":SubCatAlbum:";

    /**
     * Passed both to the album download and to the image viewer, so each list and its viewer use
     * the same album source.
     */
    protected boolean _forMts;

    /**
     * Two layout configs without ads; the static block below assigns the one- and two-column
     * patterns by index.
     */
    private static BlockFactory.Config[] _blockConfigs = new BlockFactory.Config[]{
        new BlockFactory.Config(0, BlockFactory.Settings.NoAds()),
        new BlockFactory.Config(500, BlockFactory.Settings.NoAds()),
    };

    static {
        _blockConfigs[0].setBlockPattern(Albums1Col.class);
        _blockConfigs[1].setBlockPattern(Albums2Col.class);
    }

    public SubCategoryAlbum(boolean forMts) {
        // Refresh is disabled, so `scheduleRefreshTimer` never schedules a timer for albums.
        super(0, false, GTracker.for360(Tracking.Name360.STORY_READER));
        _forMts = forMts;
        _grab = 10;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public Long getLinkItemId() {
        return 0L;
    }

    public boolean isParent() {
        return false;
    }

    @Override
    public boolean isCategoryOverview() {
        return false;
    }

    @Override
    public Boolean downloadStories() {
        if (!_canDownloadMore) return null;

        // Unlike the nav-item list, the offset starts at 0.
        ArrayList<Album> s = Album.Companion.download(_forMts, _storiesDLIndex, _grab);

        // An empty or failed page returns null without clearing `_canDownloadMore`, so a later
        // call repeats the same request.
        if (s == null || s.size() == 0) return null;

        // The offset advances by the full page size before filtering, so skipped albums are not
        // requested again.
        _storiesDLIndex += _grab;

        // A full page means more albums may be available
        boolean canDownloadMore = s.size() == _grab;

        for (int i = s.size() - 1; i >= 0; i--) {
            if (!s.get(i).hasImages()) {
                s.remove(i);
            }
        }

        ArrayList<Story> stories = new ArrayList <Story>(MyNewsStoryAlbum.Companion.from(s));

        _stories.addAll(stories);
        _canDownloadMore = canDownloadMore;
        return _canDownloadMore;
    }

    @Override
    public List<Story> getTop5() {
        return null;
    }

    @Override
    public String getEmptyMessage(Activity a) {
        return a.getResources().getString(R.string.noalbums);
    }

    @Override
    public Collection<Story> downloadTop25() {
        // Albums have no top list, so an empty collection is returned.
        return new ArrayList<>();
    }

    @Override
    public void setupBlockFactory(BlockFactory bf) {
        bf.setupAlternatingBlockPattern(_blockConfigs);
    }

    @Override
    public ArrayList<Story> getAllStories() {
        ArrayList<Story> stories = new ArrayList<Story>();
        // `isParent` is always false here, so this always copies and cleans `_stories`.
        if (isParent() && _categoryStories != null && _categoryStories.size() > 0) {
            for (Story[] storyArray : _categoryStories) {
                for (int i = 0; i < storyArray.length; i++) {
                    stories.add(storyArray[i]);
                }
            }
            clean(stories);
        } else {
            stories.addAll(_stories);
            clean(stories);
        }
        return stories;
    }

    @Override
    protected void tracki() { }

    @Override
    public void onItemClick(Activity a, BlockData item, boolean useTop5) {

        // Non-album items are ignored; the story id is passed as the album id.
        if (!item.IsAlbum) return;

        Bundle b = new Bundle();
        b.putString("com.quavazo.mynews360.Album", item.Story.getId());
        b.putBoolean("com.quavazo.mynews360.ForMts", _forMts);
        ActivityLauncher.launchWithBackstack(a, NewsImageViewerActivity.class, b);
    }
}

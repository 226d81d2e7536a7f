/*
 * Story list backed by a nav item. The constructor seeds it with the nav item's stories.
 * `downloadStories` pages 25 at a time, taking the first page from `downloadTop25`, which either
 * fetches grouped top stories for overview categories or the first 25 stories marked as top 25. A
 * static list of recent stories is shared by every instance: those whose category or subcategory
 * tag matches this nav item are put at the front after the first page, and `getAllStories`
 * prepends all of them. Each refresh downloads the top 25 in the background, inserts new stories
 * at the front, updates changed ones in place, notifies the listener and reschedules itself.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.AsyncTask;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.api.Tag;
import com.quavazo.mynews360.logic.categoryBlocks.BlockFactory;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.AllBlock;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.AllBlock2Col;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOne;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOne7;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOneAd;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOneAd7;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesNoImages3x2;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhone;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhoneAd;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhonePortraitMode;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhoneSquarePhotoSlim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubCategory360 extends SubCategory {

    private static final String TAG = ":SubCat360:";

    private NavItem _navItem;

    /**
     * Static, so every instance sees the same recent stories; `addRecentStory` appends without
     * checking for duplicates.
     */
    protected static ArrayList<MyNews360Story> _recentStories = new ArrayList<MyNews360Story>();

    /**
     * Two layout configs without ads; their block patterns are filled in by the static block
     * below.
     */
    private static BlockFactory.Config[] _allBlockConfigs = new BlockFactory.Config[]{
            new BlockFactory.Config(0, BlockFactory.Settings.NoAds()),
            new BlockFactory.Config(600, BlockFactory.Settings.NoAds()),
    };

    private static BlockFactory.Config[] _blockConfigs = new BlockFactory.Config[]{
            new BlockFactory.Config(0, BlockFactory.Settings.Default()),
            new BlockFactory.Config(600, BlockFactory.Settings.Default()),
            new BlockFactory.Config(768, BlockFactory.Settings.Default()),
    };

    static {
        // Each config gets its pattern by index, so the order of the arrays above matters.
        _allBlockConfigs[0].setBlockPattern(AllBlock.class);
        _allBlockConfigs[1].setBlockPattern(AllBlock2Col.class);

        _blockConfigs[0].setBlockPattern(StoriesPhone.class);
        _blockConfigs[0].setAdPattern(StoriesPhoneAd.class);

        _blockConfigs[1].setBlockPattern(StoriesAlterTwoOne7.class);
        _blockConfigs[1].setAdPattern(StoriesAlterTwoOneAd7.class);

        _blockConfigs[2].setBlockPattern(StoriesAlterTwoOne.class);
        _blockConfigs[2].setAdPattern(StoriesAlterTwoOneAd.class);
        // Only the third default config has a dump pattern.
        _blockConfigs[2].setDumpPattern(StoriesNoImages3x2.class);
    }

    /**
     * The nav item must be non-null here, since its stories are read directly; type 0 with refresh
     * enabled.
     */
    public SubCategory360(NavItem ni) {
        super(0, true, GTracker.for360(Tracking.Name360.STORY_READER));

        _navItem = ni;

        if (ni.getStories() != null) {
            _stories.addAll(new ArrayList<Story>(ni.getStories()));
        }
    }

    public String getTitle() {
        return _navItem.getTitle();
    }

    public Long getLinkItemId() {
        return _navItem.getLinkItemId();
    }

    public boolean isParent() {
        // A parent must be a top-level, non-breaking nav item and must have been marked as having
        // children via `setHasChildren`.
        return _navItem != null && !_navItem.hasParentId() && !_navItem.isBreaking() && _hasChildren;
    }

    @Override
    public boolean isCategoryOverview() {
        // An overview also requires that the app configuration does not skip overviews.
        return isParent() &&
                _navItem.hasOverviewOption() &&
                !AppConfig.Companion.getInstance(MyNewsApp.getReference()).getSkipOverviews();
    }

    @Override
    public Collection<Story> downloadTop25() {
        Collection<Story> s360 = null;
        // The overview branch replaces `_categoryStories` with the download result, even when that
        // is null, and returns the arrays flattened in order. It does not set the top-25 flag.
        if (isCategoryOverview()) {
            _categoryStories = MyNews360Story.Companion.getSubCategoryTop5Stories(_navItem.getLinkItemId());
            ArrayList<Story> cStories = new ArrayList<Story>();

            if (_categoryStories == null) return null;

            for (Story[] storyArray : _categoryStories) {
                for (int i = 0; i < storyArray.length; i++) {
                    cStories.add(storyArray[i]);
                }
            }
            return cStories;

        } else {

            // Otherwise this requests page start 1 with 25 items and flags each result as top 25
            // so `getTop25` can find them; null means the download failed.
            List<MyNews360Story> s = MyNews360Story.Companion.download(_navItem.getId(), _navItem.getLinkItemId(), 1, 25, null);
            s360 = s != null ? new ArrayList<Story>(s) : null;

            if (s360 != null) {
                for (Story story360 : s360) {
                    story360.setInTop25(true);
                }
            }
            return s360;
        }
    }

    public Boolean downloadStories() {
        // Returns null when paging has ended or a download failed, false after the last page, and
        // true when another page may follow.
        if (!_canDownloadMore) return null;

        // Offsets start at 1, so the first call turns 0 into 1 and takes the top-25 path.
        if (_storiesDLIndex < 1) {
            _storiesDLIndex = 1;
        }

        Collection<Story> stories = null;
        if (_storiesDLIndex == 1) {
            stories = downloadTop25();
        } else {
            List<MyNews360Story> s = MyNews360Story.Companion.download(_navItem.getId(), _navItem.getLinkItemId(), _storiesDLIndex, 25, null);
            stories = s != null ? new ArrayList<Story>(s) : null;
        }

        if (stories == null) {
            if (_storiesDLIndex == 1) {
                // Recent stories are still merged on a failed first page, so they can appear even
                // with no download.
                addRecentStories();
            }
            return null;
        }

        _stories.addAll(stories);
        if (_storiesDLIndex == 1) {
            // Runs after `addAll` so that the existence check sees downloaded stories and does not
            // add a recent story twice.
            addRecentStories();
        }

        // A short page ends paging; a page of exactly 25 moves the offset, e.g. 1 to 26, and the
        // next request may come back short.
        if(stories.size() < 25) {
            _canDownloadMore = false;
            return false;
        }else{
            _storiesDLIndex += 25;

            return true;
        }
    }

    @Override
    public List<Story> getTop5() {
        return null;
    }

    @Override
    public String getEmptyMessage(Activity a) {
        return a.getResources().getString(R.string.NoStoriesInThisList);
    }

    @Override
    public void setupBlockFactory(BlockFactory bf) {

        if (isCategoryOverview()) {
            // The overview layout shows no ads; otherwise the ad interval is set only when a
            // category-list ad setting exists.
            bf.setupAlternatingBlockPattern(_allBlockConfigs);
        } else {
            bf.setupAlternatingBlockPattern(_blockConfigs);

            if(AdSettings.getCategoryList(null) != null) {
                bf.setAdInterval(AdSettings.getItemsPerAdInCategoryList());
            }

            // On phones, a non-standard display mode replaces the block pattern with one class;
            // any other mode leaves `pattern` null and keeps the defaults.
            if (_navItem != null && !_navItem.isStandardDisplay() && !Device.isTablet()) {
                int displayModeValue = _navItem.getStoryListDisplayMode();
                Class<? extends StoryBlock> pattern = null;
                switch (NavItem.DisplayMode.valueOf(displayModeValue)) {
                    case Portrait:
                    case NoOverview_Portrait:
                        pattern = StoriesPhonePortraitMode.class;
                        break;
                    case Slim:
                    case NoOverview_Slim:
                        pattern = StoriesPhoneSquarePhotoSlim.class;
                        break;
                }
                if (pattern != null) {
                    bf.setupAlternatingBlockPattern(null, pattern);
                }
            }
        }
    }

    @Override
    public ArrayList<Story> getAllStories() {
        ArrayList<Story> stories = new ArrayList<Story>();

        if (_recentStories != null) {
            // All recent stories are prepended here regardless of tag, unlike `addRecentStories`.
            stories.addAll(_recentStories);
        }

        if (isParent() && _categoryStories != null && _categoryStories.size() > 0) {
            for (Story[] storyArray : _categoryStories) {
                for (int i = 0; i < storyArray.length; i++) {
                    stories.add(storyArray[i]);
                }
            }
            // Because `clean` keeps the last occurrence, a recent story also present later keeps
            // its later position: recent [R] and stories [A,R] give [R,A,R], which cleans to
            // [A,R].
            clean(stories);
        } else {
            stories.addAll(_stories);
            clean(stories);
        }
        return stories;
    }

    @Override
    protected void refreshTimerRun() {
        // Moves the download off the Timer thread onto the AsyncTask pool; `onPostExecute` then
        // merges the results on the UI thread.
        new AsyncTask<Void, Void, Collection<Story>>() {
            @Override
            protected Collection<Story> doInBackground(Void... params) {
                if (_onRefreshListener == null) return null;
                Utils.log_d(TAG, "Refreshing " + getLinkItemId(), false);
                return downloadTop25();
            }

            @Override
            protected void onPostExecute(final Collection<Story> stories) {
                if (_onRefreshListener == null) return;
                ArrayList<Story> insertStories = new ArrayList<Story>();
                ArrayList<Story> addStories = new ArrayList<Story>();
                ArrayList<Story> updateStories = new ArrayList<Story>();

                // Local stories currently flagged as top 25; downloaded stories are matched
                // against these by id.
                Collection<Story> top25Stories = SubCategory360.super.getTop25();

                if (stories != null && stories.size() > 0) {

                    for (Story dls : stories) {
                        Story localStory = null;
                        for (Story s : top25Stories) {
                            if (s.getId().equals(dls.getId())) {
                                localStory = s;
                                break;
                            }
                        }

                        if (localStory != null) {

                            // A story counts as unchanged only if its summary, plain-text body and
                            // title are all equal; otherwise it is updated in place and reported
                            // as updated.
                            if (localStory.getSummary().equals(dls.getSummary()) &&
                                    localStory.getBodyNoHtml().equals(dls.getBodyNoHtml()) &&
                                    localStory.getTitle().equals(dls.getTitle())) {

                                continue;
                            } else {

                                updateStories.add(dls);

                                localStory.update(dls.getSummary(),
                                        dls.getUnprotectedBody(true),
                                        dls.getBodyNoHtml(),
                                        dls.getTitle());

                            }
                        } else {
                            // A story that is not a local top-25 story but is already held as a
                            // recent story is skipped, because `getAllStories` already shows it.
                            Story recentStory = null;
                            for (Story s : _recentStories) {
                                if (s.getId().equals(dls.getId())) {
                                    recentStory = s;
                                    break;
                                }
                            }

                            // Stories already held as recent stories are not inserted again
                            if (recentStory == null) {
                                insertStories.add(dls);
                            }
                        }
                    }

                    // Inserting at index 0 in reverse keeps the downloaded order: inserting [X,Y]
                    // adds Y first and then X, giving [X,Y,...].
                    for (int i = insertStories.size() - 1; i >= 0; i--) {
                        _stories.add(0, insertStories.get(i));
                    }

                    // `addStories` is never filled here, so only insertions or updates trigger the
                    // listener.
                    if (insertStories.size() > 0 || addStories.size() > 0 || updateStories.size() > 0) {
                        _onRefreshListener.onRefresh(SubCategory360.this, insertStories,
                                addStories, updateStories);
                    }
                } else {
                    Utils.log_d(TAG, "Refreshing " + getLinkItemId() + " | no stories downloaded", false);
                }

                // Rescheduled whether or not anything changed; the base method refuses while the
                // timer is paused.
                SubCategory360.super.scheduleRefreshTimer();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isBreaking() { return _navItem.isBreaking(); }

    public static void addRecentStory(MyNews360Story story) {
        _recentStories.add(story);
    }

    protected void addRecentStories() {
        // Each matching recent story goes to index 0, so later entries end up in front: matching
        // recents [R1,R2] give [R2,R1,...].
        for (MyNews360Story story : _recentStories) {
            List<Tag> tags = story.findTagsByLinkType(TagType.Category, TagType.Subcategory);
            boolean match = false;
            for (Tag t : tags) {
              // A story matches when any of its category or subcategory tags links to this nav
              // item's link id.
              if (_navItem.getLinkItemId() == t.getLinkId()) {
                  match = true;
                  break;
              }
            }

            if (match) {
                boolean exists = false;
                for (Story existingStory : _stories) {
                    if (story.getId().equals(existingStory.getId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    _stories.add(0, story);
                }
            }
        }
    }

    /**
     * No extra tracking, so `track` only writes the log line.
     */
    @Override
    protected void tracki() { }

}

/*
 * Builds a story list either from Filters over team, sport and gender, or, when given child
 * categories, as an overview that merges up to five stories from each child. Stories are paged in
 * blocks of _grab through downloadStories, whose first page comes from downloadTop25. For a
 * non-parent, the source depends on my-teams mode: team stories in that mode, filtered portal
 * stories otherwise. A refresh timer re-downloads the first page off the main thread and reports
 * new and changed stories on the main thread. A static list of recently added portal stories is
 * shared by every instance and placed ahead of the loaded stories.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockFactory;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.AllBlock;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.AllBlock2Col;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOne;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOne7;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOneAd;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOneAd7;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesNoImages3x2;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhone;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhoneAd;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.StoryPortal;
import com.quavazo.mynews360.mtsapi.StoryTeam;
import com.quavazo.mynews360.mtsapi.Team;
import com.quavazo.mynews360.mtslogic.FilterType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sub categories that are just filters
 */
public class SubCategoryMts extends SubCategory {
    private static final String TAG = ":SubCatMts:";
    /**
     * When non-empty, this makes the instance a parent, and downloadTop25 builds its list from
     * these children instead of filtering.
     */
    private ArrayList<SubCategory> _subCategories;
    private Filters _filters = new Filters();

    /**
     * Holds the query values passed to the story downloads. Fields a constructor leaves unset keep
     * their defaults: Team null, TeamId -1, and SportId, Gender and FilterType_2 zero.
     */
    public static class Filters {
        public Filters() {}
        public Filters(long teamId) {

            TeamId = teamId;
        }
        /**
         * A null team sets Team to null and leaves the ids at their defaults. Otherwise the team
         * id, sport and gender are all copied from the team.
         */
        public Filters(Team team) {
            Team = team;
            if (team == null) return;
            TeamId = team.getId();
            SportId = team.getSportId();
            Gender = team.getGender();
        }
        public Filters(long sportId, int gender, int filterType) {
            SportId = sportId;
            Gender = gender;
            FilterType_2 = filterType;
        }
        /**
         * A null sport leaves every field at its default, and the team fields are never set by
         * this constructor.
         */
        public Filters(Sport sport) {
            if (sport == null) return;
            SportId = sport.getSportId();
            Gender = sport.getGender().getIntValue();
            // Default sports are same except id
            if (sport.isDefault())
                FilterType_2 = FilterType.NONE.getIntValue();
            else
                FilterType_2 = FilterType.SPORT.getIntValue();
        }
        public Team Team = null;
        public long TeamId = -1;
        public long SportId = 0;
        public int Gender = 0;
        public int FilterType_2 = 0;    // see FilterType
    }

    /**
     * Shared by all instances. getAllStories puts these first, and a refresh skips any downloaded
     * story whose id appears here.
     */
    protected static ArrayList<StoryPortal> _recentStories = new ArrayList<>();

    // Block configs for a parent category (overview of all sub categories)
    private static BlockFactory.Config[] _allBlockConfigs = new BlockFactory.Config[2];
    static {
        // Two configs used when this is a parent, both without ads: one lays stories out with
        // AllBlock, the other with AllBlock2Col.
        _allBlockConfigs[0] = new BlockFactory.Config(0, BlockFactory.Settings.NoAds());
        _allBlockConfigs[0].setBlockPattern(AllBlock.class);

        _allBlockConfigs[1] = new BlockFactory.Config(600, BlockFactory.Settings.NoAds());
        _allBlockConfigs[1].setBlockPattern(AllBlock2Col.class);
    }

    // Block configs for a single filtered list
    private static BlockFactory.Config[] _blockConfigs = new BlockFactory.Config[3];
    static {
        // Each config pairs a block pattern with an ad pattern under default settings, and only
        // the third also sets a dump pattern.
        _blockConfigs[0] = new BlockFactory.Config(0, BlockFactory.Settings.Default());
        _blockConfigs[0].setBlockPattern(StoriesPhone.class);
        _blockConfigs[0].setAdPattern(StoriesPhoneAd.class);

        _blockConfigs[1] = new BlockFactory.Config(600, BlockFactory.Settings.Default());
        _blockConfigs[1].setBlockPattern(StoriesAlterTwoOne7.class);
        _blockConfigs[1].setAdPattern(StoriesAlterTwoOneAd7.class);

        _blockConfigs[2] = new BlockFactory.Config(768, BlockFactory.Settings.Default());
        _blockConfigs[2].setBlockPattern(StoriesAlterTwoOne.class);
        _blockConfigs[2].setAdPattern(StoriesAlterTwoOneAd.class);
        _blockConfigs[2].setDumpPattern(StoriesNoImages3x2.class);
    }

    public SubCategoryMts() {
        // Without filters or children, _filters keeps its field-initialized empty value and _grab
        // keeps whatever SubCategory sets.
        super(0, true, GTracker.for360(Tracking.Name360.STORY_READER));
    }

    public SubCategoryMts(ArrayList<SubCategory> subCategories) {
        // Only a non-empty list makes this a parent; a null or empty list leaves a plain
        // unfiltered category.
        this(new Filters());
        _subCategories = subCategories;
    }

    public SubCategoryMts(Filters filters) {
        super(0, true, GTracker.for360(Tracking.Name360.STORY_READER));
        // This is the page size for every request, and downloadStories also compares each page
        // against it to decide whether more pages remain.
        _grab = 25;
        // A null argument keeps the empty Filters created by the field initializer.
        if (filters != null) _filters = filters;
    }

    @Override
    public String getTitle() {
        // A title is shown only in my-teams mode with at least two team links: the team's name, or
        // "Overview" when no team is set. Otherwise the result is null.
        if (MyNewsApp.useOnlyMyTeams() && User.getTeamLinks().size() >= 2)
            return _filters.Team != null ? _filters.Team.getName() : "Overview";
        return null;
    }
    @Override
    public Long getLinkItemId() {

        // Returns 0 when no Team is set, even though Filters.TeamId defaults to -1.
        return _filters.Team != null ? _filters.Team.getId() : 0;
    }
    @Override
    public boolean isCategoryOverview() {
        return false;
    }

    @Override
    public boolean isParent() {
        return _subCategories != null && _subCategories.size() > 0;
    }

    @Override
    public Boolean downloadStories() {
        if (!_canDownloadMore)
            return null;

        Collection<Story> stories;
        // Paging uses 1-based item indexes, and anything below 1 is reset so the first page always
        // goes through downloadTop25.
        if (_storiesDLIndex < 1)
            _storiesDLIndex = 1;
        if (_storiesDLIndex == 1)
            stories = downloadTop25();
        else {
            // For later pages in my-teams mode, downloadStoryTeam takes only the start index when
            // no team is set. With a team, the range from start to start+_grab-1 is requested, and
            // each story is given the team name as its category title.
            if (MyNewsApp.useOnlyMyTeams()) {
                if ( _filters.Team == null ) {
                    ArrayList<StoryTeam> teamStories = StoryTeam.downloadStoryTeam(_storiesDLIndex);
                    stories = teamStories != null ? new ArrayList<Story>(teamStories) : null;
                } else {
                    ArrayList<StoryTeam> teamStories = StoryTeam.downloadPaged(
                            _storiesDLIndex, _storiesDLIndex + (_grab - 1), _filters.TeamId);
                    if (teamStories != null) {
                        for (StoryTeam ts: teamStories) {
                            ts.setCategoryTitle(_filters.Team.getName());
                        }
                    }
                    stories = teamStories != null ? new ArrayList<Story>(teamStories) : null;
                }
            } else {
                // Otherwise portal stories are filtered by every Filters value. With _grab 25 and
                // index 26, this asks for items 26 through 50.
                ArrayList<StoryPortal> portalStories = StoryPortal.downloadPaged(
                        _storiesDLIndex, _storiesDLIndex - 1 + _grab, _filters.TeamId,
                        _filters.SportId, _filters.Gender, _filters.FilterType_2);
                stories = portalStories != null ? new ArrayList<Story>(portalStories) : null;
            }
        }

        // A failed download leaves _canDownloadMore and the index untouched, so the same page can
        // be requested again.
        if (stories == null) {
            return null;
        }

        _stories.addAll(stories);

        // Parents load only one merged page, and a short page with fewer than _grab items also
        // ends paging. Otherwise the index moves past this page, for example from 1 to 26 with
        // _grab 25, and true signals that more may follow.
        if (isParent() || stories.size() < _grab) {
            _canDownloadMore = false;
            return false;
        } else {
            _storiesDLIndex += _grab;
            return true;
        }
    }

    @Override
    public String getEmptyMessage(Activity activity) {
        return activity.getResources().getString(R.string.NoStoriesInThisList);
    }

    @Override
    protected void tracki() {

    }

    /**
     * Shared with a parent download's worker tasks. The orderer holds the index of the child whose
     * stories may be appended next, and the lock gates the caller until all children finish.
     */
    private AtomicInteger _downloadOrderer;
    private Semaphore _downloadLock;
    @Override
    public Collection<Story> downloadTop25() {
        if (isParent()) {
            // Build from other categories
            ArrayList<Story> stories = new ArrayList<>();
            // With n children, the semaphore starts at -(n-1) permits. Each task releases once, so
            // after all n releases it reaches 1 and the acquire below returns; for 3 children the
            // permits go -2, -1, 0, 1.
            _downloadLock = new Semaphore(-(_subCategories.size() - 1));
            _downloadOrderer = new AtomicInteger(0);
            for (int i = 0; i < _subCategories.size(); i++) {

                final int orderIndex = i;
                // Each child downloads on its own single-thread executor, so the children's
                // requests run concurrently.
                Executors.newSingleThreadExecutor().execute(() -> {
                    Collection<Story> collection = _subCategories.get(orderIndex).downloadTop25();
                    // A child that returns null contributes no stories but still takes its turn in
                    // the ordering and releases the lock.
                    if (collection == null) collection = new ArrayList<>();
                    if (collection != null) {
                        ArrayList<Story> toAdd = new ArrayList<>();
                        boolean hasVideo = false;
                        // Keeps at most five stories and moves the first one with media to the
                        // front. From [A, B(media), C, D, E, F] it builds [B, A, C, D, E] and
                        // stops before F.
                        for (Story s : collection) {
                            // Put the first story with media at the front
                            if (!hasVideo && s.hasMedia()) {
                                toAdd.add(0, s);
                                hasVideo = true;
                            } else
                                toAdd.add(s);
                            if (toAdd.size() >= 5) break;
                        }
                        // Wait for the earlier sub categories so the stories are added in sub category order
                        while (orderIndex != _downloadOrderer.get())
                            try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
                        // Incrementing only after its turn lets the next index proceed. The add is
                        // synchronized because all tasks append to the same list.
                        _downloadOrderer.incrementAndGet();
                        synchronized (stories) { stories.addAll(toAdd); }
                    }
                    _downloadLock.release();
                });
            }
            // Blocks the calling thread until every child task has released. Any exception during
            // the wait returns null.
            try { _downloadLock.acquire(); } catch (Exception e) { return null; }
            if (stories.size() <= 0)
                return null;
            // Every merged story is flagged as top-25 only after all children have finished.
            for (Story s : stories)
                s.setInTop25(true);
            return stories;
        } else {
            ArrayList<StoryTeam> teamStories;
            // A non-parent's first page covers items 1 to _grab, taken from team stories in
            // my-teams mode or filtered portal stories otherwise. Each returned story is flagged
            // as top-25, and a null download yields null.
            if (MyNewsApp.useOnlyMyTeams()) {
                if (_filters.Team == null) {
                    teamStories = StoryTeam.downloadStoryTeam();
                } else {
                    teamStories = StoryTeam.downloadPaged(1, _grab, _filters.TeamId);
                    if (teamStories != null) {
                        for (StoryTeam ts : teamStories) {
                            ts.setCategoryTitle(_filters.Team.getName());
                        }
                    }
                }
                if (teamStories != null) {
                    for (Story s : teamStories)
                        s.setInTop25(true);
                    return new ArrayList<>(teamStories);
                }
            } else {
                ArrayList<StoryPortal> portalStories = StoryPortal.downloadPaged(1, _grab, _filters.TeamId, _filters.SportId, _filters.Gender, _filters.FilterType_2);
                if (portalStories != null) {
                    for (Story s : portalStories)
                        s.setInTop25(true);
                    return new ArrayList<>(portalStories);
                }
            }
            return null;
        }
    }

    @Override
    public void setupBlockFactory(BlockFactory blockFactory) {
        // Parents alternate the no-ad overview configs, while filtered lists alternate the three
        // story configs; the ad interval is set in both cases.
        if (isParent())
            blockFactory.setupAlternatingBlockPattern(_allBlockConfigs);
        else
            blockFactory.setupAlternatingBlockPattern(_blockConfigs);
        blockFactory.setAdInterval(AdSettings.getItemsPerAdInCategoryList());
    }

    @Override
    public ArrayList<Story> getAllStories() {

        // Recent stories come first. They are followed either by the loaded pages or, for a parent
        // that has per-category arrays, by every story in those arrays in order, and clean runs on
        // the combined list before it is returned.
        ArrayList<Story> duel = new ArrayList<>();
        if (_recentStories != null)
            duel.addAll(_recentStories);

        if (!isParent() || _categoryStories == null || _categoryStories.size() <= 0) {
            duel.addAll(_stories);
            clean(duel);
            return duel;
        }

        for (Story[] tmp: _categoryStories)
            for (int i = 0; i < tmp.length; i++)
                duel.add(tmp[i]);
        clean(duel);
        return duel;
    }

    @Override
    protected void refreshTimerRun() {
        // The download runs on a background executor, and its result is handled on the main
        // looper, where _stories and the listener are used.
        Executors.newSingleThreadExecutor().execute(() -> {
            Collection<Story> temp = null;

            // No download happens without a listener. If the listener is still unset when the
            // posted task runs, it returns without rescheduling the timer.
            if (_onRefreshListener != null) {
                Utils.log_d(TAG, "Refreshing " + getLinkItemId(), false);
                temp = downloadTop25();
            }

            final Collection<Story> tmp = temp;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (_onRefreshListener == null) return;

                ArrayList<Story> newStories = new ArrayList<>();
                ArrayList<Story> finishedStories = new ArrayList<>();
                ArrayList<Story> updatedStories = new ArrayList<>();
                // Downloaded stories are matched to the current top 25 by id only.
                Collection<Story> top25 = super.getTop25();

                if (tmp != null && tmp.size() > 0) {
                    // Look for updates (story exists in top25 but summary, body or title could change)
                    for (Story s : tmp) {
                        Story s2 = null;
                        for (Story story : top25) {
                            if (story.getId().equals(s.getId())) {
                                s2 = story;
                                break;
                            }
                        }
                        // If exists go ahead and update it
                        if (s2 != null) {
                            // A match counts as updated when its summary, plain-text body or title
                            // differs. The existing object is updated in place, and the downloaded
                            // copy is reported.
                            if (!s2.getSummary().equals(s.getSummary()) ||
                                !s2.getBodyNoHtml().equals(s.getBodyNoHtml()) ||
                                !s2.getTitle().equals(s.getTitle())) {
                                updatedStories.add(s);
                                s2.update(s.getSummary(), s.getUnprotectedBody(true), s.getBodyNoHtml(), s.getTitle());
                            }
                        } else {
                            // Look for recently created stories
                            Story created = null;
                            // A story that is absent from the top 25 but present in the shared
                            // recent list is skipped, so it is neither added nor reported.
                            for (Story story : _recentStories)
                                if (story.getId().equals(s.getId())) {
                                    created = story;
                                    break;
                                }
                            // If not recently created then add
                            if (created == null) {
                                newStories.add(s);
                            }
                        }
                    }
                    // Inserting at index 0 from the last new story backwards keeps their download
                    // order at the head: new [X, Y] yields [X, Y, ...old].
                    for (int i = newStories.size() - 1; i >= 0; i--)
                        _stories.add(0, newStories.get(i));
                    // The listener is called only when at least one of the three lists is
                    // non-empty.
                    if (newStories.size() > 0 || finishedStories.size() > 0 || updatedStories.size() > 0)
                        _onRefreshListener.onRefresh(this, newStories, finishedStories, updatedStories);
                } else
                    Utils.log_d(TAG, "Refreshing " + getLinkItemId() + " | no stories downloaded", false);
                // The timer is rescheduled after each handled refresh, including when nothing was
                // downloaded.
                scheduleRefreshTimer();
            });
        });
    }

    public static void addRecentStory(StoryPortal story) { _recentStories.add(story); }

    @Override
    public List<Story> getTop5() {
        return null;
    }
}

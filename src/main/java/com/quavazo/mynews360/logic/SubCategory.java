/*
 * Abstract base for one story list. It keeps the downloaded stories in `_stories`, a download
 * offset, and a flag saying whether more pages may exist; subclasses supply the downloading,
 * titles and block layout. `getAllStories` builds a de-duplicated copy for the story reader, and
 * `openStory` hands that copy to the app before launching the reader. The refresh timer is
 * one-shot: `startRefreshTimer` stores the listener and schedules `refreshTimerRun` once.
 * Subclasses must call `scheduleRefreshTimer` again to keep refreshing, and pausing blocks any
 * scheduling until resume.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.StoryActivity;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.BlockFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SubCategory {

    private static final String TAG = ":SubCategory:";

    /**
     * Flat list in display order; subclasses append pages here and may insert at the front.
     */
    protected ArrayList<Story> _stories = new ArrayList<Story>();
    protected boolean _canDownloadMore = true;
    /**
     * `_storiesDLIndex` is the paging offset read by subclass downloads, `_grab` defaults to 26
     * unless a subclass overrides it, and `_storiesIndex` counts how many stories
     * `fillStoriesNext` has already handed out.
     */
    protected int _storiesDLIndex, _grab = 26, _storiesIndex;
    /**
     * Grouped story arrays that `getAllStories` flattens in place of `_stories` when the list is a
     * parent.
     */
    protected Collection<Story[]> _categoryStories;
    private int _type = -1;
    /**
     * Titles already logged, so `track` reports each title at most once per instance.
     */
    private ArrayList<String> _tracked = new ArrayList<String>();
    protected boolean _hasChildren;
    protected GTracker _trackerForReader;

    protected boolean _enableRefresh;
    protected Timer _refreshTimer;
    protected boolean _refreshTimerPaused;

    protected OnRefreshListener _onRefreshListener;
    protected OnUpdateRequestListener _onUpdateRequestListener;

    protected SubCategory(int type, boolean enableRefresh, GTracker trackerForReader) {
        _type = type;
        _enableRefresh = enableRefresh;
        _trackerForReader = trackerForReader;
    }

    public void setOnUpdateRequestListener(OnUpdateRequestListener onUpdateRequestListener) {
        _onUpdateRequestListener = onUpdateRequestListener;
    }

    public interface OnUpdateRequestListener {
        void onUpdateRequest();
    }

    public boolean hasStories() { return _stories.size() != 0; }

    public boolean hasChildren() { return _hasChildren; }

    public void setHasChildren(boolean hasChildren) { _hasChildren = hasChildren; }

    public int numStories() { return _stories.size(); }

    public int getGrabAmount() { return _grab; }

    abstract public String getTitle();

    abstract public Long getLinkItemId();

    abstract public String getEmptyMessage(Activity a);

    protected void clean(ArrayList<Story> stories) {
        // Walks backwards, dropping nulls and later duplicates by id
        ArrayList<String> ids = new ArrayList<String>();
        // Walks from the end, so the last occurrence of an id is kept; for ids [A,B,A] index 2
        // keeps A, index 1 keeps B and index 0 drops A, giving [B,A].
        for (int i = stories.size() - 1; i >= 0; i--) {
            if (stories.get(i) == null || ids.contains(stories.get(i).getId())) {
                stories.remove(i);
            } else {
                ids.add(stories.get(i).getId());
            }
        }
    }

    /**
     * Returns a new list, so callers may change it without touching `_stories`, though the Story
     * objects are shared.
     */
    public ArrayList<Story> getAllStories() {
        ArrayList<Story> stories = new ArrayList<Story>();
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

    public boolean canDownloadMore() {
        return _canDownloadMore;
    }

    /**
     * Does not touch the refresh timer or the tracked titles.
     */
    public void reset() {
        resetStoryIndices();
        _canDownloadMore = true;
        _storiesDLIndex = 0;
        if (_stories != null) {
            _stories.clear();
        }
        if (_categoryStories != null) {
            _categoryStories.clear();
        }
    }

    public void resetStoryIndices() {
        _storiesIndex = 0;
    }

    abstract public boolean isCategoryOverview();

    public void fillStoriesNext(Collection<Story> stories) {
        // `Math.min` keeps the start within range if the index is larger than the list; with index
        // 26 and 40 stories, 14 are added and the index becomes 40.
        for (int i = Math.min(_storiesIndex, _stories.size()); i < _stories.size(); i++) {
            stories.add(_stories.get(i));
        }
        _storiesIndex = _stories.size();
    }

    /**
     * Relies on the top-25 flag that the subclass download sets.
     */
    protected Collection<Story> getTop25() {
        Collection<Story> stories = new ArrayList <Story>();
        for (Story story : _stories) {
            if (story.getInTop25())  stories.add(story);
        }
        return stories;
    }

    abstract public Collection<Story> downloadTop25();

    abstract public Boolean downloadStories();

    abstract public List<Story> getTop5();

    abstract public boolean isParent();

    abstract public void setupBlockFactory(BlockFactory bf);

    public String getNewButtonText() {
        return "\u2191 New Stories Available \u2191";
    }

    public void onItemClick(Activity a, BlockData item, boolean useTop5) {

        // Blocks without a story, such as ad blocks, do nothing on click.
        if (item.Story == null) return;
        openStory(a, item.Story.getId(), useTop5);
    }

    public void openStory(Activity a, String storyId, boolean useTop5) {
        Bundle b = new Bundle();
        b.putString("com.quavazo.mynews360.StoryId", String.valueOf(storyId));

        _trackerForReader.addTo(b);

        // The reader list is set before launching so the reader can page through the same stories.
        MyNewsApp.setCurrentStoryReaderList(
                useTop5 ? getTop5() : this.getAllStories()
        );

        ActivityLauncher.launchWithBackstack(a, StoryActivity.class, b);
    }

    public void track() {
        if (_tracked.contains(getTitle())) return;
        _tracked.add(getTitle());
        FirebaseCrashlytics.getInstance().log("subcategory: " + getTitle());
        tracki();
    }

    abstract protected void tracki();

    public boolean divideViews() {
        return true;
    }

    public interface OnRefreshListener {
        void onRefresh(final SubCategory s, final Collection<Story> insertStories,
                       final Collection<Story> addStories, final Collection<Story> updateStories);
    }

    /**
     * Parent lists never start refreshing.
     */
    public void startRefreshTimer(OnRefreshListener onRefreshListener) {
        if (isParent()) return;

        Utils.log_d(TAG, "Refresh timer started " + getLinkItemId(), false);

        _onRefreshListener = onRefreshListener;
        scheduleRefreshTimer();
    }

    public void pauseRefreshTimer() {
        // The flag is set first so that `scheduleRefreshTimer` refuses to run until
        // `resumeRefreshTimer` clears it.
        _refreshTimerPaused = true;
        if (_refreshTimer != null) {
            _refreshTimer.cancel();

            Utils.log_d(TAG, "Refresh timer paused " + getLinkItemId(), false);
        }
        _refreshTimer = null;
    }

    public void resumeRefreshTimer() {
        _refreshTimerPaused = false;
        if (scheduleRefreshTimer()) {
            Utils.log_d(TAG, "Refresh timer resumed " + getLinkItemId(), false);
        }
    }

    /**
     * No-op by default; because the timer fires only once, an override must reschedule if it wants
     * repeated refreshes.
     */
    protected void refreshTimerRun() {}

    protected boolean scheduleRefreshTimer() {
        // Returns false without scheduling when refresh is disabled or paused, which lets callers
        // tell whether a timer is pending.
        if (!_enableRefresh || _refreshTimerPaused) return false;

        if (_refreshTimer != null) {
            // Cancelling any previous timer keeps at most one pending refresh; a cancelled Timer
            // cannot be reused, so a new one is created.
            _refreshTimer.cancel();
        }

        Utils.log_d(TAG, "Refreshing " + getLinkItemId() + " in " + PortalSettings.getCategoryListRefreshIntervalMills() + " milliseconds", false);

        _refreshTimer = new Timer();
        _refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not the UI thread.
                refreshTimerRun();
            }
        }, PortalSettings.getCategoryListRefreshIntervalMills());

        return true;
    }
}

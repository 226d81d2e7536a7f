/*
 * Presents event coverage as a single, unpaged list. It fetches portal events from five days
 * before now to five days after, wraps each as a story, sorts them and lays them out as
 * alternating Event blocks without ads. Tapping an event opens its coverage page in a web view.
 * The top-five and top-25 hooks return null, so only downloadStories fills the list.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.Bundle;

import com.quavazo.mynews360.EventCoverageActivity;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.MyNewsStoryEvent;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.BlockFactory;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.Event;
import com.quavazo.mynews360.mtsapi.PortalEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SubCategoryCoverage extends SubCategory {
    private static final String TAG = ":SubCatCoverage:";

    public SubCategoryCoverage() {
        super(0, false, GTracker.for360(Tracking.Name360.COVERAGE));
    }

    @Override
    protected void tracki() {

    }

    /**
     * @return {@link MyNewsStoryEvent}. null if failed
     */
    public Collection<Story> getEventsCoverageList() {
        // Use a date range of five days back through five days forward

        Calendar start = Calendar.getInstance();
        // Both ends come from Calendar.getInstance(), so the window keeps the current time of day:
        // called at noon, it runs from noon five days ago to noon five days ahead.
        start.add(Calendar.DATE, -5);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 5);

        ArrayList<PortalEvent> events = PortalEvent.getEventsCoverageList(start, end);
        // A null event list from the request is passed on as null, while an empty one becomes an
        // empty collection.
        if (events != null) {
            ArrayList<Story> stories = new ArrayList<>(MyNewsStoryEvent.Companion.from(events));
            return stories;
        } else {
            return null;
        }
    }

    @Override
    public List<Story> getTop5() { return null; }

    @Override
    public Collection<Story> downloadTop25() { return null; }

    @Override
    public Boolean downloadStories() {
        // This is a one-shot download. The first call clears the flag and returns false to say no
        // page follows, and every later call returns null.
        if (!_canDownloadMore)
            return null;

        Collection<Story> stories = getEventsCoverageList();
        if (stories != null && stories.size() > 0) {
            _stories.addAll(stories);
            // The whole accumulated list is sorted by Story's natural order, not just the new
            // events.
            Collections.sort(_stories);
        }
        _canDownloadMore = false;
        return false;
    }

    @Override
    public boolean isParent() {
    return false;
}

    @Override
    public boolean isCategoryOverview() {
        return false;
    }

    @Override
    public boolean divideViews() {
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public Long getLinkItemId() {
        return 0L;
    }

    @Override
    public String getEmptyMessage(Activity activity) {
        return activity.getResources().getString(R.string.no_scores_permission);
    }

    @Override
    public void onItemClick(final Activity activity, final BlockData blockData, boolean isTop5) {
        // Taps on anything other than an event story do nothing.
        if (!(blockData.Story instanceof MyNewsStoryEvent)) return;

        Bundle bundle = new Bundle();
        Api api = new ApiMts("schedule/update/", 0, true);
        api.addParam("entryId", blockData.Story.getId());
        api.addParam("device", Device.getDeviceId());
        // The iFrame parameter is appended as raw text after the URL that ApiMts builds from the
        // path, entry id and device id.
        String url = api.buildFullUrl() + "&iFrame=true";

        bundle.putString("com.quavazo.mynews360.WebViewUrl", url);
        ActivityLauncher.launchWithBackstack(activity, EventCoverageActivity.class, bundle);
    }

    @Override
    public void setupBlockFactory(BlockFactory blockFactory) {
        BlockFactory.Settings.Default();
        blockFactory.setupAlternatingBlockPattern( BlockFactory.Settings.NoAds(),
                Event.class);
    }
}

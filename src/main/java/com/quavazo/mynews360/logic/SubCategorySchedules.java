/*
 * Lists scheduled events for a sport as stories, reusing the sport filter and paging state
 * inherited from SubCategoryScores. In my-teams mode, the user's team schedules arrive as a single
 * unpaged list. Otherwise, portal schedules are fetched in pages of _grab, filtered by sport and
 * gender. Refreshes re-fetch everything paged in so far, and tapping an event opens its details
 * screen.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.Bundle;

import com.quavazo.mynews360.EventDetailsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.MyNewsStoryEvent;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.mtsapi.PortalEvent;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.TeamLevel;

import java.util.ArrayList;
import java.util.Collection;

public class SubCategorySchedules extends SubCategoryScores {
    private static final String TAG = ":SubCatSched:";

    public SubCategorySchedules(Sport sport) {
        super(sport, GTracker.for360(Tracking.Name360.SCHEDULES));

    }

    @Override
    protected void tracki() {
    }

    @Override
    public Collection<Story> downloadTop25() {
        PortalEvent.FilteredResults filteredResults = downloadTop25I();
        // Null covers both a failed request and an empty first page.
        if (filteredResults == null || filteredResults.Results == null || filteredResults.Results.size() == 0)
            return null;
        ArrayList<Story> stories = new ArrayList<>(MyNewsStoryEvent.Companion.from(filteredResults.Results));
        return stories;
    }

    private PortalEvent.FilteredResults downloadTop25I() {
        PortalEvent.FilteredResults filteredResults;
        if (MyNewsApp.useOnlyMyTeams()) {
            // The team list is wrapped with UnfilteredSize 1 so that the callers' zero-size checks
            // do not treat it as empty; its real count is never used.
            filteredResults = new PortalEvent.FilteredResults();
            filteredResults.Results = PortalEvent.getMyTeamSchedules();
            filteredResults.UnfilteredSize = 1;
        } else
            filteredResults = PortalEvent.getPortalSchedules(1, _grab, _filter.getSportId(), _filter.getGenderInt());
        return filteredResults;
    }

    @Override
    public Boolean downloadStories() {
        if (!_canDownloadMore)
            return null;

        if (_storiesDLIndex < 1)
            _storiesDLIndex = 1;
        PortalEvent.FilteredResults filteredResults;
        // From the second page on, the range is index to index+_grab-1, for example 26 to 50 with
        // _grab 25.
        if (_storiesDLIndex == 1)
            filteredResults = downloadTop25I();
        else
            filteredResults = PortalEvent.getPortalSchedules(_storiesDLIndex, _storiesDLIndex + _grab - 1, _filter.getSportId(), _filter.getGenderInt());

        ArrayList<MyNewsStoryEvent> stories = null;

        // An unfiltered size of zero or a null result list returns null and leaves paging open.
        if (filteredResults == null || filteredResults.UnfilteredSize == 0 || filteredResults.Results == null )
            return null;

        // An empty result list adds nothing but still reaches the paging decision below.
        if (filteredResults.Results.size() > 0)
            stories = new ArrayList<>(MyNewsStoryEvent.Companion.from(filteredResults.Results));

        if (stories != null && stories.size() > 0)
            _stories.addAll(stories);

        // No paging for Team Schedules
        if (MyNewsApp.useOnlyMyTeams() || filteredResults.UnfilteredSize < _grab) {
            // The server's unfiltered count, not the number of events returned, decides whether
            // another page is requested. When more remain, the index advances by one page.
            _canDownloadMore = false;
            return false;
        } else {
            _storiesDLIndex += _grab;
            return true;
        }
    }

    @Override
    protected Collection<Story> refreshUpdate() {

        // A refresh requests items 1 to _storiesDLIndex-1, which is everything paged in so far:
        // for example, 1 to 50 after two full pages of 25.
        PortalEvent.FilteredResults filteredResults;
        if (MyNewsApp.useOnlyMyTeams()) {
            filteredResults = new PortalEvent.FilteredResults();
            filteredResults.Results = PortalEvent.getMyTeamSchedules();
            filteredResults.UnfilteredSize = 1;
        } else
            filteredResults = PortalEvent.getPortalSchedules(1, _storiesDLIndex - 1, _filter.getSportId(), _filter.getGenderInt());

        if (filteredResults == null || filteredResults.UnfilteredSize == 0 || filteredResults.Results == null || filteredResults.Results.size() == 0)
            return null;

        ArrayList<Story> stories = new ArrayList<>(MyNewsStoryEvent.Companion.from(filteredResults.Results));
        return stories;
    }

    @Override
    public String getNewButtonText() { return "\u2191 New Schedules Available \u2191"; }

    @Override
    public void onItemClick(Activity activity, BlockData blockData, boolean isTop5) {
        // Real-time taps go to the inherited handler before any check of the story type.
        if (blockData.IsRealTimeClick) {
            handleRealTimeClick(activity);
            return;
        }

        if (!(blockData.Story instanceof MyNewsStoryEvent)) return;
        PortalEvent event = ((MyNewsStoryEvent) blockData.Story).getEvent();

        // The sport lookup may find nothing. In that case no sportId is put in the bundle, while
        // the gender, type and level always are.
        Sport sport = Sport.getSportById(event.getSportId(), event.getGender());

        Bundle bundle = new Bundle();
        bundle.putLong("eventId", event.getId());
        bundle.putBoolean("translate", false);
        if (sport != null)
            bundle.putLong("sportId", sport.getSportId());
        bundle.putInt("genderFilter", event.getGender().getIntValue());
        bundle.putInt("type", 2);
        bundle.putString("level", TeamLevel.getDisplayNameById(event.getLevel()));
        // launch the event details activity, w/ the required bundle of arguments
        ActivityLauncher.launchWithBackstack(activity, EventDetailsActivity.class, bundle);
    }

    @Override
    public String getEmptyMessage(Activity activity) {
        return activity.getResources().getString(R.string.NoSchedulesToDisplay);
    }
}

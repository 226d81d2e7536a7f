/*
 * Pages sports event scores into the inherited story list and keeps that list current.
 * downloadStories fetches _grab events per page: the first page comes from downloadTop25I, which
 * switches to the user's own team scores when only-my-teams is on, and later pages request the
 * range starting at _storiesDLIndex. refreshTimerRun re-fetches everything loaded so far on a pool
 * thread, merges the result by story id on the main thread and then reschedules itself. Clicks
 * open event details, or for the real-time block walk the user through sign-in, team linking and
 * notification opt-in.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quavazo.mynews360.EventDetailsActivity;
import com.quavazo.mynews360.FindTeamsActivity;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.TakeoverActivity;
import com.quavazo.mynews360.api.MyNewsStoryEvent;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.BlockFactory;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.Event;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.EventRealTime;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.mynews360.mtsapi.PortalEvent;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.TeamLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SubCategoryScores extends SubCategory {
	private static final String TAG = ":SubCatScores:";
	protected Sport _filter;

	protected SubCategoryScores(Sport filter, GTracker gTracker) {
		super(0, true, gTracker);
		// Page size for every portal request, so each page covers 25 positions.
		_grab = 25;
		// A null filter falls back to the default sport, so later _filter.getSportId() and
		// getGenderInt() calls have an object to work on.
		_filter = filter == null ? Sport.getDefault() : filter;
	}

	public SubCategoryScores(Sport filter) {
		this(filter, GTracker.for360(Tracking.Name360.SCORES));
	}

	@Override
	public Long getLinkItemId() {
		return 0l;
	}

	/**
	 * The my-teams branch is not paged, and UnfilteredSize is set to 1 so callers that treat
	 * UnfilteredSize == 0 as failure keep the result.
	 */
	private PortalEvent.FilteredResults downloadTop25I(){
		PortalEvent.FilteredResults fr = null;
		if(MyNewsApp.useOnlyMyTeams()){
			fr = new PortalEvent.FilteredResults();
			fr.Results = PortalEvent.getMyTeamScores();
			fr.UnfilteredSize = 1;
		} else {
			// Asks for positions 1 to _grab, e.g. 1..25, for the filter's sport and gender.
			fr = PortalEvent.getPortalScores(1, _grab, _filter.getSportId(), _filter.getGenderInt());
		}
		return fr;
	}

	@Override
	public Collection<Story> downloadTop25() {
		PortalEvent.FilteredResults fr = downloadTop25I();
		// Null, missing or empty results all give null rather than an empty collection.
		if(fr == null || fr.Results == null || fr.Results.size() == 0)
			return null;
		return new ArrayList<>(MyNewsStoryEvent.Companion.from(fr.Results));
	}

	@Override
	protected void tracki() {
		//leave blank for tracking
	}

	@Override
	protected void refreshTimerRun(){
		// The fetch runs on the thread pool, while the merge into _stories and the listener call
		// run in onPostExecute on the main thread.
		new AsyncTask<Void, Void, Collection<Story>>(){
			@Override
			protected Collection<Story> doInBackground(Void... p) {
				// With no listener there is nobody to tell, so the network call is skipped;
				// onPostExecute then also returns early and does not reschedule, which stops the
				// refresh loop.
				if(_onRefreshListener==null)
					return null;

				Utils.log_d(TAG, "Refreshing " + getLinkItemId(), false);
				return refreshUpdate();
			}

			@Override
			protected void onPostExecute(final Collection<Story> result) {
				if (_onRefreshListener == null) {
					return;
				}

				ArrayList<Story> added = new ArrayList<Story>();
				ArrayList<Story> removed = new ArrayList<Story>();
				ArrayList<Story> updated = new ArrayList<Story>();

				if(result == null || result.size() <= 0) {	// Category didn't refresh correctly
					Utils.log_d(TAG, "Refreshing " + getLinkItemId() + " | no stories downloaded", false);
					// Rescheduling even when nothing came back keeps the periodic refresh going.
					SubCategoryScores.super.scheduleRefreshTimer();			// setup the next refresh
					return;
				}

				// A story whose id is already loaded has its event updated in place, so objects
				// already shown get the new score; any other story counts as added. Stories no
				// longer returned stay in _stories.
				for (Story s : result) {
					boolean foundUpdate = false;
					for (Story os : _stories) {		// look for updates
						if (s.getId().equals(os.getId())) {
							(((MyNewsStoryEvent) os)).getEvent().update((((MyNewsStoryEvent) s)).getEvent());
							updated.add(s);
							foundUpdate = true;
							break;
						}
					}

					if (foundUpdate == false) {
						added.add(s);
					}
				}

				// Inserting at index 0 in reverse keeps server order at the top: added A,B,C puts
				// C first, then B before it, then A, giving A,B,C ahead of the old stories.
				for (int i = added.size() - 1; i >= 0; i--) {
					_stories.add(0, added.get(i));
				}

				// The listener fires only when something changed, and it receives the whole merged
				// _stories list.
				if (added.size() > 0 || removed.size() > 0 || updated.size() > 0) {
					_onRefreshListener.onRefresh(SubCategoryScores.this, added, removed, _stories);
				}

				SubCategoryScores.super.scheduleRefreshTimer();			// setup the next refresh
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public Boolean downloadStories() {
		ArrayList<Story> stories = null;
		PortalEvent.FilteredResults fr = null;

		if (_canDownloadMore == false) {
			return null;
		}

		// Download positions are 1-based, so any index below 1 starts at the first page.
		if(_storiesDLIndex < 1) {
			_storiesDLIndex = 1;
		}

		if(_storiesDLIndex == 1) {
			fr = downloadTop25I();
		} else {
			// With _storiesDLIndex 26 and _grab 25 this asks for positions 26..50.
			fr = PortalEvent.getPortalScores(_storiesDLIndex, _storiesDLIndex + _grab - 1, _filter.getSportId(), _filter.getGenderInt());
		}

		// On failure the index is not advanced, so the next call asks for the same page again.
		if (fr == null || fr.UnfilteredSize == 0 || fr.Results == null) {
			return null;
		}

		if (fr.Results.size() > 0) {
			stories = new ArrayList<Story>(MyNewsStoryEvent.Companion.from(fr.Results));
		}

		if (stories != null &&
			stories.size() > 0) {
			_stories.addAll(stories);
		}

		// The index moves on by a full page even when Results was empty but UnfilteredSize was not
		// zero.
		_storiesDLIndex += _grab;

		// The my-teams list is a single page, and a page reporting fewer than _grab rows is the
		// last one: 18 < 25 stops paging.
		if (MyNewsApp.useOnlyMyTeams() || fr.UnfilteredSize < _grab) {
			_canDownloadMore = false;
			return false;
		}

		return true;
	}

	/**
	 * Covers every position loaded so far: after two pages _storiesDLIndex is 51, so this asks for
	 * 1..50.
	 */
	protected Collection<Story> refreshUpdate() {
		PortalEvent.FilteredResults fr = null;
		if(MyNewsApp.useOnlyMyTeams()){
			fr = new PortalEvent.FilteredResults();
			fr.Results = PortalEvent.getMyTeamScores();
			fr.UnfilteredSize = 1;
		} else {
			fr = PortalEvent.getPortalScores(1, _storiesDLIndex - 1, _filter.getSportId(), _filter.getGenderInt());
		}
		if(fr == null || fr.UnfilteredSize == 0 || fr.Results == null || fr.Results.size() == 0)
			return null;
		return new ArrayList<>(MyNewsStoryEvent.Companion.from(fr.Results));
	}

	@Override
	public String getEmptyMessage(Activity activity) {
		return activity.getResources().getString(R.string.NoScoresToDisplay);
	}

	/**
	 * Checks run in order: sign-in, then linked teams, then notification consent. Both consent
	 * branches end in an update request, and the unconsented branch first shows the enable note,
	 * which needs the activity to be a MyNewsActivity.
	 */
	protected void handleRealTimeClick(Activity activity) {
		if(!User.isSignedIn())
			Utils.promptToSignIn(activity, view -> _onUpdateRequestListener.onUpdateRequest());
		else {
			if(!User.hasTeamLinks())
				ActivityLauncher.launchWithBackstack(activity, FindTeamsActivity.class,  null);
			else {
				if(!Fcm.userOkayed()){
					TakeoverActivity.enableNote((MyNewsActivity) activity);
					_onUpdateRequestListener.onUpdateRequest();
				} else {
					_onUpdateRequestListener.onUpdateRequest();
				}
			}
		}
	}

	@Override
	public void onItemClick(Activity activity, BlockData data, boolean top5) {
		// Real-time block clicks are handled before any story checks.
		if(data.IsRealTimeClick) {
			handleRealTimeClick(activity);
			return;
		}

		if(!(data.Story instanceof MyNewsStoryEvent))
			return;

		MyNewsStoryEvent storyEvent = (MyNewsStoryEvent) data.Story;
		PortalEvent e = storyEvent.getEvent();
		// If no sport matches, sportId is left out of the bundle while the gender filter is still
		// sent.
		Sport s = Sport.getSportById(e.getSportId(), e.getGender());
		Bundle bundle = new Bundle();
		bundle.putLong("eventId", e.getId());
		bundle.putBoolean("translate", false);

		if(s != null)
			bundle.putLong("sportId", s.getSportId());

		bundle.putInt("genderFilter", e.getGender().getIntValue());
		bundle.putInt("type", 1);
		bundle.putString("level", TeamLevel.getDisplayNameById(e.getLevel()));

		ActivityLauncher.launchWithBackstack(activity, EventDetailsActivity.class, bundle);
	}

	@Override
	public void setupBlockFactory(BlockFactory blockFactory) {
		// Event blocks fill the list, EventRealTime blocks fill the ad slots, and the ad interval
		// is fixed at 6.
		blockFactory.setupAlternatingBlockPattern(BlockFactory.Settings.Default(),
			Event.class);
		blockFactory.setupAlternatingAdBlockPattern(EventRealTime.class);

		blockFactory.setAdInterval(6);
	}

	@Override
	public boolean divideViews() {
		return false;
	}

	@Override
	public boolean isCategoryOverview() { return false; }

	@Override
	public boolean isParent() { return false; }

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public List<Story> getTop5() {
		return null;
	}

	@Override
	public String getNewButtonText() {
		return "\u2191 New Scores Available \u2191";
	}
}

/*
 * Sends Google Analytics screen views and events through up to three trackers held in static
 * fields shared by every caller. initializeAnalytics creates the trackers from the two constant
 * ids and the stored publisher id, marks the class initialized, then replays the requests queued
 * in _preInitTracking. track sends a GTracker to trackScreenView or trackEvent. Screen views go to
 * the S&P tracker for e-edition pages and stories, to the 360 tracker otherwise, and also to the
 * publisher tracker; events go only to the 360 tracker. setPublisherAnalyticsIds has to run before
 * initializeAnalytics, or no publisher tracker is created.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quavazo.mynews360.MyNewsApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Tracking
{
	public static final String TAG = ":Tracking:";
	
	/**
	 * Each tracker stays null until initializeAnalytics creates it; the private send helper skips
	 * a null tracker, so a missing tracker silently drops its hits.
	 */
	private static Tracker _myNewsTrackerSP;
	private static Tracker _360Tracker;
	private static Tracker _publisherTracker;
	/**
	 * Written at most once by setPublisherAnalyticsIds and read only when initializeAnalytics
	 * runs.
	 */
	private static String _publisherAnalyticsId;
	private static boolean _initialized;
	/**
	 * Requests made while _initialized is false, created lazily and replayed in arrival order by
	 * initializeAnalytics.
	 */
	private static List<PreInitGTracker> _preInitTracking;
	
	public static final String OUR_360_ANALYTICS_ID = "UA-00000000-1";
	public static final String OUR_MYNEWS_SP_ANALYTICS_ID = "UA-00000000-2";
	
	/**
	 * toString returns the screen name sent to analytics, so DEFAULT yields null.
	 */
	public enum Name360{
		DEFAULT(null), EXTERN_LINK("External Link"), CATEGORY("CategoryView"), SUBCATEGORY("SubcategoryView"), HOME("Home Screen"), SIGN_UP("SignUpView"), SIGN_IN("SignInView"), SIGN_IN_FACEBOOK("SignInWithFacebook"), EMAIL("EmailView"), EVENT_DETAILS("EventDetailsView"), SCORES("ScoresView"),
		SCHEDULES("ScheduleView"), FIND_TEAMS("findTeamsView"), NEWS("NewsView"), SECRET_INFO("secretInfo"), STORY_IMAGE("Story Media View"), PHOTOS("PhotosView"), SEARCH("Search View"), SETTINGS("SettingsView"), STANDINGS("standingsView"), STATS("statsView"), STATS_CATEGORY("statsCategoryView"),
		TEAM_NEWS("teamNewsView"), TEAM_ROSTER("teamRosterView"), TEAM_SCHEDULE("teamScheduleView"), TEAM_STATS("teamStatsView"), TEAM("teamView"), VIDEO("VideoView"), STORY("Story"), STORY_READER("StoryReader"), MEDIA_SHARE("Shared Media"), STORY_SHARE("Shared Story"),
		STORY_TEXT_SPEECH("Story Audio"), STORY_EXTERN_LINK("Story External Link"), FORCAST("forcastView"), ALERT("alertView"), OFFERS("OffersView"), OFFER_DETAILS("OfferDetailsView"), REDEMPTION_HISTORY("RedemptionHistoryView"), REDEEM_OFFER("RedeemOfferView"),
		OFFER_ADDRESSES("OfferAddressesView"), REDEEMED_OFFER("RedeemedOfferView"), TIPS("TipsDialog"), COVERAGE("CoverageView"), MY_TEAMS("MyTeamsView"), WEATHER_ALERTS("WeatherAlerts"), WEATHER_ALERT_DETAILS("WeathterAlertDetails"), GEO_EVENT("GeoEvent"), GALLERY("galleryView"), SPORTS_SELECT("SportsSelectView"), LIST_HEADER_CHILD_SELECT("ListHeaderChildSelect"), PUZZLES("Puzzles");
		
		private String _trackingName;
		Name360(String trackingName){ _trackingName = trackingName; };
		
		/**
		 * The int form is the ordinal, so inserting or reordering constants changes what any
		 * stored int maps back to.
		 */
		public int toInt()
		{ return this.ordinal(); }

		@Override
		public String toString()
		{ return _trackingName; }
		
		/**
		 * An out-of-range value falls back to DEFAULT instead of throwing, e.g. fromInt(-1)
		 * returns DEFAULT.
		 */
		public static Name360 fromInt(int value)
		{ return (value < 0 || value >= values().length) ? DEFAULT : values()[value]; }
	}
	
	public enum NameMyNews{
		DEFAULT(null), EEdition("PagesView"), EEDITION_PAGE("Tearsheet"), STORY_READER("Story Reader"), STORIES("Stories View"), STORIES_SECTION("Stories Section View"), STORY("Story"), STORY_IMAGE("Story Media View"), MEDIA_SHARE("Shared Media"), STORY_SHARE("Shared Story"), STORY_TEXT_SPEECH("Story Audio");

		private String _trackingName;
		NameMyNews(String trackingName){ _trackingName = trackingName; };

		public int toInt()
		{ return this.ordinal(); }

		@Override
		public String toString()
		{ return _trackingName; }

		/**
		 * With 11 constants, fromInt(2) gives EEDITION_PAGE and fromInt(11) gives DEFAULT.
		 */
		public static NameMyNews fromInt(int value)
		{ return (value < 0 || value >= values().length) ? DEFAULT : values()[value]; }
	}
	
	///////////////////////////////////////////////////////////////////// 
	
	private Tracking(){ } //cannot be instantiated
	
	/** Creates the trackers and replays any tracking requested before initialization.
	 * @param context The application context*/
	public static void initializeAnalytics(Context context)
	{
		NameMyNews.fromInt(2);
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        
        // Set up a custom tracker
		if ((App360.isEnabled() || AppMts.isEnabled()) && !Utils.isNEW(OUR_360_ANALYTICS_ID))
		{
			_360Tracker = analytics.newTracker(OUR_360_ANALYTICS_ID);
		}
		
        if(App360.isEnabled() && !Utils.isNEW(OUR_MYNEWS_SP_ANALYTICS_ID))
        {
            _myNewsTrackerSP = analytics.newTracker(OUR_MYNEWS_SP_ANALYTICS_ID);
        }
        
        // Uses whatever id setPublisherAnalyticsIds stored before this call; a later call has no
        // effect here.
        if(!Utils.isNEW(_publisherAnalyticsId))
		{
			_publisherTracker = analytics.newTracker(_publisherAnalyticsId);
		}
        
        Utils.log_i(TAG, "Analytics enabled-\n360: " + (_360Tracker != null) + "\nPublisher: " + (_publisherTracker != null) + "\nMyNews S&P: " + (_myNewsTrackerSP != null) + "\n", false);
        
        // Set before the replay so that replayed requests are sent rather than queued again.
        _initialized = true;
        
        if(_preInitTracking != null)
        {
        	for(PreInitGTracker preInit : _preInitTracking)
        		preInit.track();
        }
	}
	
	public static void setPublisherAnalyticsIds(String id)
	{ if(_publisherAnalyticsId == null) _publisherAnalyticsId = id; }
	
	public static String getPublisherAnalyticsId()
	{ return _publisherAnalyticsId; }
	
	public static void trackScreenView(GTracker gTracker)
	{
		if (gTracker == null) throw new IllegalArgumentException("You must specify a GTracker!");
		trackScreenView(gTracker, gTracker.getDims());
	}
	
	public static void trackScreenView(GTracker gTracker, Collection<String> dims)
	{
		// An empty or null collection sends a builder with no custom dimensions.
		if(dims == null || dims.size() == 0) trackScreenView(gTracker, new HitBuilders.ScreenViewBuilder());
		else
		{
			HitBuilders.ScreenViewBuilder screenBuilder = new HitBuilders.ScreenViewBuilder();
            int d = 0;
            // Dimensions are numbered by iteration order starting at index 0, so for the list [a,
            // b], a goes to dimension 0 and b to dimension 1.
            for(String dimText : dims)
				screenBuilder.setCustomDimension(d++, dimText);
			trackScreenView(gTracker, screenBuilder);
		}
		
	}
	
	public static void trackScreenView(GTracker gTracker, HitBuilders.ScreenViewBuilder hitBuilder)
	{
		if (gTracker == null) throw new IllegalArgumentException("You must specify a GTracker!");
		// A GTracker whose appendage is exactly "NoTracky!" is dropped before validation or
		// queueing.
		if(gTracker.getAppendage() != null && gTracker.getAppendage().equals("NoTracky!")) return;
		if(Utils.isNEW(gTracker.getName())) throw new IllegalArgumentException("You must specify a tracking name!");
		// The request is queued but processing continues; before initialization the trackers are
		// still null, so nothing is sent now and the queued copy is sent on replay.
		if (!_initialized)
		{
			if(_preInitTracking == null) _preInitTracking = new ArrayList<PreInitGTracker>();
			_preInitTracking.add(PreInitGTracker.trackScreen(gTracker, hitBuilder));
		}
		if (hitBuilder == null) hitBuilder = new HitBuilders.ScreenViewBuilder();
		// In DEBUG builds screen views are only logged and never sent.
		if(MyNewsApp.DEBUG) Utils.log_d(TAG, "NTracking Screen: " + gTracker, false);
		else
		{
			if(gTracker.getNameMyNews() == NameMyNews.EEDITION_PAGE || gTracker.getNameMyNews() == NameMyNews.STORY)
			{
				// The user id is attached only for signed-in users, and only on this branch.
				if(_myNewsTrackerSP != null && User.isSignedIn()) _myNewsTrackerSP.set("&uid", User.getMyNewsId());
				trackScreenView(_myNewsTrackerSP, gTracker.getNameWithAppendage(), hitBuilder.build());
				if(_publisherTracker != null && User.isSignedIn()) _publisherTracker.set("&uid", User.getMyNewsId());
			}else trackScreenView(_360Tracker, gTracker.getNameWithAppendage(), hitBuilder.build());
			// The publisher tracker receives every screen view, whichever branch ran above, and
			// its user id is then cleared so later hits do not carry it.
			trackScreenView(_publisherTracker, gTracker.getNameWithAppendage(), hitBuilder.build());
			if(_publisherTracker != null) _publisherTracker.set("&uid", null);
		}
	}
	
	private static void trackScreenView(Tracker googleAnalytics_, String screenName, Map<String, String> hitMap)
	{
		if(googleAnalytics_ == null) return;
		Utils.log_d(TAG, "Tracking Screen: " + screenName + " | " + hitMap, false);
		// The screen name is set just for this send and reset afterwards, so hits sent later
		// through the same tracker do not inherit it.
		googleAnalytics_.setScreenName(screenName);
		googleAnalytics_.send(hitMap);
		googleAnalytics_.setScreenName(null);
	}
	
	/** If GTracker.isForEvent() is true, will call trackEvent(), otherwise it is assumed it is a screen view and
	 *  calls trackScreenView().*/
	public static void track(GTracker gTracker)
	{
		if(gTracker.isForEvent()) trackEvent(gTracker);
		else trackScreenView(gTracker);
	}
	
	private static void trackEvent(GTracker gTracker)
	{		
		if (gTracker == null) throw new IllegalArgumentException("You must specify a GTracker!");
		// Name, category, action and label are all required; any one failing Utils.isNEW throws
		// before anything is queued.
		if(Utils.isNEW(gTracker.getName())) throw new IllegalArgumentException("You must specify a tracking name!");
		if(Utils.isNEW(gTracker.getEventCategory())) throw new IllegalArgumentException("You must specify a trigger category!");
		if(Utils.isNEW(gTracker.getEventAction())) throw new IllegalArgumentException("You must specify a trigger action!");
		if(Utils.isNEW(gTracker.getEventLabel())) throw new IllegalArgumentException("You must specify a trigger label!");
		if (!_initialized)
		{
			if(_preInitTracking == null) _preInitTracking = new ArrayList<PreInitGTracker>();
			_preInitTracking.add(PreInitGTracker.trackEvent(gTracker));
		}
		// Events have no fallback tracker, so without the 360 tracker they are dropped, though
		// they are still queued above when uninitialized.
		if(_360Tracker == null) return;
		if(MyNewsApp.DEBUG) Utils.log_d(TAG, "NTracking Event: " + gTracker, false);
		else
		{	
			Collection<String> dims = gTracker.getDims();
			if(dims == null) dims = new ArrayList<String>();
			
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			eventBuilder.setCategory(gTracker.getEventCategory());
			eventBuilder.setAction(gTracker.getEventAction());
			eventBuilder.setLabel(gTracker.getEventLabel());
			
			// Only interactive events attach the screen name, and it is cleared after sending so
			// it does not leak into later hits.
			if(gTracker.isNonInteractive()) eventBuilder.setNonInteraction(true);
			else
			{
				eventBuilder.setNonInteraction(false);
				_360Tracker.setScreenName(gTracker.getName()); //tell Google Analytics what uiElement triggered this event
			}
				
            // Custom dimensions use the same 0-based, iteration-order numbering as screen views.
            int d = 0;
            for(String dimText : dims)
            	eventBuilder.setCustomDimension(d++, dimText);
            
			Map<String, String> hitMap = eventBuilder.build();
			Utils.log_d(TAG, "Tracking Event: " + gTracker + " | " + hitMap, false);
			_360Tracker.send(hitMap);
			_360Tracker.setScreenName(null);
		}
	}
	
	///////////////////////////////////////////////////////////////////// 
	
	private static class PreInitGTracker
	{
		/**
		 * True for screen views; false means the request replays as an event and HitBuilder is
		 * unused.
		 */
		private boolean ScreenView;
		private HitBuilders.ScreenViewBuilder HitBuilder;
		private GTracker GTracker;
		
		protected static PreInitGTracker trackEvent(GTracker gTracker)
		{
			PreInitGTracker preInit = new PreInitGTracker();
			preInit.GTracker = gTracker;

			return preInit;
		}
		
		protected static PreInitGTracker trackScreen(GTracker gTracker, HitBuilders.ScreenViewBuilder hitBuilder)
		{
			PreInitGTracker preInit = new PreInitGTracker();
			preInit.ScreenView = true;
			preInit.GTracker = gTracker;
			preInit.HitBuilder = hitBuilder;
			return preInit;
		}
		
		protected void track()
		{
			if(ScreenView) Tracking.trackScreenView(GTracker, HitBuilder);
			else Tracking.trackEvent(GTracker);
		}
	}
}

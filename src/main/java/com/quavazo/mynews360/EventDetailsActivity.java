/*
 * Shows one sports event by loading an HTML shell into a WebView, whose scripts fetch and render
 * the event widget. onCreate reads the event, sport, gender, level and type from the intent. When
 * translate is set, TranslateEntryIdTask first turns the entry id into a portal event id in the
 * background, and only then calls createView. Otherwise createView runs at once. MyWebViewClient
 * shows or hides the progress bar and takes over link clicks. Team links load team info in the
 * background and open TeamViewActivity. Map links open in an external viewer. All other links are
 * consumed. onPause cancels any pending team lookup.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.Team;
import com.quavazo.mynews360.mtsapi.TeamLevel;
import com.quavazo.mynews360.mtslogic.FilterGender;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailsActivity extends MyNewsActivity {

	private static final String TAG = "==Event Details==";
	/**
	 * The trailing "?" lets ApiMts append the query parameters added in TranslateEntryIdTask.
	 */
	private static final String EVENT_TRANSLATE_PATH = "portal/event/translate/?";

	/**
	 * -1 means there is no usable event. createView sends the user to the start screen in that
	 * case.
	 */
	private long _EventId = -1;
	private boolean _Translate = false;
	private long _SportId = -1;
	private FilterGender _GenderFilter = FilterGender.BOYS;
	private String _Level = "";
	private int _type = 0;
	private ProgressBar _ProgressBar = null;

    private AsyncTask<Void, Void, Team> _sponsorTask;
    
    @Override
    public void onPause() {
    	if (_sponsorTask != null) {
    		_sponsorTask.cancel(true);
    	}
        super.onPause();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.event_details_activity);
		// Get the passed in parameters from the Intent
		Intent intent = getIntent();
		_EventId = (long) Utils.getExtraNumber(intent.getExtras(), "eventId", -1);
		_Translate = intent.getBooleanExtra("translate", false);
		_SportId = (long) Utils.getExtraNumber(intent.getExtras(), "sportId", -1);
		_GenderFilter = FilterGender.from((int)Utils.getExtraNumber(intent.getExtras(), "genderFilter", 0));
		_type = (int) Utils.getExtraNumber(intent.getExtras(), "type", 0);
		_Level = intent.getStringExtra("level");
		
		_ProgressBar = (ProgressBar) findViewById(R.id.pbProgressBar);
		
		// In translate mode the intent's id is an entry id, and it must be converted before any
		// view is built.
		if (_Translate) {
			TranslateEntryIdTask task = new TranslateEntryIdTask(_EventId);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			createView();
		}
	}
	
	private void createView() {
	// If we didn't get a EventId there isn't anything we can do...
		if (_EventId == -1) {
			// This also covers a failed translation, which sets the id to -1.
			ActivityLauncher.launchMenuActivity(EventDetailsActivity.this, PortalSettings.getStartScreen());
			return;
		}
		
		WebView webview = (WebView) findViewById(R.id.wvWebView);
		// The web URL serves as the page's base URL and as the weburi script parameter. The media
		// URL hosts the scripts.
		String AppWebUrl = AppMts.getUrlFormatted();
		String AppMediaUrl = AppMts.getUrlMediaFormatted();
		Utils.log_d(TAG, AppMts.getUrlMediaFormatted() + "js/widgets/main.js?weburi="+AppWebUrl+"&portalid="+AppMts.getPortalId()+"&mediauri="+ AppMediaUrl, false);
		
		String html = "<!DOCTYPE html>";
		
		html += "<html>";
		
		html += "	<head>";
		html += "		<script type='text/javascript' src='" + AppMediaUrl + "js/jquery.js'></script>";
		html += "		<script type='text/javascript' src='" + AppMediaUrl + "js/widgets/main.js?weburi="+AppWebUrl+"&portalid="+AppMts.getPortalId()+"&mediauri="+ AppMediaUrl +"'></script>";
		html += "		<script type='text/javascript'>";
		// After the widgets load, every anchor except map and team links is disabled. Only those
		// two kinds can then navigate and reach handleUri.
		html += "			_MTS_JQUERY(document).one('widgetsloaded', function ()";
		html += "			{";
		html += "				var anchors = document.getElementsByTagName(\"a\");";
		html += "				for (var i = 0; i < anchors.length; i++)";
		html += "				{";
		html += "					if ($(anchors[i]).attr('href').indexOf('maps.google.com') >= 0 || $(anchors[i]).attr('href').indexOf('/team/') >= 0)";
		html += "						continue;";
		html += "					anchors[i].onclick = function() { return false ; };";
		html += "				}";
		html += "			});";
		html += "           awayTeamNamePosCon";
		html += "		</script>";
		html += "	</head>";
		
		html += "	<body>";	
		html += "		<style type='text/css'>";
		// Hides the widget's tab bar and report button. The 40px spacer below matches the .hlOpen
		// offset.
		html += "			div.topTabsBtnCtr { display: none; }";
		html += "			#reportButton { display: none; }";
		html += "			.hlOpen { top: 40px; }";
		html += "		</style>";
		
		
		html += "		<div style='height:40px'>&nbsp;</div>";
		html += "		<div class='event_content_widget'>";
		// The event id reaches the widget through this hidden input.
		html += "			<input type='hidden' name='id' value='" + _EventId + "' />";
		html += "			<input type='hidden' name='disGMapApi' value='true' />";
		html += "		</div>";
		html += "	</body>";
		
		html += "</html>";
		
		// Set the WebViews objects and properties, then load the actual data
		webview.setWebViewClient(new MyWebViewClient());
		webview.setWebChromeClient(new MyWebChromeClient());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAllowFileAccessFromFileURLs(true);
		webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
		webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");
		webview.requestFocus(View.FOCUS_DOWN);
		// Takes focus on touch down or up so that inputs inside the page can receive it. Returning
		// false lets the WebView still handle the event.
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
		
		// Loading against the web URL makes the page's relative links resolve against that site.
		webview.loadDataWithBaseURL(AppWebUrl, html, "text/html", "UTF-8", null);
	}
	
	// Logs the page's console messages
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Utils.log_d(TAG, cm.message() + " -- From line "
					+ cm.lineNumber() + " of "
					+ cm.sourceId(), false);
			// Returning true marks the message as handled after it is logged.
			return true;
		}
	}
	
	// Shows progress while loading and handles team and map links itself
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			_ProgressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			_ProgressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String uri = request.getUrl().toString();
			return handleUri(uri);
		}

        /**
         * Older platforms call this overload, so it routes to the same handler.
         */
        @SuppressWarnings("deprecation")
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUri(url);
		}

        private boolean handleUri(final String uri) {
            String fixedUri = uri.replace("'", "");
            if (fixedUri.contains("/team/")) {

                // Strip off as many leading characters as AppMts.getUrlFormatted() has, if the uri is longer
                String t = fixedUri.substring(AppMts.getUrlFormatted().length() < fixedUri.length() ? AppMts.getUrlFormatted().length() : 0);
                String[] parts = t.split("/");

                long teamId = -1;
                Sport.getSportById(_SportId, _GenderFilter);

                // Links with fewer than three parts, or with an id that is not a number or is
                // below 1, are consumed without doing anything.
                if (parts.length < 3) {
                    // Something's amiss, skip this link
                    return true;
                }

                try {
                    teamId = Long.parseLong(parts[2]);
                } catch (Exception e) {
                    teamId = -1;
                }
                if (teamId < 1) {
                    return true;
                }

                final long teamId2 = teamId;

                // The task is kept in a field so that onPause can cancel it if the user leaves
                // before it finishes.
                _sponsorTask = new AsyncTask<Void, Void, Team>() {
                    @Override
                    protected Team doInBackground(Void... params) {
                        if (isCancelled()) return null;

                        return Team.getTeamInfo(teamId2);
                    }

                    @Override
                    protected void onPostExecute(Team team) {
                        // A cancelled task or a missing team ends with no navigation.
                        if (isCancelled() || team == null) return;
                        Bundle b = new Bundle();
                        b.putLong("sportId", team.getSportId());
                        b.putInt("genderFilter", team.getGender());
                        b.putInt("type", 1);
                        b.putString("level", TeamLevel.getDisplayNameById(team.getLevel()));
                        b.putLong("teamId", teamId2);
                        Sport sport = Sport.getSportById(team.getSportId(), FilterGender.from(team.getGender()));
                        // The sport's internal name and the team name are stored in adSportName
                        // and adTeamName before the team screen starts.
                        if (sport != null)
                            adSportName = sport.getInternalName();
                        adTeamName = team.getName();
                        ActivityLauncher.launchWithBackstack(EventDetailsActivity.this, TeamViewActivity.class, b);
                    }
                };
                _sponsorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // If the URI includes maps.google.com then open it in an external app
            else if (fixedUri.contains("maps.google.com")) {
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(fixedUri));
                startActivity(viewIntent);
            }
            // Returns true in every case, so the WebView never follows a link by itself.
            return true;
        }
	}
	
	private class TranslateEntryIdTask extends AsyncTask<Void, Void, Long> {
		private long mEntryId = -1;

		public TranslateEntryIdTask(long id) {
			mEntryId = id;
		}
		
		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
			_ProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Long doInBackground(Void... params) {
			if (isCancelled()) return null;
			
			Api mApi = new ApiMts(EVENT_TRANSLATE_PATH, false);
			mApi.addParam("portal_id", AppMts.getPortalId());
			mApi.addParam("entry_id", _EventId);
			mApi.addParam("sport_id", _SportId);
			mApi.addParam("gender", _GenderFilter.getIntValue());
			
			JSONObject jobj = mApi.downloadAsJsonObject();
			
			// If the response is missing, lacks PortalEventId or holds a value that cannot be
			// read, the result is null. onPostExecute then sets the id to -1.
			if (jobj != null && jobj.has("PortalEventId")) {
				try {
					return jobj.getLong("PortalEventId");
				} catch (JSONException je) {
					je.printStackTrace();
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (this.isCancelled() || result == null) {
				_EventId = -1;
			} else {
				_EventId = result;
			}
			
			_ProgressBar.setVisibility(View.GONE);
			// createView runs even after a failure, and the -1 id then sends the user to the start
			// screen.
			createView();
		}
	}

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.EVENT_DETAILS);
    }
}

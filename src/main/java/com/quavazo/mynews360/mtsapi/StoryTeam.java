/*
 * Downloads team news stories from the MTS API and builds StoryTeam objects from the JSON. Both
 * download methods send an ApiMts request parsed by the shared _jackson parser, which fills one
 * StoryTeam per object. downloadPaged also caches results by its arguments and stamps each story
 * with the team id that getCategoryId returns.
 */
package com.quavazo.mynews360.mtsapi;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.iJackson;

import java.util.ArrayList;

public class StoryTeam extends MyNews360Story
{
	private static final String TAG = ":StoryTeam:";
	private static final String USER_NEWS_PAGED_PATH = "user/teams/news/?";
	
	private long _teamId;

	private StoryTeam()
	{}	
	
	private static iJackson _jackson = new iJackson<ArrayList<StoryTeam>>()
	{
		@Override
		public ArrayList<StoryTeam> parseFromJackson(JsonParser jp)
		{
			return StoryTeam.parseFromJackson(jp);
		}
	};
	
    private static ArrayList<StoryTeam> parseFromJackson(JsonParser jp)
	{
		if (jp == null) return null;
		
		ArrayList<StoryTeam> result = new ArrayList<StoryTeam>();
		try
		{
			// Reads until the parser is closed; any exception discards the partial list and
			// returns null.
			while (!jp.isClosed())
			{
				JsonToken token = jp.nextToken();
				if (JsonToken.START_OBJECT.equals(token))
				{
					StoryTeam nextArg = new StoryTeam();
					MyNews360Story.Companion.parse(jp, nextArg);
					result.add(nextArg);
				}
			}
			return result;
		}
		catch (Exception e)
		{
			Utils.log_e(TAG, "Unable to parse StoryPortal: "+e.getMessage(), false);
			return null;
		}
	}

	public static ArrayList<StoryTeam> downloadStoryTeam()
	{
		// -1 fails the idx > 0 test below, so no idx parameter is sent.
		return downloadStoryTeam(-1);
	}
	
	public static ArrayList<StoryTeam> downloadStoryTeam(int idx)
	{
		Api api = new ApiMts(USER_NEWS_PAGED_PATH, false);

		// The arguments we need to send to the server.
		api.addParam("user_id", User.getUserId());
		if (idx > 0) api.addParam("idx", idx);
		
		return (ArrayList<StoryTeam>) api.downloadAsJackson(_jackson);
	}

	public static ArrayList<StoryTeam> downloadPaged(final int from,
			final int to, 
			final long teamId)
	{
		int hash = Utils.hashCode(teamId);
		// Mixes from, to and the team hash so each page of each team gets its own cache key; int
		// overflow wraps silently but still gives a stable key.
		int key = (59089969 + from) * 7687 + to;
		key = key * 7687 + hash;
		return Utils.performCache(key, 60000L, true, new Utils.iCachePerformer<ArrayList<StoryTeam>>() {
			
			@Override
			public ArrayList<StoryTeam> perform()
			{
				Api api = new ApiMts("portal/teams/news/?", false);
				api.addParam("team_id", Long.toString(teamId));
				api.addParam("from", from);
				api.addParam("to", to);
				ArrayList<StoryTeam> stories = (ArrayList<StoryTeam>) api.downloadAsJackson(_jackson);
				if (stories == null) return null;
				for (StoryTeam story : stories)
				{
					// Only this path sets _teamId; stories from downloadStoryTeam keep 0, so their
					// getCategoryId returns 0.
					story._teamId = teamId;
				}
				return stories;
			}
		});
	}	
	
	@Override
	public long getCategoryId()
	{
		return _teamId;
	}	
	
}

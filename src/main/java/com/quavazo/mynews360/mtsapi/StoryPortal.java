/*
 * Downloads portal news stories from several endpoints and turns the JSON stream into StoryPortal
 * lists with Jackson. Each request is built with ApiMts and given one of two iJackson adapters:
 * _jackson, which runs the full story parse, or storyLightJackson, which runs the light parse.
 * Top-10 and portal paging use the light parse, and team news and single-story lookup use the full
 * one. Both parse loops create one story for each object-start token and return null on any parse
 * error.
 */
package com.quavazo.mynews360.mtsapi;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.quavazo.mynews360.api.Media;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.iJackson;
import com.quavazo.mynews360.mtslogic.FilterGender;
import com.quavazo.mynews360.mtslogic.FilterType;

import java.util.ArrayList;

public class StoryPortal extends MyNews360Story
{
    private static final String TAG = ":StoryPortal:";
    private final static String TOP_10_PATH = "portal/news/top10/?";
    private final static String PAGED_PATH = "portal/news/all/?";
    private final static String PORTAL_ITEM_PATH = "publisher/story/get";
    public final static String TEAM_NEWS_PATH = "portal/teams/news/?";



    /**
     * Media inside portal stories are read with the MTS media parser instead of the inherited one.
     */
    @Override
    protected ArrayList<? extends Media> parseMedia(JsonParser jp)
    {
        return MtsMedia.Companion.parseMtsMedia(jp);
    }



	/**
	 * Adapter that lets Api.downloadAsJackson run the full story parse.
	 */
	private static iJackson _jackson = new iJackson<ArrayList<StoryPortal>>()
    {
        @Override
        public ArrayList<StoryPortal> parseFromJackson(JsonParser jp)
        {
            return StoryPortal.parseFromJackson(jp);
        }
    };


    /**
     * Adapter that lets Api.downloadAsJackson run the light story parse.
     */
    private static iJackson storyLightJackson = new iJackson<ArrayList<StoryPortal>>()
    {
        @Override
        public ArrayList<StoryPortal> parseFromJackson(JsonParser jp)
        {
            return StoryPortal.parseStoryLightFromJackson(jp);
        }
    };



    /**
     * Reads tokens until the parser is closed and starts a story at each START_OBJECT, handing the
     * parser to Companion.parse at that point; a null parser gives null, and an exception logs and
     * discards every story read so far, returning null.
     */
    public static ArrayList<StoryPortal> parseFromJackson(JsonParser jp)
    {
        if (jp == null) return null;

        ArrayList<StoryPortal> list = new ArrayList<StoryPortal>();
        try
        {
            JsonToken token;
            while(!jp.isClosed())
            {
                token = jp.nextToken();

                if(JsonToken.START_OBJECT.equals(token))
                {
                    StoryPortal story = new StoryPortal();
                    Companion.parse(jp, story);

                    list.add(story);
                }
            }
            return list;
        } catch (Exception e) {
            Utils.log_e(TAG, "Unable to parse StoryPortal: " + e.getMessage(), false);
            return null;
        }
    }

    /**
     * Same token loop as parseFromJackson, but each story is filled by the light parse.
     */
    public static ArrayList<StoryPortal> parseStoryLightFromJackson(JsonParser jp)
    {
        if (jp == null) return null;

        ArrayList<StoryPortal> list = new ArrayList<StoryPortal>();
        try
        {
            JsonToken token;
            while(!jp.isClosed())
            {
                token = jp.nextToken();

                if(JsonToken.START_OBJECT.equals(token))
                {
                    StoryPortal story = new StoryPortal();
                    Companion.parseStoryLight(jp, story);

                    list.add(story);
                }
            }
            return list;
        } catch (Exception e) {
            Utils.log_e(TAG, "Unable to parse StoryPortal: " + e.getMessage(), false);
            return null;
        }
    }




	/**
	 * The top-10 overloads pass null and -1 for filters they do not take; -1 for from and to means
	 * no range is sent.
	 */
	public static ArrayList<StoryPortal> downloadTop10() {
		return downloadTop10(null, -1, null);
	}
	
	public static ArrayList<StoryPortal> downloadTop10(int from, int to) {
		return downloadTop10(null, -1, null, from, to);
	}
	
	public static ArrayList<StoryPortal> downloadTop10(FilterGender filterGender) {
		return downloadTop10(null, -1, filterGender);
	}
	
	public static ArrayList<StoryPortal> downloadTop10(FilterGender filterGender, int from, int to) {
		return downloadTop10(null, -1, filterGender, from, to);
	}
	
	public static ArrayList<StoryPortal> downloadTop10(FilterType filterType, int filterId) {
		return downloadTop10(filterType, filterId, null);
	}
	
	public static ArrayList<StoryPortal> downloadTop10(FilterType filterType, int filterId, int from, int to) {
		return downloadTop10(filterType, filterId, null, from, to);
	}
	
	public static ArrayList<StoryPortal> downloadTop10(FilterType filterType, int filterId, FilterGender filterGender) {
		return downloadTop10(filterType, filterId, filterGender, -1, -1);
	}
	
	/**
	 * filter_id goes out only together with filterType, and from and to only when both are zero or
	 * more, e.g. from 0 to 9 sends both while from 0 to -1 sends neither.
	 */
	public static ArrayList<StoryPortal> downloadTop10(FilterType filterType, int filterId, FilterGender filterGender, int from, int to) {
	    Api api = new ApiMts(TOP_10_PATH, 4, false);
        if (filterType != null) {
            api.addParam("filter_type", filterType.getIntValue());
            api.addParam("filter_id", filterId);
        }
        if (filterGender != null)
            api.addParam("filter_gender", filterGender.getIntValue());

        if (from >= 0 && to >= 0)
        {
	        api.addParam("from", from);
	        api.addParam("to", to);
        }
        return (ArrayList<StoryPortal>)api.downloadAsJackson(storyLightJackson);
	}


    /**
     * A positive teamId selects team news and ignores sportId, gender and type; zero or a negative
     * id falls back to the portal feed filtered by them.
     */
    public static ArrayList<StoryPortal> downloadPaged(int from, int to, long teamId, long sportId, int gender, int type)
	{
		if (teamId > 0)
		  return downloadPagedTeam(from, to, teamId);
		else
		  return downloadPagedPortal(from, to, sportId, gender, type);
	}

    public static ArrayList<StoryPortal> downloadPagedTeam(int from, int to, long teamId)
	{
	    Api api = new ApiMts(TEAM_NEWS_PATH, false);
	    api.addParam("team_id", Long.toString(teamId));
	    api.addParam("from", from);
	    api.addParam("to", to);
	    return (ArrayList<StoryPortal>)api.downloadAsJackson(_jackson);
	}

	
	/**
	 * The sport id is sent as filter_id with type as filter_type, and featured stories are always
	 * requested.
	 */
	public static ArrayList<StoryPortal> downloadPagedPortal(int from, int to, long sportId, int gender, int type)
	{
	    Api api = new ApiMts(PAGED_PATH, 4, false);
	    api.addParam("from", from);
	    api.addParam("to", to);
	    api.addParam("filter_type", Integer.toString(type));
	    api.addParam("filter_id", Long.toString(sportId));
	    api.addParam("includeFeatured",  "true");
	    api.addParam("filter_gender", Integer.toString(gender));
	    return (ArrayList<StoryPortal>)api.downloadAsJackson(storyLightJackson);
	}


    /**
     * Returns a story only when the response parses to exactly one; zero, several or a failed
     * download give null.
     */
    public static StoryPortal downloadById(long storyId) {
        Api api = new ApiMts(PORTAL_ITEM_PATH, false);
        api.addParam("story_id", storyId);
        ArrayList<StoryPortal> list = (ArrayList<StoryPortal>)api.downloadAsJackson(_jackson);
        if (list == null || list.size() != 1) return null;
        return list.get(0);
    }
}

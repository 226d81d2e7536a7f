// Stand-in for the news side of the 360 publisher's server beyond the category lists: the portal news lists (featured, recent) of a news portal, and the newsroom posting a story into a category.
package com.quavazo.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class News
{
	private News()
	{
	}

	/** The stories of all categories of a news portal, newest first, as portal/news/* filter them: category and subcategory names. */
	private static List<StubServer.Story> stories(StubServer.Request request, JSONObject portal) throws JSONException
	{
		String category = request.param("category", "");
		String subcategory = request.param("subcategory", "");
		List<StubServer.Story> stories = new ArrayList<>();
		JSONArray categories = portal.getJSONArray("Categories");
		for (int i = 0; i < categories.length(); i++)
		{
			for (StubServer.Story story : StubServer.ownStories(portal, categories.getJSONObject(i), StubServer.baseHour()))
			{
				if ((category.isEmpty() || category.equalsIgnoreCase(story._category)) && (subcategory.isEmpty() || subcategory.equalsIgnoreCase(story._subcategory)))
				{
					stories.add(story);
				}
			}
		}
		stories.sort(StubServer.NEWEST_FIRST);
		return stories;
	}

	/** portal/news/all of a news portal: from..to (1-based, inclusive; from 0 counts as 1), newest first. */
	static JSONArray recent(StubServer.Request request, JSONObject portal) throws JSONException
	{
		int from = (int) Math.max(1, request.longParam("from", 1));
		int to = (int) request.longParam("to", from + 24);
		return StubServer.lightStories(portal, stories(request, portal), from - 1, to - from + 1);
	}

	/** portal/news/featured of a news portal: the newest story of each top category (one without a parent). */
	static JSONArray featured(StubServer.Request request, JSONObject portal) throws JSONException
	{
		List<StubServer.Story> featured = new ArrayList<>();
		List<String> seen = new ArrayList<>();
		for (StubServer.Story story : stories(request, portal))
		{
			if (story._subcategory.isEmpty() && !seen.contains(story._category))
			{
				seen.add(story._category);
				featured.add(story);
			}
		}
		return StubServer.lightStories(portal, featured, 0, featured.size());
	}

	/**
	 * publisher/story/post (the newsroom's call, not the app's): category_id (a LinkItemId) and title. The story is kept in
	 * the category's "Posted" list, published now, so that it is the category's newest; answers its id.
	 */
	static JSONObject post(StubServer.Request request, JSONObject portal) throws JSONException
	{
		JSONObject category = StubServer.category(portal, request.longParam("category_id", -1));
		if (category == null)
		{
			return null;
		}
		synchronized (category)
		{
			if (!category.has("Posted"))
			{
				category.put("Posted", new JSONArray());
			}
			JSONArray posted = category.getJSONArray("Posted");
			posted.put(new JSONObject().put("Title", request.param("title", "")).put("Time", System.currentTimeMillis()));
			return new JSONObject().put("Id", category.getLong("LinkItemId") * 1000 + category.getInt("Count") + posted.length());
		}
	}
}

/*
 * Downloads pages of portal videos through Api360 and turns the JSON array into Video objects. The
 * per-object parse drops any entry it cannot read. The per-array parse skips those nulls, and if
 * iteration fails it returns whatever was collected up to that point, so callers always get a
 * list.
 */
package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;

import java.util.ArrayList;

/**
 * A portal video (played through the portal's video widget).
 */
public class Video
{
	private static final String PORTAL_VIDEOS_URL = "portal/videos/paged/";

	private long _id = -1;
	private String _name = "";
	private String _thumbnailLink = "";

	private static Video parse(JsonObject json)
	{
		if(json == null)
			return null;

		Video video = new Video();
		try
		{
			// "id" is required: if getLong throws, this entry becomes null and is left out. A
			// missing name or thumbnail only defaults to "".
			video._id = json.getLong("id");
			video._name = json.getString("name", "");
			video._thumbnailLink = json.getString("thumbnailLink", "");
		}
		catch (Exception e)
		{
			return null;
		}

		return video;
	}

	private static ArrayList<Video> parse(JsonArray jsonArray)
	{
		ArrayList<Video> videos = new ArrayList<Video>();
		if(jsonArray == null)
			return videos;

		try
		{
			for (int index = 0; index < jsonArray.length(); index++)
			{
				Video video = parse(jsonArray.getJsonObject(index));

				if(video != null)
					videos.add(video);
			}
		}
		catch (Exception e)
		{
			// An error partway through still returns the videos parsed before it.
			return videos;
		}

		return videos;
	}

	/**
	 * Downloads the newest videos, newest first. Never null: no videos or an error give an empty list.
	 */
	public static ArrayList<Video> downloadRecent(int from, int count)
	{
		Api360 api = new Api360(PORTAL_VIDEOS_URL, 2, false);
		// "from" and "count" are passed to the server as they are. Paging through the results is
		// up to the caller.
		api.addParam("from", from);
		api.addParam("count", count);

		return parse(api.downloadAsJsonArray());
	}

	public long getId()
	{
		return _id;
	}

	public String getName()
	{
		return _name;
	}

	public String getThumbnailLink()
	{
		return _thumbnailLink;
	}
}

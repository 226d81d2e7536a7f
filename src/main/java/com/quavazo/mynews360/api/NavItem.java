/*
 * Turns nav-list JSON from the publisher API into NavItem menu entries, each with an id, title,
 * link, parent, order, type and story-list display mode. parse(JsonArray) feeds each element
 * through parse(JsonObject), and the two download methods fetch the same endpoint through Api360
 * or ApiMts before parsing. Items sort by their Order value, and the nested enums map raw integer
 * codes to named constants. Stories are attached after parsing with setStories or addStory.
 */
package com.quavazo.mynews360.api;

import android.graphics.Bitmap;

import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.BitmapCache;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.ImageType;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavItem implements Comparable<NavItem>
{
	private long _id = 0;
	private String _title = "";
	private boolean _isActive = false;
	private String _link = "";
	/**
	 * -1 means there is no parent: hasParentId relies on this, and parse stores -1 when ParentId
	 * is JSON null.
	 */
	private long _parentId = -1;
	private long _linkItemId = -1;
	private int _order = 0;
	private int _type = 0;
	private List<MyNews360Story> _stories = new ArrayList<>();
	/**
	 * Holds a raw code that is looked up through DisplayMode; parse defaults it to 0 (Standard)
	 * when the key is absent.
	 */
	private int _storyListDisplayMode = 0;
	private String _iconPath;

	private static final String NAVITEM_URL = "publisher/nav/list";
	
	/**
	 * Returns null for null input, or when any required key is missing or has the wrong type,
	 * because every getter exception lands in the catch. Only StoryListDisplayMode is optional.
	 */
	public static NavItem parse(JsonObject json)
	{
		if(json == null)
			return null;
		
		NavItem navitem = new NavItem();
		try
		{
			long nId = json.getLong("Id");
			String strTitle = json.getString("Title");
			boolean bIsActive = json.getBoolean("IsActive");
			String strLink = json.getString("Link");
			long nParentId = json.isNull("ParentId") ? -1 : json.getLong("ParentId");
			long nLinkItemId = json.isNull("LinkItemId") ? -1 : json.getLong("LinkItemId");
			int nOrder = json.getInt("Order");
			int nType = json.getInt("Type");
			String nIconPath = json.getString("IconPath");
			int nStoryListDisplayMode = json.optInt("StoryListDisplayMode", 0);

			//Check if title is Weather, and set type if so
			if( "weather".equalsIgnoreCase(strTitle))
			{
				// A title of "weather" in any letter case overrides the server's Type with WEATHER
				// (201).
				nType = NavItemType.WEATHER.type;
			}
			navitem._id = nId;
			// Only the "&amp;" entity is undone here; getTitle applies Utils.decodeAndUnescape on
			// top of this when the title is read.
			navitem._title = strTitle.replace("&amp;", "&");
			navitem._isActive = bIsActive;
			navitem._link = strLink;
			navitem._parentId = nParentId;
			navitem._linkItemId = nLinkItemId;	
			navitem._order = nOrder;
			navitem._type = nType;
			navitem._iconPath = nIconPath;			
			navitem._storyListDisplayMode = nStoryListDisplayMode;

			// Parsing a weather item has a side effect: it calls Weather.setEnabled(), so loading
			// the nav list is what turns weather on.
			if( navitem._type == NavItemType.WEATHER.type)
			{
				Weather.setEnabled();
			}
		}
		catch (Exception e)
		{
			return null;
		}
		
		return navitem;
	}
	
	/**
	 * Items that fail parse(JsonObject) are skipped, but a null element or a thrown exception
	 * makes the whole result null rather than a partial list.
	 */
	public static List<NavItem> parse(JsonArray jsonArray)
	{
		if(jsonArray == null)
			return null;
		
		List<NavItem> navlist = new ArrayList<>();
		
		try
		{
			for (int index = 0; index < jsonArray.length(); index++)
			{
				JsonObject jsonObject = jsonArray.getJsonObject(index);
				
				if(jsonObject == null)
					return null;
								
				NavItem navitem = parse(jsonObject);
				
				if(navitem != null)
					navlist.add(navitem);
			}
		}
		catch (Exception e)
		{
			return null;
		}
		
		return navlist;
	}
	
	public static List<NavItem> downloadNavItems(DownloadOptions dlOptions)
	{
		// Both download methods request the same path and differ only in the Api360 or ApiMts
		// builder. Each returns null when no array arrives.
		Api360 navListUrlBuilder = new Api360(NAVITEM_URL, 1, false, dlOptions);
		JsonArray jsonArray = navListUrlBuilder.downloadAsJsonArray();
		if(jsonArray == null)
			return null;
		
		return parse(jsonArray);		
	}
	
	public static List<NavItem> downloadNavItemsMTS(DownloadOptions dlOptions)
	{
		ApiMts navListUrlBuilder = new ApiMts(NAVITEM_URL, 1, false, dlOptions);
		JsonArray jsonArray = navListUrlBuilder.downloadAsJsonArray();
		if(jsonArray == null)
			return null;
		
		return parse(jsonArray);		
	}

	public long getId()
	{
		return _id;
	}
	
	public String getTitle()
	{
		return Utils.decodeAndUnescape(_title);
	}
	
	public boolean IsActive()
	{
		return _isActive;
	}
	
	public String getLink()
	{
		return _link;
	}
	
	public long getLinkItemId()
	{
		return _linkItemId;
	}
	
	public long getParentId()
	{
		return _parentId;
	}
	
	public int getOrder()
	{
		return _order;
	}
	
	public int getType()
	{
		return _type;
	}
	
	public boolean hasParentId()
	{
		return _parentId != -1;
	}
	
	public List<MyNews360Story> getStories()
	{
		return _stories;
	}
	
	public void setStories(List<MyNews360Story> stories)
	{
		_stories = stories;
	}
	
	public void addStory(MyNews360Story story)
	{
		_stories.add(story);
	}
	
	public int getStoryListDisplayMode()
	{
		return _storyListDisplayMode;
	}
	public String getIconPath()
	{
		return _iconPath;
	}
	
	/**
	 * Compares the stored title, not the decoded form from getTitle, ignoring letter case only.
	 */
	public boolean isBreaking()
	{
		String title = _title.toLowerCase();
		if(title.compareTo("breaking news") == 0) return true;
		return false;
	}

	/* Compares by the navitem Order variable
	 * (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(NavItem another) {
		// Sorts in ascending Order. For example, orders 3 and 1 give 1, so the order-1 item sorts
		// first. Equal orders return 0, with no tie-break.
		return _order > another._order ? 1 : (_order < another._order ? -1 : 0);
	}
		
	public enum NavItemType
	{
		VIDEOS(3), PHOTOS(5), PROMOTION(8), CUSTOM_PAGE(11), CUSTOM_LINK(12), LIST_HEADER(13), CATEGORY(14), SUBCATEGORY(15), WEATHER(201);
		
		/**
		 * The static block fills this map once from every constant's code, so valueOf(int) returns
		 * null for any code not listed, such as 4.
		 */
		private static Map<Integer, NavItemType> _map = new HashMap<Integer, NavItem.NavItemType>();
		
		static
		{
        	for(NavItemType itemType : NavItemType.values())
        	{
        		_map.put(itemType.type, itemType);
        	}
    	}
		
		public int type;
		NavItemType(int type)
		{
			this.type = type;
		}
		
		public static NavItemType valueOf(int num)
		{
            return _map.get(num);
        }
	}

	public enum DisplayMode
	{
		Standard(0), Portrait(1), Slim(2), NoOverview_Standard(3), NoOverview_Portrait(4), NoOverview_Slim(5);
		private int _mode;
		private static Map<Integer, DisplayMode> _map = new HashMap<Integer, DisplayMode>();

		static
		{
			for(DisplayMode displayMode : DisplayMode.values())
			{
				_map.put(displayMode._mode, displayMode);
			}
		}

		DisplayMode(int mode)
		{
			_mode = mode;
		}

		public static DisplayMode valueOf(int num)
		{
			return _map.get(num);
		}
	}

	/**
	 * A code missing from DisplayMode maps to null, which gives false here and in
	 * isStandardDisplay. For example, mode 4 (NoOverview_Portrait) gives false and mode 1 gives
	 * true.
	 */
	public boolean hasOverviewOption()
	{
		DisplayMode itemMode = DisplayMode.valueOf( _storyListDisplayMode );
		return (itemMode == DisplayMode.Standard || itemMode == DisplayMode.Portrait || itemMode == DisplayMode.Slim);
	}
	
	public boolean isStandardDisplay()
	{
		DisplayMode itemMode = DisplayMode.valueOf( _storyListDisplayMode );
		return (itemMode == DisplayMode.Standard || itemMode == DisplayMode.NoOverview_Standard);
	}

	/**
	 * Returns the cached bitmap stored under assetId at MEDIUM_96 if its soft reference is still
	 * live. Otherwise it downloads at that size with 375x375 dimensions and disk checking turned
	 * on.
	 */
	public Bitmap DownloadCustomImage(String assetId, String thumbDate) {
		SoftReference<Bitmap> bmp = BitmapCache.getBitmap(String.valueOf(assetId) , ImageSize.MEDIUM_96);
		if (bmp != null && bmp.get() != null) {
			return bmp.get();
		}
		final DownloadOptions dlOptions = new DownloadOptions();
		dlOptions.setCheckDisk(true);
		return Image.download360Bitmap(assetId, ImageSize.MEDIUM_96, ImageType.IMAGE, new Dimensions(375, 375), thumbDate, false, dlOptions);
	}
}

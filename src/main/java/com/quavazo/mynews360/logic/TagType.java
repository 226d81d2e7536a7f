package com.quavazo.mynews360.logic;

/**
 * Tag types, each mapped to its numeric tag type id.
 */

public enum TagType
{
	PortalImage(251),
	Image(250),
	MasterEvent(242),
	PortalEvent(241),
	ScheduleEvent(240),
	PortalNews(231),
	NewsItem(230), // News Item Tag
	Roster(225),
	Team(210),
	League(190),
	Sport(180),
	School(170),
	Video(160),
	VideoPlaylist(151),
	PortalVideo(150), // Portal Video Tag
	PlayByPlay(140),
	LiveBlog(130),
	Audio(120), // Live Audio tag
	PhotoAlbum(110),
	User(100), // User ID tag
	Subcategory(91),
	Category(90), // Category Tag
	/**
	 * Ids are not in numeric order here. from() scans linearly, so order only affects ordinal().
	 */
	Beacon(80),
	Publication(85),
	AccessType(86);

	private static TagType[] _values = null;
	private int _type;



	// VALUE CONSTRUCTOR
	TagType(int tagTypeId)
	{
		_type = tagTypeId;
	}



	// PUBLIC HELPER METHODS
	public static TagType from(int tagTypeId)
	{
		// Cached because values() returns a new array on every call.
		if (_values == null)
			_values = TagType.values();

		for (TagType value : _values)
		{
			if (value._type == tagTypeId)
				return value;
		}

		// Unknown ids throw instead of returning null.
		throw new RuntimeException("Invalid TagType: " + tagTypeId);
	}



	public int toInt()
	{
		return _type;
	}


}

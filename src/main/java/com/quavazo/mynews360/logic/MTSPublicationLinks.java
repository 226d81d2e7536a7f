/*
 * Keeps a static, process-wide table of links keyed by numeric link id. Each link holds a string
 * publication id and a show flag, filled from JSON by the parse methods. Lookups translate between
 * the two id kinds, and getPublication resolves the string id through the app's publisher. Entries
 * accumulate across parse calls, and a repeated numeric id replaces the earlier entry.
 */
package com.quavazo.mynews360.logic;

import android.util.LongSparseArray;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.api.Publication;

public class MTSPublicationLinks
{
	private static LongSparseArray<MTSPublicationLinks> _links = new LongSparseArray<>();

	protected Boolean _show = false;
	protected String _mnotGId = "";
	protected long _linkId = 0;

	protected static void parse(JsonObject oLink) {
		if (oLink == null)
			return;
		MTSPublicationLinks link = new MTSPublicationLinks();

		try {
			link._mnotGId = oLink.getString("MnotGId", null);
			link._linkId = oLink.getLong("Id");
			link._show = oLink.getBoolean("Show");
		} catch (Exception err) {
			return;
		}

		// A link is stored only with a non-blank string id and an id of zero or more; if any field
		// read throws, the link is dropped.
		if (Utils.isNullEmptyOrWhiteSpace(link._mnotGId) == false && link._linkId > -1)
			_links.append(link._linkId, link);
	}

	protected static void parse(JsonArray jaLinks) {
		if (jaLinks == null)
			return;
		try {
			for (int i = 0; i < jaLinks.length(); i++) {
				JsonObject oLink = jaLinks.getJsonObject(i);
				// A null element ends the loop, so later elements in the array are not parsed.
				if (oLink == null)
					return;
				parse(oLink);
			}
		}
		catch (Exception err) {
		}
	}

	public static String lookup(long MTSLinkId) {
		MTSPublicationLinks link = _links.get(MTSLinkId);
		return link == null ? null : link._mnotGId;
	}

	/**
	 * Linear, case-insensitive scan over every entry, returning -1 when no link matches.
	 */
	public static long lookup(String mnotgId) {
		for (int i = 0; i < _links.size(); i++) {
			long linkId = _links.keyAt(i);
			if (_links.get(linkId)._mnotGId.equalsIgnoreCase(mnotgId) == true)
				return linkId;
		}
		return -1;
	}

	public static Publication getPublication(long MTSLinkId) {
		return getPublication(lookup(MTSLinkId));
	}

	public static Publication getPublication(String mnotgId) {
		return MyNewsApp.getPublisher(true).getPublicationById(mnotgId);
	}

	/**
	 * Unlike lookup, this also requires the link's show flag to be true.
	 */
	public static boolean hasLinkFor(String mnotgId) {
		for (int i = 0; i < _links.size(); i++) {
			if (_links.valueAt(i)._mnotGId.equalsIgnoreCase(mnotgId) == true && _links.valueAt(i)._show == true)
				return true;
		}
		return false;
	}

}

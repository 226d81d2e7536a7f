/*
 * Parses page JSON into Page objects that keep their section, id, number, fullsize flag, links and
 * stories, and builds the requests for a page's image or PDF. Every downloadImage and getImageUrl
 * overload funnels into getImageBuilder, so a download and a URL built from the same arguments
 * share one request shape. track sends a screen-view hit built from the page's section, its
 * publication and the current publisher.
 */
package com.quavazo.mynews360.api;

import com.google.android.gms.analytics.HitBuilders;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.List;

public class Page
{
	/**
	 * This back-reference is set by parse; track does nothing while it is null.
	 */
	protected Section _sectionReference = null;

	protected String _id = "";
	protected String _number = "";
	protected boolean _fullsize = false;
	protected List<Link> _links = new ArrayList<>();

	protected List<MyNewsStory> _stories = new ArrayList<>();

	private static final String PAGE_URL = "publication/page/get/";
	private static final String PDFPAGE_URL = "FullSection/";

	public static Page parse(JsonObject jsonObject, Section sectionReference)
	{
		if(jsonObject == null)
			return null;

		Page page = new Page();
		page._sectionReference = sectionReference;

		List<Link> links;
		List<MyNewsStory> stories;

		// A missing Id, Number or Fullsize throws and makes parse return null. Links and Stories
		// are optional and become empty lists when their parsers return null.
		try
		{
			page._id = jsonObject.getString("Id");
			page._number = jsonObject.getString("Number");
			page._fullsize = jsonObject.getBoolean("Fullsize");

			links = Link.Companion.parse(jsonObject.optJSONArray("Links"), page._id);
			stories = MyNewsStory.Companion.parse(jsonObject.optJSONArray("Stories"), page);

			page._links = links;
			page._links = links == null ? new ArrayList<>() : page._links;

			page._stories = stories == null ? new ArrayList<>() : stories;

		}
		catch (Exception e)
		{
			return null;
		}

		return page;
	}

	/**
	 * Pages that fail to parse are skipped, but a null element or any exception returns null for
	 * the whole array.
	 */
	public static List<Page> parse(JsonArray jsonArray, Section sectionReference)
	{
		if(jsonArray == null)
			return null;

		List<Page> pages = new ArrayList<>();

		try
		{
			for (int index = 0; index < jsonArray.length(); index++)
			{
				JsonObject jsonObject = jsonArray.getJsonObject(index);

				if(jsonObject == null)
					return null;

				Page page = parse(jsonObject, sectionReference);

				if(page != null)
					pages.add(page);
			}
		}
		catch (Exception e)
		{
			return null;
		}

		return pages;
	}

	public byte[] downloadImage()
	{
		return Page.downloadImage(this.getId());
	}

	public static byte[] downloadImage(String pageId)
	{
		// getImageBuilder treats -666 as "no size", so this overload sends no "sz" parameter.
		return Page.downloadImage(pageId, -666, null);
	}

	public byte[] downloadImage(int size)
	{
		return Page.downloadImage(this.getId(), size, null);
	}

	public byte[] downloadImage(int size, DownloadOptions dlOptions){
		return Page.downloadImage(this.getId(), size, dlOptions);
	}
	
	public static byte[] downloadPDFImage(String pageid,String pubId, DownloadOptions dlOptions)
	{
		// The PDF request is sent through downloadWithoutAPIVersion rather than the plain download
		// used for page images.
		return getPDFBuilder(pageid, pubId, dlOptions).downloadWithoutAPIVersion();
	}

	/**
	 * With null options, the disk-checking default from DownloadOptions.checkDisc() is used. The
	 * page and publication ids are sent along with constant year, month and day parameters.
	 */
	private static Api getPDFBuilder(String pageid,String pubId, DownloadOptions dlOptions)
	{
		if (dlOptions == null)
		{
			dlOptions = DownloadOptions.checkDisc();
		}
		Api urlBuilder = new ApiMyNews(PDFPAGE_URL, false,dlOptions);
		urlBuilder.addParam("page", pageid);
		urlBuilder.addParam("pub", pubId);
		urlBuilder.addParam("year", "2008");
		urlBuilder.addParam("month", "6");
		urlBuilder.addParam("day", "5");
		return urlBuilder;
	}

	private static Api getImageBuilder(String pageId, int size, DownloadOptions dlOptions)
	{
		if ( dlOptions == null)
		{
			dlOptions = DownloadOptions.checkDisc();
		}
		Api urlBuilder = new ApiMyNews(PAGE_URL, false,dlOptions);
		urlBuilder.addParam("page_id", pageId);

		// Only a size other than -666 adds "sz": for example, size 800 adds sz=800.
		if (size!= -666 ){
			urlBuilder.addParam("sz", size);
		}
		return urlBuilder;
	}

	public static byte[] downloadImage(String pageId, int size,DownloadOptions dlOptions)
	{
		Api urlBuilder = getImageBuilder(pageId, size, dlOptions);
		return urlBuilder.download();
	}

	public String getImageUrl(int size)
	{
		return getImageUrl(this.getId(), size, null);
	}

	public String getImageUrl(int size, DownloadOptions dlOptions){
		return getImageUrl(this.getId(), size,dlOptions);
	}

	/**
	 * Builds the same request as downloadImage(pageId, size, dlOptions) but returns its full URL
	 * instead of fetching bytes.
	 */
	public static String getImageUrl(String pageId, int size, DownloadOptions dlOptions){
		Api urlBuilder = getImageBuilder(pageId, size, dlOptions);
		return urlBuilder.buildFullUrl();

	}

	public String getId()
	{
		return _id;
	}

	public String getNumber()
	{
		return _number;
	}

	public boolean Fullsize()
	{
		return _fullsize;
	}

	public List<Link> getLinks()
	{
		return _links;
	}

	public List<MyNewsStory> getStories()
	{
		return _stories;
	}

	public Section getSectionReference()
	{
		return _sectionReference;
	}

	/**
	 * Returns silently if the section, the current publisher or the section's publication is
	 * missing, so no partial hit is sent. The rundate is passed into a custom dimension unchanged.
	 */
	public void track(String rundate)
	{
		if(_sectionReference == null) return;
		Publisher publisher = MyNewsApp.getPublisher(true);
		if(publisher == null) return;
		Publication pub = _sectionReference.getPublicationReference();
		if(pub == null) return;

		HitBuilders.ScreenViewBuilder mbuilder = new HitBuilders.ScreenViewBuilder()
				.setCustomDimension(1, publisher.getPrefix())
				.setCustomDimension(2, publisher.getPublisher())
				.setCustomDimension(3, rundate)
				.setCustomDimension(4, pub.getName())
				.setCustomDimension(5, _sectionReference.getName())
				.setCustomDimension(6, ""+getNumber())
				.setCustomDimension(7, "")
				.setCustomDimension(11, User.getUserId()+"")
				.setCustomMetric(2, 1.0f)
				.setCustomDimension(13, "Android");

		Utils.log_d( ":Tracking:Page:",Tracking.NameMyNews.EEDITION_PAGE+" | "+_sectionReference.getName()+getNumber(),false);
		Tracking.trackScreenView(GTracker.forMyNews(Tracking.NameMyNews.EEDITION_PAGE), mbuilder);
	}

	/**
	 * Also returns false for an empty list; parse never leaves _stories null.
	 */
	public boolean hasStories()
	{
		return _stories !=null  && _stories.size() >0;
	}
}

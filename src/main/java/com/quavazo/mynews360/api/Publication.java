/*
 * Loads a publisher's publications for a given rundate, parses each into sections, pages and
 * stories, and tracks which rundate is active for each publication id. downloadByPublisherId lists
 * the publications, keeps those with an MTS link, then fetches their rundates and the full
 * publication for the latest one. download hands the result to the current publisher and, on a
 * background AsyncTask, saves every page link to the database and can start the e-edition
 * preloader. Active rundates live in a static map shared by all instances and the static
 * accessors.
 */
package com.quavazo.mynews360.api;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.data.AppDatabase;
import com.quavazo.mynews360.data.repository.LinkRepository;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.MTSPublicationLinks;
import com.quavazo.mynews360.logic.PostInitUtils;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Publication
{
	protected String _id = "";
	protected String _name = "";
	protected String _loadedRundate = null;
	protected String _breakingNewsUrl = "";


	protected List<Section> _sections = null;
	protected Rundates _rundates = null;
	/**
	 * Set from the first entry returned by Rundates.downloadLatest; it stays "" until such a call
	 * returns a non-empty result.
	 */
	private String _latestPublicationRundate =  "";

	/*
	 * Remembers what active (ie. the date the user wants to view) rundate is for all publications.
	 */
	private static Map<String, String> _activeRundates = new HashMap<String, String>();

	private static final String PUBLICATION_URL = "publication/data/get/";
	private static final String PUBLICATION_LIST_URL = "publisher/publication/list/";

	public static Publication parse(JsonObject jsonObject)
	{
		if(jsonObject == null)
			return null;

		Publication publication = new Publication();
		
		List<Section> sections;

		try
		{
			publication._id = jsonObject.getString("Id");
			publication._name = jsonObject.getString("Name");
			// The rundate returned with this data, kept apart from the latest and active rundates.
			publication._loadedRundate = jsonObject.getString("Rundate");
			publication._breakingNewsUrl = jsonObject.getString("BreakingNewsUrl");
			
			// Sections are parsed with a reference to this publication. A null result is replaced
			// by an empty list, so _sections is non-null for anything parse returns.
			sections = Section.parse(jsonObject.optJSONArray("Sections"), publication);
			publication._sections = sections == null ? new ArrayList<Section>() : sections;
		}
		catch (Exception e)
		{
			return null;
		}

		return publication;
	}
	
	/**
	 * Items that fail to parse are skipped, while a null element or an exception makes the whole
	 * result null.
	 */
	public static List<Publication> parse(JsonArray jsonArray)
	{
		if(jsonArray == null)
			return null;
		
		List<Publication> publications = new ArrayList<Publication>();
		
		try
		{
			for (int index = 0; index < jsonArray.length(); index++)
			{
				JsonObject jsonObject = jsonArray.getJsonObject(index);
				
				if(jsonObject == null)
					return null;
								
				Publication publication = parse(jsonObject);
				
				if(publication != null)
					publications.add(publication);
			}
		}
		catch (Exception e)
		{
			return null;
		}
		
		return publications;
	}

	public static Map<String, Publication> downloadByPublisherId(String publisherId, DownloadOptions dlOptions)
	{
		Api urlBuilder = new ApiMyNews( PUBLICATION_LIST_URL,1, false, dlOptions);
		urlBuilder.addParam("publisher_id", publisherId);
		JsonArray jsonArray = urlBuilder.downloadAsJsonArray();
		if( jsonArray != null && jsonArray.length() != 0)
		{
			// The LinkedHashMap keeps the listing order. Keys are lowercased ids, so ids that
			// differ only in case collapse into one entry, with the later one winning.
			Map<String, Publication> localioPubsMap = new LinkedHashMap<String, Publication>();
			List<Publication> listPubs = Publication.parse(jsonArray);
			if (listPubs == null)
				return null;
			for (Publication publication : listPubs)
			{
				/* Skip publications that don’t have a link defined.*/
				if (!MTSPublicationLinks.hasLinkFor(publication.getId()))
					continue;
				publication.downloadRundates();
				// If the full download fails, the summary object from the list is kept with its
				// rundates already loaded. On success, the new object needs its own
				// downloadRundates call.
				Publication pub = Publication.download(publication.getId(), publication.getLatestRundate(), dlOptions, false);
				if(pub != null)
				{
					pub.downloadRundates();
					publication = pub;
				}
				localioPubsMap.put(publication._id.toLowerCase(),publication);
			}
			// An empty map, for example when no publication has an MTS link, is returned as null.
			if(localioPubsMap.size() != 0) return localioPubsMap;
		}
		return null;
	}

	public static Publication download(String publicationId, String rundate, DownloadOptions dlOptions, final Boolean preloadPublication)
	{
		// A null rundate, or that one fixed value, returns null before any request is made.
		if( rundate == null || rundate.equals("99863")) return null;
		Api urlBuilder = new ApiMyNews( PUBLICATION_URL,2, true, dlOptions);

		// The device id is sent only for signed-in users.
		if( User.isSignedIn())
			urlBuilder.addParam("device_id", Device.getDeviceId());

		urlBuilder.addParam("publication_id", publicationId);
		urlBuilder.addParam("rundate", rundate);

		JsonObject jsonObject = urlBuilder.downloadAsJsonObject();
		if(jsonObject == null ||  jsonObject.length() == 0)
		{
			return null;
		}

		Publication pub = parse(jsonObject);

		//Hand the parsed publication to the current publisher, if there is one.
		if (pub != null && MyNewsApp.getPublisher(false) != null )
		{
			MyNewsApp.getPublisher(false).setPublication(pub);
		}


		// Gathers the links of every page in every section. If nothing was parsed, the list stays
		// empty, but the background task still runs.
		final ArrayList<Link> links = new ArrayList<Link>();
		if (pub != null) {
			for (Section section : pub.getSections()) {
				for (Page page : section.getPages()) {
					links.addAll(page.getLinks());
				}
			}
		}

		// The database insert and the optional preloader run off the calling thread, and the
		// method returns pub without waiting for them. The links list is not changed after this
		// point.
		@SuppressLint("StaticFieldLeak") final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				AppDatabase appDb = AppDatabase.Companion.getInstance(MyNewsApp.getReference());
				LinkRepository.Companion.getInstance(appDb.linkDao()).insertLinks(links);
				if (preloadPublication) {
					PostInitUtils.initializeEEditionPreloader(publicationId);
				}
				return null;
			}
		};
		task.execute();

		return  pub;
	}


	public void downloadRundates()
	{
		// The available-rundates list is fetched only once per object, while the latest rundate is
		// fetched again on every call.
		if(_rundates == null)
			_rundates = Rundates.downloadAvailable(_id, false);
		
		Rundates rundates = Rundates.downloadLatest(_id);
		
		if(rundates != null && rundates.size() != 0)
			_latestPublicationRundate = rundates.get(0);
	}

	public void downloadLatestRundate()
	{		
		Rundates rundates = Rundates.downloadLatest(_id);
		
		if(rundates != null && rundates.size() != 0)
			_latestPublicationRundate = rundates.get(0);
	}
	
	public Rundates getRundates()
	{
		return _rundates;
	}
	
	public String getId()
	{
		return _id;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public String getBreakingNewsUrl()
	{
		return _breakingNewsUrl;
	}
	
	public List<Section> getSections()
	{
		return _sections;
	}
	
	public boolean hasStories()
	{
		if(_sections == null)
			return false;
		
		for (Section section : _sections)
		{
			if(section.hasStories())
				return true;
		}
		
		return false;
	}


	/**
	 * Keys stories by id across all sections and pages; if an id repeats, the last story met is
	 * kept.
	 */
	public HashMap<String, MyNewsStory> storyList(){
		HashMap<String, MyNewsStory> result = new HashMap<>();
		for (Section section : _sections){
			for (Page page : section._pages){
				for (MyNewsStory story : page._stories){
					result.put(story.getId(), story);
				}
			}
		}
		return result;
	}




	public String getLatestRundate()
	{
		return _latestPublicationRundate;
	}
	
	public String getLoadedRundate(){
		
		return _loadedRundate;
	}

	public String getActiveRundate()
	{
		// When Utils.isNEW accepts the stored value, the latest rundate is saved as active first.
		// Later calls then keep returning it until setActiveRundate changes it.
		if (Utils.isNEW(_activeRundates.get(_id)))
		{
			_activeRundates.put(_id, _latestPublicationRundate);
		}
		return _activeRundates.get(_id);
	}

	/**
	 * This static form reads the same shared map but does not fall back to the latest rundate, so
	 * it returns null for an id that was never set.
	 */
	public static String getActiveRundate(String id)
	{
		return _activeRundates.get(id);
	}

	public void setActiveRundate(String activeRundate)
	{
		_activeRundates.put(_id, activeRundate);
	}

	public static void setActiveRundate(String id, String activeRundate)
	{
		_activeRundates.put(id, activeRundate);
	}
	
}

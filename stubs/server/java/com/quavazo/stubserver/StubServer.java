// Stand-in for the publisher's servers (360 portal, MTS portal, MyNews e-edition, media) and the weather service: one HTTP server on localhost:8360 answering from its own data set (stubs/server/data).
package com.quavazo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer
{
	public static final int PORT = 8360;

	private static final String INSTANCE_KEY = "stubserver.instance";
	private static final String[] KEYS = { "MyNews360-Portal-Key-001", "MyNews360-Sports-Key-002" };

	private static final DateTimeFormatter MTS_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter RUNDATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	private static final DateTimeFormatter PAGE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter OWM_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern PAGE_ID = Pattern.compile("^([A-Z]+)(\\d{8})([A-Z]+)(\\d+)$");

	// E-edition page size in inches; link rectangles are given in inches from the page's lower left corner
	private static final double PAGE_WIDTH = 11.25;
	private static final double PAGE_HEIGHT = 20;

	private final Map<String, JSONObject> _portals = new HashMap<>();
	private final Map<Long, JSONObject> _portalsById = new HashMap<>();
	private final Map<String, JSONObject> _mediaPortals = new HashMap<>();
	final Map<String, JSONObject> _publishers = new HashMap<>();
	private JSONObject _weather;
	Accounts _accounts;
	private Offers _offers;
	private final Sports _sports = new Sports();
	private final Push _push = new Push();

	private StubServer(File dataDir) throws IOException, JSONException
	{
		File[] files = dataDir.listFiles();
		if (files == null)
		{
			throw new IOException("No data folder: " + dataDir.getAbsolutePath());
		}
		for (File file : files)
		{
			if (!file.getName().endsWith(".json"))
			{
				continue;
			}
			JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			if (data.has("PortalId"))
			{
				_portals.put(data.getString("Prefix"), data);
				_portalsById.put(data.getLong("PortalId"), data);
				_mediaPortals.put(data.getString("MediaPrefix"), data);
			}
			else if (data.has("Publications"))
			{
				_publishers.put(data.getString("Prefix"), data);
			}
			else if (data.has("Places"))
			{
				_weather = data;
			}
			else if (data.has("SportsPortalId"))
			{
				_sports.add(data);
			}
			else if (data.has("Users"))
			{
				_accounts = new Accounts(this, data);
			}
			else if (data.has("Campaigns"))
			{
				_offers = new Offers(this, data);
			}
		}
		// A portal with a "Base" has the base portal's data where it has none of its own
		for (JSONObject portal : _portalsById.values())
		{
			JSONObject base = _portals.get(portal.optString("Base"));
			for (Iterator<String> keys = base == null ? null : base.keys(); keys != null && keys.hasNext(); )
			{
				String key = keys.next();
				if (!portal.has(key))
				{
					portal.put(key, base.get(key));
				}
			}
		}
	}

	/**
	 * Starts the server on localhost:8360 unless it runs already (in this JVM, under any class loader, or in another process).
	 */
	public static void start()
	{
		Properties properties = System.getProperties();
		synchronized (properties)
		{
			if (properties.get(INSTANCE_KEY) != null)
			{
				return;
			}
			try
			{
				final StubServer stub = new StubServer(new File(System.getProperty("stubserver.data", "stubs/server/data")));
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
				server.createContext("/", stub::handle);
				server.setExecutor(Executors.newCachedThreadPool(runnable ->
				{
					Thread thread = new Thread(runnable, "stubserver");
					thread.setDaemon(true);
					return thread;
				}));
				server.start();
				properties.put(INSTANCE_KEY, server);
				properties.put(Accounts.TEST_HOOK, stub._accounts);
				properties.put(Push.TEST_HOOK, stub._push._tokens);
			}
			catch (BindException e)
			{
				// The port is taken: another process runs the server
			}
			catch (IOException | JSONException e)
			{
				throw new RuntimeException("Unable to start the stub server", e);
			}
		}
	}

	public static void stop()
	{
		Properties properties = System.getProperties();
		synchronized (properties)
		{
			Object server = properties.remove(INSTANCE_KEY);
			if (server instanceof HttpServer)
			{
				((HttpServer) server).stop(0);
			}
		}
	}

	public static void main(String[] args) throws InterruptedException
	{
		start();
		System.out.println("Stub server on http://localhost:" + PORT + "/");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------------------------------------
	// Requests and responses

	static final class Request
	{
		String _prefix;
		String _path;
		String _api;
		boolean _encrypted;
		Map<String, String> _params = new LinkedHashMap<>();
		HttpExchange _exchange;

		Request(HttpExchange exchange)
		{
			_exchange = exchange;
			String path = exchange.getRequestURI().getPath();
			while (path.startsWith("/"))
			{
				path = path.substring(1);
			}
			int slash = path.indexOf('/');
			_prefix = slash < 0 ? path : path.substring(0, slash);
			_path = slash < 0 ? "" : path.substring(slash + 1);

			Matcher api = Pattern.compile("^api/v\\d+/(.*?)/*$").matcher(_path);
			if (api.matches())
			{
				_api = api.group(1);
			}

			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery == null || rawQuery.isEmpty())
			{
				return;
			}
			// An encrypted query may be followed by plain parameters ("<cipher>&iFrame=true")
			int plain = rawQuery.indexOf('&');
			String query = decrypt(plain < 0 ? rawQuery : rawQuery.substring(0, plain));
			_encrypted = query != null;
			if (query == null)
			{
				query = rawQuery;
			}
			else if (plain >= 0)
			{
				query += rawQuery.substring(plain);
			}
			for (String pair : query.split("&"))
			{
				int equals = pair.indexOf('=');
				if (equals > 0)
				{
					_params.put(urlDecode(pair.substring(0, equals)), urlDecode(pair.substring(equals + 1)));
				}
			}
		}

		String param(String name, String fallback)
		{
			String value = _params.get(name);
			return value == null ? fallback : value;
		}

		long longParam(String name, long fallback)
		{
			try
			{
				return Long.parseLong(_params.get(name).trim());
			}
			catch (Exception e)
			{
				return fallback;
			}
		}
	}

	static final class Response
	{
		final int _status;
		final String _type;
		final byte[] _body;
		String _error;

		Response(int status, String type, byte[] body)
		{
			_status = status;
			_type = type;
			_body = body;
		}
	}

	/**
	 * Decrypts an encrypted query: bare Base64 (only "/" escaped as %2F) of the 3DES/ECB/PKCS5 encrypted "k=v&..." text.
	 * Returns null when the query is not encrypted with one of the app's keys.
	 */
	private static String decrypt(String rawQuery)
	{
		byte[] data;
		try
		{
			data = java.util.Base64.getDecoder().decode(rawQuery.replace("%2F", "/").replace("%2f", "/"));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		if (data.length == 0 || data.length % 8 != 0)
		{
			return null;
		}
		for (String key : KEYS)
		{
			try
			{
				Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DESede"));
				String text = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
				if (text.contains("=") && text.chars().allMatch(c -> c >= 0x20 && c < 0x7f))
				{
					return text;
				}
			}
			catch (Exception e)
			{
				// Not this key
			}
		}
		return null;
	}

	static String urlDecode(String text)
	{
		try
		{
			return URLDecoder.decode(text, "UTF-8");
		}
		catch (Exception e)
		{
			return text;
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Response response;
		try
		{
			Request request = new Request(exchange);
			response = route(request);
			if (response == null)
			{
				response = new Response(404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
			}
			else if (response._type.startsWith("application/json") || response._type.startsWith("text/html"))
			{
				String host = exchange.getRequestHeaders().getFirst("Host");
				String text = new String(response._body, StandardCharsets.UTF_8).replace("{host}", "http://" + (host == null ? "localhost:" + PORT : host));
				response = new Response(response._status, response._type, text.getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response = new Response(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}

		try
		{
			exchange.getResponseHeaders().set("Content-Type", response._type);
			if (response._error != null)
			{
				exchange.getResponseHeaders().set("X-Quavazo-Error", response._error);
			}
			if (response._status == 302)
			{
				exchange.getResponseHeaders().set("Location", new String(response._body, StandardCharsets.UTF_8));
			}
			exchange.sendResponseHeaders(response._status, response._body.length == 0 ? -1 : response._body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(response._body);
			out.close();
		}
		finally
		{
			exchange.close();
		}
	}

	static Response json(Object value)
	{
		return new Response(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A refused call: 400 with the error code in X-Quavazo-Error, which the app reads as "no answer". */
	static Response error(String code)
	{
		Response response = new Response(400, "text/plain; charset=utf-8", code.getBytes(StandardCharsets.UTF_8));
		response._error = code;
		return response;
	}

	static Response html(String title, String body)
	{
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + body + "</p></body></html>";
		return new Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static Response png(Png image)
	{
		return new Response(200, "image/png", image.encode());
	}

	private Response route(Request request) throws Exception
	{
		JSONObject portal = _portals.get(request._prefix);
		if (portal != null)
		{
			return routePortal(request, portal);
		}
		if (_mediaPortals.containsKey(request._prefix))
		{
			return routeMedia(request);
		}
		JSONObject publisher = _publishers.get(request._prefix);
		if (publisher != null)
		{
			return routeMyNews(request, publisher);
		}
		if (_weather != null && request._prefix.equals(_weather.getString("Prefix")))
		{
			return routeWeather(request);
		}
		return _accounts.routeService(request);
	}

	// ---------------------------------------------------------------------------------------------
	// Portals (360 and MTS): settings, navigation, stories, sports, albums, videos, weather alerts

	private Response routePortal(Request request, JSONObject prefixPortal) throws Exception
	{
		if (request._path.isEmpty())
		{
			return html(prefixPortal.getJSONObject("Settings").getString("Name"), "Welcome.");
		}
		if (request._path.equals("custom/" + prefixPortal.getLong("PortalId") + "/config.json"))
		{
			return json(prefixPortal.getJSONObject("Config"));
		}
		JSONObject page = prefixPortal.getJSONObject("Pages").optJSONObject(request._path);
		if (page != null)
		{
			return html(page.getString("title"), page.getString("body"));
		}
		if (request._api == null)
		{
			return _sports.page(request, prefixPortal);
		}

		JSONObject portal = _portalsById.get(request.longParam("portal_id", prefixPortal.getLong("PortalId")));
		if (portal == null)
		{
			portal = prefixPortal;
		}
		switch (request._api)
		{
			case "portal/settings/get":
				return json(portal.getJSONObject("Settings"));
			case "publisher/nav/list":
				return json(portal.getJSONArray("Nav"));
			case "publisher/beacon/list":
				return json(portal.getJSONArray("Beacons"));
			case "campaign/get/list":
			case "campaign/get/info":
			case "advertiser/get/info":
			case "credit/get/available":
			case "transaction/create/reserve":
			case "transaction/create/redeem":
				return _offers.route(request, portal);
			case "category/stories/list":
				return json(categoryStoryList(request, portal));
			case "publisher/stories/top":
				return json(topStories(request, portal));
			case "publisher/category/overview":
				return json(categoryOverview(request, portal));
			case "publisher/story/get":
				return storyGet(request, portal);
			case "publisher/story/post":
				return json(News.post(request, portal));
			case "portal/sport/list":
				return portal.has("Sports") ? json(sportList(portal)) : null;
			case "portal/levels/list":
				return portal.has("Levels") ? json(portal.getJSONArray("Levels")) : null;
			case "portal/news/all":
				return json(portal.has("Sports") ? portalNews(request, portal) : News.recent(request, portal));
			case "portal/news/featured":
				return json(portal.has("Sports") ? featuredNews(request, portal) : News.featured(request, portal));
			case "portal/albums/paged":
				return json(albums(request, portal));
			case "portal/album/contents":
				return json(albumContents(request, portal));
			case "portal/videos/paged":
				return json(videos(request, portal));
			case "weather/alerts/list":
				return json(weatherAlerts(request));
			case "weather/alerts/zip/update":
				return json(new JSONObject().put("Success", true));
			case "device/fcm/register":
				return _push.register(request);
			default:
				Response user = _accounts.routeUser(request);
				return user != null ? user : _sports.route(request, portal, _accounts);
		}
	}

	/** A story computed from the data: a category story (id = LinkItemId * 1000 + n) or an MTS sport story (id = IdBase + sport index * 100 + n). */
	static final class Story
	{
		long _id;
		String _title;
		String _place;
		long _time;
		String _category;
		String _subcategory = "";
		long _categoryLinkId = -1;
		long _subcategoryLinkId = -1;
		List<Long> _schoolIds = new ArrayList<>();
		int _sportIndex = -1;
		boolean _hasImage;
		int _author;
	}

	static final Comparator<Story> NEWEST_FIRST = Comparator.comparingLong((Story s) -> -s._time).thenComparingLong(s -> s._id);

	static long baseHour()
	{
		return ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
	}

	private static JSONObject navByLinkItem(JSONObject portal, long linkItemId) throws JSONException
	{
		JSONArray nav = portal.getJSONArray("Nav");
		for (int i = 0; i < nav.length(); i++)
		{
			JSONObject item = nav.getJSONObject(i);
			if (!item.isNull("LinkItemId") && item.getLong("LinkItemId") == linkItemId)
			{
				return item;
			}
		}
		return null;
	}

	private static JSONObject navById(JSONObject portal, long id) throws JSONException
	{
		JSONArray nav = portal.getJSONArray("Nav");
		for (int i = 0; i < nav.length(); i++)
		{
			if (nav.getJSONObject(i).getLong("Id") == id)
			{
				return nav.getJSONObject(i);
			}
		}
		return null;
	}

	static JSONObject category(JSONObject portal, long linkItemId) throws JSONException
	{
		JSONArray categories = portal.getJSONArray("Categories");
		for (int i = 0; i < categories.length(); i++)
		{
			if (categories.getJSONObject(i).getLong("LinkItemId") == linkItemId)
			{
				return categories.getJSONObject(i);
			}
		}
		return null;
	}

	/** The stories of one category, newest first, and those the newsroom posted into it (News.post). */
	static List<Story> ownStories(JSONObject portal, JSONObject category, long base) throws JSONException
	{
		long linkItemId = category.getLong("LinkItemId");
		JSONObject nav = navByLinkItem(portal, linkItemId);
		JSONObject parent = nav != null && nav.getInt("Type") == 15 && !nav.isNull("ParentId") ? navById(portal, nav.getLong("ParentId")) : null;
		JSONArray headlines = category.getJSONArray("Headlines");
		JSONArray places = category.getJSONArray("Places");
		int every = category.getInt("EveryHours");
		int offset = category.getInt("OffsetHours");
		JSONArray posted = category.optJSONArray("Posted");

		List<Story> stories = new ArrayList<>();
		for (int n = 1; n <= category.getInt("Count") + (posted == null ? 0 : posted.length()); n++)
		{
			Story story = new Story();
			story._id = linkItemId * 1000 + n;
			story._place = places.getString((n - 1) % places.length());
			story._title = headlines.getString((n - 1) % headlines.length()).replace("{place}", story._place);
			story._time = base - (offset + (long) (n - 1) * every) * 3600000L;
			story._hasImage = n % 3 != 0;
			story._author = n % portal.getJSONArray("Authors").length();
			if (n > category.getInt("Count"))
			{
				story._title = posted.getJSONObject(n - category.getInt("Count") - 1).getString("Title");
				story._time = posted.getJSONObject(n - category.getInt("Count") - 1).getLong("Time");
			}
			if (parent != null && !parent.isNull("LinkItemId"))
			{
				story._category = parent.getString("Title");
				story._categoryLinkId = parent.getLong("LinkItemId");
				story._subcategory = nav.getString("Title");
				story._subcategoryLinkId = linkItemId;
			}
			else
			{
				story._category = nav != null ? nav.getString("Title") : "";
				story._categoryLinkId = linkItemId;
			}
			stories.add(story);
		}
		stories.sort(NEWEST_FIRST);
		return stories;
	}

	/** A category's list: its own stories and those of its sub categories, newest first. */
	private static List<Story> categoryStories(JSONObject portal, long linkItemId, long base) throws JSONException
	{
		List<Story> stories = new ArrayList<>();
		JSONObject category = category(portal, linkItemId);
		if (category == null)
		{
			return stories;
		}
		stories.addAll(ownStories(portal, category, base));

		JSONObject nav = navByLinkItem(portal, linkItemId);
		JSONArray items = portal.getJSONArray("Nav");
		for (int i = 0; nav != null && i < items.length(); i++)
		{
			JSONObject child = items.getJSONObject(i);
			if (!child.isNull("ParentId") && child.getLong("ParentId") == nav.getLong("Id") && !child.isNull("LinkItemId"))
			{
				JSONObject childCategory = category(portal, child.getLong("LinkItemId"));
				if (childCategory != null)
				{
					stories.addAll(ownStories(portal, childCategory, base));
				}
			}
		}
		stories.sort(NEWEST_FIRST);
		return stories;
	}

	static List<Story> sportStories(JSONObject portal, long base) throws JSONException
	{
		List<Story> stories = new ArrayList<>();
		JSONObject settings = portal.optJSONObject("SportStories");
		if (settings == null)
		{
			return stories;
		}
		JSONArray sports = portal.getJSONArray("Sports");
		JSONArray schools = portal.getJSONArray("Schools");
		JSONArray headlines = settings.getJSONArray("Headlines");
		String level = defaultLevel(portal);
		int count = schools.length();

		for (int e = 0; e < sports.length(); e++)
		{
			JSONObject sport = sports.getJSONObject(e);
			JSONArray win = sport.getJSONArray("WinScores");
			JSONArray lose = sport.getJSONArray("LoseScores");
			for (int n = 1; n <= settings.getInt("Count"); n++)
			{
				Story story = new Story();
				story._id = settings.getLong("IdBase") + e * 100L + n;
				story._sportIndex = e;
				story._time = base - ((long) (n - 1) * settings.getInt("EveryHours") + e * 2L) * 3600000L;
				story._hasImage = n % 3 != 0;
				story._author = n % portal.getJSONArray("Authors").length();
				story._category = sport.getString("DisplayName");
				story._subcategory = level;

				int home = (n * 2 + e) % count;
				int away = (home + 1 + (n + e) % (count - 1)) % count;
				int winScore = win.getInt(0) + mix(story._id, 1) % (win.getInt(1) - win.getInt(0) + 1);
				int loseTop = Math.min(lose.getInt(1), winScore - 1);
				int loseScore = lose.getInt(0) + mix(story._id, 2) % (loseTop - lose.getInt(0) + 1);
				JSONObject winner = schools.getJSONObject(story._id % 3 != 0 ? home : away);
				JSONObject loser = schools.getJSONObject(story._id % 3 != 0 ? away : home);
				story._place = winner.getString("DisplayAs");
				story._title = headlines.getString((n - 1) % headlines.length())
					.replace("{sport}", sport.getString("DisplayName"))
					.replace("{winner}", winner.getString("DisplayAs"))
					.replace("{loser}", loser.getString("DisplayAs"))
					.replace("{ws}", String.valueOf(winScore))
					.replace("{ls}", String.valueOf(loseScore));
				story._schoolIds.add(schools.getJSONObject(home).getLong("Id"));
				story._schoolIds.add(schools.getJSONObject(away).getLong("Id"));
				stories.add(story);
			}
		}
		stories.sort(NEWEST_FIRST);
		return stories;
	}

	static String defaultLevel(JSONObject portal) throws JSONException
	{
		JSONArray levels = portal.getJSONArray("Levels");
		for (int i = 0; i < levels.length(); i++)
		{
			if (levels.getJSONObject(i).getBoolean("IsDefault"))
			{
				return levels.getJSONObject(i).getString("DisplayName");
			}
		}
		return "";
	}

	private static Story findStory(JSONObject portal, long id, long base) throws JSONException
	{
		JSONObject category = category(portal, id / 1000);
		if (category != null)
		{
			for (Story story : ownStories(portal, category, base))
			{
				if (story._id == id)
				{
					return story;
				}
			}
		}
		for (Story story : sportStories(portal, base))
		{
			if (story._id == id)
			{
				return story;
			}
		}
		return null;
	}

	private static String mediaUrl(JSONObject portal) throws JSONException
	{
		return "{host}/" + portal.getString("MediaPrefix") + "/";
	}

	private static String imageUrl(JSONObject portal, long imageId) throws JSONException
	{
		return mediaUrl(portal) + "image/" + imageId + "/2/0/0/0/" + portal.getLong("PortalId") + "/";
	}

	private static String mtsDate(long millis)
	{
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(MTS_DATE);
	}

	static JSONObject mtsDateObject(long millis) throws JSONException
	{
		return new JSONObject().put("Date", mtsDate(millis)).put("ZoneId", TimeZone.getDefault().getID());
	}

	private static List<String> paragraphs(JSONObject portal, Story story) throws JSONException
	{
		String day = Instant.ofEpochMilli(story._time).atZone(ZoneId.systemDefault()).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
		JSONArray templates = portal.getJSONArray("Paragraphs");
		// The school a sports portal's story is about: its link path
		String schoolPath = "";
		JSONArray schools = portal.optJSONArray("Schools");
		for (int i = 0; schools != null && i < schools.length(); i++)
		{
			if (schools.getJSONObject(i).getString("DisplayAs").equals(story._place))
			{
				schoolPath = schools.getJSONObject(i).getLong("Id") + "/" + slug(story._place);
			}
		}
		List<String> paragraphs = new ArrayList<>();
		for (int i = 0; i < templates.length(); i++)
		{
			paragraphs.add(templates.getString(i)
				.replace("{title}", story._title)
				.replace("{place}", story._place)
				.replace("{category}", story._category)
				.replace("{categoryPath}", slug(story._category).toLowerCase(Locale.US) + "/" + story._categoryLinkId)
				.replace("{schoolPath}", schoolPath)
				.replace("{captain}", Sports.captainLink(portal, story))
				.replace("{day}", day));
		}
		return paragraphs;
	}

	static String slug(String title)
	{
		return title.replaceAll("[^A-Za-z0-9 ]", "").trim().replace(' ', '-');
	}

	private static JSONObject author(JSONObject portal, Story story) throws JSONException
	{
		return new JSONObject().put("Id", 100 + story._author).put("Name", portal.getJSONArray("Authors").getString(story._author));
	}

	/** The light form read by MyNews360Story.parseStoryLight (story lists). */
	private static JSONObject lightStory(JSONObject portal, Story story) throws JSONException
	{
		JSONArray imageIds = new JSONArray();
		JSONArray imageLinks = new JSONArray();
		if (story._hasImage)
		{
			imageIds.put(story._id * 10 + 1);
			imageLinks.put(imageUrl(portal, story._id * 10 + 1));
		}
		return new JSONObject()
			.put("Id", story._id)
			.put("Title", story._title)
			.put("Summary", paragraphs(portal, story).get(0))
			.put("PostDate", mtsDate(story._time))
			.put("Link", "{host}/" + portal.getString("Prefix") + "/news/" + story._id + "/" + slug(story._title))
			.put("Category", story._category)
			.put("Subcategory", story._subcategory)
			.put("AccessType", 0)
			.put("SourceLink", "")
			.put("ImageIds", imageIds)
			.put("Publications", new JSONArray())
			.put("ImageLinks", imageLinks)
			.put("ImageLinksSlideshow", new JSONArray(imageLinks.toString()))
			.put("ImageLinksSite", new JSONArray(imageLinks.toString()))
			.put("AuthorInfo", author(portal, story));
	}

	/** The full form read by MyNews360Story.parse (story reader, overview): Id first, PostDate as an object, MediaList, TagList. */
	static JSONObject fullStory(JSONObject portal, Story story) throws JSONException
	{
		List<String> paragraphs = paragraphs(portal, story);
		StringBuilder body = new StringBuilder();
		for (String paragraph : paragraphs)
		{
			body.append("<p>").append(paragraph).append("</p>");
		}

		JSONArray imageIds = new JSONArray();
		JSONArray media = new JSONArray();
		// A story with an image has one to three photos
		long photos = story._hasImage ? 1 + story._id % 3 : 0;
		for (int p = 1; p <= photos; p++)
		{
			long imageId = story._id * 10 + p;
			imageIds.put(imageId);
			media.put(new JSONObject()
				.put("Id", imageId)
				.put("FileName", imageId + ".jpg")
				.put("Title", photos == 1 ? story._title : story._title + " (" + p + " of " + photos + ")")
				.put("Description", "Photo: " + story._title)
				.put("GetAltText", story._title)
				.put("Credit", portal.getJSONArray("Authors").getString(story._author))
				.put("EntityId", 0)
				.put("CreatedBy", 0)
				.put("UploaderName", portal.getJSONArray("Authors").getString(story._author))
				.put("AlbumId", 0)
				.put("SourceId", "")
				.put("InCloud", false)
				.put("Cheers", 0)
				.put("BadFlags", 0)
				.put("UploadedDate", mtsDateObject(story._time)));
		}

		JSONArray tags = new JSONArray();
		if (story._categoryLinkId > 0)
		{
			tags.put(tag(story, 1, story._categoryLinkId, 90));
		}
		if (story._subcategoryLinkId > 0)
		{
			tags.put(tag(story, 2, story._subcategoryLinkId, 91));
		}
		for (int i = 0; i < story._schoolIds.size(); i++)
		{
			tags.put(tag(story, 3 + i, story._schoolIds.get(i), 170));
		}
		tags.put(tag(story, 6, portal.getJSONObject("Settings").getInt("AuthProtection"), 86));

		return new JSONObject()
			.put("Id", story._id)
			.put("Title", story._title)
			.put("Summary", paragraphs.get(0))
			.put("Body", escapeHtml(body.toString()))
			.put("BodyNoHtml", String.join("\n\n", paragraphs).replaceAll("<[^>]+>", ""))
			.put("PostDate", mtsDateObject(story._time))
			.put("Type", 0)
			.put("Rating", 0)
			.put("IsFeatured", false)
			.put("IsPromoted", false)
			.put("CommentCount", 0)
			.put("Cheers", 0)
			.put("SourceLink", "")
			.put("ImageIds", imageIds)
			.put("MediaList", media)
			.put("TagList", tags)
			.put("AuthorInfo", author(portal, story))
			.put("EditorInfo", new JSONObject().put("Id", 99).put("Name", "News Desk"));
	}

	/** The body as the 360 API sends it: its HTML escaped, which the app's Utils.decodeAndUnescape turns back into HTML. */
	private static String escapeHtml(String html)
	{
		return html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static JSONObject tag(Story story, int index, long linkId, int linkType) throws JSONException
	{
		return new JSONObject().put("Id", story._id * 10 + index).put("LinkId", linkId).put("LinkType", linkType);
	}

	static JSONArray lightStories(JSONObject portal, List<Story> stories, int from, int count) throws JSONException
	{
		JSONArray result = new JSONArray();
		for (int i = Math.max(0, from); i < stories.size() && i < from + count; i++)
		{
			result.put(lightStory(portal, stories.get(i)));
		}
		return result;
	}

	/** category/stories/list: category_id (the nav item's LinkItemId, else nav_id's), from (1-based), count; newest first. */
	private static JSONArray categoryStoryList(Request request, JSONObject portal) throws JSONException
	{
		long linkItemId = request.longParam("category_id", -1);
		if (category(portal, linkItemId) == null)
		{
			JSONObject nav = navById(portal, request.longParam("nav_id", -1));
			linkItemId = nav == null || nav.isNull("LinkItemId") ? -1 : nav.getLong("LinkItemId");
		}
		List<Story> stories = categoryStories(portal, linkItemId, baseHour());
		return lightStories(portal, stories, (int) Math.max(1, request.longParam("from", 1)) - 1, (int) request.longParam("count", 25));
	}

	/** publisher/stories/top: the newest "top" stories of all categories. */
	private static JSONArray topStories(Request request, JSONObject portal) throws JSONException
	{
		long base = baseHour();
		List<Story> stories = new ArrayList<>();
		JSONArray categories = portal.getJSONArray("Categories");
		for (int i = 0; i < categories.length(); i++)
		{
			stories.addAll(ownStories(portal, categories.getJSONObject(i), base));
		}
		stories.addAll(sportStories(portal, base));
		stories.sort(NEWEST_FIRST);
		return lightStories(portal, stories, 0, (int) request.longParam("top", 5));
	}

	/** publisher/category/overview: cat_id = a parent category's LinkItemId; the top 5 full stories of each sub category. */
	private static JSONArray categoryOverview(Request request, JSONObject portal) throws JSONException
	{
		long base = baseHour();
		JSONArray result = new JSONArray();
		JSONObject parent = navByLinkItem(portal, request.longParam("cat_id", -1));
		JSONArray items = portal.getJSONArray("Nav");
		for (int i = 0; parent != null && i < items.length(); i++)
		{
			JSONObject child = items.getJSONObject(i);
			if (child.isNull("ParentId") || child.getLong("ParentId") != parent.getLong("Id") || child.isNull("LinkItemId"))
			{
				continue;
			}
			JSONObject category = category(portal, child.getLong("LinkItemId"));
			JSONArray newsItems = new JSONArray();
			List<Story> stories = category == null ? new ArrayList<>() : ownStories(portal, category, base);
			for (int s = 0; s < stories.size() && s < 5; s++)
			{
				newsItems.put(fullStory(portal, stories.get(s)));
			}
			result.put(new JSONObject()
				.put("categoryId", child.getLong("LinkItemId"))
				.put("categoryName", child.getString("Title"))
				.put("newsItems", newsItems));
		}
		return result;
	}

	/** publisher/story/get: story_id; encrypted (Api360) → the story object, plain (ApiMts) → an array holding it. */
	private static Response storyGet(Request request, JSONObject portal) throws JSONException
	{
		Story story = findStory(portal, request.longParam("story_id", -1), baseHour());
		if (story == null)
		{
			return null;
		}
		JSONObject full = fullStory(portal, story);
		return json(request._encrypted ? full : new JSONArray().put(full));
	}

	private static JSONArray sportList(JSONObject portal) throws JSONException
	{
		JSONArray result = new JSONArray();
		JSONArray sports = portal.getJSONArray("Sports");
		for (int i = 0; i < sports.length(); i++)
		{
			JSONObject sport = sports.getJSONObject(i);
			result.put(new JSONObject()
				.put("Id", sport.getInt("Id"))
				.put("DisplayName", sport.getString("DisplayName"))
				.put("InternalName", sport.getString("InternalName"))
				.put("MobileGender", sport.getInt("MobileGender")));
		}
		return result;
	}

	/** The filters of portal/news/*: filter_type (1 sport, 4 school), filter_id, filter_gender, category, subcategory. */
	private static List<Story> filteredSportStories(Request request, JSONObject portal) throws JSONException
	{
		long type = request.longParam("filter_type", 0);
		long id = request.longParam("filter_id", 0);
		long gender = request.longParam("filter_gender", 0);
		String category = request.param("category", "");
		String subcategory = request.param("subcategory", "");
		JSONArray sports = portal.getJSONArray("Sports");

		List<Story> result = new ArrayList<>();
		for (Story story : sportStories(portal, baseHour()))
		{
			JSONObject sport = sports.getJSONObject(story._sportIndex);
			if (type == 1 && sport.getLong("Id") != id)
			{
				continue;
			}
			if (type == 4 && !story._schoolIds.contains(id))
			{
				continue;
			}
			if (gender > 0 && sport.getInt("MobileGender") != gender)
			{
				continue;
			}
			if (!category.isEmpty() && !category.equalsIgnoreCase(story._category))
			{
				continue;
			}
			if (!subcategory.isEmpty() && !subcategory.equalsIgnoreCase(story._subcategory))
			{
				continue;
			}
			result.add(story);
		}
		return result;
	}

	/** portal/news/all: from..to (1-based, inclusive; from 0 counts as 1), newest first. */
	private static JSONArray portalNews(Request request, JSONObject portal) throws JSONException
	{
		int from = (int) Math.max(1, request.longParam("from", 1));
		int to = (int) request.longParam("to", from + 24);
		if (to < from)
		{
			to = from + 24;
		}
		return lightStories(portal, filteredSportStories(request, portal), from - 1, to - from + 1);
	}

	/** portal/news/featured: the newest story of each sport (as filtered). */
	private static JSONArray featuredNews(Request request, JSONObject portal) throws JSONException
	{
		List<Story> featured = new ArrayList<>();
		List<Integer> seen = new ArrayList<>();
		for (Story story : filteredSportStories(request, portal))
		{
			if (!seen.contains(story._sportIndex))
			{
				seen.add(story._sportIndex);
				featured.add(story);
			}
		}
		return lightStories(portal, featured, 0, featured.size());
	}

	/** portal/albums/paged: from (0-based), count; newest first. */
	private static JSONArray albums(Request request, JSONObject portal) throws JSONException
	{
		long today = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).withHour(10).toInstant().toEpochMilli();
		JSONArray albums = portal.getJSONArray("Albums");
		JSONArray result = new JSONArray();
		int from = (int) Math.max(0, request.longParam("from", 0));
		int count = (int) request.longParam("count", 10);
		for (int i = from; i < albums.length() && i < from + count; i++)
		{
			JSONObject album = albums.getJSONObject(i);
			long id = album.getLong("id");
			result.put(new JSONObject()
				.put("id", id)
				.put("displayName", album.getString("displayName"))
				.put("description", album.getString("description"))
				.put("hasImages", true)
				.put("firstSource", imageUrl(portal, id * 100 + 1))
				.put("firstTitle", album.getString("displayName") + " (1 of " + album.getInt("Photos") + ")")
				.put("dateCreated", mtsDateObject(today - i * 86400000L)));
		}
		return result;
	}

	/** portal/album/contents: album_id; its photos (ids albumId * 100 + 1..n). */
	private static JSONArray albumContents(Request request, JSONObject portal) throws JSONException
	{
		long today = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).withHour(10).toInstant().toEpochMilli();
		JSONArray albums = portal.getJSONArray("Albums");
		JSONArray result = new JSONArray();
		for (int i = 0; i < albums.length(); i++)
		{
			JSONObject album = albums.getJSONObject(i);
			long id = album.getLong("id");
			if (id != request.longParam("album_id", -1))
			{
				continue;
			}
			int photos = album.getInt("Photos");
			for (int p = 1; p <= photos; p++)
			{
				result.put(new JSONObject()
					.put("Id", id * 100 + p)
					.put("FileName", (id * 100 + p) + ".jpg")
					.put("Title", album.getString("displayName") + " (" + p + " of " + photos + ")")
					.put("Description", album.getString("description"))
					.put("GetAltText", album.getString("displayName"))
					.put("Credit", portal.getJSONArray("Authors").getString(p % portal.getJSONArray("Authors").length()))
					.put("EntityId", 0)
					.put("CreatedBy", 0)
					.put("UploaderName", portal.getJSONObject("Settings").getString("Name"))
					.put("AlbumId", id)
					.put("SourceId", "")
					.put("InCloud", false)
					.put("Cheers", 0)
					.put("BadFlags", 0)
					.put("UploadedDate", mtsDateObject(today - i * 86400000L)));
			}
		}
		return result;
	}

	/** portal/videos/paged: from (0-based), count; newest first. */
	private static JSONArray videos(Request request, JSONObject portal) throws JSONException
	{
		JSONArray videos = portal.getJSONArray("Videos");
		JSONArray result = new JSONArray();
		int from = (int) Math.max(0, request.longParam("from", 0));
		int count = (int) request.longParam("count", 10);
		for (int i = from; i < videos.length() && i < from + count; i++)
		{
			JSONObject video = videos.getJSONObject(i);
			result.put(new JSONObject()
				.put("id", video.getLong("id"))
				.put("name", video.getString("name"))
				.put("thumbnailLink", mediaUrl(portal) + "video/" + video.getLong("id") + "/thumb/"));
		}
		return result;
	}

	private JSONArray weatherAlerts(Request request) throws JSONException
	{
		JSONArray alerts = _weather == null ? null : _weather.getJSONObject("Alerts").optJSONArray(zip(request));
		return alerts == null ? new JSONArray() : alerts;
	}

	// ---------------------------------------------------------------------------------------------
	// MyNews e-edition: publisher, publications, rundates, publication data, page images

	private Response routeMyNews(Request request, JSONObject publisher) throws Exception
	{
		if (request._path.isEmpty())
		{
			return html(publisher.getJSONArray("Publishers").getJSONObject(0).getString("Publisher"), "E-edition.");
		}
		if (request._path.startsWith("Quavazo/iPhone"))
		{
			return png(photo(request.param("id", "photo"), 500, 333));
		}
		if (request._path.startsWith("FullSection"))
		{
			return EEdition.fullSection(publisher, request);
		}
		if (request._api == null)
		{
			return null;
		}

		JSONObject publication = publication(publisher, request.param("publication_id", ""));
		switch (request._api)
		{
			case "publisher/list/get":
				return json(publisher.getJSONArray("Publishers"));
			case "publisher/publication/list":
				return json(publicationList(publisher, request.param("publisher_id", "")));
			case "publication/rundate/latest":
				return publication == null ? null : json(rundates(publication, true));
			case "publication/rundate/list":
				return publication == null ? null : json(rundates(publication, false));
			case "publication/data/get":
			{
				LocalDate date = parseRundate(request.param("rundate", ""));
				if (publication == null || date == null || !rundateList(publication).contains(date))
				{
					return json(new JSONObject());
				}
				return json(publicationData(publisher, publication, date));
			}
			case "publication/front/get":
			{
				LocalDate date = request._params.containsKey("dt") ? parseRundate(request.param("dt", "")) : null;
				if (publication == null)
				{
					return null;
				}
				if (date == null)
				{
					date = rundateList(publication).get(0);
				}
				JSONObject section = publication.getJSONArray("Sections").getJSONObject(0);
				return png(page(publisher, pageId(publication, date, section, 1), (int) request.longParam("sz", 0)));
			}
			case "publication/page/get":
			{
				Png image = page(publisher, request.param("page_id", ""), (int) request.longParam("sz", 0));
				return image == null ? null : png(image);
			}
			case "device/fcm/register":
				return _push.register(request);
			default:
				return null;
		}
	}

	static JSONObject publication(JSONObject publisher, String id) throws JSONException
	{
		JSONArray publications = publisher.getJSONArray("Publications");
		for (int i = 0; i < publications.length(); i++)
		{
			if (publications.getJSONObject(i).getString("Id").equalsIgnoreCase(id))
			{
				return publications.getJSONObject(i);
			}
		}
		return null;
	}

	/** The publication's rundates, newest first: the last History days (daily) or Sundays (sunday), today included. */
	private static List<LocalDate> rundateList(JSONObject publication) throws JSONException
	{
		LocalDate date = LocalDate.now();
		boolean sunday = "sunday".equals(publication.getString("Schedule"));
		if (sunday)
		{
			date = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
		}
		List<LocalDate> dates = new ArrayList<>();
		for (int i = 0; i < publication.getInt("History"); i++)
		{
			dates.add(date);
			date = date.minusDays(sunday ? 7 : 1);
		}
		return dates;
	}

	private static LocalDate parseRundate(String text)
	{
		try
		{
			return LocalDate.parse(text, RUNDATE);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static JSONArray publicationList(JSONObject publisher, String publisherId) throws JSONException
	{
		JSONArray publications = publisher.getJSONArray("Publications");
		JSONArray result = new JSONArray();
		for (int i = 0; i < publications.length(); i++)
		{
			JSONObject publication = publications.getJSONObject(i);
			if (publisherId.isEmpty() || publisherId.equals(publication.getString("PublisherId")))
			{
				result.put(new JSONObject()
					.put("Id", publication.getString("Id"))
					.put("Name", publication.getString("Name"))
					.put("Rundate", rundateList(publication).get(0).format(RUNDATE))
					.put("BreakingNewsUrl", publication.getString("BreakingNewsUrl")));
			}
		}
		return result;
	}

	private static JSONObject rundates(JSONObject publication, boolean latestOnly) throws JSONException
	{
		JSONObject result = new JSONObject().put("AnalyticsId", "").put("OrderFlag", 0);
		List<LocalDate> dates = rundateList(publication);
		if (latestOnly)
		{
			return result.put("Latest", dates.get(0).format(RUNDATE));
		}
		JSONArray list = new JSONArray();
		for (LocalDate date : dates)
		{
			list.put(date.format(RUNDATE));
		}
		return result.put("Rundates", list);
	}

	private static String pageId(JSONObject publication, LocalDate date, JSONObject section, int number) throws JSONException
	{
		return publication.getString("Id") + date.format(PAGE_DATE) + section.getString("Name") + number;
	}

	/** The story rectangles of a page (inches from the lower left corner): x, y, width, height. */
	private static double[][] storyRects(int perPage)
	{
		double top = 2.5;
		double bottom = PAGE_HEIGHT - 1.75;
		double height = (bottom - top - 0.5 * (perPage - 1)) / perPage;
		double[][] rects = new double[perPage][];
		for (int k = 0; k < perPage; k++)
		{
			double rectTop = top + k * (height + 0.5);
			rects[k] = new double[] { 0.5, PAGE_HEIGHT - rectTop - height, PAGE_WIDTH - 1, height };
		}
		return rects;
	}

	private static final double[] JUMP_RECT = { 8.0, 0.5, 2.75, 0.75 };

	private static JSONObject link(int type, String target, double[] rect) throws JSONException
	{
		return new JSONObject().put("LinkType", type).put("LinkTarget", target).put("X", rect[0]).put("Y", rect[1]).put("Width", rect[2]).put("Height", rect[3]);
	}

	/** publication/data/get: the sections, pages, links and stories of one publication on one rundate. */
	private static JSONObject publicationData(JSONObject publisher, JSONObject publication, LocalDate date) throws JSONException
	{
		int perPage = publisher.getInt("StoriesPerPage");
		double[][] rects = storyRects(perPage);
		String storyDate = date.atTime(5, 0).format(MTS_DATE);
		JSONArray sections = publication.getJSONArray("Sections");
		JSONArray sectionsOut = new JSONArray();
		for (int s = 0; s < sections.length(); s++)
		{
			JSONObject section = sections.getJSONObject(s);
			JSONArray headlines = section.getJSONArray("Headlines");
			int pageCount = section.getInt("Pages");
			JSONArray pages = new JSONArray();
			for (int p = 1; p <= pageCount; p++)
			{
				String pageId = pageId(publication, date, section, p);
				JSONArray links = new JSONArray();
				JSONArray stories = new JSONArray();
				for (int k = 0; k < perPage; k++)
				{
					String title = headlines.getString(Math.floorMod((int) date.toEpochDay() + (p - 1) * perPage + k, headlines.length()));
					String storyId = pageId + "S" + (k + 1);
					links.put(link(2, storyId, rects[k]));

					StringBuilder body = new StringBuilder();
					JSONArray templates = publisher.getJSONArray("Paragraphs");
					for (int i = 0; i < templates.length(); i++)
					{
						body.append(i == 0 ? "" : "\r\n").append(templates.getString(i)
							.replace("{title}", title)
							.replace("{section}", section.getString("AltName"))
							.replace("{publication}", publication.getString("Name"))
							.replace("{date}", date.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US))));
					}
					JSONArray media = new JSONArray();
					if (k == 0)
					{
						media.put(new JSONObject()
							.put("MediaId", pageId + "M1")
							.put("Rank", 1)
							.put("Type", 0)
							.put("Title", title)
							.put("Caption", "Photo for \"" + title + "\"")
							.put("Name", pageId + "M1.jpg"));
					}
					stories.put(new JSONObject()
						.put("Id", storyId)
						.put("Title", title)
						.put("PublicationId", publication.getString("Id"))
						.put("Rank", k + 1)
						.put("LastUpdate", storyDate)
						.put("Date", storyDate)
						.put("Body", body.toString())
						.put("SectionId", section.getString("Name"))
						.put("PageId", pageId)
						.put("AccessType", 0)
						.put("CategoryId", 0)
						.put("SectionLetter", section.getString("Name"))
						.put("SectionTitle", section.getString("AltName"))
						.put("SectionRank", s + 1)
						.put("Caption", "")
						.put("IsBreaking", false)
						.put("Media", media));
				}
				if (p < pageCount)
				{
					links.put(link(1, pageId(publication, date, section, p + 1), JUMP_RECT));
				}
				pages.put(new JSONObject()
					.put("Id", pageId)
					.put("Number", section.getString("Name") + p)
					.put("Fullsize", false)
					.put("Links", links)
					.put("Stories", stories));
			}
			sectionsOut.put(new JSONObject()
				.put("Name", section.getString("Name"))
				.put("AltName", section.getString("AltName"))
				.put("Pages", pages));
		}
		return new JSONObject()
			.put("Id", publication.getString("Id"))
			.put("Name", publication.getString("Name"))
			.put("Rundate", date.format(RUNDATE))
			.put("BreakingNewsUrl", publication.getString("BreakingNewsUrl"))
			.put("Sections", sectionsOut);
	}

	/** A page image: page_id "<publication><yyyyMMdd><section><number>", sz an ImageSize type (-1, -2, 0, 1, 2). */
	static Png page(JSONObject publisher, String pageId, int size) throws JSONException
	{
		Matcher matcher = PAGE_ID.matcher(pageId);
		if (!matcher.matches() || publication(publisher, matcher.group(1)) == null)
		{
			return null;
		}
		JSONObject publication = publication(publisher, matcher.group(1));
		JSONObject section = null;
		JSONArray sections = publication.getJSONArray("Sections");
		for (int i = 0; i < sections.length(); i++)
		{
			if (sections.getJSONObject(i).getString("Name").equals(matcher.group(3)))
			{
				section = sections.getJSONObject(i);
			}
		}
		int number = Integer.parseInt(matcher.group(4));
		if (section == null || number < 1 || number > section.getInt("Pages"))
		{
			return null;
		}

		int dpi = size == -1 ? 10 : size == -2 ? 16 : size == 1 ? 96 : size == 2 ? 144 : 48;
		Png image = new Png((int) Math.round(PAGE_WIDTH * dpi), (int) Math.round(PAGE_HEIGHT * dpi), 0xFFFFFF);
		image.fillInches(dpi, 0.5, 0.25, PAGE_WIDTH - 1, 1.5, number == 1 ? 0x1F2A44 : 0x5A6478);
		image.fillInches(dpi, 0.5, 1.95, PAGE_WIDTH - 1, 0.08, 0x1F2A44);
		int color = color(pageId);
		double[][] rects = storyRects(publisher.getInt("StoriesPerPage"));
		for (int k = 0; k < rects.length; k++)
		{
			double x = rects[k][0];
			double top = PAGE_HEIGHT - rects[k][1] - rects[k][3];
			double width = rects[k][2];
			double height = rects[k][3];
			image.fillInches(dpi, x, top, width, 0.5, 0x222222);
			double textLeft = x;
			if (k == 0)
			{
				image.fillInches(dpi, x, top + 0.8, width * 0.45, height - 1.2, color);
				textLeft = x + width * 0.5;
			}
			for (double line = top + 0.9; line < top + height - 0.2; line += 0.3)
			{
				image.fillInches(dpi, textLeft, line, x + width - textLeft, 0.12, 0xA0A0A0);
			}
		}
		if (number < section.getInt("Pages"))
		{
			image.fillInches(dpi, JUMP_RECT[0], PAGE_HEIGHT - JUMP_RECT[1] - JUMP_RECT[3], JUMP_RECT[2], JUMP_RECT[3], 0xB03A2E);
		}
		return image;
	}

	// ---------------------------------------------------------------------------------------------
	// Media: images generated from the path

	private Response routeMedia(Request request)
	{
		String path = request._path;
		if (path.endsWith(".js") || path.startsWith("js/"))
		{
			return null;
		}
		if (path.startsWith("navicon/"))
		{
			Png icon = new Png(256, 256, color(path));
			icon.fill(32, 32, 192, 192, 0xFFFFFF);
			icon.fill(56, 56, 144, 144, color(path));
			return png(icon);
		}
		if (path.startsWith("logo/"))
		{
			return png(photo(path, 160, 160));
		}
		if (path.startsWith("video/"))
		{
			return png(photo(path, 640, 360));
		}
		return png(photo(path, 640, 400));
	}

	/** A plain "photo": sky, sun and ground in colours taken from the seed. */
	private static Png photo(String seed, int width, int height)
	{
		int color = color(seed);
		Png image = new Png(width, height, lighter(color));
		image.fill(width * 2 / 3, height / 8, width / 8, width / 8, 0xFFF2B0);
		image.fill(0, height * 3 / 5, width, height - height * 3 / 5, color);
		image.fill(width / 6, height * 2 / 5, width / 5, height / 5, darker(color));
		return image;
	}

	private static int color(String seed)
	{
		double hue = (seed.hashCode() & 0xffff) / 65536.0 * 6;
		int sector = (int) hue;
		double f = hue - sector;
		int v = 200;
		int p = 70;
		int q = (int) (v - (v - p) * f);
		int t = (int) (p + (v - p) * f);
		int[][] rgb = { { v, t, p }, { q, v, p }, { p, v, t }, { p, q, v }, { t, p, v }, { v, p, q } };
		int[] c = rgb[sector % 6];
		return (c[0] << 16) | (c[1] << 8) | c[2];
	}

	private static int lighter(int color)
	{
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = color & 0xff;
		return ((r + 255) / 2 << 16) | ((g + 255) / 2 << 8) | (b + 255) / 2;
	}

	private static int darker(int color)
	{
		return ((color >> 1) & 0x7f7f7f);
	}

	/** A small RGB image and its PNG encoding. */
	static final class Png
	{
		final int _width;
		final int _height;
		final byte[] _rgb;

		Png(int width, int height, int color)
		{
			_width = width;
			_height = height;
			_rgb = new byte[width * height * 3];
			fill(0, 0, width, height, color);
		}

		void fill(int x, int y, int width, int height, int color)
		{
			int left = Math.max(0, x);
			int right = Math.min(_width, x + width);
			int top = Math.max(0, y);
			int bottom = Math.min(_height, y + height);
			for (int row = top; row < bottom; row++)
			{
				for (int column = left; column < right; column++)
				{
					int i = (row * _width + column) * 3;
					_rgb[i] = (byte) (color >> 16);
					_rgb[i + 1] = (byte) (color >> 8);
					_rgb[i + 2] = (byte) color;
				}
			}
		}

		void fillInches(int dpi, double x, double y, double width, double height, int color)
		{
			fill((int) Math.round(x * dpi), (int) Math.round(y * dpi), Math.max(1, (int) Math.round(width * dpi)), Math.max(1, (int) Math.round(height * dpi)), color);
		}

		byte[] encode()
		{
			try
			{
				ByteArrayOutputStream pixels = new ByteArrayOutputStream();
				Deflater deflater = new Deflater(Deflater.BEST_SPEED);
				DeflaterOutputStream deflated = new DeflaterOutputStream(pixels, deflater);
				for (int row = 0; row < _height; row++)
				{
					deflated.write(0);
					deflated.write(_rgb, row * _width * 3, _width * 3);
				}
				deflated.close();
				deflater.end();

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
				ByteArrayOutputStream header = new ByteArrayOutputStream();
				writeInt(header, _width);
				writeInt(header, _height);
				header.write(new byte[] { 8, 2, 0, 0, 0 });
				chunk(out, "IHDR", header.toByteArray());
				chunk(out, "IDAT", pixels.toByteArray());
				chunk(out, "IEND", new byte[0]);
				return out.toByteArray();
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}

		private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
		{
			byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
			writeInt(out, data.length);
			out.write(typeBytes);
			out.write(data);
			CRC32 crc = new CRC32();
			crc.update(typeBytes);
			crc.update(data);
			writeInt(out, (int) crc.getValue());
		}

		private static void writeInt(ByteArrayOutputStream out, int value)
		{
			out.write(value >>> 24);
			out.write(value >>> 16);
			out.write(value >>> 8);
			out.write(value);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Weather: OpenWeatherMap 2.5 "weather" and "forecast", computed from the zip and the time (the clock, unless the
	// system property stubserver.now gives one in unix seconds); a zip it has no place for answers OWM's 404

	private Response routeWeather(Request request) throws JSONException
	{
		String path = request._path.replaceAll("/+$", "");
		// Only the zip parameter picks the place, and the appid key is not checked, so a query by
		// city name, coordinates or city id gets the 404 and a request with a missing or wrong key
		// is still answered, unlike OpenWeatherMap, which also finds places by q, lat/lon or id
		// and refuses a missing or invalid key with 401.
		String zip = zip(request);
		JSONObject place = _weather.getJSONObject("Places").optJSONObject(zip);
		if (place == null)
		{
			byte[] error = new JSONObject().put("cod", "404").put("message", "city not found").toString().getBytes(StandardCharsets.UTF_8);
			return new Response(404, "application/json; charset=utf-8", error);
		}
		long now = Long.getLong("stubserver.now", Instant.now().getEpochSecond()) / 60 * 60;
		ZoneId zone = ZoneId.of(place.getString("zone"));
		int offset = zone.getRules().getOffset(Instant.ofEpochSecond(now)).getTotalSeconds();
		long[] sun = sun(place, Instant.ofEpochSecond(now).atZone(zone).toLocalDate());
		JSONObject coord = new JSONObject().put("lon", place.getDouble("lon")).put("lat", place.getDouble("lat"));

		if (path.equals("weather"))
		{
			// The current-weather body has no wind object, and id is always 0, visibility always
			// 10000 and country always US, where OpenWeatherMap sends the wind, the city's id, the
			// reported visibility and the place's own country.
			return json(conditions(zip, place, now)
				.put("coord", coord)
				.put("base", "stations")
				.put("visibility", 10000)
				.put("sys", new JSONObject().put("country", "US").put("sunrise", sun[0]).put("sunset", sun[1]))
				.put("timezone", offset)
				.put("id", 0)
				.put("name", place.getString("name"))
				.put("cod", 200));
		}
		if (path.equals("forecast"))
		{
			JSONArray list = new JSONArray();
			// A cnt parameter is ignored, so the list always has 40 entries, and each entry lacks
			// the wind, visibility, pop and sys fields, unlike OpenWeatherMap, which shortens the
			// forecast to cnt entries and sends those fields with each one.
			long first = (now / 10800 + 1) * 10800;
			for (int i = 0; i < 40; i++)
			{
				long time = first + i * 10800L;
				list.put(conditions(zip, place, time)
					.put("dt_txt", LocalDateTime.ofEpochSecond(time, 0, ZoneOffset.UTC).format(OWM_DATE)));
			}
			return json(new JSONObject()
				.put("cod", "200")
				.put("message", 0)
				.put("cnt", 40)
				.put("list", list)
				.put("city", new JSONObject()
					.put("id", 0)
					.put("name", place.getString("name"))
					.put("coord", coord)
					.put("country", "US")
					.put("population", 0)
					.put("timezone", offset)
					.put("sunrise", sun[0])
					.put("sunset", sun[1])));
		}
		return null;
	}

	/** The zip of "zip=12345,us". */
	private static String zip(Request request)
	{
		String zip = request.param("zip", "");
		int comma = zip.indexOf(',');
		return (comma < 0 ? zip : zip.substring(0, comma)).trim();
	}

	/** dt, main and weather of one moment: a seasonal and daily temperature curve, the conditions picked per 6 hours. */
	private JSONObject conditions(String zip, JSONObject place, long time) throws JSONException
	{
		ZonedDateTime local = Instant.ofEpochSecond(time).atZone(ZoneId.of(place.getString("zone")));
		long day = local.toLocalDate().toEpochDay();
		double hour = local.getHour() + local.getMinute() / 60.0;
		// The units parameter is ignored: temperatures come on one fixed scale whatever units asks
		// for, while OpenWeatherMap sends Kelvin by default and converts for units=metric or
		// units=imperial.
		double seasonal = 52 - 22 * Math.cos(2 * Math.PI * (local.getDayOfYear() - 20) / 365.25) - (place.getDouble("lat") - 40) * 1.2;
		double daily = 9 * Math.sin(2 * Math.PI * (hour - 9) / 24);
		double temp = Math.round((seasonal + daily + mix(zip.hashCode(), day) % 11 - 5) * 10) / 10.0;

		JSONArray all = _weather.getJSONArray("Conditions");
		JSONObject condition = all.getJSONObject(mix(zip.hashCode(), day, local.getHour() / 6) % all.length());
		String icon = condition.getString("icon");
		if (temp < 34 && (icon.equals("09") || icon.equals("10") || icon.equals("11")))
		{
			condition = _weather.getJSONObject("Snow");
		}
		else if (temp < 50 && icon.equals("11"))
		{
			for (int i = 0; i < all.length(); i++)
			{
				if (all.getJSONObject(i).getString("icon").equals("10"))
				{
					condition = all.getJSONObject(i);
				}
			}
		}
		long[] sun = sun(place, local.toLocalDate());
		String suffix = time >= sun[0] && time < sun[1] ? "d" : "n";

		return new JSONObject()
			.put("dt", time)
			.put("main", new JSONObject()
				.put("temp", temp)
				.put("feels_like", Math.round((temp - 1.5) * 10) / 10.0)
				.put("temp_min", Math.round((temp - 2.3) * 10) / 10.0)
				.put("temp_max", Math.round((temp + 2.1) * 10) / 10.0)
				.put("pressure", 1008 + mix(zip.hashCode(), day, 7) % 18)
				.put("humidity", 35 + mix(zip.hashCode(), day, local.getHour()) % 55))
			.put("weather", new JSONArray().put(new JSONObject()
				.put("id", condition.getInt("id"))
				.put("main", condition.getString("main"))
				.put("description", condition.getString("description"))
				.put("icon", condition.getString("icon") + suffix)))
			.put("clouds", new JSONObject().put("all", mix(zip.hashCode(), day, 3) % 100));
	}

	/** Sunrise and sunset (unix seconds) of a local date, from the latitude and longitude. */
	private static long[] sun(JSONObject place, LocalDate date) throws JSONException
	{
		double latitude = Math.toRadians(place.getDouble("lat"));
		double longitude = place.getDouble("lon");
		int dayOfYear = date.getDayOfYear();
		double declination = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365));
		double cosHour = Math.max(-1, Math.min(1, -Math.tan(latitude) * Math.tan(declination)));
		double hourAngle = Math.toDegrees(Math.acos(cosHour));
		double b = 2 * Math.PI * (dayOfYear - 81) / 364;
		double equationOfTime = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
		double noon = 720 - 4 * longitude - equationOfTime;
		long midnight = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
		return new long[] { midnight + Math.round((noon - 4 * hourAngle) * 60), midnight + Math.round((noon + 4 * hourAngle) * 60) };
	}

	/** A deterministic hash (non-negative) of some numbers. */
	static int mix(long... values)
	{
		long h = 1125899906842597L;
		for (long value : values)
		{
			h = 31 * h + value;
		}
		h ^= h >>> 29;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 32;
		return (int) (h & 0x7fffffff);
	}
}

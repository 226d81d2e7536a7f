package com.quavazo.mynews360.logic;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.api.Subscription;
import com.quavazo.mynews360.logic.offers.Credit;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user: session, subscriptions, followed teams and offer credit.
 * The session is kept in SharedPreferences so it survives a restart.
 * Every sign-in call (user name/password, Facebook, Piano) answers with the same session object:
 * {UserId, UserName, MyNewsId, Subscriptions:[Subscription], Teams:[team id]}.
 */
public class User
{
	private static final String TAG = ":User:";

	private static final String SIGN_IN_URL = "user/auth/";
	private static final String FACEBOOK_SIGN_IN_URL = "facebook/user/auth/";
	private static final String SIGN_UP_URL = "user/register/";
	private static final String SESSION_URL = "user/info/";

	private static final String PREFS_NAME = "User";
	private static final String PREFS_SESSION = "session";
	private static final String PREFS_TEAMS = "teams";

	private static long _userId = -1;
	private static String _userName = "";
	private static String _myNewsId = "";
	private static ArrayList<Subscription> _subscriptions = new ArrayList<Subscription>();
	private static ArrayList<Long> _teamLinks = new ArrayList<Long>();
	private static Credit _credit = null;


	///////////////////////////////////////////////////////////////////////////
	// Session.
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Restore the stored session and, if signed in, refresh it from the server.
	 * Blocking; run off the UI thread.
	 */
	public static void initialize()
	{
		restoreSession();

		if (!isSignedIn())
			return;

		Api api = createApi(SESSION_URL);
		api.addParam("user_id", _userId);
		api.addParam("device_id", Device.getDeviceId());

		JsonObject json = api.downloadAsJsonObject();
		if (json == null)
		{
			Utils.log_i(TAG, "Session not refreshed; using the stored one", false);
			return;
		}

		// The server no longer knows this session
		if (!completeSignIn(json))
			signOut();
	}

	/**
	 * Sign in with a user name (e-mail in MTS) and password. Blocking.
	 */
	public static boolean signIn(String userName, String password)
	{
		Api api = createApi(SIGN_IN_URL);
		api.addParam("username", userName);
		api.addParam("password", password);
		api.addParam("device_id", Device.getDeviceId());

		return completeSignIn(api.downloadAsJsonObject());
	}

	/**
	 * Sign in (registering on first use) with a Facebook account. Blocking.
	 */
	public static boolean registerInWithFacebook(String facebookId, String email, String firstName, String lastName)
	{
		Api api = createApi(FACEBOOK_SIGN_IN_URL);
		api.addParam("facebook_id", facebookId);
		api.addParam("email", email);
		api.addParam("first_name", firstName);
		api.addParam("last_name", lastName);
		api.addParam("device_id", Device.getDeviceId());

		return completeSignIn(api.downloadAsJsonObject());
	}

	/**
	 * Create an account. Blocking.
	 * @return null if the account was created, otherwise the server's error text ("" if there was no answer).
	 */
	public static String signUp(String email, String password, String firstName, String lastName)
	{
		Api api = createApi(SIGN_UP_URL);
		api.addParam("email", email);
		api.addParam("password", password);
		api.addParam("first_name", firstName);
		api.addParam("last_name", lastName);
		api.addParam("device_id", Device.getDeviceId());

		JsonObject json = api.downloadAsJsonObject();
		if (json == null)
			return "";

		if (json.optBoolean("Success", false))
			return null;

		return json.optString("Error");
	}

	/**
	 * Take a session object from the server as the current session and store it.
	 * @return false if the object is null or holds no valid session.
	 */
	public static synchronized boolean completeSignIn(JsonObject json)
	{
		if (!parseSession(json))
			return false;

		MyNewsApp.getSharedPreferences(PREFS_NAME).edit()
				.putString(PREFS_SESSION, json.toString())
				.putString(PREFS_TEAMS, TextUtils.join(",", _teamLinks))
				.commit();

		Utils.log_i(TAG, "Signed in: " + _userId, false);
		return true;
	}

	public static synchronized void signOut()
	{
		_userId = -1;
		_userName = "";
		_myNewsId = "";
		_subscriptions = new ArrayList<Subscription>();
		_teamLinks = new ArrayList<Long>();
		_credit = null;

		MyNewsApp.getSharedPreferences(PREFS_NAME).edit().clear().commit();
	}

	private static synchronized void restoreSession()
	{
		SharedPreferences prefs = MyNewsApp.getSharedPreferences(PREFS_NAME);
		String session = prefs.getString(PREFS_SESSION, null);
		if (Utils.isNEW(session))
			return;

		try
		{
			if (!parseSession(new JsonObject(session)))
				return;
		}
		catch (Exception ex)
		{
			Utils.log_e(TAG, "Stored session unreadable: " + ex.getMessage(), false);
			return;
		}

		// Team follows made since the last sign-in are only in the team list
		ArrayList<Long> teamLinks = new ArrayList<Long>();
		for (String teamId : prefs.getString(PREFS_TEAMS, "").split(","))
		{
			if (!Utils.isNEW(teamId))
				teamLinks.add(Long.parseLong(teamId.trim()));
		}
		_teamLinks = teamLinks;
	}

	private static boolean parseSession(JsonObject json)
	{
		if (json == null)
			return false;

		long userId;
		try
		{
			userId = json.getLong("UserId");
		}
		catch (Exception ex)
		{
			return false;
		}

		if (userId <= 0)
			return false;

		ArrayList<Subscription> subscriptions = Subscription.parse(json.optJsonArray("Subscriptions"));

		ArrayList<Long> teamLinks = new ArrayList<Long>();
		JsonArray teams = json.optJsonArray("Teams");
		if (teams != null)
		{
			for (int i = 0; i < teams.length(); i++)
				teamLinks.add(teams.optLong(i));
		}

		_userId = userId;
		_userName = json.optString("UserName");
		_myNewsId = json.optString("MyNewsId");
		_subscriptions = subscriptions != null ? subscriptions : new ArrayList<Subscription>();
		_teamLinks = teamLinks;
		_credit = null;

		return true;
	}

	// User calls go to the portal's own api: 360 or MTS.
	private static Api createApi(String path)
	{
		if (AppMts.isEnabled())
			return new ApiMts(path, 1, true, DownloadOptions.saveResponse(false));

		return new Api360(path, 1, true, DownloadOptions.saveResponse(false));
	}


	///////////////////////////////////////////////////////////////////////////
	// User info.
	///////////////////////////////////////////////////////////////////////////

	public static boolean isSignedIn()
	{
		return _userId > 0;
	}

	/**
	 * @return the user id, -1 when not signed in.
	 */
	public static long getUserId()
	{
		return _userId;
	}

	public static String getUserName()
	{
		return _userName;
	}

	public static String getMyNewsId()
	{
		return _myNewsId;
	}


	///////////////////////////////////////////////////////////////////////////
	// Subscriptions.
	///////////////////////////////////////////////////////////////////////////

	public static List<Subscription> getSubscriptions()
	{
		return _subscriptions;
	}

	public static boolean hasSubscriptions()
	{
		return !_subscriptions.isEmpty();
	}

	public static Subscription getSubscription(String publicationId)
	{
		for (Subscription subscription : _subscriptions)
		{
			if (subscription.getPublicationId().equalsIgnoreCase(publicationId))
				return subscription;
		}

		return null;
	}

	public static boolean hasSubscription(String publicationId)
	{
		return getSubscription(publicationId) != null;
	}


	///////////////////////////////////////////////////////////////////////////
	// Followed teams (the server is told in mtsapi.Team.followTeam).
	///////////////////////////////////////////////////////////////////////////

	public static List<Long> getTeamLinks()
	{
		return _teamLinks;
	}

	public static boolean hasTeamLinks()
	{
		return !_teamLinks.isEmpty();
	}

	public static boolean isFollowing(long teamId)
	{
		return _teamLinks.contains(teamId);
	}

	public static synchronized void addTeamLink(long teamId)
	{
		if (!_teamLinks.contains(teamId))
			_teamLinks.add(teamId);

		saveTeamLinks();
	}

	public static synchronized void removeTeamLink(long teamId)
	{
		_teamLinks.remove(Long.valueOf(teamId));

		saveTeamLinks();
	}

	private static void saveTeamLinks()
	{
		MyNewsApp.getSharedPreferences(PREFS_NAME).edit()
				.putString(PREFS_TEAMS, TextUtils.join(",", _teamLinks))
				.commit();
	}


	///////////////////////////////////////////////////////////////////////////
	// Offer credit.
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Download the signed-in user's credit. Blocking.
	 */
	public static void downloadCredit()
	{
		_credit = isSignedIn() ? Credit.downloadCredit(_userId) : null;
	}

	/**
	 * @return the credit from the last downloadCredit(), or null.
	 */
	public static Credit getCredit()
	{
		return _credit;
	}
}

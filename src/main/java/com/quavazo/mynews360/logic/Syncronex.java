/*
 * Tracks a metered paywall on one lazily loaded shared instance, saved as a hex-serialized object
 * in SharedPreferences. initialize sets the static base URL that the requests and the
 * usingSycronex check use. authenticate sends Basic credentials to the subscribers endpoint, keeps
 * the returned id, then calls downloadViewCount, which posts to the meter endpoint and refreshes
 * the session id, remaining views and prompt flag. canAccessContent spends a pending prompt first,
 * then a banked additional view, then one metered view.
 */
package com.quavazo.mynews360.logic;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.quavazo.mynews360.MyNewsApp;

import java.io.Serializable;

public class Syncronex implements Serializable
{
	private static final String TAG = ":Syncronex:";

	private static final String METER_URL = "meter/standard/";
	private static final String AUTH_URL = "subscribers/";

	private String _sessionId;
	private String _userId;
	private int _viewsRemaining;
	private boolean _additionalView;

	private boolean _showPrompt;

	/**
	 * Static, so it lives outside the instance that serialize stores: initialize must run in each
	 * process before authenticate or canAccessContent, which throw when usingSycronex is false.
	 */
	private static String _url;

	private static final String SET_PREFS = "Syncronex";

	private static Syncronex _this;



	public Syncronex()
	{
	}



	public static boolean usingSycronex()
	{
		return !Utils.isNEW(_url);
	}



	public static int getViewsRemaining()
	{
		if (_this == null)
			_this = deSerialize();

		// A banked additional view counts as one more, and the sum is clamped at zero because
		// canAccessContent can push the count negative: -2 plus 1 gives 0, while 3 plus 1 gives 4.
		return Math.max(0, _this._viewsRemaining + (_this._additionalView ? 1 : 0));
	}



	public static void initialize(String baseUrl)
	{
		_url = baseUrl;
		Log.i(TAG, "Initialized");
	}



	public static void initializePost()
	{
		Utils.log_i(TAG, "Download Count", false);

		if (_this == null)
			_this = deSerialize();

		// Asks the meter only when no extra view is banked; the flag then takes the response's
		// authorized value, or false when there is no response.
		if (!_this._additionalView)
		{
			_this._additionalView = downloadViewCount();
			_this.serialize();
		}
	}



	public static boolean authenticate(String username, String password)
	{
		if (!usingSycronex())
			throw new RuntimeException(new IllegalAccessException("You must only call this method if syncronex is being used by the current publisher."));

		_this = deSerialize();

		try
		{
			String data = username + ":" + password;
			byte[] bData = data.getBytes("UTF-8");
			// Basic credentials are the Base64 of the UTF-8 bytes of username:password; NO_WRAP
			// keeps the header value free of line breaks.
			String hash = new String(Base64.encode(bData, Base64.NO_WRAP));

			DownloadOptions options = DownloadOptions.saveResponse(false);

			options.addHeader("Authorization", "Basic " + hash);

			final String ending = "?format=JSON";

			JsonObject info = Download.streamAsJsonObject(_url + AUTH_URL + username + ending, options);

			if (info != null)
			{
				_this._userId = info.optString("iD", null);
			}
			else
			{
				_this._userId = null;
				_this.serialize();
			}

		}
		catch (Exception ex)
		{
			// A failure here leaves the stored user id unchanged and still goes on to the meter
			// call below.
			Utils.log_e(TAG + "Auth:", "" + ex.getMessage(), false);
		}

		// authenticate() should download the view count
		_this._additionalView = _this._additionalView || downloadViewCount();
		_this.serialize();

		boolean success = !Utils.isNEW(_this._userId);

		Utils.log_i(TAG, "Authenticated: " + success + " | " + Math.max(_this._additionalView ? 1 : 0, _this._viewsRemaining) + " view remaining", false);

		return !Utils.isNEW(_this._userId);
	}



	public static boolean canAccessContent()
	{
		if (!usingSycronex())
			throw new RuntimeException(new IllegalAccessException("You must only call this method if syncronex is being used by the current publisher."));

		if (_this == null)
			_this = deSerialize();

		// Show prompt
		if (_this._showPrompt)
		{
			// A 103 status from the meter denies the next request once, then the flag is cleared
			// and saved.
			_this._showPrompt = false;
			_this.serialize();

			Utils.log_i(TAG, "Show prompt. Views remaining: " + _this._viewsRemaining, false);
			return false;
		}

		// Additional view
		if (_this._additionalView)
		{
			_this._additionalView = false;
			_this.serialize();

			Utils.log_i(TAG, "Content Access Granted. Views remaining: " + _this._viewsRemaining, false);
			return true;
		}

		// Normal article
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				downloadViewCount();
				return null;
			}
		};

		// The refresh runs in the background, so this decision uses the cached count; the server
		// count it writes later replaces the decrement below.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Example: a count of 1 is granted and becomes 0; the next call is denied and the count
		// becomes -1, since the decrement has no floor.
		boolean result = _this._viewsRemaining > 0;

		// --viewsRemaining
		_this._viewsRemaining = _this._viewsRemaining - 1;
		_this.serialize();

		Utils.log_i(TAG, "Content Access " + (result ? "Granted" : "Denied") + ". " + String.format("Views remaining: %s", _this._viewsRemaining), false);

		return result;
	}



	private static boolean downloadViewCount()
	{
		if (_this == null)
			_this = deSerialize();

		DownloadOptions options = DownloadOptions.saveResponse(false);

		try
		{
			String data = "{";
			data += "\"sessionId\": \"" + (_this._sessionId == null ? "" : _this._sessionId) + "\", ";
			data += "\"userId\": \"" + (_this._userId == null ? "" : _this._userId) + "\", ";
			data += "\"contentId\": \"mobile\", ";
			data += "\"referrer\": \"\", ";
			data += "\"clientInfo\": \"Android Device\"";
			data += "}";

			options.addHeader("Content-Type", "application/json; charset=UTF-8");
			options.setPostData(data.getBytes("UTF-8"));
		}
		catch (Exception ex)
		{
			Utils.log_e(TAG + "Down:", "" + ex.getMessage(), false);
		}

		final String ending = "?format=JSON";

		JsonObject response = Download.streamAsJsonObject(_url + METER_URL + ending, options);

		if (response == null)
		{
			return false;
		}
		else
		{
			String oldSid = _this._sessionId;

			// Remaining views are the server's remainingViewCount when present, otherwise 150 if
			// authorized with statusCode 0, else 0, and at least 1 when authorized; a missing
			// statusCode reads as 200.
			boolean authorized = response.optBoolean("authorized", false);

			int statusCode = response.optInt("statusCode", 200);

			// Session Persistance. Keeps track of app sessions.
			_this._sessionId = response.optString("sessionIdentifier", null);

			// Remaining Views
			_this._viewsRemaining = Math.max(response.optInt("remainingViewCount", authorized && statusCode == 0 ? 150 : 0), authorized ? 1 : 0);


			if (!Utils.safeEquals(oldSid, _this._sessionId))
			{
				Utils.log_i(TAG, "Session Updated", false);
			}

			if (statusCode == 103)
			{
				_this._showPrompt = true;
			}

			_this.serialize();


			if (authorized)
			{
				return true;
			}
			else
			{
				// Unauthorized responses zero the in-memory count after the save above;
				// initializePost and authenticate save again afterwards.
				_this._viewsRemaining = 0;
				return false;
			}
		}
	}



	private void serialize()
	{
		SharedPreferences storage = MyNewsApp.getSharedPreferences(SET_PREFS);

		SharedPreferences.Editor edit = storage.edit();

		edit.putString("this", Utils.SerializeToHex(this));

		edit.commit();
	}



	private static Syncronex deSerialize()
	{
		SharedPreferences storage = MyNewsApp.getSharedPreferences(SET_PREFS);

		String redeem = storage.getString("this", null);

		Object clone = Utils.DeserializeFromHex(redeem);

		// A null or foreign result yields a fresh instance with zero views, no ids and every flag
		// false.
		if (clone != null && clone instanceof Syncronex)
		{
			return (Syncronex)clone;
		}
		else
		{
			return new Syncronex();
		}
	}


}

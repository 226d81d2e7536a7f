// Stand-in for the publisher's user accounts (sign-in, sign-up, Facebook and Piano sign-in, sessions; per user the subscriptions, paid access and followed teams) and for the two outside account services the app calls: Piano's ID and access-list endpoints and Syncronex's meter. Its users are in stubs/server/data/users.json; nobody has a subscription, access or free view unless a test's own call grants it.
package com.quavazo.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public final class Accounts implements Consumer<Object[]>
{
	static final String TEST_HOOK = "stubserver.accounts";

	private final StubServer _server;
	private final JSONArray _users;
	private final JSONObject _piano;
	private final JSONObject _subscription;
	private final Map<String, JSONObject> _sessions = new HashMap<>();
	private final Map<String, JSONObject> _pianoCodes = new HashMap<>();
	private final Map<String, JSONObject> _pianoTokens = new HashMap<>();
	private final Map<String, Integer> _meterViews = new HashMap<>();
	private int _freeViews;

	Accounts(StubServer server, JSONObject data) throws JSONException
	{
		_server = server;
		_users = data.getJSONArray("Users");
		_piano = data.getJSONObject("Piano");
		_subscription = data.getJSONObject("Subscription");
	}

	// ---------------------------------------------------------------------------------------------
	// Test only: the one way to grant anything. It reaches the running server's data whichever class loader started it.

	/**
	 * Test only: adds a value to one of a user's lists: "Subscriptions" (e-edition publication ids; any subscription is
	 * also paid story access), "PianoAccess" (Piano resource ids), "Teams" (followed team ids, as Long), "Credit" (offer
	 * credit amounts, as Double).
	 */
	public static void grant(String userName, String list, Object value)
	{
		hook().accept(new Object[] { userName, list, value });
	}

	/** Test only: the free views Syncronex's meter allows each reader session (none unless a test sets them). */
	public static void setFreeViews(int views)
	{
		hook().accept(new Object[] { views });
	}

	@SuppressWarnings("unchecked")
	private static Consumer<Object[]> hook()
	{
		return (Consumer<Object[]>) System.getProperties().get(TEST_HOOK);
	}

	@Override
	public synchronized void accept(Object[] args)
	{
		if (args.length == 1)
		{
			_freeViews = (Integer) args[0];
			return;
		}
		try
		{
			JSONObject user = user((String) args[0]);
			if (user.optJSONArray((String) args[1]) == null)
			{
				user.put((String) args[1], new JSONArray());
			}
			user.getJSONArray((String) args[1]).put(args[2]);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// The publisher's user calls (portal api, 360 and MTS)

	synchronized StubServer.Response routeUser(StubServer.Request request) throws JSONException
	{
		String device = request.param("device_id", "");
		JSONObject user;
		switch (request._api)
		{
			case "user/auth":
				user = user(request.param("username", ""));
				if (user == null || !user.optString("Password").equals(request.param("password", "")))
				{
					return failure("Invalid username or password.");
				}
				break;
			case "user/register":
			{
				String email = request.param("email", "").trim();
				if (user(email) != null)
				{
					return failure("An account already exists for " + email + ".");
				}
				newUser(email, request).put("Password", request.param("password", ""));
				return StubServer.json(new JSONObject().put("Success", true));
			}
			case "user/info":
				user = _sessions.get(device);
				if (user == null || user.getLong("UserId") != request.longParam("user_id", 0))
				{
					return failure("No session for this device.");
				}
				break;
			case "facebook/user/auth":
			{
				String facebookId = request.param("facebook_id", "");
				user = null;
				for (int i = 0; i < _users.length(); i++)
				{
					if (facebookId.equals(_users.getJSONObject(i).optString("FacebookId")))
					{
						user = _users.getJSONObject(i);
					}
				}
				if (user == null)
				{
					String email = request.param("email", "").trim();
					user = user(email) != null ? user(email) : newUser(email, request);
					user.put("FacebookId", facebookId);
				}
				break;
			}
			case "piano/user/auth":
				user = _pianoTokens.get(request.param("token", ""));
				if (user == null)
				{
					return failure("Piano token not valid.");
				}
				break;
			default:
				return null;
		}
		_sessions.put(device, user);
		return StubServer.json(session(user));
	}

	/** The session object logic/User reads: {UserId, UserName, MyNewsId, Subscriptions:[Subscription], Teams:[team id]}. */
	private JSONObject session(JSONObject user) throws JSONException
	{
		JSONArray subscriptions = new JSONArray();
		JSONArray ids = user.optJSONArray("Subscriptions");
		for (int i = 0; ids != null && i < ids.length(); i++)
		{
			for (JSONObject publisher : _server._publishers.values())
			{
				JSONObject publication = StubServer.publication(publisher, ids.getString(i));
				if (publication != null)
				{
					subscriptions.put(new JSONObject(_subscription.toString())
						.put("Publisher", publisher.getJSONArray("Publishers").getJSONObject(0).getString("Publisher"))
						.put("PublicationId", publication.getString("Id"))
						.put("Publication", publication.getString("Name")));
				}
			}
		}
		return new JSONObject()
			.put("Success", true)
			.put("UserId", user.getLong("UserId"))
			.put("UserName", user.getString("UserName"))
			.put("MyNewsId", user.getString("MyNewsId"))
			.put("Subscriptions", subscriptions)
			.put("Teams", user.optJSONArray("Teams") == null ? new JSONArray() : user.getJSONArray("Teams"));
	}

	/** A user by user name or e-mail, ignoring case; null if there is none. */
	private JSONObject user(String name) throws JSONException
	{
		for (int i = 0; i < _users.length(); i++)
		{
			JSONObject user = _users.getJSONObject(i);
			if (!name.isEmpty() && (name.equalsIgnoreCase(user.getString("UserName")) || name.equalsIgnoreCase(user.getString("Email"))))
			{
				return user;
			}
		}
		return null;
	}

	/** What was granted to the user with this id in one list; null if there is no such user, empty if nothing was granted. */
	synchronized JSONArray granted(long userId, String list) throws JSONException
	{
		for (int i = 0; i < _users.length(); i++)
		{
			JSONObject user = _users.getJSONObject(i);
			if (user.getLong("UserId") == userId)
			{
				return user.optJSONArray(list) == null ? new JSONArray() : user.getJSONArray(list);
			}
		}
		return null;
	}

	private JSONObject newUser(String email, StubServer.Request request) throws JSONException
	{
		long id = 5001;
		for (int i = 0; i < _users.length(); i++)
		{
			id = Math.max(id, _users.getJSONObject(i).getLong("UserId") + 1);
		}
		JSONObject user = new JSONObject()
			.put("UserId", id)
			.put("UserName", email)
			.put("Email", email)
			.put("FirstName", request.param("first_name", ""))
			.put("LastName", request.param("last_name", ""))
			.put("MyNewsId", "MN" + id);
		_users.put(user);
		return user;
	}

	private static StubServer.Response failure(String error) throws JSONException
	{
		return StubServer.json(new JSONObject().put("Success", false).put("Error", error));
	}

	// ---------------------------------------------------------------------------------------------
	// Piano (id.tinypass.com, api.tinypass.com) and Syncronex's meter, each under a prefix of its own

	synchronized StubServer.Response routeService(StubServer.Request request) throws JSONException, IOException
	{
		String path = request._prefix + "/" + request._path.replaceAll("/+$", "");
		Map<String, String> form = form(request);
		switch (path)
		{
			case "piano-id/id/api/v1/identity/vxauth/authorize":
			{
				if (!_piano.getString("ApplicationId").equals(request.param("client_id", "")))
				{
					return StubServer.html("Piano", "Unknown application.");
				}
				JSONObject user = user(form.getOrDefault("email", ""));
				if (user == null || !user.optString("Password").equals(form.get("password")))
				{
					String message = form.isEmpty() ? "" : "Invalid e-mail or password.";
					return StubServer.html("Sign in", message + "<form method=\"post\"><input name=\"email\"><input name=\"password\" type=\"password\"><button>Sign in</button></form>");
				}
				String code = UUID.randomUUID().toString();
				_pianoCodes.put(code, user);
				return new StubServer.Response(302, "text/plain", (request.param("redirect_uri", "") + "?code=" + code).getBytes(StandardCharsets.UTF_8));
			}
			case "piano-id/id/api/v1/identity/vxauth/token":
			{
				JSONObject user = _pianoCodes.remove(form.getOrDefault("code", ""));
				if (user == null || !"authorization_code".equals(form.get("grant_type"))
					|| !_piano.getString("ApplicationId").equals(form.get("client_id")) || !_piano.getString("Secret").equals(form.get("client_secret")))
				{
					return new StubServer.Response(400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
				}
				String token = UUID.randomUUID().toString();
				_pianoTokens.put(token, user);
				return StubServer.json(new JSONObject().put("access_token", token).put("refresh_token", UUID.randomUUID().toString()).put("token_type", "Bearer").put("expires_in", 3600));
			}
			case "piano-api/api/v3/user/access/list":
			{
				String authorization = request._exchange.getRequestHeaders().getFirst("Authorization");
				JSONObject user = authorization == null ? null : _pianoTokens.get(authorization.replaceFirst("^Bearer ", ""));
				if (user == null || !_piano.getString("ApplicationId").equals(request.param("aid", "")))
				{
					return StubServer.json(new JSONObject().put("code", 401).put("message", "Access denied"));
				}
				JSONArray accesses = new JSONArray();
				JSONArray resources = user.optJSONArray("PianoAccess");
				for (int i = 0; resources != null && i < resources.length(); i++)
				{
					accesses.put(new JSONObject()
						.put("access_id", "A" + user.getLong("UserId") + "-" + i)
						.put("granted", true)
						.put("resource", new JSONObject().put("rid", resources.getString(i)).put("aid", request.param("aid", ""))));
				}
				return StubServer.json(new JSONObject().put("code", 0).put("count", accesses.length()).put("accesses", accesses));
			}
			case "syncronex/meter/standard":
			{
				// Each call is one view counted against the reader's session
				JSONObject body = new JSONObject(new String(request._exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String session = body.optString("sessionId");
				if (session.isEmpty())
				{
					session = UUID.randomUUID().toString();
				}
				int remaining = _freeViews - _meterViews.merge(session, 1, Integer::sum);
				return StubServer.json(new JSONObject()
					.put("authorized", remaining >= 0)
					.put("statusCode", remaining >= 0 ? 103 : 200)
					.put("sessionIdentifier", session)
					.put("remainingViewCount", Math.max(0, remaining)));
			}
			default:
				return null;
		}
	}

	/** The fields of a posted form. */
	private static Map<String, String> form(StubServer.Request request) throws IOException
	{
		Map<String, String> fields = new HashMap<>();
		if (!"POST".equals(request._exchange.getRequestMethod()) || request._prefix.equals("syncronex"))
		{
			return fields;
		}
		for (String pair : new String(request._exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
			{
				fields.put(StubServer.urlDecode(pair.substring(0, equals)), StubServer.urlDecode(pair.substring(equals + 1)));
			}
		}
		return fields;
	}
}

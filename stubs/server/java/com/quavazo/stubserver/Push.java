// Stand-in for the publishers' push registration (device/fcm/register on the 360 and MTS portal apis and on the MyNews api): it keeps the FCM token that each device registers for each sender's pushes, as the publisher's server keeps it to send them.
package com.quavazo.stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Push
{
	static final String TEST_HOOK = "stubserver.push";

	// Per sender id: each device's token
	final Map<String, Map<String, String>> _tokens = new ConcurrentHashMap<>();

	StubServer.Response register(StubServer.Request request) throws JSONException
	{
		String device = request.param("device_id", "");
		String token = request.param("token", "");
		String sender = request.param("sender_id", "");
		boolean success = !device.isEmpty() && !token.isEmpty() && !sender.isEmpty();
		if (success)
		{
			_tokens.computeIfAbsent(sender, s -> new ConcurrentHashMap<>()).put(device, token);
		}
		return StubServer.json(new JSONObject().put("Success", success));
	}

	/** Test only: the token the device registered for the sender's pushes (null if none). It reaches the running server's data whichever class loader started it. */
	@SuppressWarnings("unchecked")
	public static String token(String senderId, String deviceId)
	{
		Map<String, String> devices = ((Map<String, Map<String, String>>) System.getProperties().get(TEST_HOOK)).get(senderId);
		return devices == null ? null : devices.get(deviceId);
	}
}

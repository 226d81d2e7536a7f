// Stand-in for Firebase Cloud Messaging on the host (Google's push service can't be reached here): where the app asks
// Firebase for the device's token for a sender, it answers with the device's current token; and it hands the app what
// FCM would — a new token through the messaging service's onNewToken, a message through onMessageReceived with a
// RemoteMessage built from its data. A test that uses it runs with @Config(shadows = Firebase.class).
package com.quavazo.mynews360.host;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Consumer;

@Implements(FirebaseInstanceId.class)
public class Firebase
{
	private static int _tokens = 1;

	/** The device's FCM token for the sender: one per sender for each token the device has been given. */
	@Implementation
	protected String getToken(String senderId, String scope)
	{
		return token(senderId);
	}

	public static String token(String senderId)
	{
		return "fcm-" + senderId + "-" + _tokens;
	}

	/** FCM gives the device a new token: the app's messaging service hears of it. */
	public static void newToken() throws Exception
	{
		_tokens++;
		deliver(service -> service.onNewToken(token("device")));
	}

	/** A message with the data reaches the device from the sender: the app's messaging service receives it. */
	public static void receive(String from, Map<String, String> data) throws Exception
	{
		Bundle message = new Bundle();
		data.forEach(message::putString);
		message.putString("from", from);
		deliver(service -> service.onMessageReceived(new RemoteMessage(message)));
	}

	/** Runs the call on FCM's worker thread, in the messaging service the manifest names first for MESSAGING_EVENT. */
	private static void deliver(Consumer<FirebaseMessagingService> call) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		ResolveInfo first = app.getPackageManager().queryIntentServices(event, 0).stream().max(Comparator.comparingInt(info -> info.priority)).get();
		ServiceController<? extends FirebaseMessagingService> service = Robolectric.buildService(Class.forName(first.serviceInfo.name).asSubclass(FirebaseMessagingService.class)).create();
		Thread worker = new Thread(() -> call.accept(service.get()));
		worker.start();
		while (worker.isAlive())
		{
			Device.run(Duration.ofMillis(50));
			worker.join(20);
		}
		service.destroy();
	}
}

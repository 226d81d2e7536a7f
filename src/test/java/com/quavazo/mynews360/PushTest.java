/*
 * Robolectric tests that hand FCM pushes from two senders to the app through the Firebase shadow.
 * They check each posted notification, its channel and the screen its tap opens, and how device
 * tokens reach each sender's server. Each test calls launch first, receive then posts,
 * notification finds the post by its text, and tap follows the splash to the destination.
 * SettingsTest and SignUpMtsTest also use registered.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.host.Firebase;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.stubserver.Accounts;
import com.quavazo.stubserver.Push;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes to the 360 publisher's app from its two senders, MyNews (promotional pushes, daily delivery) and the News 360
 * portal (breaking news, severe weather), as FCM hands them to the device. The reader said yes to notifications before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Firebase.class)
public class PushTest
{
	/**
	 * Sender key passed to Firebase and Push for the promotional and daily-delivery pushes.
	 */
	private static final String MYNEWS = "306105582222";
	/**
	 * Sender key for the breaking-news and weather pushes; SettingsTest checks registration
	 * against the same string.
	 */
	private static final String NEWS_360 = "100000000360";

	/**
	 * The stub server starts and notifications are okayed before the app launches, so the
	 * registration asserted straight after launch has a server to reach and a yes to act on.
	 */
	private static Activity launch() throws Exception
	{
		StubServer.start();
		Fcm.okay(true);
		Activity home = Device.launch(60000);
		FirstRunPrompts.pass();
		return home;
	}

	private static List<Notification> notifications()
	{
		// Holds every notification posted to the shadowed NotificationManager; the exact counts in
		// the news test rely on it.
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	private static Notification notification(String text)
	{
		// Matches EXTRA_TEXT exactly, not as a substring; a notification without text gives null,
		// which never equals, so it is skipped.
		for (Notification note : notifications())
			if (text.equals(note.extras.getString(Notification.EXTRA_TEXT)))
				return note;
		throw new AssertionError("No notification \"" + text + "\" in " + notifications().size());
	}

	/** Taps the notification: it opens the start, which goes on to the screen it returns. */
	private static Activity tap(Notification note) throws Exception
	{
		note.contentIntent.send();
		// A tap that skipped the splash and opened the destination directly fails here.
		assertEquals(SplashActivity.class, Device.next(5000).getClass());
		Activity opened = Device.next(10000);
		assertNotNull(opened);
		return opened;
	}

	private static String deviceId()
	{
		// Fully qualified because the imported Device is the host helper, whose simple name
		// clashes with this one.
		return com.quavazo.mynews360.logic.Device.getDeviceId();
	}

	static boolean registered(String sender) throws Exception
	{
		// Polls against a deadline ten seconds out and settles between tries; a missing server
		// token fails equals and polling goes on, and a timeout returns false rather than
		// throwing.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Device.settle(100))
			if (Firebase.token(sender).equals(Push.token(sender, deviceId())))
				return true;
		return false;
	}

	@Test
	public void theStartRegistersTheDeviceWithEachSendersServerAndANewTokenOnlyWhileTheReaderSaysYes() throws Exception
	{
		launch();
		assertTrue(registered(MYNEWS));
		assertTrue(registered(NEWS_360));

		// runJobs comes before the check so the work the new token queues gets to run.
		Firebase.newToken();
		Device.runJobs();
		assertTrue(registered(MYNEWS));
		assertTrue(registered(NEWS_360));

		// Notifications turned off: a new token is kept from the servers
		Fcm.okay(false);
		Firebase.newToken();
		Device.runJobs();
		// Checked once, not polled, and only for one sender: the server still holds the earlier
		// token.
		assertNotEquals(Firebase.token(NEWS_360), Push.token(NEWS_360, deviceId()));
	}

	@Test
	public void aPromotionalPushShowsItsOfferAndAnAlertCampaignItsAlert() throws Exception
	{
		launch();
		// No title here; the offer details asserted below, such as the shop's name, are not in
		// this payload.
		Firebase.receive(MYNEWS, Map.of("type", "promotional", "id", "703", "body", "Free coffee with any pastry this week"));
		Notification coffee = notification("Free coffee with any pastry this week");
		assertEquals("GEO_PERKS", coffee.getChannelId());
		Activity details = tap(coffee);
		assertEquals(OfferDetailsActivity.class, details.getClass());
		String shown = Device.waitForText(details, "Free coffee with any pastry, all week", 10000);
		assertTrue(shown, shown.contains("Main Street Coffee\n") && shown.contains("Free coffee with any pastry, all week at Main Street Coffee."));

		// Same type, but with a title and another id, and its tap opens the alert screen instead.
		Firebase.receive(MYNEWS, Map.of("type", "promotional", "id", "706", "title", "Street fair Saturday", "body", "Bakery stands open at 10 on Jay Street"));
		Activity alert = tap(notification("Bakery stands open at 10 on Jay Street"));
		assertEquals(AlertDetailsActivity.class, alert.getClass());
		shown = Device.visibleText(alert);
		assertTrue(shown, shown.contains("Street fair Saturday\n") && shown.contains("Bakery stands open at 10 on Jay Street\n") && shown.contains("Received "));
	}

	@Test
	public void aNewsPushIsShownOnlyWhenItsTypeIsOnAndItsTapOpensTheAlert() throws Exception
	{
		launch();
		Map<String, String> bridge = Map.of("type", "BREAKING_NEWS", "title", "Bridge closed", "body", "The Route 9 bridge is closed until noon");
		Map<String, String> storm = Map.of("type", "WEATHER", "title", "Storm warning", "body", "Thunderstorms expected after 4 PM");

		// With notifications off nothing shows; on, the types the reader turned off in Settings stay silent
		Fcm.okay(false);
		Firebase.receive(NEWS_360, bridge);
		assertEquals(0, notifications().size());
		Fcm.okay(true);
		PushNoteType.disable(PushNoteType.WEATHER);
		Firebase.receive(NEWS_360, storm);
		assertEquals(0, notifications().size());
		Firebase.receive(NEWS_360, bridge);
		// Exactly one after both pushes: the disabled weather type posted nothing and the bridge
		// push posted once.
		assertEquals(1, notifications().size());

		Notification note = notification("The Route 9 bridge is closed until noon");
		assertEquals("BREAKING_NEWS", note.getChannelId());
		assertEquals("Bridge closed", note.extras.getString(Notification.EXTRA_TITLE));
		Activity alert = tap(note);
		assertEquals(AlertDetailsActivity.class, alert.getClass());
		String shown = Device.visibleText(alert);
		assertTrue(shown, shown.contains("Bridge closed\n") && shown.contains("The Route 9 bridge is closed until noon\n") && shown.contains("Received "));
	}

	@Test
	public void aDailyDeliveryPushOpensTheDeliveredEditionForItsSubscriberAndTheStartForOthers() throws Exception
	{
		launch();
		Accounts.grant("reader", "Subscriptions", "SUNDAY");
		// Sign-in runs on a separate thread and get blocks until it returns, so the account is
		// signed in before any push arrives and the assert sees its result.
		assertTrue(Executors.newSingleThreadExecutor().submit(() -> User.signIn("reader", "Headlines1")).get());

		Firebase.receive(MYNEWS, Map.of("type", "DAILY_DELIVERY", "publication_id", "SUNDAY", "body", "Your Sunday Edition has been delivered"));
		Notification sunday = notification("Your Sunday Edition has been delivered");
		assertEquals("DAILY_DELIVERY", sunday.getChannelId());
		Activity reader = tap(sunday);
		assertEquals(EEditionReaderActivity.class, reader.getClass());
		assertEquals("SUNDAY", reader.getIntent().getStringExtra("com.quavazo.mynews360.PublicationId"));

		Firebase.receive(MYNEWS, Map.of("type", "DAILY_DELIVERY", "publication_id", "DAILY", "body", "Your Daily News has been delivered"));
		// The reader is granted SUNDAY only, so the DAILY push opens the home screen instead of
		// the reader.
		assertEquals(HomeActivity.class, tap(notification("Your Daily News has been delivered")).getClass());
	}
}

/*
 * Starts only the app's providers, as FCM would in a fresh process, then feeds a new token and a
 * message from the MTS sender through the Firebase shadow. The token must reach the stub server
 * under this device's id. The message must post exactly one notification, and tapping it runs the
 * splash screen before the alert's details.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.host.Firebase;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.stubserver.Push;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes from the MTS portal's sender, in a process that FCM starts while the app is not running. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Firebase.class)
public class PushMtsTest
{
	/**
	 * Sender id under which the shadow keeps the MTS token and delivers its messages.
	 */
	private static final String MTS = "100000000777";

	@Test
	public void aNewTokenInAFreshProcessIsRegisteredAndAScheduleChangeOpensItsAlert() throws Exception
	{
		StubServer.start();
		Fcm.okay(true);
		Device.startProviders();

		Firebase.newToken();
		// The server's copy of the token is checked only after the pending jobs have run.
		Device.runJobs();
		// The fully qualified name is needed because the imported Device is the test host's, not
		// the app's.
		assertEquals(Firebase.token(MTS), Push.token(MTS, com.quavazo.mynews360.logic.Device.getDeviceId()));

		Firebase.receive(MTS, Map.of("type", "MTS_SCHEDULE", "title", "Game moved", "body", "Friday's game moves to Saturday at 1 PM"));
		List<Notification> notes = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, notes.size());
		assertEquals("MTS_SCHEDULE", notes.get(0).getChannelId());
		notes.get(0).contentIntent.send();
		assertEquals(SplashActivity.class, Device.next(5000).getClass());
		// The long wait covers the splash screen's start-up before it opens the alert.
		Activity alert = Device.next(60000);
		assertEquals(AlertDetailsActivity.class, alert.getClass());
		String shown = Device.visibleText(alert);
		assertTrue(shown, shown.contains("Game moved\n") && shown.contains("Friday's game moves to Saturday at 1 PM\n") && shown.contains("Received "));
	}
}

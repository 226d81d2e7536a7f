package com.quavazo.mynews360;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.logic.Beacons;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Daily News lobby's beacon (the stand-in's publisher/beacon/list) on a device with Bluetooth LE, for a reader who
 * turns location services on in the first-run tips: the device hands the app the beacon library's region events.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest
{
	/**
	 * The region id of the lobby beacon, for which every beacon event below is sent.
	 */
	private static final String LOBBY = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

	/**
	 * Every notification posted so far, as Robolectric's shadow of the notification manager
	 * records them.
	 */
	private static List<Notification> notifications()
	{
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void theLobbyWelcomesTheReaderAndSaysGoodbyeOnlyAfterTheCoolDownWhileHomeRedrawsForEachChange() throws Exception
	{
		StubServer.start();
		// Declared before the launch, so the app starts on a device with Bluetooth LE.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The tips' "Enable location services": the device allows the permission and turns Bluetooth on; beacons only in the app
		Activity start = Device.launch(60000);
		Activity tips = Device.next(5000);
		// Tapped in this order. Each label must be on screen when its turn comes.
		for (String button : new String[] { "Next", "Got it", "Enable location services", "Yes", "Only in the app", "Skip" })
			Device.tap(tips, button);
		assertTrue(Beacons.isBeaconScanningEnabled());
		// The reader leaves the app, which runs on with no screen
		start.onBackPressed();
		Device.settle(500);

		// Walking into the lobby: its welcome is posted, and a tap opens the app
		assertTrue(Device.beacon(LOBBY, true, 10000));
		// Exactly one notification: the welcome.
		assertEquals(1, notifications().size());
		Notification welcome = notifications().get(0);
		assertEquals("BEACON_ENTER", welcome.getChannelId());
		assertEquals("Daily News Lobby", welcome.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Welcome to The Daily News!", welcome.extras.getString(Notification.EXTRA_TEXT));
		// Fires the notification's pending intent, as a tap on it would.
		welcome.contentIntent.send();
		assertEquals(SplashActivity.class, Device.next(5000).getClass());
		Activity home = Device.next(60000);
		assertEquals(HomeActivity.class, home.getClass());
		FirstRunPrompts.pass();
		Device.waitForText(home, "Sunday Edition", 10000);
		ViewGroup blocks = home.findViewById(R.id.homeBlocks);
		// Kept so that later checks can tell by identity whether home rebuilt its blocks.
		View row = blocks.getChildAt(0);

		// Stepping out and back in within the five-minute cool-down changes nothing
		assertTrue(Device.beacon(LOBBY, false, 0));
		assertTrue(Device.beacon(LOBBY, true, 0));
		Device.settle(500);
		assertEquals(1, notifications().size());
		assertEquals("Welcome to The Daily News!", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		// The same view object means home did not redraw.
		assertSame(row, blocks.getChildAt(0));

		// Leaving for longer than the cool-down (shortened here) posts the departure, and home redraws
		Field coolDown = Beacons.class.getDeclaredField("_beaconCoolDownTimer");
		coolDown.setAccessible(true);
		// The target is null because the field is static.
		coolDown.setLong(null, 1000);
		assertTrue(Device.beacon(LOBBY, false, 0));
		// Two seconds outlasts the 1000 ms cool-down set above.
		Device.settle(2000);
		Notification goodbye = notifications().get(0);
		assertEquals("BEACON_EXIT", goodbye.getChannelId());
		assertEquals("Thanks for visiting The Daily News.", goodbye.extras.getString(Notification.EXTRA_TEXT));
		assertNotSame(row, blocks.getChildAt(0));

		// Coming back while the app is open redraws home without a notification
		row = blocks.getChildAt(0);
		// The app is open now: re-entry must redraw home, while the latest notification stays the
		// goodbye.
		assertTrue(Device.beacon(LOBBY, true, 0));
		Device.settle(500);
		assertEquals("Thanks for visiting The Daily News.", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertNotSame(row, blocks.getChildAt(0));
		assertTrue(Device.visibleText(home).contains("Sunday Edition"));
	}
}

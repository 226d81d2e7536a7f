package com.quavazo.mynews360;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.host.Firebase;
import com.quavazo.mynews360.logic.Beacons;
import com.quavazo.mynews360.logic.LocServices;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The takeover's "Yes" on a device with Play services and Bluetooth LE: notifications, then location, nearby offers and beacons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Firebase.class)
public class TakeoverLocationTest
{
	@Test
	public void yesToNotificationsRegistersAtOnceThenYesToLocationTurnsOnBluetoothAndBeaconsAlways() throws Exception
	{
		StubServer.start();
		// Reporting Bluetooth LE lets the location step turn Bluetooth on and start beacons.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Activity takeover = TakeoverTest.launchAfterFirstRun();

		// notifications: no Play services dialog, the device's token is registered with the news sender at once
		Device.tap(takeover.findViewById(R.id.yesButton));
		assertNull(ShadowDialog.getLatestDialog());
		// The device token is registered under the news sender "100000000360".
		assertTrue(PushTest.registered("100000000360"));

		// then location: the device allows the permission, the app asks to turn location on, Bluetooth comes on
		String screen = Device.visibleText(takeover);
		for (String shown : new String[] { "Turn on location services to see offers and news from around you.", "Enable location services", "Not now" })
			assertTrue(shown + " in\n" + screen, screen.contains(shown));
		Device.tap(takeover.findViewById(R.id.yesButton));
		assertTrue(Device.waitForText(takeover, "Location services are turned off. Turn them on now?", 5000).contains("Turn them on now?"));
		// "Yes" in the dialog turns location services on, and Bluetooth with them.
		Device.tap(takeover, "Yes");
		assertTrue(Beacons.isBluetoothEnabled(takeover));
		// "Always" grants the location permission and closes the takeover.
		Device.tap(takeover, "Always");
		assertTrue(takeover.isDestroyed());
		assertTrue(LocServices.userOkayed());
		// After Yes the location ask count is 3. Not now leaves the notification count at 1, as
		// TakeoverTest shows.
		assertEquals(3, TakeoverTest.takeoverPrefs().getInt("loc_count", 0));
		assertTrue(Beacons.isBeaconScanningEnabled() && Beacons.beaconBootstrapEnabled());

		// a breaking news push now shows
		Firebase.receive("100000000360", Map.of("type", "BREAKING_NEWS", "title", "Bridge closed", "body", "The Route 9 bridge is closed until noon"));
		List<Notification> notes = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, notes.size());
		assertEquals("The Route 9 bridge is closed until noon", notes.get(0).extras.getString(Notification.EXTRA_TEXT));
	}
}

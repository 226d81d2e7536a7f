package com.quavazo.mynews360;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.logic.LocServices;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geofenced offers: the stand-in's campaign 704 at Main Street Coffee (all day, 0.25 mile radius) and 705 at Riverside
 * Books (its hours come later today), checked by the job the app's alarms start, with the device's location fix.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoOffersTest
{
	@Test
	public void noNotificationOutsideTheRadiusOrTheHoursThenAFixInsideTheRadiusPostsTheOfferWhoseTapOpensIt() throws Exception
	{
		// The device is at Riverside Books; the user turns location services on in Settings and the device allows the permission
		StubServer.start();
		// The fix is set before launch, so the app's first check already sees the device at
		// Riverside Books.
		Device.setLocation(42.8170, -73.9450);
		Activity home = Device.launch(60000);
		FirstRunPrompts.pass();
		Activity settings = TipsTest.openFromMenu(home, "Settings");
		// The tap goes to the slider in the same row as the "Location Services" label, found
		// through the label's parent.
		Device.tap(((View) Device.viewWithText(settings, "Location Services").getParent()).findViewById(R.id.slider));
		assertTrue(LocServices.userOkayed());

		// Riverside Books' offer is not open yet, and Main Street Coffee is 600 m away
		assertTrue(Device.fireNextAlarm());
		// The shadow keeps every notification posted so far, so a count of zero means the first
		// alarm's check posted nothing.
		List<Notification> notes = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(0, notes.size());

		// Walking to Main Street Coffee: the next check posts its offer
		Device.setLocation(42.8138, -73.9400);
		assertTrue(Device.fireNextAlarm());
		notes = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
		// The list is cumulative: exactly one entry means the coffee offer was posted and
		// Riverside Books' offer never was.
		assertEquals(1, notes.size());
		assertEquals("Main Street Coffee", notes.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Free muffin at Main Street Coffee, just around the corner", notes.get(0).extras.getString(Notification.EXTRA_TEXT));

		// The tap goes through the start to the offer, which shows only its description
		notes.get(0).contentIntent.send();
		// The notification's tap passes through SplashActivity before the offer; the offer screen
		// gets a longer wait.
		assertEquals(SplashActivity.class, Device.next(5000).getClass());
		Activity details = Device.next(10000);
		assertEquals(OfferDetailsActivity.class, details.getClass());
		String shown = Device.waitForText(details, "free muffin", 10000);
		// The expected text is one line per shown TextView in layout order, so a reordered or
		// added view breaks the match.
		assertTrue(shown, shown.contains("Main Street Coffee\n200 Jay St\nSchenectady, NY 12305\nTwitter\nMap\nYou're close! Show this screen for a free muffin.\n"));
		assertFalse(shown, shown.contains("Reserve"));
	}
}

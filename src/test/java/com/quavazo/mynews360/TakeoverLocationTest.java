package com.quavazo.mynews360;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.logic.LocServices;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TakeoverLocationTest
{
	@Test
	public void onceNotificationsAreOkayedTheOffersAppAsksForLocationAndAFailedYesAsksAgainNextTime() throws Exception
	{
		StubServer.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("MyNews_FCM_PERMS", Context.MODE_PRIVATE).edit().putBoolean("MyNews_FCM_OKAYED", true).commit();
		Activity takeover = TakeoverTest.launchAfterFirstRun();
		String screen = Device.visibleText(takeover);
		for (String shown : new String[] { "Turn on location services to see offers and news from around you.", "Enable location services", "Not now" })
			assertTrue(shown + " in\n" + screen, screen.contains(shown));

		// the user grants the permission, but without Play services location can't be turned on: the ask isn't counted
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Device.tap(takeover.findViewById(R.id.yesButton));
		assertTrue(takeover.isDestroyed());
		assertFalse(LocServices.userOkayed());
		assertEquals(0, TakeoverTest.takeoverPrefs().getInt("loc_count", 0));
	}
}

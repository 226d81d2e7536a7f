/*
 * Checks the MTS app's takeover prompt: starting after a first run opens the prompt for team
 * notifications. A Yes okays notifications, raises the prompt counter to 3, and registers the
 * device with the sports sender at once. The takeover then closes with no location prompt and no
 * dialog.
 */
package com.quavazo.mynews360;

import android.app.Activity;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.host.Firebase;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Firebase.class)
public class TakeoverMtsTest
{
	@Test
	public void yesOnTheTeamsPromptOkaysNotificationsAndRegistersTheDeviceWithTheSportsSenderAtOnce() throws Exception
	{
		StubServer.start();
		Activity takeover = TakeoverTest.launchAfterFirstRun();
		String screen = Device.visibleText(takeover);
		assertTrue(screen, screen.contains("Turn on notifications to get live scores and news about the teams you follow."));

		Device.tap(takeover.findViewById(R.id.yesButton));
		assertTrue(Fcm.userOkayed());
		// After Yes the counter is 3, while a Not now leaves it at 1.
		assertEquals(3, TakeoverTest.takeoverPrefs().getInt("note_count", 0));
		// no Play services dialog; no offers here, so no location prompt follows
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(takeover.isDestroyed());
		assertTrue(PushTest.registered("100000000777"));
	}
}

/*
 * Covers the notification takeover on a later start: the first-run flag is cleared in preferences,
 * so the start screen opens the takeover instead of the tips. A Not now closes it, counts one ask
 * in the takeover preferences and leaves notifications not okayed. The two static helpers are
 * shared with the other takeover tests.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TakeoverTest
{
	@Test
	public void laterStartAsksForNotificationsAndNotNowCountsTheAsk() throws Exception
	{
		StubServer.start();
		Activity takeover = launchAfterFirstRun();
		String screen = Device.visibleText(takeover);
		for (String shown : new String[] { "Turn on notifications to get breaking news and updates as they happen.", "Enable notifications", "Not now" })
			assertTrue(shown + " in\n" + screen, screen.contains(shown));

		Device.tap(takeover.findViewById(R.id.noButton));
		assertTrue(takeover.isDestroyed());
		// The ask counter lives in the takeover preferences; one Not now stores 1.
		assertEquals(1, takeoverPrefs().getInt("note_count", 0));
		assertFalse(Fcm.userOkayed());
	}

	/** Starts the app as after a first run whose tips were closed: the prompt, not the tips, opens on the start screen. */
	static Activity launchAfterFirstRun() throws Exception
	{
		// commit writes the preference synchronously, so the flag is stored before the app starts
		// and chooses its first screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.mynews", Context.MODE_PRIVATE).edit().putBoolean("firstrun", false).commit();
		Device.launch(60000);
		// The takeover must be the screen started right after the launch, within 5 seconds.
		Activity takeover = Device.next(5000);
		assertEquals(TakeoverActivity.class, takeover.getClass());
		return takeover;
	}

	static SharedPreferences takeoverPrefs()
	{
		// The preferences where the takeover keeps its ask counters, such as note_count and
		// loc_count.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyNews_Takeover", Context.MODE_PRIVATE);
	}
}

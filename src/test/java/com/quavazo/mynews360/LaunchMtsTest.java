/*
 * Checks a launch into the sports screens with StubServer running: the app starts on
 * MtsNewsActivity, shows the first football story, and its main menu lists the sports items.
 */
package com.quavazo.mynews360;

import android.app.Activity;

import com.quavazo.mynews360.host.Device;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchMtsTest
{
	@Test
	public void launchOpensTheDefaultTabAndTheMenuListsTheSportsScreens() throws Exception
	{
		StubServer.start();
		Activity news = Device.launch(60000);
		assertEquals(MtsNewsActivity.class, news.getClass());
		String screen = Device.waitForText(news, "Football: Lincoln beats Riverside 21-13", 10000);
		assertTrue(screen, screen.contains("Football: Lincoln beats Riverside 21-13"));

		news.findViewById(R.id.mainMenuButton).performClick();
		// Each menu item is looked up in one snapshot of the text, taken once Athlete Spotlight
		// has shown within 5 seconds.
		String menu = Device.waitForText(news, "Athlete Spotlight", 5000);
		for (String item : new String[] { "Area Prep Sports", "News", "Scores", "Schedule", "Standings", "Athlete Spotlight", "Sign In" })
			assertTrue(item + " in\n" + menu, menu.contains(item));
	}
}

/*
 * Checks a plain launch with StubServer running: the app starts on HomeActivity, shows its home
 * blocks, and its main menu lists the nav items.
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
public class LaunchTest
{
	@Test
	public void launchShowsTheHomeBlocksAndTheMenuListsTheNavItems() throws Exception
	{
		StubServer.start();
		Activity home = Device.launch(60000);
		assertEquals(HomeActivity.class, home.getClass());
		String screen = Device.waitForText(home, "Schenectady", 10000);
		for (String block : new String[] { "The Daily News", "Sunday Edition", "Local News", "Photos", "Schenectady" })
			assertTrue(block + " in\n" + screen, screen.contains(block));

		home.findViewById(R.id.mainMenuButton).performClick();
		// Each item is looked up in one snapshot of the menu's text, taken once Obituaries has
		// shown within 5 seconds.
		String menu = Device.waitForText(home, "Obituaries", 5000);
		for (String item : new String[] { "Home", "Breaking News", "Videos", "Weather", "Obituaries", "More Sections", "Sign In", "Settings" })
			assertTrue(item + " in\n" + menu, menu.contains(item));
	}
}

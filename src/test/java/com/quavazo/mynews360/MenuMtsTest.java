/*
 * Walks the sports main menu with HomeTest's helpers, each openFromMenu starting from the screen
 * the previous one returned. The test checks the class each item opens and the extras the screen
 * is started with. The second test picks Volleyball in the menu's sports filter and follows that
 * sport into Stats and Standings. With no sport chosen, those two items open the sport picker
 * SportsSelectViewActivity; with Volleyball chosen, they open Stats3Activity and
 * StandingsActivity.
 */
package com.quavazo.mynews360;

import android.app.Activity;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.quavazo.mynews360.HomeTest.browse;
import static com.quavazo.mynews360.HomeTest.launch;
import static com.quavazo.mynews360.HomeTest.open;
import static com.quavazo.mynews360.HomeTest.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The MTS main menu: each item opens its screen; the sports filter leads Stats and Standings to that sport. */
@RunWith(RobolectricTestRunner.class)
public class MenuMtsTest
{
	private static final String EXTRA = "com.quavazo.mynews360.";

	@Test
	public void eachMenuItemOpensItsScreen() throws Exception
	{
		Activity screen = launch(MtsNewsActivity.class, "Football: Lincoln beats Riverside");
		screen = openFromMenu(screen, "Scores", ScoresActivity.class);
		screen = openFromMenu(screen, "Schedule", SchedulesActivity.class);
		screen = openFromMenu(screen, "Photos", PhotosBlockActivity.class);
		// Photos and Videos reuse the 360 screens, started with the ForMts extra set to true.
		assertTrue(screen.getIntent().getBooleanExtra(EXTRA + "ForMts", false));
		screen = openFromMenu(screen, "Videos", VideoActivity.class);
		assertTrue(screen.getIntent().getBooleanExtra(EXTRA + "ForMts", false));
		screen = openFromMenu(screen, "Stats", SportsSelectViewActivity.class);
		// Stats and Standings open the same picker and differ only in ParentItemId, 1 and 2. The
		// value is read here as an int, whereas HomeTest reads it as a long.
		assertEquals(1, screen.getIntent().getIntExtra(EXTRA + "ParentItemId", -1));
		screen = openFromMenu(screen, "Standings", SportsSelectViewActivity.class);
		assertEquals(2, screen.getIntent().getIntExtra(EXTRA + "ParentItemId", -1));
		screen = openFromMenu(screen, "Find a Team", FindTeamsActivity.class);
		// the portal allows score entry (setting 245)
		screen = openFromMenu(screen, "Enter Scores", CoverageActivity.class);
		// no events to cover yet: the PIN dialog asks first, and is closed as a user would
		Device.settle(1000);
		// The PIN dialog over CoverageActivity is cancelled so the next menu click reaches the
		// screen.
		Device.tap(screen.findViewById(R.id.cancelButton));
		screen = openFromMenu(screen, "Athlete Spotlight", CategoryBlockActivity.class);
		// Sign In is finished at once, so screen stays the Athlete Spotlight screen.
		openFromMenu(screen, "Sign In", SignInActivity.class).finish();
		screen.findViewById(R.id.mainMenuButton).performClick();
		// Send Us a Score hands its address to the browser, and News is then tapped in the same
		// open menu.
		assertEquals("http://localhost:8360/mts/pages/send-a-score/", browse(screen, "Send Us a Score"));
		open(screen, "News", MtsNewsActivity.class);
	}

	@Test
	public void theSportsFilterLeadsStatsAndStandingsToThatSport() throws Exception
	{
		Activity news = launch(MtsNewsActivity.class, "Football: Lincoln beats Riverside");
		news.findViewById(R.id.mainMenuButton).performClick();
		// The label must match exactly, including its three spaces; the filter list then replaces
		// the menu's items.
		Device.tap(news, "Filter: All Sports   >");
		String sports = Device.visibleText(news);
		assertTrue(sports, sports.contains("All Sports") && sports.contains("Girls Basketball") && !sports.contains("Scores"));

		// choosing a sport shows the current screen again, filtered
		news = open(news, "Volleyball", MtsNewsActivity.class);
		String filtered = Device.waitForText(news, "Volleyball:", 10000);
		assertTrue(filtered, filtered.contains("Volleyball:") && !filtered.contains("Football:"));
		Activity stats = openFromMenu(news, "Stats", Stats3Activity.class);
		Activity standings = openFromMenu(stats, "Standings", StandingsActivity.class);

		standings.findViewById(R.id.mainMenuButton).performClick();
		// The label now names the chosen sport; picking All Sports restarts StandingsActivity
		// without a filter.
		Device.tap(standings, "Filter: Volleyball   >");
		open(standings, "All Sports", StandingsActivity.class);
	}
}

/*
 * Robolectric tests of the MTS standings and stats leaders, each reached through pick, which opens
 * the menu item, chooses a sport on the picker and returns the screen that follows. Standings are
 * split by conference and parsed row by row; stats are read from the tab pager's text by regex.
 */
package com.quavazo.mynews360;

import android.app.Activity;

import com.quavazo.mynews360.host.Device;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.quavazo.mynews360.HomeTest.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StandingsStatsMtsTest
{
	/**
	 * Teams expected in the first conference; every parsed row must name one, and the count must
	 * match.
	 */
	private static final List<String> NORTH = Arrays.asList("Central", "Eastbrook", "Lincoln", "North Valley");
	private static final List<String> SOUTH = Arrays.asList("Riverside", "St. Mary's", "Westfield");

	/** Opens the menu item, which with the filter on "All Sports" asks for the sport first, and picks the sport. */
	private static Activity pick(String item, String sport) throws Exception
	{
		Activity picker = openFromMenu(MtsScreens.launch(), item, SportsSelectViewActivity.class);
		Device.waitForText(picker, sport, 5000);
		Device.tap(picker, sport);
		return Device.next(5000);
	}

	/**
	 * The 1500dp height qualifier gives a tall screen, so the rows of both conferences are part of
	 * the visible text.
	 */
	@Test
	@Config(qualifiers = "h1500dp")
	public void standingsOfThePickedSportListEachLeaguesTeamsBestRecordFirst() throws Exception
	{
		Activity standings = pick("Standings", "Boys Basketball");
		assertEquals(StandingsActivity.class, standings.getClass());
		String screen = Device.waitForText(standings, "South Conference", 10000);
		// Settles and reads again after the last header shows, so the later rows are in.
		Device.settle(500);
		screen = Device.visibleText(standings);
		assertTrue(screen, screen.contains("Boys Basketball\nNorth Conference\nLeague\nOverall\n"));

		// Splitting at the second header gives two pieces; split drops a trailing empty string, so
		// a header with nothing after it would leave only one.
		String[] leagues = screen.split("South Conference\nLeague\nOverall\n");
		assertEquals(screen, 2, leagues.length);
		for (int l = 0; l < 2; l++)
		{
			// The leading newline lets the first row match, and the lookahead leaves the row's
			// ending newline for the next match. Groups are team, league wins-losses-ties, then
			// overall: "Lincoln\n5-2-0\n9-4-0" gives record 5,2,0,9,4,0.
			Matcher row = Pattern.compile("\n(.+)\n(\\d+)-(\\d+)-(\\d+)\n(\\d+)-(\\d+)-(\\d+)(?=\n)").matcher("\n" + leagues[l]);
			int count = 0;
			int[] last = null;
			while (row.find())
			{
				assertTrue(screen, (l == 0 ? NORTH : SOUTH).contains(row.group(1)));
				int[] record = new int[6];
				for (int i = 0; i < 6; i++)
					record[i] = Integer.parseInt(row.group(i + 2));
				// League games are some of all games; more wins, then fewer losses, rank higher
				assertTrue(screen, record[0] <= record[3] && record[1] <= record[4]);
				// Ranking uses the overall record; equal overall wins and losses pass in either
				// order.
				assertTrue(screen, last == null || last[3] > record[3] || last[3] == record[3] && last[4] <= record[4]);
				last = record;
				count++;
			}
			assertEquals(screen, (l == 0 ? NORTH : SOUTH).size(), count);
		}
	}

	@Test
	public void statsLeadersShowThePickedSportATabPerCategorySortableAndARowOpensThePlayer() throws Exception
	{
		Activity stats = pick("Stats", "Football");
		assertEquals(Stats3Activity.class, stats.getClass());
		// the user leaves the screen while the stats load and comes back: they still come
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(stats);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(stats);
		String screen = Device.waitForText(stats, "Defense", 10000);
		assertTrue(screen, screen.contains("Passing\nRushing\nDefense\n"));

		MtsScreens.tab(stats, "Rushing");
		String page = MtsScreens.pageText(stats, R.id.tabStripPager);
		// Players with their team, then the columns; at first by the first stat, most first
		Matcher rows = Pattern.compile("Players\n(.+)\n(.+)\n(.+)\n(.+)\n").matcher(page);
		// Reads the first row's YDS, skips its CAR, then takes the second row's YDS: 120.0, 18.0,
		// 95.0 gives 120 and 95, which the next line needs in falling order.
		Matcher values = Pattern.compile("\nYDS\nCAR\n(\\d+)\\.0\n\\d+\\.0\n(\\d+)\\.0\n").matcher(page);
		assertTrue(page, rows.find() && values.find());
		assertTrue(page, Integer.parseInt(values.group(1)) >= Integer.parseInt(values.group(2)));
		String player = rows.group(1);
		String team = rows.group(2);

		// One tap on the YDS header flips the list to rising order.
		MtsScreens.tapOnPage(stats, R.id.tabStripPager, "YDS");
		page = MtsScreens.pageText(stats, R.id.tabStripPager);
		values = Pattern.compile("\nYDS\nCAR\n(\\d+)\\.0\n\\d+\\.0\n(\\d+)\\.0\n").matcher(page);
		assertTrue(page, values.find() && Integer.parseInt(values.group(1)) <= Integer.parseInt(values.group(2)));

		MtsScreens.tapOnPage(stats, R.id.tabStripPager, "YDS");
		MtsScreens.tapOnPage(stats, R.id.tabStripPager, player);
		Activity playerPage = Device.next(5000);
		assertEquals(PlayerActivity.class, playerPage.getClass());
		screen = Device.waitForText(playerPage, "Overall", 10000);
		// The player's name is followed by a line starting with #, and the team appears between
		// spaces.
		assertTrue(screen, screen.contains("\n" + player + "\n#"));
		assertTrue(screen, screen.contains("  " + team + " "));
		assertTrue(screen, screen.contains("Passing\nRushing\nDefense\n"));
	}
}

/*
 * Walks a team page in the MTS app: openTeam reaches Lincoln's varsity girls basketball team
 * through Find a Team, and tab switches tabs and waits for a page's text. The tests cover the
 * News, Roster, Schedule and Stats tabs, reading the pager page as newline-separated text and
 * parsing it with regexes. A roster row, a schedule row or a stats header is then tapped, and the
 * test checks the screen it opens or the order it sorts into.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.widget.Spinner;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.quavazo.mynews360.HomeTest.open;
import static com.quavazo.mynews360.HomeTest.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TeamPageMtsTest
{
	/** Find a Team, Lincoln, then its varsity girls basketball team, as a user would. */
	private static Activity openTeam() throws Exception
	{
		Activity find = openFromMenu(MtsScreens.launch(), "Find a Team", FindTeamsActivity.class);
		Device.waitForText(find, "Lincoln", 10000);
		Activity teams = open(find, "Lincoln", MyTeamsActivity.class);
		Device.waitForText(teams, "Varsity Girls Basketball", 10000);
		Activity team = open(teams, "Varsity Girls Basketball", TeamViewActivity.class);
		// "Stats" is the last tab label, so its presence means the tab bar is shown.
		Device.waitForText(team, "Stats", 10000);
		return team;
	}

	private static String tab(Activity team, String tab, String waitFor) throws Exception
	{
		MtsScreens.tab(team, tab);
		// Polls up to 100 times at 100 ms each until the page holds waitFor, then returns the text
		// whether it matched or not; callers assert on it.
		for (int i = 0; i < 100 && !MtsScreens.pageText(team, R.id.teamPager).contains(waitFor); i++)
			Device.settle(100);
		return MtsScreens.pageText(team, R.id.teamPager);
	}

	@Test
	public void theTeamPageShowsTheTeamAndItsNews() throws Exception
	{
		Activity team = openTeam();
		String screen = Device.visibleText(team);
		for (String text : new String[] { "Lincoln", "Lions", "Varsity Girls Basketball", "Follow", "News", "Roster", "Schedule", "Stats" })
			assertTrue(text + " in\n" + screen, screen.contains(text));

		String news = tab(team, "News", "Girls Basketball: Lincoln defeats Westfield 55-42");
		assertTrue(news, news.contains("Girls Basketball: Lincoln defeats Westfield 55-42"));
		for (String line : news.split("\n"))
			assertFalse(line, line.matches("(Football|Boys Basketball|Volleyball|Baseball): .*"));
	}

	/** The roster's rows on the screen: number, last name, first name, position, year, height. */
	private static List<String[]> rows(String roster)
	{
		List<String[]> rows = new ArrayList<>();
		// Six fields, each on its own line, ending with a height like 5-11; the lookahead leaves
		// the trailing newline unconsumed, so it can start the next row. For example,
		// "\n9\nLast\nFirst\nGuard\nSenior\n5-11\n" gives {"9", "Last", "First", "Guard",
		// "Senior", "5-11"}.
		Matcher row = Pattern.compile("\n(\\d+)\n(.+)\n(.+)\n(.+)\n(.+)\n(\\d-\\d+)(?=\n)").matcher(roster);
		while (row.find())
			rows.add(new String[] { row.group(1), row.group(2), row.group(3), row.group(4), row.group(5), row.group(6) });
		return rows;
	}

	@Test
	@Config(qualifiers = "h1500dp")
	public void theRosterSortsInNaturalOrderAndARowOpensThatPlayer() throws Exception
	{
		Activity team = openTeam();
		String roster = tab(team, "Roster", "Sort by:");
		assertTrue(roster, roster.startsWith("Sort by: \nNumber\n"));
		// All eight players, by number in natural order (9 before 10)
		List<String[]> rows = rows(roster);
		assertEquals(roster, 8, rows.size());
		for (int i = 1; i < rows.size(); i++)
			assertTrue(roster, Integer.parseInt(rows.get(i - 1)[0]) < Integer.parseInt(rows.get(i)[0]));

		((Spinner) team.findViewById(R.id.filterSpinner)).setSelection(1);
		// The spinner's second entry sorts by last name; the wait lets the list redraw.
		Device.settle(500);
		roster = MtsScreens.pageText(team, R.id.teamPager);
		assertTrue(roster, roster.startsWith("Sort by: \nLast Name\n"));
		rows = rows(roster);
		for (int i = 1; i < rows.size(); i++)
			assertTrue(roster, rows.get(i - 1)[1].compareTo(rows.get(i)[1]) < 0);

		// The first row now shows another player than before the sort: the tap opens the one it shows
		String[] first = rows.get(0);
		MtsScreens.tapOnPage(team, R.id.teamPager, first[1]);
		Activity player = Device.next(5000);
		assertEquals(PlayerActivity.class, player.getClass());
		String screen = Device.waitForText(player, "Overall", 10000);
		// The player screen's info line puts the number, position, year, height and school with
		// its team name, separated by two spaces.
		String info = "#" + first[0] + "  " + first[3] + "  Year - " + first[4] + "  " + first[5] + "  Lincoln Lions";
		assertTrue(screen, screen.contains(first[2] + " " + first[1] + "\n" + info + "\n"));
		for (String text : new String[] { "Scoring", "Rebounding", "PTS", "3PM", "Overall" })
			assertTrue(text + " in\n" + screen, screen.contains(text));
	}

	@Test
	@Config(qualifiers = "h1500dp")
	public void theScheduleMarksAwayGamesAndARowOpensTheEvent() throws Exception
	{
		Activity team = openTeam();
		String schedule = tab(team, "Schedule", "Lincoln Lions Varsity Girls Basketball");
		// Rows: date, opponent, venue, time, and score and outcome once played; "@ " marks the games away from Lincoln
		Matcher rows = Pattern.compile("\n\\d\\d-\\d\\d\n(.+)\n(.+ (?:High School|Academy))\n").matcher(schedule);
		// Counts the rows: a venue of Lincoln High School means a home game and must match an
		// opponent without the "@ " prefix; the first row's opponent is kept to tap afterwards.
		int home = 0;
		int away = 0;
		String opponent = null;
		while (rows.find())
		{
			if (opponent == null)
				opponent = rows.group(1);
			boolean atHome = rows.group(2).equals("Lincoln High School");
			assertEquals(schedule, atHome, !rows.group(1).startsWith("@ "));
			if (atHome)
				home++;
			else
				away++;
		}
		assertTrue(schedule, home > 0 && away > 0);

		MtsScreens.tapOnPage(team, R.id.teamPager, opponent);
		Activity event = Device.next(5000);
		assertEquals(EventDetailsActivity.class, event.getClass());
		assertEquals(2L, event.getIntent().getLongExtra("sportId", 0));
		assertEquals(2, event.getIntent().getIntExtra("genderFilter", 0));
		// The event screen is started with the sport, the gender filter and a positive event id as
		// intent extras.
		assertTrue(event.getIntent().getLongExtra("eventId", 0) > 0);
	}

	/** The stats table holds the shown team's own sport's categories, also after another sport's team was shown. */
	@Test
	public void theStatsTableIsThatOfTheShownTeamsSport() throws Exception
	{
		Activity find = openFromMenu(MtsScreens.launch(), "Find a Team", FindTeamsActivity.class);
		Device.waitForText(find, "Lincoln", 10000);
		Activity teams = open(find, "Lincoln", MyTeamsActivity.class);
		Device.waitForText(teams, "Varsity Football", 10000);
		// Pairs of a team and the category headers its table must show; basketball comes first, so
		// football's table shows it doesn't keep basketball's columns.
		for (String[] shown : new String[][] { { "Varsity Girls Basketball", "Scoring\nPTS\n3PM\n" }, { "Varsity Football", "Passing\nYDS\nTD\n" } })
		{
			Activity team = open(teams, shown[0], TeamViewActivity.class);
			Device.waitForText(team, "Stats", 10000);
			tab(team, "Stats", "Leaders");
			MtsScreens.tapOnPage(team, R.id.teamPager, "All");
			String stats = MtsScreens.pageText(team, R.id.teamPager);
			assertTrue(stats, stats.contains(shown[1]));
			// Closing the team page and waiting for the list makes the next open start from the
			// school's teams.
			team.finish();
			Device.waitForText(teams, shown[0], 5000);
		}
	}

	@Test
	public void theStatsShowTheTeamTotalsTheLeadersAndASortableTable() throws Exception
	{
		Activity team = openTeam();
		String stats = tab(team, "Stats", "Leaders");
		// Team totals first, then the leader of each stat
		Matcher leader = Pattern.compile("Leaders\nAll\nScoring\nPoints\n(.+)\n(\\d+)\n").matcher(stats);
		assertTrue(stats, stats.startsWith("Scoring\nPoints\n") && leader.find());
		String name = leader.group(1);
		int points = Integer.parseInt(leader.group(2));

		MtsScreens.tapOnPage(team, R.id.teamPager, "All");
		stats = MtsScreens.pageText(team, R.id.teamPager);
		// In the All table the leader heads the rows, with points shown with ".0".
		assertTrue(stats, stats.contains("Scoring\nPTS\n3PM\n" + name + "\n" + points + ".0\n"));

		MtsScreens.tapOnPage(team, R.id.teamPager, "PTS");
		stats = MtsScreens.pageText(team, R.id.teamPager);
		Matcher first = Pattern.compile("Scoring\nPTS\n3PM\n(.+)\n(\\d+)\\.0\n").matcher(stats);
		// Tapping the PTS header sorts the other way, so the first row now has fewer points than
		// the leader.
		assertTrue(stats, first.find() && Integer.parseInt(first.group(2)) < points);
	}
}

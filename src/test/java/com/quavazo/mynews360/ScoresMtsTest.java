/*
 * Robolectric tests that open the Scores, Schedule and news screens from the app's menu and check
 * the events they list by reading the visible text line by line. events() cuts settled screen text
 * into five-line event records, and day() and daysFromToday() turn those records and offsets into
 * local midnights, so tests can compare date windows and order. settled() keeps polling until the
 * text stops changing, so a list that loads more than one page is read whole. Each list test opens
 * a screen, waits for "Varsity", settles it and then asserts on the parsed records. The first test
 * also follows a tap into the event page and then into a team page.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.webkit.WebView;

import com.quavazo.mynews360.host.Device;
import com.quavazo.stubserver.Accounts;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.quavazo.mynews360.HomeTest.open;
import static com.quavazo.mynews360.HomeTest.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScoresMtsTest
{
	/**
	 * Parses an event's first line, a three-letter month, a two-digit day and a four-digit year,
	 * to local midnight of that day.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("MMM dd, yyyy");
	/**
	 * Parses the date line joined to the second line, so it only fits schedule rows, where that
	 * line is a start time. On finals that line is "F", which this format cannot parse.
	 */
	private static final SimpleDateFormat DAY_TIME = new SimpleDateFormat("MMM dd, yyyy h:mm aa");

	/** The events on the screen: date, time (or "F" once final), level and sport, away team, home team. */
	private static List<String[]> events(String screen)
	{
		List<String[]> events = new ArrayList<>();
		// A record is five lines in a row whose third line starts with "Varsity ", and the last
		// line needs its own trailing newline. find() resumes after each match, so records never
		// overlap.
		Matcher event = Pattern.compile("(\\w{3} \\d\\d, \\d{4})\n(.+)\n(Varsity .+)\n(.+)\n(.+)\n").matcher(screen);
		while (event.find())
			events.add(new String[] { event.group(1), event.group(2), event.group(3), event.group(4), event.group(5) });
		return events;
	}

	private static Date day(String[] event) throws Exception
	{
		return DAY.parse(event[0]);
	}

	/**
	 * Gives local midnight of today shifted by days. This matches DAY's midnight for that date, so
	 * the equality checks below compare whole days.
	 */
	private static Date daysFromToday(int days)
	{
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTime();
	}

	/** Lets the list fill until what it shows no longer changes. */
	private static String settled(Activity activity) throws Exception
	{
		// The loop always settles at least once and stops after the first 700 ms round that leaves
		// the visible text unchanged.
		String before;
		String now = Device.visibleText(activity);
		do
		{
			before = now;
			Device.settle(700);
			now = Device.visibleText(activity);
		}
		while (!now.equals(before));
		return now;
	}

	@Test
	public void scoresListTheFinalsOfTheLastSevenDaysNewestFirstOverTwoPagesAndATapOpensTheEvent() throws Exception
	{
		Activity scores = openFromMenu(MtsScreens.launch(), "Scores", ScoresActivity.class);
		Device.waitForText(scores, "Varsity", 10000);
		String screen = settled(scores);
		List<String[]> events = events(screen);
		// Today's finals back to those of seven days ago, the oldest of them on the server's second page
		assertTrue(screen, events.size() > 25 - 9);
		// The last and oldest row must fall on exactly the day seven days back, not just inside
		// the window.
		assertEquals(screen, daysFromToday(-7), day(events.get(events.size() - 1)));
		for (int i = 0; i < events.size(); i++)
		{
			assertEquals(screen, "F", events.get(i)[1]);
			// Both bounds are inclusive because day() gives midnight: a final from today equals
			// daysFromToday(0) and passes.
			assertFalse(screen, day(events.get(i)).before(daysFromToday(-7)) || day(events.get(i)).after(daysFromToday(0)));
			// Newest first: a row may share its day with the row above but may never be later.
			assertFalse(screen, i > 0 && day(events.get(i)).after(day(events.get(i - 1))));
		}

		String[] first = events.get(0);
		// Taps the newest event by the text of its fourth line, the away team.
		Activity details = open(scores, first[3], EventDetailsActivity.class);
		long eventId = details.getIntent().getLongExtra("eventId", -1);
		assertEquals(1, details.getIntent().getIntExtra("type", 0));
		// The page loads the portal's event widget for that event
		ShadowWebView web = shadowOf((WebView) details.findViewById(R.id.wvWebView));
		assertEquals("http://localhost:8360/mts/", web.getLastLoadDataWithBaseURL().baseUrl);
		String page = web.getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("js/widgets/main.js?weburi=http://localhost:8360/mts/&portalid=34&mediauri=http://localhost:8360/mts-media/"));
		// The widget's hidden id field must carry the eventId extra the screen was opened with.
		assertTrue(page, page.contains("<input type='hidden' name='id' value='" + eventId + "' />"));

		// A team link in the widget opens that team's page
		web.getWebViewClient().shouldOverrideUrlLoading((WebView) details.findViewById(R.id.wvWebView), "http://localhost:8360/mts/team/lincoln-lions/8033/");
		Activity team = Device.next(5000);
		assertEquals(TeamViewActivity.class, team.getClass());
		assertEquals(8033L, team.getIntent().getLongExtra("teamId", 0));
		screen = Device.waitForText(team, "Varsity Boys Basketball", 10000);
		// The team page shows the school and the mascot on separate lines above the level and
		// sport.
		assertTrue(screen, screen.contains("Lincoln\nLions\nVarsity Boys Basketball\n"));
	}

	@Test
	public void schedulesListTheComingGamesOfTheNextSevenDaysSoonestFirst() throws Exception
	{
		Activity schedules = openFromMenu(MtsScreens.launch(), "Schedule", SchedulesActivity.class);
		Device.waitForText(schedules, "Varsity", 10000);
		String screen = settled(schedules);
		List<String[]> events = events(screen);
		assertTrue(screen, events.size() > 20);
		// The latest game must fall on the day seven days ahead.
		assertEquals(screen, daysFromToday(7), day(events.get(events.size() - 1)));
		for (int i = 0; i < events.size(); i++)
		{
			Date start = DAY_TIME.parse(events.get(i)[0] + " " + events.get(i)[1]);
			// Full start times are compared: a game must start after now and before midnight of
			// the eighth day, so any time on day seven passes.
			assertTrue(screen, start.after(new Date()) && start.before(daysFromToday(8)));
			// Soonest first; equal start times are allowed.
			assertFalse(screen, i > 0 && start.before(DAY_TIME.parse(events.get(i - 1)[0] + " " + events.get(i - 1)[1])));
		}
	}

	@Test
	public void theSportsFilterNarrowsScoresAndSchedulesToThatSport() throws Exception
	{
		// Scores is opened from the filtered screen and Schedule from Scores, so the single filter
		// choice must hold on both lists.
		Activity filtered = MtsScreens.filter(MtsScreens.launch(), "Girls Basketball");

		Activity scores = openFromMenu(filtered, "Scores", ScoresActivity.class);
		Device.waitForText(scores, "Varsity", 10000);
		List<String[]> events = events(settled(scores));
		assertTrue(events.size() >= 9);
		for (String[] event : events)
			assertEquals("Varsity Girls Basketball", event[2]);

		Activity schedules = openFromMenu(scores, "Schedule", SchedulesActivity.class);
		Device.waitForText(schedules, "Varsity", 10000);
		events = events(settled(schedules));
		assertTrue(events.size() >= 9);
		for (String[] event : events)
			assertEquals("Varsity Girls Basketball", event[2]);
	}

	@Test
	public void showOnlyMyTeamsListsTheNewsScoresAndSchedulesOfTheTeamsTheUserFollows() throws Exception
	{
		// The reader follows Lincoln's varsity girls basketball team
		StubServer.start();
		// Grants the reader team 8034 under "Teams" before launch and sign-in.
		Accounts.grant("reader", "Teams", 8034L);
		Activity news = MtsScreens.launch();
		MtsScreens.signIn(news, "reader", "Headlines1");
		news = openFromMenu(news, "Show Only My Teams", MtsNewsActivity.class);
		String screen = Device.waitForText(news, "Girls Basketball: Eastbrook tops Lincoln 70-64 in league showdown", 10000);
		int stories = 0;
		// Only lines shaped like a sport-prefixed headline count, and lines mentioning "Area Prep
		// Sports" are left out. Each counted line must be a Lincoln girls basketball story, and
		// there must be exactly three.
		for (String line : screen.split("\n"))
			if (line.matches("(Football|Boys Basketball|Girls Basketball|Volleyball|Baseball): .*") && !line.contains("Area Prep Sports"))
			{
				assertTrue(screen, line.startsWith("Girls Basketball: ") && line.contains("Lincoln"));
				stories++;
			}
		assertEquals(screen, 3, stories);

		// the girls play every other day, a round robin of seven schools: a week holds three or four of their days, one may be a bye
		Activity scores = openFromMenu(news, "Scores", ScoresActivity.class);
		Device.waitForText(scores, "Varsity", 10000);
		List<String[]> events = events(settled(scores));
		assertTrue(events.size() >= 2);
		for (String[] event : events)
			assertTrue(event[2] + " " + event[3] + " " + event[4], event[2].equals("Varsity Girls Basketball") && (event[3].equals("Lincoln") || event[4].equals("Lincoln")));

		Activity schedules = openFromMenu(scores, "Schedule", SchedulesActivity.class);
		Device.waitForText(schedules, "Varsity", 10000);
		events = events(settled(schedules));
		assertTrue(events.size() >= 2);
		for (String[] event : events)
			assertTrue(event[2] + " " + event[3] + " " + event[4], event[2].equals("Varsity Girls Basketball") && (event[3].equals("Lincoln") || event[4].equals("Lincoln")));
		// Opening the menu must show "Showing Your Teams" while the schedule is limited to
		// followed teams.
		schedules.findViewById(R.id.mainMenuButton).performClick();
		screen = Device.waitForText(schedules, "Showing Your Teams", 5000);
		assertTrue(screen, screen.contains("Showing Your Teams"));
	}
}

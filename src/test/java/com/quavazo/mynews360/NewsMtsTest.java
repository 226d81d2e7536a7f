/*
 * Checks the sports news list against StubServer's stories. A tap opens StoryActivity on the
 * story's id, scrolling to the end appends a second page, and the sports filter narrows the list.
 * count tells stories apart by the sport prefix that opens each title.
 */
package com.quavazo.mynews360;

import android.app.Activity;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewsMtsTest
{
	private static final String FIRST = "Football: Lincoln beats Riverside 21-13";

	@Test
	public void tappingAStoryOpensTheReaderOnIt() throws Exception
	{
		Activity news = MtsScreens.launch();
		Device.waitForText(news, FIRST, 10000);
		Activity reader = HomeTest.open(news, FIRST, StoryActivity.class);
		// The story id is passed as a String extra.
		assertEquals("340001", reader.getIntent().getStringExtra("com.quavazo.mynews360.StoryId"));
		String screen = Device.waitForText(reader, FIRST, 5000);
		assertTrue(screen, screen.contains(FIRST));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageWithoutSkippingAStory() throws Exception
	{
		Activity news = MtsScreens.launch();
		String screen = Device.waitForText(news, FIRST, 10000);
		// The first page holds 25 stories.
		assertEquals(25, count(screen, "(Football|Boys Basketball|Girls Basketball|Volleyball|Baseball): "));

		MtsScreens.scrollToEnd(news, R.id.itemScrollView);
		// Down to the portal's 50th story, its last, with the 26th, the first of the second page
		screen = Device.waitForText(news, "Baseball: Westfield tops North Valley 9-2 in league showdown", 10000);
		assertTrue(screen, screen.contains("Football: St. Mary's beats Westfield 35-6"));
		// After one scroll the list holds 50: the 26th story is present, and a skipped or repeated
		// story would change the count.
		assertEquals(50, count(screen, "(Football|Boys Basketball|Girls Basketball|Volleyball|Baseball): "));
	}

	@Test
	public void theSportsFilterNarrowsTheNewsToThatSport() throws Exception
	{
		Activity filtered = MtsScreens.filter(MtsScreens.launch(), "Girls Basketball");
		String screen = Device.waitForText(filtered, "Girls Basketball: Eastbrook tops Lincoln 70-64", 10000);
		// With the Girls Basketball filter, exactly 10 titles show, and the first football story
		// is gone.
		assertEquals(10, count(screen, "Girls Basketball: "));
		assertFalse(screen, screen.contains(FIRST));
	}

	/** The number of story titles (not summaries) on the screen that start with the pattern. */
	private static int count(String screen, String regex)
	{
		int count = 0;
		for (String line : screen.split("\n"))
			if (line.matches(regex + ".*") && !line.contains("Area Prep Sports has the story"))
				count++;
		return count;
	}
}

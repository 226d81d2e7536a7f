/*
 * Checks the trending carousel on the home screen. NewsScreens.launch starts the app with the
 * given portal settings, and the tests read the carousel's text off the screen in order. A tap on
 * a headline or on the carousel image must start StoryActivity. The shownStory helper checks that
 * screen and reads the story text from its pager.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The trending carousel on the 360 home screen: its stories by portal setting 257, and a tap opening the story. */
@RunWith(RobolectricTestRunner.class)
public class TrendingTest
{
	/** The reader's shown story, once its page has its title. */
	private static String shownStory(Activity reader, String title) throws Exception
	{
		// The class check comes first, so a tap that opened some other screen fails here rather
		// than timing out on the title.
		assertEquals(StoryActivity.class, reader.getClass());
		Device.waitForText(reader, title, 5000);
		// Only the pager's shown page is read, so the text of neighbouring stories in the pager
		// does not count.
		return NewsScreens.shownPage(reader.findViewById(R.id.pager));
	}

	@Test
	public void theTopStoriesShowAndATapOnAHeadlineOrTheImageOpensThatStory() throws Exception
	{
		Activity home = NewsScreens.launch();
		// Waiting for the last headline means the whole list has loaded before its order is
		// checked as one block.
		String screen = Device.waitForText(home, "Council approves budget for Maple Grove", 10000);
		assertTrue(screen, screen.contains("Trending News\nCrews respond to crash near Route 9\nMaple Grove residents weigh in on new park plan\n"
			+ "Oak Hill rallies late to win home opener\nPower outage affects homes along Main Street\nCouncil approves budget for Maple Grove\n"));

		Device.tap(home, "Power outage affects homes along Main Street");
		String story = shownStory(Device.next(5000), "Power outage affects homes along Main Street");
		// The title must be followed directly by the byline line.
		assertTrue(story, story.contains("\nPower outage affects homes along Main Street\nPriya Shah\n"));

		// The carousel's image shows the first story until its timer turns it
		View image = home.findViewById(R.id.storyImage);
		// The image is clicked before the carousel's timer turns it, so it still opens the first
		// headline's story.
		image.performClick();
		story = shownStory(Device.next(5000), "Crews respond to crash near Route 9");
		assertTrue(story, story.contains("\nCrews respond to crash near Route 9\n"));
	}

	@Test
	public void theSettingShowsTheFeaturedStoriesOrTheTopStoriesOfACategory() throws Exception
	{
		// With "257" and "1" passed, the carousel is headed Featured Stories.
		Activity home = NewsScreens.launch("257", "1");
		String screen = Device.waitForText(home, "Featured Stories", 10000);
		// The newest story of each top category
		assertTrue(screen, screen.contains("Featured Stories\nCrews respond to crash near Route 9\nMaple Grove residents weigh in on new park plan\n"
			+ "Oak Hill rallies late to win home opener\n"));
		// The carousel's list ends with the publisher's name line.
		assertTrue(screen, screen.contains("\nNew coffee roaster opens in Maple Grove\nEditorial: Maple Grove deserves safer crosswalks\nThe Daily News\n"));

		// With "2" for 257, the header takes the value given after "262", giving Top Stories in
		// City Hall.
		home = NewsScreens.launch("257", "2", "261", "Local News", "262", "City Hall");
		screen = Device.waitForText(home, "Top Stories in City Hall", 10000);
		assertTrue(screen, screen.contains("Top Stories in City Hall\nCouncil approves budget for Maple Grove\nMayor outlines road repairs in Riverside\n"
			+ "Zoning board hears Oak Hill housing plan\nMaple Grove sidewalk project wins council support\nCity to add bike lanes in Riverside\nThe Daily News\n"));
	}
}

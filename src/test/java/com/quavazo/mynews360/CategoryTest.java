/*
 * Opens a category from its home block and checks the screen's story list, read back as the
 * storyTitle texts that collect gathers from the itemList view tree. Each test starts with open
 * and then taps a story, swipes the list, scrolls to its bottom or posts a newer story, and
 * compares the gathered titles, their count or the tab pager's current item against fixed values.
 * The tests share no state beyond what open and NewsScreens.launch set up for each.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Browsing a category from the 360 home screen: tabs, the overview, story blocks, paging, tab swipes and the new stories button. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest
{
	/**
	 * Tapped by its visible text in the last test, so it must match the button's label exactly,
	 * arrows and spaces included.
	 */
	private static final String NEW_STORIES = "\u2191 New Stories Available \u2191";

	/** Opens the category from its home block; returns the category screen once its list shows the story. */
	private static Activity open(String category, String story) throws Exception
	{
		// Waiting for a known story means titles reads a loaded list rather than an empty or
		// partly built one.
		Activity home = NewsScreens.launch();
		Activity screen = HomeTest.open(home, category, CategoryBlockActivity.class);
		Device.waitForText(screen, story, 10000);
		return screen;
	}

	/** The titles of the story blocks in the list, top to bottom. */
	private static List<String> titles(Activity screen)
	{
		List<String> titles = new ArrayList<>();
		// Starting at itemList leaves out the tab strip and overview text, which are not story
		// blocks.
		collect(screen.findViewById(R.id.itemList), titles);
		return titles;
	}

	private static void collect(View view, List<String> titles)
	{
		// A view is checked before its children, and children go in index order, so the titles
		// come out in pre-order.
		if (view.getId() == R.id.storyTitle)
			titles.add(((TextView) view).getText().toString());
		// The instanceof test sits in the loop condition, so a plain View ends the loop before any
		// cast to ViewGroup.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			collect(((ViewGroup) view).getChildAt(i), titles);
	}

	private static int tab(Activity screen)
	{
		// The index is zero-based: 0 is the parent category's own tab, and 1 is its first sub
		// category, City Hall.
		return ((ViewPager) screen.findViewById(R.id.tabStripPager)).getCurrentItem();
	}

	@Test
	public void aParentCategoryShowsItsTabsAndOverviewAndAStoryOpensTheReaderOnThatList() throws Exception
	{
		Activity screen = open("Local News", "Riverside Middle School robotics team heads to state");
		String shown = Device.visibleText(screen);
		// The trailing newline after each label makes each tab name match as a whole line, in
		// strip order.
		assertTrue(shown, shown.contains("Local News\nCity Hall\nSchools\n"));
		// The top five of each sub category
		assertEquals(List.of("Council approves budget for Maple Grove", "Mayor outlines road repairs in Riverside", "Zoning board hears Oak Hill housing plan",
			"Maple Grove sidewalk project wins council support", "City to add bike lanes in Riverside",
			"Maple Grove Elementary students win regional science fair", "Board approves new roof for Riverside Middle School",
			"Oak Hill High School launches after-school reading club", "Teacher at Maple Grove Elementary named educator of the year",
			"Riverside Middle School robotics team heads to state"), titles(screen));
		// a story's picture shows, with the height that its width gives it
		View picture = screen.findViewById(R.id.itemList).findViewById(R.id.image);
		// isShown alone would pass for an image with no size yet; a height above zero shows it was
		// laid out.
		assertTrue(picture.isShown() && picture.getHeight() > 0);

		Activity reader = HomeTest.open(screen, "Board approves new roof for Riverside Middle School", StoryActivity.class);
		ViewPager pager = reader.findViewById(R.id.pager);
		Device.waitForText(reader, "Board approves new roof for Riverside Middle School", 5000);
		// Ten pages match the ten titles in the list, so the reader opened on the whole list
		// rather than on one story.
		assertEquals(10, pager.getAdapter().getCount());
		// The newlines on both sides make the title match a whole line of the shown page.
		assertTrue(NewsScreens.shownPage(pager).contains("\nBoard approves new roof for Riverside Middle School\n"));
	}

	@Test
	public void swipingTheListSwitchesTabAndASubCategoryListsAllItsStories() throws Exception
	{
		Activity screen = open("Local News", "Riverside Middle School robotics team heads to state");
		View list = screen.findViewById(R.id.itemScrollView);

		// A negative distance of half the width moves the list leftwards, which the test expects
		// to land on tab 1; the positive swipe below comes back to tab 0.
		NewsScreens.swipe(list, -list.getWidth() / 2);
		assertEquals(1, tab(screen));
		Device.waitForText(screen, "Council names new park in Oak Hill", 10000);
		List<String> titles = titles(screen);
		// Both pages of City Hall: none skipped between the 25th and the 26th
		assertEquals(30, titles.size());
		assertEquals("City to add bike lanes in Maple Grove", titles.get(24));
		assertEquals("Hearing set on Riverside parking changes", titles.get(25));

		NewsScreens.swipe(list, list.getWidth() / 2);
		assertEquals(0, tab(screen));
		Device.waitForText(screen, "Riverside Middle School robotics team heads to state", 10000);
		assertEquals(10, titles(screen).size());
	}

	@Test
	public void reachingTheBottomOfTheListLoadsTheNextPage() throws Exception
	{
		// The first two pages: the list asks for more until it holds more than 25
		Activity screen = open("Sports", "Cross country: Riverside runners take team title");
		List<String> titles = titles(screen);
		// Fifty titles after opening show a second page was fetched, and the title checked next
		// belongs to a later page.
		assertEquals(50, titles.size());
		assertFalse(titles.contains("Maple Grove volleyball reaches sectional final"));

		ScrollView scroll = screen.findViewById(R.id.itemScrollView);
		// Scrolling to the full height of the scroll view's child reaches the bottom, which starts
		// the next page's load.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		Device.waitForText(screen, "Fencing: Maple Grove takes county title", 10000);
		titles = titles(screen);
		assertEquals(60, titles.size());
		// Index 50 is the first title after the fifty already shown, so the new page is appended
		// below them.
		assertEquals("Maple Grove volleyball reaches sectional final", titles.get(50));
	}

	@Test
	public void aRefreshThatFindsANewerStoryShowsTheNewStoriesButtonWhichShowsIt() throws Exception
	{
		Activity screen = open("Sports", "Oak Hill rallies late to win home opener");
		// The button stays hidden while nothing newer than the loaded list exists.
		assertFalse(screen.findViewById(R.id.newStoriesButton).isShown());

		// The story is posted after the list has loaded, so only a later refresh can find it.
		NewsScreens.post(1005, "Riverside wins the state championship");
		// The list refreshes every 30 seconds
		String shown = Device.waitForText(screen, NEW_STORIES, 40000);
		assertTrue(shown, screen.findViewById(R.id.newStoriesButton).isShown());
		// Finding the newer story only shows the button; the list keeps its old top until the
		// button is tapped.
		assertEquals("Oak Hill rallies late to win home opener", titles(screen).get(0));

		Device.tap(screen, NEW_STORIES);
		Device.waitForText(screen, "Riverside wins the state championship", 5000);
		assertEquals("Riverside wins the state championship", titles(screen).get(0));
		// Once tapped, the new story leads the list and the button hides again.
		assertFalse(screen.findViewById(R.id.newStoriesButton).isShown());
	}
}

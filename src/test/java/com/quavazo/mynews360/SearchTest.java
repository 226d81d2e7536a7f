package com.quavazo.mynews360;

import android.app.Activity;
import android.widget.SearchView;

import androidx.viewpager.widget.ViewPager;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Searching the stories the 360 app has fetched, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	/** Opens the search from the menu; returns it once it tells how many stories it searches (the top stories of the seven categories). */
	private static Activity openSearch() throws Exception
	{
		Activity search = NewsScreens.menu(NewsScreens.launch(), "Search");
		assertEquals(SearchStoriesActivity.class, search.getClass());
		// The search screen is returned only after this count shows, so the searches below run
		// against every fetched story.
		String shown = Device.waitForText(search, "175 stories will be searched.", 10000);
		assertTrue(shown, shown.contains("175 stories will be searched."));
		return search;
	}

	@Test
	public void typingFindsTheFetchedStoriesThatMatchAndAResultOpensTheReaderOnTheResults() throws Exception
	{
		Activity search = openSearch();
		((SearchView) search.findViewById(R.id.searchView)).setQuery("BUDGET", false);
		// The search runs once typing pauses for a second
		String shown = Device.waitForText(search, "stories found", 5000);
		// City Hall's story is also among the top stories of its parent, Local News
		assertTrue(shown, shown.contains("4 stories found out of 175 searched\nCouncil approves budget for Maple Grove\n"
			+ "Council approves budget for Maple Grove. The Daily News confirmed the details with local officials on "));
		// The query was typed in capitals and these titles are in lower case, so matching ignores
		// case.
		assertTrue(shown, shown.contains("\nCouncil approves budget for Riverside\n"));
		assertTrue(shown, shown.contains("\nCouncil approves budget for Oak Hill\n"));

		Activity reader = HomeTest.open(search, "Council approves budget for Riverside", StoryActivity.class);
		Device.waitForText(reader, "Council approves budget for Riverside", 5000);
		ViewPager pager = reader.findViewById(R.id.pager);
		// The reader pages through only the four results, not all 175 stories.
		assertEquals(4, pager.getAdapter().getCount());
		assertTrue(NewsScreens.shownPage(pager).contains("\nCouncil approves budget for Riverside\n"));
	}

	@Test
	public void aSearchWithoutAMatchFindsNoStories() throws Exception
	{
		Activity search = openSearch();
		((SearchView) search.findViewById(R.id.searchView)).setQuery("snowplow", true);
		// The query above was submitted (true), so the one-second typing pause does not apply.
		String shown = Device.waitForText(search, "stories found", 5000);
		// The count is the last line, so no result title follows it.
		assertTrue(shown, shown.endsWith("\n0 stories found out of 175 searched\n"));
	}
}

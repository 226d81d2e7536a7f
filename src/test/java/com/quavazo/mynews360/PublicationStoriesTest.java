package com.quavazo.mynews360;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.logic.User;
import com.quavazo.stubserver.Accounts;
import com.quavazo.stubserver.StubServer;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import hirondelle.date4j.DateTime;

import static com.quavazo.mynews360.HomeTest.open;
import static com.quavazo.mynews360.HomeTest.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The e-edition's stories as the app offers them to a subscriber: the publications' overview blocks on the 360 home
 * (top stories of the first section) and the stories by section for a rundate (menu Editions, Stories).
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationStoriesTest
{
	private static final String EXTRA = "com.quavazo.mynews360.";
	/**
	 * The rundate as it appears in story ids, as eight digits.
	 */
	private static final DateTimeFormatter PAGE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
	/**
	 * Locale.US so the day and month names match the English header whatever the JVM's locale.
	 */
	private static final DateTimeFormatter DATE_HEADER = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US);

	/** The reader holds a subscription to the daily paper only. */
	private static Activity launch() throws Exception
	{
		StubServer.start();
		// DAILY only: Sunday Edition stories stay closed to this reader.
		Accounts.grant("reader", "Subscriptions", "DAILY");
		return HomeTest.launch(HomeActivity.class, "More Sections");
	}

	private static void signIn(Activity signIn)
	{
		assertEquals(SignInActivity.class, signIn.getClass());
		((EditText) signIn.findViewById(R.id.username)).setText("reader");
		((EditText) signIn.findViewById(R.id.password)).setText("Headlines1");
		signIn.findViewById(R.id.signInButton).performClick();
	}

	/** The session is the app's own state, which outlives a test. */
	@After
	public void signOut()
	{
		User.signOut();
	}

	/** The publication's overview block on home, once it shows its headlines: the first section's stories, two pages of two, each with a divider. */
	private static ViewGroup overviewHeadlines(Activity home, Class<?> block, String publication) throws Exception
	{
		// A block counts once it has 8 children: two pages of two headlines, each with a divider,
		// 2 × 2 × 2.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Device.settle(100))
			for (Fragment shown : ((FragmentActivity) home).getSupportFragmentManager().getFragments())
				if (block.isInstance(shown) && publication.contentEquals(((TextView) shown.getView().findViewById(R.id.navTitle)).getText())
					&& ((ViewGroup) shown.getView().findViewById(R.id.headlinesLayout)).getChildCount() == 8)
					return shown.getView().findViewById(R.id.headlinesLayout);
		// Fails with the screen's text, so the report shows which blocks were there.
		throw new AssertionError("No overview block of " + publication + "\n" + Device.visibleText(home));
	}

	/** The story reader must open next, on the headline's story, of the daily paper's first section. */
	private static void readerOpens(String title) throws Exception
	{
		Activity story = Device.next(5000);
		assertEquals(StoryActivity.class, story.getClass());
		// Story ids are DAILY, the eight-digit rundate, then A followed by digits and S followed
		// by digits; the first section's ids carry A.
		assertTrue(story.getIntent().getStringExtra(EXTRA + "StoryId").matches("DAILY\\d{8}A\\d+S\\d+"));
		String shown = Device.waitForText(story, title, 5000);
		assertTrue(shown, shown.contains(title));
	}

	@Test
	public void anOverviewBlockOpensItsTopStoryOnlyWithASubscription() throws Exception
	{
		Activity home = launch();
		// signed out, a tap asks for sign-in first; signed in without a subscription, the story stays closed
		Device.tap(overviewHeadlines(home, OverviewBlock_LargeImage.class, "Sunday Edition").getChildAt(0));
		signIn(Device.next(5000));
		String shown = Device.waitForText(home, "You do not have a subscription to this publication", 5000);
		assertTrue(shown, shown.contains("You do not have a subscription to this publication"));
		Device.tap(home, "OK");

		// Headlines and dividers alternate, so child 2 is the second headline.
		TextView headline = (TextView) overviewHeadlines(home, OverviewBlock_LargeImage.class, "The Daily News").getChildAt(2);
		Device.tap(headline);
		readerOpens(headline.getText().toString());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void onATabletTheBlockHasSmallImagesAndSigningInOpensTheStory() throws Exception
	{
		Activity home = launch();
		// On a tablet each headline is a group whose child 1 is its title.
		ViewGroup headline = (ViewGroup) overviewHeadlines(home, OverviewBlock_SmallImages.class, "The Daily News").getChildAt(0);
		String title = ((TextView) headline.getChildAt(1)).getText().toString();
		// Signed out, the tap asks for sign-in; after it the DAILY story opens with no second tap.
		Device.tap(headline);
		signIn(Device.next(5000));
		readerOpens(title);
	}

	/** The section's stories: the first tap on one opens it in the story reader; returns the story's id. */
	private static String openFirstStory(Activity stories) throws Exception
	{
		// The first story title found in the list's views.
		View first = stories.findViewById(R.id.itemList).findViewById(R.id.storyTitle);
		String title = ((TextView) first).getText().toString();
		Device.tap(first);
		Activity story = Device.next(5000);
		assertEquals(StoryActivity.class, story.getClass());
		String shown = Device.waitForText(story, title, 5000);
		assertTrue(shown, shown.contains(title));
		// Back before returning, so the stories screen is on top for the next step; the id is
		// still read from the story's intent.
		story.onBackPressed();
		return story.getIntent().getStringExtra(EXTRA + "StoryId");
	}

	@Test
	public void storiesBySectionForTheRundateAndTheCalendarToAnother() throws Exception
	{
		Activity home = launch();
		Activity signIn = openFromMenu(home, "Sign In", SignInActivity.class);
		signIn(signIn);
		Device.settle(1000);
		// The sign-in screen closes within a second once the sign-in succeeds.
		assertTrue(signIn.isFinishing());

		// a subscribed publication has its stories in the menu, another none
		home.findViewById(R.id.mainMenuButton).performClick();
		String menu = Device.visibleText(home);
		// Five spaces indent a publication's items; a single Stories entry shows that the
		// unsubscribed publication has none.
		assertTrue(menu, menu.contains("The Daily News\n     Gallery\n     Stories") && menu.indexOf("     Stories") == menu.lastIndexOf("     Stories"));
		Activity stories = open(home, "     Stories", MyNewsLegacyActivity.class);
		assertEquals("DAILY", stories.getIntent().getStringExtra(EXTRA + "PublicationId"));

		LocalDate today = LocalDate.now();
		String shown = Device.waitForText(stories, "Sports", 10000);
		assertTrue(shown, shown.contains(today.format(DATE_HEADER)) && shown.contains("Front Page") && shown.contains("Local"));
		// Lets the list lay out before its first title is read.
		Device.settle(500);
		assertTrue(openFirstStory(stories).startsWith("DAILY" + today.format(PAGE_DATE) + "A"));
		Device.tap(stories, "Local");
		Device.settle(1000);
		// The second section, Local, has B in its story ids where the first has A.
		assertTrue(openFirstStory(stories).startsWith("DAILY" + today.format(PAGE_DATE) + "B"));

		// the calendar offers the publication's rundates; the day before shows that day's stories
		LocalDate yesterday = today.minusDays(1);
		stories.findViewById(R.id.calendar).performClick();
		Device.settle(1000);
		tapDay(stories, yesterday);
		shown = Device.waitForText(stories, yesterday.format(DATE_HEADER), 10000);
		// The header changes to the day before, and today's no longer shows.
		assertFalse(shown, shown.contains(today.format(DATE_HEADER)));
		Device.waitForText(stories, "Sports", 10000);
		Device.settle(500);
		assertTrue(openFirstStory(stories).startsWith("DAILY" + yesterday.format(PAGE_DATE) + "A"));
	}

	/** On a tablet a section's blocks lay out an e-edition story with its picture beside it, which the story reader opens. */
	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void onATabletASectionsStoriesShowAndOpen() throws Exception
	{
		Activity home = launch();
		signIn(openFromMenu(home, "Sign In", SignInActivity.class));
		Device.settle(1000);
		home.findViewById(R.id.mainMenuButton).performClick();
		Activity stories = open(home, "     Stories", MyNewsLegacyActivity.class);
		Device.waitForText(stories, "Sports", 10000);
		Device.settle(500);
		assertTrue(openFirstStory(stories).startsWith("DAILY"));
	}

	/** Taps the day on the shown calendar, turning back a month first where the shown month doesn't hold it. */
	static void tapDay(Activity screen, LocalDate day) throws Exception
	{
		// Built at midnight so it equals the matching entry in the calendar adapter's list of
		// dates.
		DateTime date = new DateTime(day.getYear(), day.getMonthValue(), day.getDayOfMonth(), 0, 0, 0, 0);
		CaldroidFragment calendar = (CaldroidFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.caldroid);
		GridView month = shownMonth(calendar.getView());
		// On the first day of a month the day before can lie outside the shown month; one step
		// back is always enough for it.
		if (!((CaldroidGridAdapter) month.getAdapter()).getDatetimeList().contains(date))
		{
			Device.tap(calendar.getLeftArrowButton());
			Device.settle(500);
			month = shownMonth(calendar.getView());
		}
		// The grid's children are only its visible cells, so the index in the adapter's list is
		// shifted by the first visible position.
		Device.tap(month.getChildAt(((CaldroidGridAdapter) month.getAdapter()).getDatetimeList().indexOf(date) - month.getFirstVisiblePosition()));
	}

	private static GridView shownMonth(View view)
	{
		// The calendar holds several month grids; the shown month is the one with a visible area
		// on screen.
		if (view instanceof GridView && ((GridView) view).getAdapter() instanceof CaldroidGridAdapter && view.getGlobalVisibleRect(new Rect()))
			return (GridView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			GridView found = shownMonth(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		// Null when no month grid is found under this view.
		return null;
	}
}

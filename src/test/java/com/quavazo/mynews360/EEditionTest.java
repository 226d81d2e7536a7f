package com.quavazo.mynews360;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.quavazo.mynews360.api.Link;
import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.logic.ActiveCalendar;
import com.quavazo.mynews360.logic.EEditionPageImageView;
import com.quavazo.mynews360.logic.User;
import com.quavazo.stubserver.Accounts;
import com.quavazo.stubserver.StubServer;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.function.Supplier;

import hirondelle.date4j.DateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The e-edition of a reader who subscribes to the Sunday Edition only: the front-page blocks on home, the reader,
 * the rundate calendar and the page gallery. The page images are decoded and drawn for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EEditionTest
{
	/**
	 * The prefix of the intent extra keys that these tests read.
	 */
	private static final String EXTRA = "com.quavazo.mynews360.";
	/**
	 * Today when it is a Sunday, otherwise the Sunday before. It is computed once, when the class
	 * loads.
	 */
	private static final LocalDate LATEST_SUNDAY = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
	/**
	 * Static, so the subscription is granted only once for all the tests of this class.
	 */
	private static boolean _granted;

	/** The session is kept in statics, which live on between the tests of this class. */
	@After
	public void signOut()
	{
		// Without this, a later test would start signed in and skip the sign-in screen.
		User.signOut();
	}

	private static Activity launch() throws Exception
	{
		StubServer.start();
		if (!_granted)
			Accounts.grant("reader", "Subscriptions", "SUNDAY");
		_granted = true;
		Activity home = Device.launch(60000);
		FirstRunPrompts.pass();
		Device.waitForText(home, "Sunday Edition", 10000);
		return home;
	}

	/** Runs the app, its screen drawn as a device draws it, until the supplier gives something (null if the time is up). */
	private static <T> T until(Activity screen, Supplier<T> what) throws Exception
	{
		// Polls for up to 10 s, drawing the screen and then settling for 100 ms on each turn.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Device.settle(100))
		{
			Device.draw(screen);
			T found = what.get();
			// Boolean.FALSE counts as not yet, so a boolean supplier works as a condition that
			// returns TRUE once met.
			if (found != null && !Boolean.FALSE.equals(found))
				return found;
		}
		return null;
	}

	private static String rundate(LocalDate date)
	{
		// The same MM/dd/yyyy form that the reader's Rundate extra uses.
		return date.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
	}

	/** Taps the publication's block, which asks to sign in first; returns the reader it opens then. */
	private static Activity signInFromBlock(Activity home) throws Exception
	{
		Activity signIn = HomeTest.open(home, "Sunday Edition", SignInActivity.class);
		((EditText) signIn.findViewById(R.id.username)).setText("reader");
		((EditText) signIn.findViewById(R.id.password)).setText("Headlines1");
		signIn.findViewById(R.id.signInButton).performClick();
		return reader(Device.next(10000));
	}

	/** The reader once it shows its sections, its tips passed. */
	private static Activity reader(Activity reader) throws Exception
	{
		assertNotNull(reader);
		assertEquals(EEditionReaderActivity.class, reader.getClass());
		String shown = Device.waitForText(reader, "Business", 10000);
		assertTrue(shown, shown.contains("Sunday Front") && shown.contains("Lifestyle"));
		// Dismisses the tips overlay so that later taps reach the reader.
		reader.findViewById(R.id.tipsOverlayBg).performClick();
		return reader;
	}

	private static ViewPager2 pager(Activity reader)
	{
		return reader.findViewById(R.id.pagesViewPager);
	}

	/** The image view of the page that the reader shows, once the page is shown. */
	private static EEditionPageImageView page(Activity reader) throws Exception
	{
		EEditionPageImageView page = until(reader, () ->
		{
			// FragmentStateAdapter tags each page's fragment "f" plus its item id, which is the
			// position by default.
			Fragment shown = ((FragmentActivity) reader).getSupportFragmentManager().findFragmentByTag("f" + pager(reader).getCurrentItem());
			View image = shown == null || shown.getView() == null ? null : shown.getView().findViewById(R.id.jpegView);
			return image != null && ((EEditionPageImageView) image).isReady() ? (EEditionPageImageView) image : null;
		});
		assertNotNull("Page " + pager(reader).getCurrentItem() + " not shown", page);
		return page;
	}

	/** A hot-spot of the type in sight on the page. */
	private static Link link(EEditionPageImageView page, Link.LinkType type)
	{
		for (Link link : page.getPageLinks())
			if (link.getType() == type.getLinkTypeValue() && page.getRectangle(link).centerY() < page.getHeight())
				return link;
		throw new AssertionError("No " + type + " link in sight");
	}

	private static void tap(EEditionPageImageView page, Link link) throws Exception
	{
		RectF spot = page.getRectangle(link);
		Device.touch(page, spot.centerX(), spot.centerY(), 0, 0);
		Device.settle(500);
	}

	/** A swipe across the pages: to the left (-1) turns to the next page, to the right (1) to the one before. */
	private static void swipe(ViewPager2 pager, float direction) throws Exception
	{
		// Starts at 80% of the width for -1 (20% for 1) and moves 60% of it. On a 1000 px pager,
		// -1 drags from x=800 to x=200.
		Device.touch(pager, pager.getWidth() * (0.5f - 0.3f * direction), pager.getHeight() / 2f, pager.getWidth() * 0.6f * direction, 0);
		Device.settle(500);
	}

	private static void tapSideBar(Activity reader, int bar, float x) throws Exception
	{
		View view = reader.findViewById(bar);
		// The touch lands at fraction x of the bar's width, halfway down.
		Device.touch(view, view.getWidth() * x, view.getHeight() / 2f, 0, 0);
		Device.settle(500);
	}

	@Test
	public void theFrontPageBlockIsLockedUntilASubscriberSignsIn() throws Exception
	{
		Activity home = launch();
		// The title's parent is the block that holds its image and lock.
		View sunday = (View) Device.viewWithText(home, "Sunday Edition").getParent();
		View daily = (View) Device.viewWithText(home, "The Daily News").getParent();
		// Waits for the block's image to load before its lock is checked.
		assertNotNull(until(home, () -> ((ImageView) sunday.findViewById(R.id.image)).getDrawable()));
		assertTrue(sunday.findViewById(R.id.lock).isShown());
		assertTrue(daily.findViewById(R.id.lock).isShown());

		// Signed in, the subscription opens the latest edition
		Activity reader = signInFromBlock(home);
		assertEquals(rundate(LATEST_SUNDAY), reader.getIntent().getStringExtra(EXTRA + "Rundate"));
		page(reader);
		reader.findViewById(R.id.mainMenuButton).performClick();
		Device.tap(reader, "Home");
		home = Device.next(5000);
		Device.waitForText(home, "Sunday Edition", 10000);
		assertFalse(((View) Device.viewWithText(home, "Sunday Edition").getParent()).findViewById(R.id.lock).isShown());
		assertTrue(((View) Device.viewWithText(home, "The Daily News").getParent()).findViewById(R.id.lock).isShown());

		// Without a subscription the signed-in reader is refused at once
		Device.tap(home, "The Daily News");
		String shown = Device.waitForText(home, "You do not have a subscription to this publication", 5000);
		assertTrue(shown, shown.contains("You do not have a subscription to this publication"));
		// Nothing opens within half a second.
		assertNull(Device.next(500));
		Device.tap(home, "OK");

		// The menu's Editions hold the subscribed publication only
		home.findViewById(R.id.mainMenuButton).performClick();
		shown = Device.waitForText(home, "Editions", 5000);
		// Split gives one more piece than there are separators; the limit of -1 keeps an empty
		// last piece.
		assertEquals(shown, 1, shown.split("     Gallery\n", -1).length - 1);
	}

	@Test
	public void theReaderTurnsPagesBySwipeSideBarTabAndJumpLinkAndOpensStories() throws Exception
	{
		Activity reader = signInFromBlock(launch());
		ViewPager2 pager = pager(reader);
		// A1, A2, D1, D2, the interstitial ad's slot, E1
		assertEquals(6, pager.getAdapter().getItemCount());
		page(reader);
		swipe(pager, -1);
		assertEquals(1, pager.getCurrentItem());
		page(reader);
		// The side bars turn the page where no hot-spot lies under them
		tapSideBar(reader, R.id.rightPageChangeBar, 0.8f);
		assertEquals(2, pager.getCurrentItem());
		page(reader);
		tapSideBar(reader, R.id.leftPageChangeBar, 0.2f);
		assertEquals(1, pager.getCurrentItem());

		// A section's tab goes to its first page; the ad slot, where no ad loads, is swiped past
		Device.tap(reader, "Lifestyle");
		assertEquals(2, pager.getCurrentItem());
		Device.tap(reader, "Business");
		assertEquals(5, pager.getCurrentItem());
		page(reader);
		// Swiping right from 5 lands on the empty ad slot at 4, and a second swipe is needed to
		// reach 3.
		swipe(pager, 1);
		assertEquals(4, pager.getCurrentItem());
		swipe(pager, 1);
		assertEquals(3, pager.getCurrentItem());
		page(reader);

		// A jump link, at the foot of the page once it is panned into sight, goes to its page; a story link opens the story
		Device.tap(reader, "Sunday Front");
		EEditionPageImageView page = page(reader);
		// Drags up 60% of the page's height from 80% down, panning the page's foot into sight.
		Device.touch(page, page.getWidth() / 2f, page.getHeight() * 0.8f, 0, -page.getHeight() * 0.6f);
		Device.settle(500);
		tap(page, link(page, Link.LinkType.JUMP));
		assertEquals(1, pager.getCurrentItem());
		// A jump link turns the page without opening a new screen.
		assertNull(Device.next(500));
		page = page(reader);
		Link story = link(page, Link.LinkType.STORY);
		tap(page, story);
		Activity storyScreen = Device.next(5000);
		assertEquals(StoryActivity.class, storyScreen.getClass());
		assertEquals(story.getTarget(), storyScreen.getIntent().getStringExtra(EXTRA + "StoryId"));
		// The expected title is read from the publication's own story list, keyed by the link's
		// target.
		String title = MyNewsApp.getPublisher(true).getPublicationById("SUNDAY").storyList().get(story.getTarget()).getTitle();
		String shown = Device.waitForText(storyScreen, title, 5000);
		assertTrue(shown, shown.contains(title));
		storyScreen.onBackPressed();

		// The publication's stories
		Device.tap(reader.findViewById(R.id.storiesBtn));
		Activity stories = Device.next(5000);
		assertEquals(MyNewsLegacyActivity.class, stories.getClass());
		assertEquals("SUNDAY", stories.getIntent().getStringExtra(EXTRA + "PublicationId"));
	}

	private static ActiveCalendar calendar(Activity screen)
	{
		return (ActiveCalendar) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.caldroid);
	}

	/** The month the open calendar shows. */
	private static DateGridFragment month(Activity screen)
	{
		// Caldroid keeps NUMBER_OF_PAGES month fragments and reuses them in turn, so the pager
		// item is taken modulo that number.
		return calendar(screen).getFragments().get(calendar(screen).getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES);
	}

	/** The cell of the day in the month the open calendar shows (null if that month does not show it). */
	private static View day(Activity screen, LocalDate day)
	{
		DateGridFragment month = month(screen);
		int i = 0;
		for (DateTime date : month.getGridAdapter().getDatetimeList())
		{
			// date4j months run 1 to 12, like LocalDate's getMonthValue.
			if (date.getYear() == day.getYear() && date.getMonth() == day.getMonthValue() && date.getDay() == day.getDayOfMonth())
				return month.getGridView().getChildAt(i);
			i++;
		}
		return null;
	}

	/** Picks the day in the calendar once it opens, going back a month first if the calendar does not show it. */
	private static void pick(Activity screen, LocalDate date) throws Exception
	{
		// Waits until the calendar is resumed and the grid of its shown month exists.
		assertNotNull(until(screen, () -> calendar(screen) != null && calendar(screen).isResumed() && month(screen).getGridView() != null));
		// One month back is enough for the dates these tests pick, all within a week of the latest
		// Sunday.
		if (day(screen, date) == null)
			Device.tap(calendar(screen).getLeftArrowButton());
		Device.tap(day(screen, date));
	}

	@Test
	public void theCalendarPicksOnlyRundatesAndReopensTheReaderOnThem() throws Exception
	{
		Activity reader = signInFromBlock(launch());
		LocalDate weekBefore = LATEST_SUNDAY.minusDays(7);

		// From the reader: a day without an edition can't be picked; a rundate reopens the reader on it
		Device.tap(reader.findViewById(R.id.calendarBtn));
		pick(reader, LATEST_SUNDAY.minusDays(1));
		// The Saturday has no edition, so nothing opens.
		assertNull(Device.next(1000));
		pick(reader, weekBefore);
		Activity earlier = reader(Device.next(5000));
		assertEquals(rundate(weekBefore), earlier.getIntent().getStringExtra(EXTRA + "Rundate"));
		page(earlier);

		// From the menu's Editions: the calendar icon beside the publication
		earlier.findViewById(R.id.mainMenuButton).performClick();
		Device.waitForText(earlier, "Editions", 5000);
		// The calendar icon is the second child of the row that holds the publication's name.
		Device.tap(((ViewGroup) Device.viewWithText(earlier, "Sunday Edition").getParent().getParent()).getChildAt(1));
		pick(earlier, LATEST_SUNDAY);
		Activity latest = reader(Device.next(5000));
		assertEquals(rundate(LATEST_SUNDAY), latest.getIntent().getStringExtra(EXTRA + "Rundate"));

		// From the publication's stories: the stories of the picked date
		Device.tap(latest.findViewById(R.id.storiesBtn));
		Activity stories = Device.next(5000);
		Device.waitForText(stories, "Sunday Front", 10000);
		Device.tap(stories.findViewById(R.id.calendar));
		pick(stories, weekBefore);
		String date = weekBefore.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy"));
		String shown = Device.waitForText(stories, date, 5000);
		assertTrue(shown, shown.contains(date));
	}

	/** Whether the thumbnail shows its page: the page's dark masthead at the top, where a blank thumbnail is light grey. */
	private static boolean showsPage(Activity gallery, View thumbnail)
	{
		View image = thumbnail.findViewById(R.id.image);
		// The thumbnail is scrolled fully on screen first, because its pixel is read from the
		// drawn screen.
		image.requestRectangleOnScreen(new Rect(0, 0, image.getWidth(), image.getHeight()), true);
		Rect shown = new Rect();
		image.getGlobalVisibleRect(shown);
		// Sampled at the horizontal centre, 5% of the image's height below its top.
		int pixel = Device.draw(gallery).getPixel(shown.centerX(), shown.top + Math.round(image.getHeight() * 0.05f));
		// Dark means red and green are both below 128; a light grey thumbnail fails this.
		return Color.red(pixel) < 128 && Color.green(pixel) < 128;
	}

	@Test
	public void theGalleryShowsEveryPageBySectionAndOpensTheReaderAtOne() throws Exception
	{
		Activity home = launch();
		signInFromBlock(home).onBackPressed();

		home.findViewById(R.id.mainMenuButton).performClick();
		Device.waitForText(home, "Editions", 5000);
		Activity gallery = HomeTest.open(home, "     Gallery", GalleryActivity.class);
		ViewGroup sections = gallery.findViewById(R.id.sectionWrapper);
		String[] names = { "Sunday Front", "Lifestyle", "Business" };
		// Pages per section: 2, 2 and 1, five in all, matching the reader's five page items.
		int[] pages = { 2, 2, 1 };
		assertNotNull(until(gallery, () -> sections.getChildCount() == names.length));
		for (int i = 0; i < names.length; i++)
		{
			View section = sections.getChildAt(i);
			assertEquals(names[i], ((TextView) section.findViewById(R.id.sectionName)).getText().toString());
			ViewGroup thumbnails = section.findViewById(R.id.pagesWrapper);
			// Copied into a local that never changes, so the lambda can use it.
			int count = pages[i];
			assertNotNull(names[i], until(gallery, () -> thumbnails.getChildCount() == count));
			for (int j = 0; j < count; j++)
			{
				View thumbnail = thumbnails.getChildAt(j);
				assertNotNull(names[i] + " " + j, until(gallery, () -> showsPage(gallery, thumbnail)));
			}
		}

		// A page's thumbnail opens the reader at that page; the reader's gallery button comes back
		Device.tap(((ViewGroup) sections.getChildAt(1).findViewById(R.id.pagesWrapper)).getChildAt(1));
		Activity reader = reader(Device.next(5000));
		// Lifestyle's second page is item 3, after Sunday Front's two pages and Lifestyle's first.
		assertEquals(3, pager(reader).getCurrentItem());
		page(reader);
		Device.tap(reader.findViewById(R.id.galleryBtn));
		assertEquals(GalleryActivity.class, Device.next(5000).getClass());
	}
}

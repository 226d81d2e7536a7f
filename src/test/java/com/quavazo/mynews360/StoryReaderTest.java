/*
 * Each test drives the 360 app's screens as a user would: launch the home screen through
 * NewsScreens, tap a category block to reach its list, tap a story to open the reader, then
 * inspect the page the reader's ViewPager shows. The helpers chain in that order: list, then read,
 * then shownPage or body. Body HTML is checked through the Robolectric WebView shadow's record of
 * the last loadDataWithBaseURL call, and read marks through files in the app-wide cache directory.
 * The paywall tests launch with AuthProtection and AuthFreeCount settings, and the sign-in test
 * also grants a stub account a subscription first.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.host.SpeechEngine;
import com.quavazo.mynews360.logic.DiscCacherBase;
import com.quavazo.stubserver.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The story reader from a category list on the 360 app: the story's parts, swiping, read marks, sharing, speech and body links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngine.class)
public class StoryReaderTest
{
	/**
	 * FIRST and SECOND sit on neighbouring reader pages, so one swipe from FIRST shows SECOND;
	 * THIRD is never opened, so its breaking mark must stay on.
	 */
	private static final String FIRST = "Crews respond to crash near Route 9";
	private static final String SECOND = "Power outage affects homes along Main Street";
	private static final String THIRD = "Police ask drivers to avoid State Street after water main break";

	/** Opens the category's list from its home block; returns it once it shows the story. */
	private static Activity list(Activity home, String category, String story) throws Exception
	{
		Device.tap(home, category);
		// Device.next hands back the screen the tap started; the assert message carries both the
		// screen and its text, so a failure shows what was on screen.
		Activity list = Device.next(5000);
		String shown = Device.waitForText(list, story, 10000);
		assertTrue(list + shown, shown.contains(story));
		return list;
	}

	/** Taps the story in the list; returns the reader once it shows the story. */
	private static Activity read(Activity list, String story) throws Exception
	{
		// HomeTest.open is given StoryActivity.class as the screen the tap must start; the text
		// that waitForText returns below is discarded, and callers read the page themselves.
		Activity reader = HomeTest.open(list, story, StoryActivity.class);
		Device.waitForText(reader, story, 5000);
		return reader;
	}

	private static View shownPage(Activity reader) throws InterruptedException
	{
		return NewsScreens.shownPageView(reader.findViewById(R.id.pager));
	}

	/** Whether the list block of the story shows the breaking-news mark. */
	private static boolean breakingMark(Activity list, String story)
	{
		// Climbs from the title's view through its parents until one holds the breakingNewsMark
		// view, which is the story's row in the list; findViewById also matches the view itself
		// and its descendants.
		View item = Device.viewWithText(list, story);
		while (item.findViewById(R.id.breakingNewsMark) == null)
			item = (View) item.getParent();
		return item.findViewById(R.id.breakingNewsMark).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aStoryShowsItsPartsAndASwipeShowsTheNextBothMarkedRead() throws Exception
	{
		Activity home = NewsScreens.launch();
		Activity list = list(home, "Breaking News", FIRST);
		assertTrue(breakingMark(list, FIRST));
		Activity reader = read(list, FIRST);
		ViewPager pager = reader.findViewById(R.id.pager);
		String page = NewsScreens.shownPage(pager);
		// Page text is a counter, the title, the author and a timestamp such as a three-letter
		// month, day, four-digit year, then h:mm AM or PM.
		assertTrue(page, page.matches("1/1\n" + FIRST + "\nJames Carter\n[A-Z][a-z]{2} \\d{1,2}, \\d{4} \\d{1,2}:\\d{2} [AP]M\n"));
		// The shadow keeps the last loadDataWithBaseURL call, so the HTML can be checked without
		// rendering it.
		ShadowWebView.LoadDataWithBaseURL body = shadowOf((WebView) shownPage(reader).findViewById(R.id.wvNewsFragmentBody)).getLastLoadDataWithBaseURL();
		// The base URL resolves relative links and images in the body against the server's media
		// path.
		assertEquals("http://localhost:8360/media/", body.baseUrl);
		assertTrue(body.data, body.data.contains("<p>" + FIRST + ". The Daily News confirmed the details with local officials on "));
		assertTrue(body.data, body.data.contains("<p>Readers with information about this story can reach the newsroom at news@dailynews.example.</p>"));

		// A drag of minus half the pager's width moves forward; the item index is zero-based, so 1
		// is the second story.
		NewsScreens.swipe(pager, -pager.getWidth() / 2);
		assertEquals(1, pager.getCurrentItem());
		// The page turns as the screen draws
		Device.settle(700);
		Device.draw(reader);
		page = NewsScreens.shownPage(pager);
		assertTrue(page, page.contains("\n" + SECOND + "\nPriya Shah\n"));

		// The app keeps the stories read in its read-story file; their blocks in the list lose the breaking-news mark
		String read = new String(Files.readAllBytes(new File(DiscCacherBase.getAppWideCacheDirectory(), "readStories.txt").toPath()), StandardCharsets.UTF_8);
		// (?s) lets the dot cross line breaks: the file must hold a line starting with 1001001 and
		// a comma, followed directly by a line starting with 1001002 and a comma.
		assertTrue(read, read.matches("(?s)(.*\n)?1001001,[^\n]*\n1001002,.*"));
		// A fresh list screen is opened and waits for THIRD, so its rows reflect the read file as
		// it is now.
		list = list(home, "Breaking News", THIRD);
		assertFalse(breakingMark(list, FIRST));
		assertFalse(breakingMark(list, SECOND));
		assertTrue(breakingMark(list, THIRD));
	}

	@Test
	public void shareHandsOnTheStorysLinkAndTheSpeechControlReadsTheBody() throws Exception
	{
		Activity reader = read(list(NewsScreens.launch(), "Sports", "Oak Hill rallies late to win home opener"), "Oak Hill rallies late to win home opener");
		View page = shownPage(reader);
		page.findViewById(R.id.ivShareBtn).performClick();
		// Robolectric records started intents; the share button starts a chooser that wraps the
		// real send intent in EXTRA_INTENT.
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Oak Hill rallies late to win home opener", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The link is built from the story id and the title, with spaces turned into hyphens.
		assertEquals("http://localhost:8360/portal/news/1005001/Oak-Hill-rallies-late-to-win-home-opener", share.getStringExtra(Intent.EXTRA_TEXT));

		ImageView play = page.findViewById(R.id.playbtn);
		assertTrue(play.isEnabled());
		play.performClick();
		// While speech runs the button shows the pause image; the SpeechEngine shadow records the
		// text it was given.
		assertEquals(R.drawable.pausebtn, shadowOf(play.getDrawable()).getCreatedFromResId());
		// Speech begins with the title followed by ". ", then the body text.
		assertTrue(SpeechEngine.lastSpoken(), SpeechEngine.lastSpoken().startsWith("Oak Hill rallies late to win home opener. The Daily News confirmed"));
		assertTrue(SpeechEngine.lastSpoken(), SpeechEngine.lastSpoken().contains("Updates will be posted on the Sports page."));
		// The engine is done speaking
		Device.settle(200);
		assertEquals(R.drawable.playbtn, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	/** The body the reader's shown page has loaded. */
	private static String body(Activity reader) throws Exception
	{
		// Each call waits first, so the page has time to load; a second call in one assert waits
		// again.
		Device.settle(500);
		return shadowOf((WebView) shownPage(reader).findViewById(R.id.wvNewsFragmentBody)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void aPortalThatProtectsItsStoriesLetsTheFreeReadsThroughThenShowsThePromoPage() throws Exception
	{
		String free = "Riverside wrestling coach earns 300th win";
		String paid = "Cross country: Oak Hill runners take team title";
		// One free read is allowed; the list waits for the paid story so both titles are present
		// before either is opened.
		Activity list = list(NewsScreens.launch("AuthProtection", "1", "AuthFreeCount", "1"), "Sports", paid);
		Activity reader = read(list, free);
		assertTrue(body(reader), body(reader).contains("<p>" + free + ". The Daily News confirmed"));
		String tracked = new String(Files.readAllBytes(new File(DiscCacherBase.getAppWideCacheDirectory(), "trackedReadStories.txt").toPath()), StandardCharsets.UTF_8);
		// The free read is recorded as the first line of the tracked-read file.
		assertTrue(tracked, tracked.startsWith("1005005,"));
		// Closing the reader brings the same list back for the second tap.
		reader.finish();

		reader = read(list, paid);
		String promo = body(reader);
		assertTrue(promo, promo.contains("You have used all of your free stories. Subscribe to keep reading."));
		assertTrue(promo, promo.contains("Already a subscriber? <a href=\"mts://login\">Sign in</a>"));
		// The promo replaces the body, so the story's closing line is absent.
		assertFalse(promo, promo.contains("Updates will be posted on the"));
		View page = shownPage(reader);
		assertTrue(((TextView) page.findViewById(R.id.tvSummary)).getText().toString().startsWith(paid + ". The Daily News confirmed"));
		// The summary still shows the lead, but sharing is hidden behind the paywall.
		assertFalse(page.findViewById(R.id.ivShareBtn).isShown());
		assertFalse(MyNewsApp.isStoryRead(1005010));
	}

	@Test
	public void behindThePaywallASubscriberSignsInAndReadsTheStory() throws Exception
	{
		String story = "Teacher at Maple Grove Elementary named educator of the year";
		// A free count of 0 puts even the first story behind the paywall.
		Activity home = NewsScreens.launch("AuthProtection", "1", "AuthFreeCount", "0");
		// The account is granted a DAILY subscription before sign-in, so signing in as it lifts
		// the paywall.
		Accounts.grant("reader", "Subscriptions", "DAILY");
		Activity reader = read(list(home, "Local News", story), story);
		assertTrue(body(reader), body(reader).contains("You have used all of your free stories."));

		Device.tapLink(shownPage(reader).findViewById(R.id.wvNewsFragmentBody), "mts://login");
		Activity signIn = Device.next(5000);
		assertEquals(SignInActivity.class, signIn.getClass());
		((EditText) signIn.findViewById(R.id.username)).setText("reader");
		((EditText) signIn.findViewById(R.id.password)).setText("Headlines1");
		signIn.findViewById(R.id.signInButton).performClick();
		// Polls up to 100 times at 50 ms each, about 5 seconds, until the sign-in screen closes
		// itself.
		for (int i = 0; i < 100 && !signIn.isFinishing(); i++)
			Device.settle(50);
		assertTrue(signIn.isFinishing());
		// The same reader reloads its page after sign-in; the body now holds the full story and no
		// promo.
		String full = body(reader);
		assertTrue(full, full.contains("<p>" + story + ". The Daily News confirmed"));
		assertFalse(full, full.contains("Subscribe to keep reading."));
	}

	@Test
	public void aLinkInTheBodyToACategoryOpensThatCategory() throws Exception
	{
		String story = "Board approves new roof for Riverside Middle School";
		Activity reader = read(list(NewsScreens.launch(), "Local News", story), story);
		Device.tapLink(shownPage(reader).findViewById(R.id.wvNewsFragmentBody), "news-category/local-news/1002");
		Activity category = Device.next(5000);
		assertEquals(CategoryBlockActivity.class, category.getClass());
		// The category screen receives its parent item id as an intent extra; 102 is the expected
		// value.
		assertEquals(102, category.getIntent().getLongExtra("com.quavazo.mynews360.ParentItemId", -1));
		String shown = Device.waitForText(category, "Riverside Middle School robotics team heads to state", 10000);
		// The category screen lists Local News and then its subcategories, in this order.
		assertTrue(shown, shown.contains("Local News\nCity Hall\nSchools\n"));
	}
}

package com.quavazo.mynews360;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.quavazo.mynews360.api.Link;
import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Page;
import com.quavazo.mynews360.api.Section;
import com.quavazo.mynews360.data.AppDatabase;
import com.quavazo.mynews360.data.dao.LinkDao;
import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.User;
import com.quavazo.stubserver.Accounts;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The work the start leaves running in the background, for a Sunday Edition subscriber who signed in and turned
 * "Preload e-Edition" on in an earlier run, when the link store still holds page links read one and three days ago.
 */
@RunWith(RobolectricTestRunner.class)
public class PostInitTest
{
	/**
	 * A single thread, so the link store and the cache are read off the main thread and the checks
	 * run one at a time.
	 */
	private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

	/** Runs the app until the check, made off the main thread as the app reads its stores, holds (or the time is up). */
	private static boolean until(Callable<Boolean> check) throws Exception
	{
		// Each round runs the check in the background, then settles the main thread 200 ms so the
		// app's work goes on; after 20 seconds it returns false and the caller's assertion fails.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Device.settle(200))
			if (BACKGROUND.submit(check).get())
				return true;
		return false;
	}

	private static Link link(String pageId, int daysAgo)
	{
		Link link = new Link();
		link.setPageId(pageId);
		// Dated days back so the clean-up's age limit can be tried on either side.
		link.setRetrievedDate(Instant.now().minus(Duration.ofDays(daysAgo)));
		return link;
	}

	private static List<String> pageIds(LinkDao links)
	{
		List<String> ids = new ArrayList<>();
		for (Link link : links.getAllLinks())
			ids.add(link.getPageId());
		return ids;
	}

	/** How many pages the publication has, and how many of them have their PDF in the app's cache. */
	private static int[] cachedPages(String publicationId)
	{
		int[] pages = new int[2];
		for (Section section : MyNewsApp.getPublisher(false).getPublicationById(publicationId).getSections())
			for (Page page : section.getPages())
			{
				pages[0]++;
				// A page counts only when its PDF is found in the cache.
				if (Page.downloadPDFImage(page.getId(), publicationId, DownloadOptions.discOnly()) != null)
					pages[1]++;
			}
		return pages;
	}

	@Test
	public void theCategoriesGetTheirTopStoriesTheSubscribedEditionIsCachedAndOldPageLinksAreRemoved() throws Exception
	{
		StubServer.start();
		Accounts.grant("reader", "Subscriptions", "SUNDAY");
		Application app = RuntimeEnvironment.getApplication();
		// commit, not apply, so the setting is written before the app starts and reads it.
		app.getSharedPreferences("localSettings", Context.MODE_PRIVATE).edit().putBoolean("autoLoadEedition", true).commit();
		LinkDao links = AppDatabase.Companion.getInstance(app).linkDao();
		// The links and the sign-in are set up before launch, off the main thread, as an earlier
		// run would have left them.
		assertTrue(BACKGROUND.submit(() ->
		{
			links.insertLink(link("SUNDAY-3-DAYS-AGO", 3));
			links.insertLink(link("SUNDAY-1-DAY-AGO", 1));
			return User.signIn("reader", "Headlines1");
		}).get());

		Activity home = Device.launch(60000);
		FirstRunPrompts.pass();

		// The clean-up removes the links older than two days
		assertTrue(until(() -> !pageIds(links).contains("SUNDAY-3-DAYS-AGO")));
		// The one-day-old link is inside the two-day limit and is kept.
		assertTrue(BACKGROUND.submit(() -> pageIds(links)).get().contains("SUNDAY-1-DAY-AGO"));

		// Each category has its top stories, and Search is in the menu
		for (NavItem item : MyNewsApp.NavItems)
			if (item.getType() == NavItem.NavItemType.CATEGORY.type || item.getType() == NavItem.NavItemType.SUBCATEGORY.type)
				assertFalse(item.getTitle(), item.getStories().isEmpty());
		home.findViewById(R.id.mainMenuButton).performClick();
		assertTrue(Device.waitForText(home, "Search", 5000).contains("Search"));

		// Every page of the subscribed edition is cached, none of the other
		assertTrue(until(() -> cachedPages("SUNDAY")[0] > 0 && cachedPages("SUNDAY")[1] == cachedPages("SUNDAY")[0]));
		// The reader has no DAILY subscription, so none of its pages may be cached.
		assertEquals(0, BACKGROUND.submit(() -> cachedPages("DAILY")[1]).get().intValue());
	}
}

/*
 * Drives the 360 home screen through Robolectric against a local StubServer. launch starts the
 * server and the app, waits for the start screen's text and passes the first-run prompts. The
 * tests then tap blocks and menu items through open, openFromMenu and browse: open checks the
 * class of the next started screen, parentItemId reads the extra a category or grid screen is
 * started with, and browse reads the ACTION_VIEW intent handed to an outside app. A home block
 * such as Obituaries opens the in-app WebViewActivity, while the same menu item hands its address
 * to the browser.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.quavazo.mynews360.host.Device;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 360 home screen, its main menu and screen frame, the web page screen and the list-header child grid. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
	/**
	 * Prefix of the intent extra names the app's screens are started with; parentItemId appends
	 * ParentItemId to it.
	 */
	private static final String EXTRA = "com.quavazo.mynews360.";

	/**
	 * Shared by MenuMtsTest and MtsScreens. StubServer is started before Device.launch. The
	 * first-run prompts are passed only after the start screen is of the expected class and has
	 * shown the given text.
	 */
	static Activity launch(Class<?> startScreen, String shows) throws Exception
	{
		StubServer.start();
		Activity start = Device.launch(60000);
		assertEquals(startScreen, start.getClass());
		Device.waitForText(start, shows, 10000);
		FirstRunPrompts.pass();
		return start;
	}

	/** Taps the text on the screen; returns the screen the app opens, which must be of the expected class. */
	static Activity open(Activity from, String text, Class<?> expected) throws Exception
	{
		Device.tap(from, text);
		Activity opened = Device.next(5000);
		assertNotNull(text + " opened nothing", opened);
		assertEquals(text, expected, opened.getClass());
		return opened;
	}

	/**
	 * Clicks the main menu button of the given screen, then taps the item through open, so the
	 * null and class checks of open apply to menu items too.
	 */
	static Activity openFromMenu(Activity from, String item, Class<?> expected) throws Exception
	{
		from.findViewById(R.id.mainMenuButton).performClick();
		return open(from, item, expected);
	}

	/** Taps the item of the open menu; returns the address the app hands to the browser. */
	static String browse(Activity from, String item)
	{
		Device.tap(from, item);
		// Takes the oldest started intent not yet taken from Robolectric's record, so two browse
		// calls in a row read two separate intents.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(item, Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	private static long parentItemId(Activity screen)
	{
		// A screen started without the extra yields -1, which matches none of the ids these tests
		// expect.
		return screen.getIntent().getLongExtra(EXTRA + "ParentItemId", -1);
	}

	@Test
	public void eachKindOfHomeBlockOpensItsScreen() throws Exception
	{
		Activity home = launch(HomeActivity.class, "More Sections");
		// The visible text is read once, after launch has waited for More Sections, and each block
		// name is looked up in that one snapshot.
		String screen = Device.visibleText(home);
		for (String block : new String[] { "The Daily News", "Sunday Edition", "Breaking News", "City Hall", "Photos", "Videos", "Schenectady", "Obituaries", "Contact the Newsroom", "More Sections", "Puzzles" })
			assertTrue(block + " in\n" + screen, screen.contains(block));

		// signed out, the e-edition block asks the reader to sign in first
		open(home, "The Daily News", SignInActivity.class).onBackPressed();
		// Breaking News and City Hall both open CategoryBlockActivity and differ only in the
		// ParentItemId extra: 101 for Breaking News, 103 for City Hall.
		Activity category = open(home, "Breaking News", CategoryBlockActivity.class);
		assertEquals(101, parentItemId(category));
		category.onBackPressed();
		Activity subcategory = open(home, "City Hall", CategoryBlockActivity.class);
		assertEquals(103, parentItemId(subcategory));
		// City Hall must also load its story list from the server, within 10 seconds.
		assertTrue(Device.waitForText(subcategory, "Council approves budget", 10000).contains("Council approves budget"));
		subcategory.onBackPressed();
		// Each screen is closed with back before the next tap, so every tap lands on the home
		// screen.
		open(home, "Photos", PhotosBlockActivity.class).onBackPressed();
		open(home, "Videos", VideoActivity.class).onBackPressed();
		open(home, "Puzzles", PuzzleActivity.class).onBackPressed();
	}

	@Test
	public void eachMenuItemOpensItsScreen() throws Exception
	{
		Activity screen = launch(HomeActivity.class, "More Sections");
		// Each menu item is opened from the screen the previous one returned, not from home.
		screen = openFromMenu(screen, "Breaking News", CategoryBlockActivity.class);
		assertEquals(101, parentItemId(screen));
		screen = openFromMenu(screen, "Photos", PhotosBlockActivity.class);
		screen = openFromMenu(screen, "Videos", VideoActivity.class);
		screen = openFromMenu(screen, "Weather", ForcastActivity.class);
		screen = openFromMenu(screen, "Puzzles", PuzzleActivity.class);
		screen = openFromMenu(screen, "Search", SearchStoriesActivity.class);
		screen = openFromMenu(screen, "Settings", SettingsActivity.class);
		screen = openFromMenu(screen, "Contact Us", ContactInfoActivity.class);
		// Sign In is finished at once, so screen stays the Contact Us screen, and the following
		// menu clicks happen there.
		openFromMenu(screen, "Sign In", SignInActivity.class).finish();

		// The menu is opened once, and both browse calls tap items of that same open menu.
		screen.findViewById(R.id.mainMenuButton).performClick();
		assertEquals("http://localhost:8360/portal/pages/obituaries/", browse(screen, "Obituaries"));
		assertEquals("http://localhost:8360/portal/pages/contact/", browse(screen, "Contact the Newsroom"));
		// a list header opens its own menu of children
		Device.tap(screen, "More Sections");
		String menu = Device.visibleText(screen);
		// The menu now holds the More Sections children and a Back to Main entry; Puzzles, a
		// top-level item, is gone.
		assertTrue(menu, menu.contains("Back to Main") && menu.contains("Business") && !menu.contains("Puzzles"));
		screen = open(screen, "Opinion", CategoryBlockActivity.class);
		assertEquals(114, parentItemId(screen));
		openFromMenu(screen, "Home", HomeActivity.class);
	}

	@Test
	public void backFollowsTheAppsBackStackAndTheLogoGoesToTheStartScreen() throws Exception
	{
		Activity home = launch(HomeActivity.class, "More Sections");
		// a screen opened over home: back closes it and home shows again
		Activity category = open(home, "Breaking News", CategoryBlockActivity.class);
		category.onBackPressed();
		assertTrue(category.isFinishing());
		assertFalse(home.isFinishing());

		// a menu screen takes home's place: back goes to the start screen
		Activity settings = openFromMenu(home, "Settings", SettingsActivity.class);
		// Opened from the menu, Settings finishes home instead of stacking over it.
		assertTrue(home.isFinishing());
		settings.onBackPressed();
		// Back from Settings starts a new HomeActivity as the next screen, because the old one is
		// finishing.
		Activity start = Device.next(5000);
		assertEquals(HomeActivity.class, start.getClass());

		Activity photos = open(start, "Photos", PhotosBlockActivity.class);
		// The header logo leads to a new HomeActivity and finishes the screen it was tapped on.
		photos.findViewById(R.id.headerLogo).performClick();
		Activity logoHome = Device.next(5000);
		assertEquals(HomeActivity.class, logoHome.getClass());
		assertTrue(photos.isFinishing());

		// back on the start screen leaves the app
		logoHome.onBackPressed();
		assertTrue(logoHome.isFinishing());
	}

	@Test
	public void theOfflineIndicatorShowsAfterAFailedDownload() throws Exception
	{
		Activity home = launch(HomeActivity.class, "More Sections");
		assertFalse(Device.visibleText(home).contains("No connection"));
		// With the server stopped, the category's download fails, and the No connection notice is
		// expected within 20 seconds.
		StubServer.stop();
		try
		{
			Activity category = open(home, "Local News", CategoryBlockActivity.class);
			assertTrue(Device.waitForText(category, "No connection", 20000).contains("No connection"));
		}
		finally
		{
			// The finally block restarts the server even when an assertion fails.
			StubServer.start();
		}
	}

	@Test
	public void webPageLoadsTheAddressItIsGiven() throws Exception
	{
		Activity home = launch(HomeActivity.class, "More Sections");
		Activity page = open(home, "Obituaries", WebViewActivity.class);
		// Robolectric's WebView shadow records the last address passed to it, so the test checks
		// the address the screen was given.
		assertEquals("http://localhost:8360/portal/pages/obituaries/", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		page.onBackPressed();
		Activity link = open(home, "Contact the Newsroom", WebViewActivity.class);
		assertEquals("http://localhost:8360/portal/pages/contact/", shadowOf((WebView) link.findViewById(R.id.webView)).getLastLoadedUrl());
		// The Privacy Policy menu item also opens WebViewActivity, here from the Contact the
		// Newsroom page.
		Activity privacy = openFromMenu(link, "Privacy Policy", WebViewActivity.class);
		assertEquals("http://localhost:8360/portal/privacy/", shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void listHeaderShowsItsChildrenAndATapOpensOne() throws Exception
	{
		Activity home = launch(HomeActivity.class, "More Sections");
		Activity grid = open(home, "More Sections", ListHeaderChildSelectActivity.class);
		// The grid is started with ParentItemId 112, and only that header's children show:
		// Business and Opinion, not Breaking News.
		assertEquals(112, parentItemId(grid));
		String shown = Device.waitForText(grid, "Opinion", 5000);
		assertTrue(shown, shown.contains("Business") && shown.contains("Opinion") && !shown.contains("Breaking News"));
		Activity opinion = open(grid, "Opinion", CategoryBlockActivity.class);
		// A child opens CategoryBlockActivity with its own id, 114 for Opinion, and its stories
		// load.
		assertEquals(114, parentItemId(opinion));
		assertTrue(Device.waitForText(opinion, "Editorial:", 10000).contains("Editorial:"));
	}
}

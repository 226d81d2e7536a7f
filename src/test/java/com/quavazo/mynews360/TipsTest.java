/*
 * Checks the full first-start tips and two menu screens. It launches the app and walks four tip
 * pages, answering the location prompt with Yes and enabling notifications. It then opens Contact
 * Us and Puzzles from the main menu. Device drives all of it: each tap runs the main looper, and
 * each new screen is the next activity the app starts. The static helpers assertTip, openFromMenu
 * and assertViews are also used by TipsMtsTest, so changing them changes both tests.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.host.Firebase;
import com.quavazo.mynews360.logic.LocServices;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Firebase.class)
public class TipsTest
{
	@Test
	public void firstStartShowsTheNewsTipsOnceThenTheMenuOpensContactInfoAndPuzzles() throws Exception
	{
		StubServer.start();
		Activity home = Device.launch(60000);
		Activity tips = Device.next(5000);
		assertEquals(TipsDialogActivity.class, tips.getClass());
		// The Next button belongs to the dialog rather than to a page, so one reference serves
		// every page.
		Button next = tips.findViewById(R.id.nextButton);

		assertTip(tips, 0, R.string.tip_mn360_welcome, "Next", false);
		Device.tap(next);
		assertTip(tips, 1, R.string.tip_mn360_personalize, "Got it", false);
		Device.tap(next);
		// offers are on, so location services get a page: the device allows the permission, the app asks to turn location on
		assertTip(tips, 2, R.string.tip_location_services, "Enable location services", true);
		Device.tap(next);
		// waitForText returns the whole screen's text, so the contains check fails if the prompt
		// did not show within 5 s.
		assertTrue(Device.waitForText(tips, "Location services are turned off. Turn them on now?", 5000).contains("Turn them on now?"));
		Device.tap(tips, "Yes");
		assertTrue(LocServices.userOkayed());
		assertTip(tips, 3, R.string.tip_mn360_notifications, "Enable notifications", true);
		Device.tap(next);
		assertTrue(Fcm.userOkayed());
		// Tapping Enable notifications both records the user's consent and registers for push,
		// which PushTest checks by this id.
		assertTrue(PushTest.registered("100000000360"));
		// The last page's Next finishes the dialog, and the looper run inside the tap destroys it.
		assertTrue(tips.isDestroyed());
		assertFalse(home.getSharedPreferences("com.mynews", Context.MODE_PRIVATE).getBoolean("firstrun", true));

		// Contact info: the publisher's name and contact lines; web and e-mail open the viewer for their link
		Activity contact = openFromMenu(home, "Contact Us");
		assertEquals(ContactInfoActivity.class, contact.getClass());
		assertEquals("The Daily News", ((TextView) contact.findViewById(R.id.publisherName)).getText().toString());
		String screen = Device.visibleText(contact);
		// Each line is checked on its own, and the whole screen goes into the failure message.
		for (String shown : new String[] { "123 Main Street, Springfield, 12345", "(555) 010-0100", "http://localhost:8360/portal/", "news@dailynews.example" })
			assertTrue(shown + " in\n" + screen, screen.contains(shown));
		assertViews(contact, R.id.contactWeb, "http://localhost:8360/portal/");
		assertViews(contact, R.id.contactEmail, "mailto:news@dailynews.example");

		// Puzzles: the puzzles page from the assets, fitted to this phone's width, with script and storage on
		Activity puzzles = openFromMenu(contact, "Puzzles");
		assertEquals(PuzzleActivity.class, puzzles.getClass());
		WebView web = puzzles.findViewById(R.id.puzzleWV);
		// The page comes through loadDataWithBaseURL, so the shadow's last such load holds both
		// the asset's HTML and the base the page's links resolve against.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("https://newsapp.example", page.baseUrl);
		assertTrue(page.data, page.data.contains("<h1>Puzzles</h1>") && page.data.contains("width=device-width"));
		assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
	}

	/** The tip on the screen: its page, the picture's description and its size (the pager's, shown whole), and the buttons that go with it. */
	static void assertTip(Activity tips, int page, int tip, String next, boolean skip)
	{
		// The pager's current item must equal the expected index; a page still mid-scroll would
		// fail the size checks below.
		ViewPager2 pager = tips.findViewById(R.id.tipsPager);
		int shown = pager.getCurrentItem();
		assertEquals(page, shown);
		// ViewPager2's FragmentStateAdapter tags each page's fragment "f" plus its item id, here
		// the page number. requireView throws if that page's view is not created.
		View image = ((FragmentActivity) tips).getSupportFragmentManager().findFragmentByTag("f" + shown).requireView().findViewById(R.id.tipImage);
		assertEquals(tips.getString(tip), image.getContentDescription().toString());
		Rect drawn = new Rect();
		// getGlobalVisibleRect is false when no part of the image is on screen.
		assertTrue(image.getGlobalVisibleRect(drawn));
		// The drawn height must equal the pager's set height and the image's width the pager's
		// width, so an image clipped or scaled down fails.
		assertEquals(pager.getLayoutParams().height, drawn.height());
		assertEquals(pager.getWidth(), image.getWidth());
		assertEquals(next, ((Button) tips.findViewById(R.id.nextButton)).getText().toString());
		// isShown needs the button and every parent to be visible, so a hidden parent also counts
		// as no Skip.
		assertEquals(skip, tips.findViewById(R.id.skipButton).isShown());
	}

	/**
	 * Opens the menu, waits up to 5 s for the item, then settles 500 ms so the menu is in place
	 * before the finger tap. Returns the next started activity, or null if none starts within 5 s.
	 */
	static Activity openFromMenu(Activity screen, String item) throws Exception
	{
		screen.findViewById(R.id.mainMenuButton).performClick();
		Device.waitForText(screen, item, 5000);
		Device.settle(500);
		Device.tap(Device.viewWithText(screen, item));
		return Device.next(5000);
	}

	/** A tap on the view asks the device to view the link. */
	static void assertViews(Activity screen, int id, String link)
	{
		Device.tap(screen.findViewById(id));
		// This takes the intent off the application's queue, so a later Device.next will not pick
		// up the link's view intent.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Uri equality compares the whole string form, so scheme, trailing slash and all must
		// match.
		assertEquals(Uri.parse(link), view.getData());
	}
}

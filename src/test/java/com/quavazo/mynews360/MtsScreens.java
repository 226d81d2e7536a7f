package com.quavazo.mynews360;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.logic.User;

import java.time.Duration;

/** The user's steps that the sports tests share. */
final class MtsScreens
{
	private MtsScreens()
	{
	}

	/**
	 * Starts the app and passes its first-run prompts; returns the news screen. A new start has no sport filter and no
	 * user in memory (the filter lives there only, the session in the settings, which a new test starts without).
	 */
	static Activity launch() throws Exception
	{
		// The filter and the user stay in memory between tests in the same process, so both are
		// cleared before the start.
		MyNewsApp.setSportFilter(null);
		User.signOut();
		return HomeTest.launch(MtsNewsActivity.class, "Football: Lincoln beats Riverside");
	}

	/** Picks the sport in the menu's sports filter; returns the screen shown again for that sport. */
	static Activity filter(Activity screen, String sport) throws Exception
	{
		screen.findViewById(R.id.mainMenuButton).performClick();
		Device.tap(screen, "Filter: All Sports   >");
		// The sport must reopen the screen's own class; if it opens another, the open fails.
		return HomeTest.open(screen, sport, screen.getClass());
	}

	/** Signs in from the menu's Sign In, as the user would; the screen is shown again. */
	static void signIn(Activity screen, String userName, String password) throws Exception
	{
		Activity signIn = HomeTest.openFromMenu(screen, "Sign In", SignInActivity.class);
		((EditText) signIn.findViewById(R.id.username)).setText(userName);
		((EditText) signIn.findViewById(R.id.password)).setText(password);
		signIn.findViewById(R.id.signInButton).performClick();
		// Waits up to 100 × 50 ms = 5 s for the sign-in screen to finish, without failing if it
		// does not.
		for (int i = 0; i < 100 && !signIn.isFinishing(); i++)
			Device.settle(50);
	}

	/** Taps a tab of the screen's tab strip; the pager moves to its page while the screen draws its frames. */
	static void tab(Activity activity, String tab)
	{
		Device.tap(activity, tab);
		// 50 frames of 16 ms, about 800 ms, each drawn, so the pager's scroll animation runs to
		// its end.
		for (int frame = 0; frame < 50; frame++)
		{
			Device.run(Duration.ofMillis(16));
			Device.draw(activity);
		}
	}

	/** The pager's page on the screen (its neighbours are laid out beside it, off the screen). */
	static View page(Activity activity, int pagerId)
	{
		ViewPager pager = activity.findViewById(pagerId);
		// The shown page is the child whose left edge equals the pager's scroll offset; with
		// 1080-pixel pages, the second page has left 1080 when scrollX is 1080.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return pager.getChildAt(i);
		throw new AssertionError("No page on the screen");
	}

	static String pageText(Activity activity, int pagerId)
	{
		return Device.visibleText(page(activity, pagerId));
	}

	/** Taps the text on the pager's page on the screen. */
	static void tapOnPage(Activity activity, int pagerId, String text)
	{
		View view = Device.viewWithText(page(activity, pagerId), text);
		// A missing text fails with the page's text in the message, not with a tap on null.
		if (view == null)
			throw new AssertionError("No \"" + text + "\" on the page\n" + pageText(activity, pagerId));
		Device.tap(view);
	}

	/** Scrolls the screen's block list to its end, which loads the next page. */
	static void scrollToEnd(Activity activity, int id) throws Exception
	{
		ScrollView scroll = activity.findViewById(id);
		// The settle lets the list lay out first; scrolling by the content's full height reaches
		// the bottom.
		Device.settle(500);
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
	}
}

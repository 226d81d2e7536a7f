package com.quavazo.mynews360;

import android.app.Activity;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import com.quavazo.mynews360.host.Device;
import com.quavazo.stubserver.StubServer;

/** The user's steps that the MTS tests share: start the app, open a menu item, scroll a list to its end. */
final class MtsScreens
{
	private MtsScreens()
	{
	}

	/**
	 * Starts the stand-in server and the app, and closes the first-run tips as a user would; returns the start screen.
	 * The sport filter lives in memory only: a new start has none.
	 */
	static Activity launch() throws Exception
	{
		StubServer.start();
		MyNewsApp.setSportFilter(null);
		Activity start = Device.launch(60000);
		Activity tips = Device.next(3000);
		if (tips != null)
			tips.finish();
		return start;
	}

	/** Opens the main menu and taps the item; returns the screen it opens (null if none). */
	static Activity menu(Activity activity, String item) throws Exception
	{
		Device.tap(activity, "≡");
		Device.waitForText(activity, item, 5000);
		Device.tap(activity, item);
		return Device.next(10000);
	}

	/** What the pager's current page shows (its neighbours are laid out beside it, off the screen). */
	static String page(Activity activity, int pagerId)
	{
		ViewPager pager = activity.findViewById(pagerId);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return Device.visibleText(pager.getChildAt(i));
		return "";
	}

	/** Scrolls the screen's block list to its end, which loads the next page. */
	static void scrollToEnd(Activity activity, int id) throws Exception
	{
		ScrollView scroll = activity.findViewById(id);
		Device.settle(500);
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
	}
}

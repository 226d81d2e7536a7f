package com.quavazo.mynews360;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quavazo.mynews360.host.Device;
import com.quavazo.stubserver.StubServer;

import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The steps the 360 news tests share: start the stand-in and the app, post a story as the newsroom, read a pager's shown page. */
final class NewsScreens
{
	private NewsScreens()
	{
	}

	/**
	 * Starts the stand-in server on its data, with the 360 portal's settings changed as given (pairs of name and value; a
	 * number names one of the portal's unsorted settings), then the app from a cold start (the app's statics outlive a
	 * test, as a process would, and a warm start skips the start-up downloads), past its first-run prompts; returns the
	 * start screen once the home shows.
	 */
	static Activity launch(String... settings) throws Exception
	{
		File data = new File("stubs/server/data");
		// With no settings, the server reads the data directory as is; otherwise a temporary copy
		// is edited and the checked-in files stay untouched.
		if (settings.length > 0)
		{
			File copy = Files.createTempDirectory("stand-in").toFile();
			// listFiles returns null if the directory is missing. Only the top level is copied: a
			// subdirectory comes over empty.
			for (File file : data.listFiles())
				Files.copy(file.toPath(), new File(copy, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			File portalFile = new File(copy, "portal-12.json");
			JSONObject portal = new JSONObject(new String(Files.readAllBytes(portalFile.toPath()), StandardCharsets.UTF_8));
			JSONObject portalSettings = portal.getJSONObject("Settings");
			// Settings come in name–value pairs, so an odd count throws. A name starting with a
			// digit, such as "245", goes under unsortedPortalData; values are stored as strings.
			for (int i = 0; i < settings.length; i += 2)
				(Character.isDigit(settings[i].charAt(0)) ? portalSettings.getJSONObject("unsortedPortalData") : portalSettings).put(settings[i], settings[i + 1]);
			Files.write(portalFile.toPath(), portal.toString().getBytes(StandardCharsets.UTF_8));
			data = copy;
		}
		// Stopped before the property is set, so the restart reads the new data directory.
		StubServer.stop();
		System.setProperty("stubserver.data", data.getPath());
		StubServer.start();
		MyNewsApp.SplashRan = false;
		Activity home = Device.launch(60000);
		FirstRunPrompts.pass();
		// The wait comes after the prompts, since they open over the start screen.
		Device.waitForText(home, "Schenectady", 10000);
		return home;
	}

	/** Opens the main menu and taps the item once the menu has slid in; returns the screen it opens. */
	static Activity menu(Activity activity, String item) throws Exception
	{
		activity.findViewById(R.id.mainMenuButton).performClick();
		Device.waitForText(activity, item, 5000);
		// A second for the menu's slide-in, so the tap lands on the item where it rests.
		Device.settle(1000);
		Device.tap(activity, item);
		return Device.next(5000);
	}

	/** The newsroom publishes a story into the category (a LinkItemId) on the stand-in's 360 portal. */
	static void post(long categoryId, String title) throws Exception
	{
		// portal_id 12 matches portal-12.json; the title is URL-encoded, and any reply other than
		// 200 fails the test.
		URL url = new URL("http://localhost:" + StubServer.PORT + "/portal/api/v1/publisher/story/post/?portal_id=12&category_id=" + categoryId
			+ "&title=" + URLEncoder.encode(title, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		if (connection.getResponseCode() != 200)
			throw new AssertionError("The stand-in refused the story: " + connection.getResponseCode());
		connection.disconnect();
	}

	/** A finger's quick swipe across the middle of the view by the distance in pixels (negative: right to left). */
	static void swipe(View view, int distance)
	{
		// The start point is set so the stroke is centred: with width 1080 and distance -540, it
		// runs from x 810 to x 270.
		Device.touch(view, view.getWidth() / 2f - distance / 2f, view.getHeight() / 2f, distance, 0);
	}

	/** The page the pager shows. */
	static View shownPageView(ViewPager pager) throws InterruptedException
	{
		// The settle lets a pager still scrolling come to rest, so one child's left edge equals
		// scrollX.
		Device.settle(200);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return pager.getChildAt(i);
		throw new AssertionError("The pager shows no page");
	}

	/** The text the pager's shown page holds, one TextView a line. */
	static String shownPage(ViewPager pager) throws InterruptedException
	{
		return text(shownPageView(pager), new StringBuilder()).toString();
	}

	private static StringBuilder text(View view, StringBuilder sb)
	{
		// Views that are not VISIBLE, whether GONE or INVISIBLE, are skipped with all their
		// children; empty TextViews add no line.
		if (view.getVisibility() != View.VISIBLE)
			return sb;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			text(((ViewGroup) view).getChildAt(i), sb);
		return sb;
	}
}

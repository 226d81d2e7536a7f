/*
 * Walks score entry: opening Enter Scores from the menu shows the no-permission PIN prompt, a
 * wrong PIN brings a toast and empties the field, and a valid one lists events. The listed events
 * are parsed from the visible text with a regular expression and each is checked to involve
 * Lincoln. The first event then opens its score entry, whose URL is checked against what the web
 * view loaded and fetched here to check its HTML.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.quavazo.mynews360.HomeTest.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoverageMtsTest
{
	private static void enterPin(Activity coverage, String pin)
	{
		((EditText) coverage.findViewById(R.id.passCode)).setText(pin);
		// The tap only starts the check; callers wait afterwards for the toast or the event list.
		Device.tap(coverage, "OK");
	}

	/** The page at the url, as the web view would load it. */
	private static String load(String url) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Any reply other than 200 fails the test with the URL as its message.
		assertEquals(url, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream())
		{
			// The whole body is read and decoded as UTF-8; try-with-resources closes the stream.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void enterScoresAsksForAPinRefusesAWrongOneListsTheEventsAValidOneGrantsAndOpensTheirScoreEntry() throws Exception
	{
		Activity coverage = openFromMenu(MtsScreens.launch(), "Enter Scores", CoverageActivity.class);
		// This device may cover no event yet
		String screen = Device.waitForText(coverage, "Enter PIN provided by publisher", 10000);
		assertTrue(screen, screen.contains("You do not have permission to enter scores for this event."));

		enterPin(coverage, "0000");
		// Polls up to 50 times at 100 ms, about five seconds, and stops at the first toast.
		for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++)
			Device.settle(100);
		assertEquals("Invalid PIN", ShadowToast.getTextOfLatestToast());
		// A refused PIN also clears the field, so the next entry starts empty.
		assertEquals("", ((EditText) coverage.findViewById(R.id.passCode)).getText().toString());

		// Lincoln's PIN: the events of Lincoln's teams from five days ago to five days ahead
		enterPin(coverage, "4821");
		screen = Device.waitForText(coverage, "Varsity", 10000);
		// Waiting another second after the first Varsity event lets the rest of the list arrive
		// before the text is read again.
		Device.settle(1000);
		screen = Device.visibleText(coverage);
		assertFalse(screen, screen.contains("Enter PIN provided by publisher"));
		// Each match is a date line, one line, a line containing "Varsity ", then two team lines
		// in groups 2 and 3, which the page heading below joins as "2 at 3".
		Matcher event = Pattern.compile("\\w{3} \\d\\d, \\d{4}\n.+\n(.*Varsity .+)\n(.+)\n(.+)\n").matcher(screen);
		int events = 0;
		while (event.find())
		{
			assertTrue(screen, event.group(2).equals("Lincoln") || event.group(3).equals("Lincoln"));
			events++;
		}
		assertTrue(screen, events >= 5);

		// reset restarts matching at the top, so the groups refer to the first listed event.
		event.reset().find();
		Activity entry = HomeTest.open(coverage, event.group(2), EventCoverageActivity.class);
		String url = entry.getIntent().getStringExtra("com.quavazo.mynews360.WebViewUrl");
		assertTrue(url, url.startsWith("http://localhost:8360/mts/schedule/update/?") && url.endsWith("&iFrame=true"));
		assertEquals(url, shadowOf((WebView) entry.findViewById(R.id.webView)).getLastLoadedUrl());
		String page = load(url);
		assertTrue(page, page.contains("<h1>Enter Scores</h1><h2>" + event.group(2) + " at " + event.group(3) + "</h2>"));
		assertTrue(page, page.contains("<button type=\"submit\">Save Score</button>"));
	}
}

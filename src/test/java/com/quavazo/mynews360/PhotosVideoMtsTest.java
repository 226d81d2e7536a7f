/*
 * Walks the MTS portal from its news screen through the menu's Photos to an album's viewer, then
 * through the menu to Videos. Along the way it checks the album list, the extras handed to the
 * viewer, the first photo's caption, and the message shown when there are no videos.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.webkit.WebView;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.quavazo.mynews360.HomeTest.launch;
import static com.quavazo.mynews360.HomeTest.open;
import static com.quavazo.mynews360.HomeTest.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The MTS portal's photo albums from its menu, and its video screen, the portal having no videos. */
@RunWith(RobolectricTestRunner.class)
public class PhotosVideoMtsTest
{
	/**
	 * Prefix of the intent extra keys; the viewer's extras are read as this plus "Album" and
	 * "ForMts".
	 */
	private static final String EXTRA = "com.quavazo.mynews360.";

	@Test
	public void thePortalsAlbumsOpenWithTheirPhotosAndWithoutVideosTheVideoScreenSaysSo() throws Exception
	{
		Activity news = launch(MtsNewsActivity.class, "Football: Lincoln beats Riverside");
		Activity photos = openFromMenu(news, "Photos", PhotosBlockActivity.class);
		String shown = Device.waitForText(photos, "Volleyball Senior Night", 10000);
		// The whole shown text is the assertion message, so a failure reports what was on screen.
		assertTrue(shown, shown.contains("Central vs. Lincoln Football") && shown.contains("Girls Basketball Semifinals"));

		Activity viewer = open(photos, "Girls Basketball Semifinals", NewsImageViewerActivity.class);
		// The tapped album's id must reach the viewer; "ForMts" defaults to false, so only an
		// extra that is actually set passes the next check.
		assertEquals("7402", viewer.getIntent().getStringExtra(EXTRA + "Album"));
		assertTrue(viewer.getIntent().getBooleanExtra(EXTRA + "ForMts", false));
		// "1/5" is the counter for the first of five photos, and the caption repeats that position
		// as "(1 of 5)".
		shown = Device.waitForText(viewer, "1/5", 10000);
		assertTrue(shown, shown.contains("Girls Basketball Semifinals (1 of 5)"));

		Activity video = openFromMenu(viewer, "Videos", VideoActivity.class);
		shown = Device.waitForText(video, "No videos are available.", 10000);
		assertTrue(shown, shown.contains("No videos are available."));
		// With no videos, nothing is loaded into the web view, so its last loadDataWithBaseURL
		// stays null.
		assertNull(shadowOf((WebView) video.findViewById(R.id.wvWebView)).getLastLoadDataWithBaseURL());
	}
}

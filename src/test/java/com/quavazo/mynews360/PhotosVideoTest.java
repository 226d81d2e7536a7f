/*
 * Drives the 360 home's Photos menu entry and its Videos block. The album list must show a first
 * page without a later album and fetch the last page after a scroll to its end. A tapped album
 * must open the viewer with its id. The video screen must load an HTML page into its web view that
 * names the newest video and the portal's widget script.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.quavazo.mynews360.HomeTest.launch;
import static com.quavazo.mynews360.HomeTest.open;
import static com.quavazo.mynews360.HomeTest.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 360 photo albums (ten a page) with an album's photos from the menu, and the video screen from its home block. */
@RunWith(RobolectricTestRunner.class)
public class PhotosVideoTest
{
	private static final String EXTRA = "com.quavazo.mynews360.";

	/** Scrolls the list to its end, as a finger's swipe up would. */
	private static void scrollToEnd(Activity screen)
	{
		ScrollView list = screen.findViewById(R.id.itemScrollView);
		// Scrolling by the height of the scroll view's single child puts it at its bottom, which
		// is what brings the next page in.
		list.scrollTo(0, list.getChildAt(0).getHeight());
	}

	@Test
	public void albumsComeTenAPageAndATapOpensTheAlbumsPhotos() throws Exception
	{
		Activity home = launch(HomeActivity.class, "More Sections");
		Activity photos = openFromMenu(home, "Photos", PhotosBlockActivity.class);
		String shown = Device.waitForText(photos, "High School Graduation", 10000);
		// "Winter Storm Cleanup" belongs to the second page, so its absence here shows the first
		// page stops short of it.
		assertTrue(shown, shown.contains("Spring Festival on Main Street") && !shown.contains("Winter Storm Cleanup"));

		// the end of the list brings the next page, the last
		Device.settle(500);
		scrollToEnd(photos);
		shown = Device.waitForText(photos, "Holiday Tree Lighting", 10000);
		assertTrue(shown, shown.contains("Winter Storm Cleanup") && shown.contains("Holiday Tree Lighting"));

		Activity viewer = open(photos, "Winter Storm Cleanup", NewsImageViewerActivity.class);
		// The album id travels to the viewer as an intent extra under the shared prefix.
		assertEquals("7011", viewer.getIntent().getStringExtra(EXTRA + "Album"));
		shown = Device.waitForText(viewer, "1/3", 10000);
		assertTrue(shown, shown.contains("1/3") && shown.contains("Winter Storm Cleanup (1 of 3)"));
	}

	@Test
	public void theVideoScreenPlaysTheNewestVideo() throws Exception
	{
		Activity home = launch(HomeActivity.class, "More Sections");
		Activity video = open(home, "Videos", VideoActivity.class);
		WebView widget = video.findViewById(R.id.wvWebView);
		// Polls for up to ten seconds of wall-clock time until the web view has received a page;
		// if none arrives, the test fails at the next line.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(widget).getLastLoadDataWithBaseURL() == null && System.currentTimeMillis() < end; )
			Device.settle(100);
		String page = shadowOf(widget).getLastLoadDataWithBaseURL().data;
		// The page must carry the video id as a form field and load the widget script with the
		// local stub portal's address and portal id 12.
		assertTrue(page, page.contains("name='videoId' value='9001'") && page.contains("js/widgets/main.js?weburi=http://localhost:8360/portal/&portalid=12"));
		// Because a video was found, the no-videos label stays hidden.
		assertFalse(video.findViewById(R.id.tvNoVideos).isShown());
	}
}

package com.quavazo.mynews360;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.logic.PinchableImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The story image viewer, from the photos of a story in the 360 reader. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest
{
	private static final String STORY = "Council approves budget for Maple Grove";

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the app until the viewer's shown photo is set and shown, as a reader waits for it: only then does a swipe at its edge turn the page. */
	private static void waitForPhoto(ViewPager images) throws InterruptedException
	{
		// Polls every 100 ms for up to 10 s and returns without failing; if the photo never shows,
		// the swipe that follows fails instead.
		for (long end = System.currentTimeMillis() + 10000; !photoShown(images) && System.currentTimeMillis() < end; )
			Device.settle(100);
	}

	private static boolean photoShown(ViewPager images) throws InterruptedException
	{
		PinchableImage photo = NewsScreens.shownPageView(images).findViewById(R.id.ivimageSliderImage);
		try
		{
			// Both checks are needed: a shown view with no bitmap, or a bitmap on an off-screen
			// page, does not yet take a swipe.
			return photo.isShown() && photo.getBitmap() != null;
		}
		catch (NullPointerException notSetYet)
		{
			// getBitmap() throws until the photo's first bitmap is set
			return false;
		}
	}

	@Test
	public void tappingAStorysPhotoShowsItFullScreenWithCaptionDrawerAndCounterAndSwipesOn() throws Exception
	{
		Activity home = NewsScreens.launch();
		Device.tap(home, "Local News");
		Activity list = Device.next(5000);
		Device.waitForText(list, STORY, 10000);
		Device.tap(list, STORY);
		Activity reader = Device.next(5000);
		Device.waitForText(reader, STORY, 5000);
		View page = NewsScreens.shownPageView(reader.findViewById(R.id.pager));
		View photos = page.findViewById(R.id.imagesPager);
		// A leftward swipe of half the strip's width moves the story's photo strip from photo 1 to
		// photo 2.
		NewsScreens.swipe(photos, -photos.getWidth() / 2);
		Device.settle(500);
		ArrayList<View> counter = new ArrayList<>();
		// The "2/3" counter locates the page of photo 2; the storyImage beside it is the one
		// tapped.
		page.findViewsWithText(counter, "2/3", View.FIND_VIEWS_WITH_TEXT);
		((ViewGroup) counter.get(0).getParent()).findViewById(R.id.storyImage).performClick();

		Activity viewer = Device.next(5000);
		assertEquals(NewsImageViewerActivity.class, viewer.getClass());
		Device.waitForText(viewer, "2/3", 5000);
		assertEquals(STORY + " (2 of 3)", text(viewer, R.id.tvCaptionOneLine));
		// The details drawer starts closed; tapping the info wrapper opens it and hides the
		// one-line caption.
		assertFalse(viewer.findViewById(R.id.llDetails).isShown());

		viewer.findViewById(R.id.llInfoWrapper).performClick();
		assertTrue(viewer.findViewById(R.id.llDetails).isShown());
		assertFalse(viewer.findViewById(R.id.tvCaptionOneLine).isShown());
		assertEquals(STORY + " (2 of 3)", text(viewer, R.id.tvCaption));
		assertEquals("James Carter", text(viewer, R.id.tvByLine));

		// The viewer gives its pager a new id once it has the photos
		ViewPager images = (ViewPager) ((ViewGroup) viewer.findViewById(R.id.llInfoWrapper).getParent()).getChildAt(0);
		waitForPhoto(images);
		NewsScreens.swipe(images, -images.getWidth() / 2);
		// The page turns as the screen draws
		Device.settle(700);
		Device.draw(viewer);
		// Counter and caption both move to the third photo after one leftward swipe.
		assertEquals("3/3", text(viewer, R.id.txtCount));
		assertEquals(STORY + " (3 of 3)", text(viewer, R.id.tvCaption));
		waitForPhoto(images);
		// A positive distance swipes left to right, back to photo 2.
		NewsScreens.swipe(images, images.getWidth() / 2);
		Device.settle(700);
		Device.draw(viewer);
		assertEquals("2/3", text(viewer, R.id.txtCount));
	}
}

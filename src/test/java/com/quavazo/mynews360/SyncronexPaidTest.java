package com.quavazo.mynews360;

import android.app.Activity;
import android.webkit.WebView;

import com.quavazo.mynews360.host.Device;
import com.quavazo.stubserver.Accounts;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncronexPaidTest
{
	@Test
	public void theMeterShowsTheFreeStoriesLeftThenThePaywall() throws Exception
	{
		StubServer.start();
		Accounts.setFreeViews(1);
		Activity home = Device.launch(60000);
		FirstRunPrompts.pass();
		Device.waitForText(home, "Crews respond to crash near Route 9", 10000);
		Activity story = HomeTest.open(home, "Crews respond to crash near Route 9", StoryActivity.class);

		// The meter's prompt: one of the story pages the reader loaded shows the views left
		WebView prompt = Device.waitForWebText(story, "free stories left", 10000);
		assertNotNull("No prompt", prompt);
		assertTrue(Device.webText(prompt), Device.webText(prompt).contains("You have 2 free stories left."));
		// The reload swaps the prompt for the story in the same WebView, so the assert below reads
		// the same view.
		Device.tapLink(prompt, "mts://reload");
		assertTrue(Device.webText(prompt), Device.webText(prompt).contains("Updates will be posted on the"));

		story.finish();
		Device.tap(home, "Oak Hill rallies late to win home opener");
		story = Device.next(5000);
		WebView paywall = Device.waitForWebText(story, "Oak Hill rallies late to win home opener", 10000);
		assertTrue(Device.webText(paywall), Device.webText(paywall).contains("You have used all of your free stories."));
	}
}

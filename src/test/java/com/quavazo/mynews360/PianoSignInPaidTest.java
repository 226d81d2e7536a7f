/*
 * Opens a story once no free views are left, follows the paywall's sign-in link to the Piano
 * screen, and submits the same credentials twice. Without Piano access, the screen stays open with
 * an error; after access is granted, it closes. The story then drops its sign-in offer, and the
 * menu shows the signed-in reader.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.webkit.WebView;

import com.quavazo.mynews360.host.Device;
import com.quavazo.stubserver.Accounts;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PianoSignInPaidTest
{
	@Test
	public void withNoFreeViewsTheStoryAsksForSignInAndPianoSignsInOnlyWithAccess() throws Exception
	{
		StubServer.start();
		Activity home = Device.launch(60000);
		FirstRunPrompts.pass();
		Device.waitForText(home, "Crews respond to crash near Route 9", 10000);
		Device.tap(home, "Crews respond to crash near Route 9");
		Activity story = Device.next(5000);
		WebView page = Device.waitForWebText(story, "Crews respond to crash near Route 9", 10000);
		assertTrue(Device.webText(page), Device.webText(page).contains("You have used all of your free stories. Subscribe to keep reading. Already a subscriber? Sign in"));

		Device.tapLink(page, "mts://login");
		Activity piano = Device.next(5000);
		assertEquals(PianoSignInActivity.class, piano.getClass());
		WebView signIn = piano.findViewById(R.id.authWebView);
		// The form body is URL-encoded, so the "@" in the address is written as %40.
		Device.submitWebForm(signIn, "email=reader%40example.com&password=Headlines1");
		String shown = Device.waitForText(piano, "Unable to sign in. Please try again.", 5000);
		assertTrue(shown, shown.contains("Unable to sign in. Please try again."));
		assertFalse(piano.isFinishing());

		// Access is granted on the stub server between the two submits, so only the second attempt
		// can succeed.
		Accounts.grant("reader", "PianoAccess", "premium-digital");
		Device.submitWebForm(signIn, "email=reader%40example.com&password=Headlines1");
		// Waits at most 100 rounds of settle(50) for the sign-in screen to finish.
		for (int i = 0; i < 100 && !piano.isFinishing(); i++)
			Device.settle(50);
		assertTrue(piano.isFinishing());
		page = Device.waitForWebText(story, "You have used all of your free stories. Subscribe to keep reading.", 5000);
		// Once signed in, the paywall keeps its subscribe text but no longer offers a sign-in.
		assertFalse(Device.webText(page), Device.webText(page).contains("Already a subscriber?"));
		story.findViewById(R.id.mainMenuButton).performClick();
		shown = Device.waitForText(story, "Sign Out", 5000);
		assertTrue(shown, shown.contains("reader") && shown.contains("Sign Out"));
	}
}

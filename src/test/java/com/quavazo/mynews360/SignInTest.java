/*
 * One Robolectric test of a signed-out reader who opens the Sunday Edition and is sent to sign in.
 * The reader meets two refusals, signs in without a subscription, and then signs out from the
 * menu.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.widget.EditText;

import com.quavazo.mynews360.host.Device;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
	@Test
	public void theEEditionAsksForSignInThenGoesOnAndTheMenuSignsOut() throws Exception
	{
		StubServer.start();
		Activity home = Device.launch(60000);
		FirstRunPrompts.pass();
		Device.waitForText(home, "Sunday Edition", 10000);
		// Opening the edition while signed out leads to the sign-in screen.
		Activity signIn = HomeTest.open(home, "Sunday Edition", SignInActivity.class);

		// An empty field is refused before any call; a wrong password by the server
		((EditText) signIn.findViewById(R.id.username)).setText("reader");
		// Only the username is filled; the password is still empty.
		signIn.findViewById(R.id.signInButton).performClick();
		String shown = Device.waitForText(signIn, "Invalid username or password.", 5000);
		assertTrue(shown, shown.contains("Invalid username or password."));
		// Lets the first refusal pass before the second try, whose waitForText looks for the same
		// words and could otherwise match the old message.
		Device.run(Duration.ofSeconds(5));
		((EditText) signIn.findViewById(R.id.password)).setText("Headline1");
		signIn.findViewById(R.id.signInButton).performClick();
		shown = Device.waitForText(signIn, "Invalid username or password.", 5000);
		assertTrue(shown, shown.contains("Invalid username or password."));
		assertFalse(signIn.isFinishing());

		((EditText) signIn.findViewById(R.id.password)).setText("Headlines1");
		signIn.findViewById(R.id.signInButton).performClick();
		// The right password finishes sign-in, and with no subscription granted here, home shows
		// the refusal.
		shown = Device.waitForText(home, "You do not have a subscription to this publication", 5000);
		assertTrue(shown, shown.contains("You do not have a subscription to this publication"));
		assertTrue(signIn.isFinishing());

		Device.tap(home, "OK");

		// Sign Out asks first, then signs out and goes home
		home.findViewById(R.id.mainMenuButton).performClick();
		Device.tap(home, "Sign Out");
		shown = Device.waitForText(home, "Are you sure you want to sign out?", 5000);
		assertTrue(shown, shown.contains("Are you sure you want to sign out?"));
		Device.tap(home, "Yes");
		// Confirming opens a new home screen, whose menu offers Sign In only.
		Activity homeAgain = Device.next(5000);
		homeAgain.findViewById(R.id.mainMenuButton).performClick();
		shown = Device.waitForText(homeAgain, "Sign In", 5000);
		assertTrue(shown, shown.contains("Sign In") && !shown.contains("Sign Out"));
	}
}

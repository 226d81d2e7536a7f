/*
 * One Robolectric test of the sign-up form reached from the sign-in screen. It first gets a
 * password mismatch and then a refusal for a used email. The last sign-up opens the news screen
 * signed in, with notifications okayed and registered.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.widget.EditText;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.host.Firebase;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Firebase.class)
public class SignUpMtsTest
{
	@Test
	public void signUpRefusesMismatchedPasswordsAndAUsedEmailThenCreatesTheUserSignsInAndRegistersForNotifications() throws Exception
	{
		StubServer.start();
		Activity news = Device.launch(60000);
		FirstRunPrompts.pass();
		news.findViewById(R.id.mainMenuButton).performClick();
		Device.tap(news, "Sign In");
		Activity signIn = Device.next(5000);
		Activity signUp = HomeTest.open(signIn, "Sign up", SignUpActivity.class);

		type(signUp, R.id.email, "coach@example.com");
		type(signUp, R.id.password, "Fields4ever");
		// Differs from the password by one letter, so the form must refuse it.
		type(signUp, R.id.confirmedPassword, "Fields4evr");
		type(signUp, R.id.firstName, "Pat");
		type(signUp, R.id.lastName, "Parent");
		signUp.findViewById(R.id.signUpButton).performClick();
		String shown = Device.waitForText(signUp, "Passwords do not match", 5000);
		assertTrue(shown, shown.contains("Passwords do not match"));

		Device.run(Duration.ofSeconds(5));
		type(signUp, R.id.confirmedPassword, "Fields4ever");
		signUp.findViewById(R.id.signUpButton).performClick();
		// Only the confirmation changed, so this refusal comes from the email already having an
		// account.
		shown = Device.waitForText(signUp, "An account already exists for coach@example.com.", 5000);
		assertTrue(shown, shown.contains("An account already exists for coach@example.com."));

		// the notifications box is checked: after "Not now" on the takeover, signing up okays notifications and registers the device
		Device.run(Duration.ofSeconds(5));
		assertFalse(Fcm.userOkayed());
		// Only the email changes; the other fields keep what was typed above.
		type(signUp, R.id.email, "pat.parent@example.com");
		signUp.findViewById(R.id.signUpButton).performClick();
		Activity start = Device.next(5000);
		assertEquals(MtsNewsActivity.class, start.getClass());
		assertTrue(Fcm.userOkayed());
		// Registration is polled with PushTest's helper under this app's sender key.
		assertTrue(PushTest.registered("100000000777"));
		start.findViewById(R.id.mainMenuButton).performClick();
		shown = Device.waitForText(start, "Sign Out", 5000);
		// The menu shows the new account's email alongside Sign Out.
		assertTrue(shown, shown.contains("pat.parent@example.com") && shown.contains("Sign Out"));
	}

	/**
	 * Sets the field's text directly; no key events are sent.
	 */
	private static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}
}

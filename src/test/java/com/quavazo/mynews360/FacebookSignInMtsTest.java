/*
 * Signs in through Facebook with a profile that carries no email, so the app asks for one. A
 * malformed address is refused with a message, and a valid one finishes sign-in and lands on
 * MtsNewsActivity, whose menu then shows the address and Sign Out.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.host.Facebook;
import com.quavazo.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Facebook.class, instrumentedPackages = "com.facebook")
public class FacebookSignInMtsTest
{
	@Test
	public void facebookWithoutAnEmailAsksForOneThenRegistersAndSignsIn() throws Exception
	{
		StubServer.start();
		Activity news = Device.launch(60000);
		FirstRunPrompts.pass();
		news.findViewById(R.id.mainMenuButton).performClick();
		Device.tap(news, "Sign In");
		Activity signIn = Device.next(5000);
		((ViewGroup) signIn.findViewById(R.id.facebookLayout)).getChildAt(0).performClick();
		// The profile sets id, name, first_name and last_name but no email key, which is what
		// leads to RequestEmailActivity below.
		Facebook.signIn(signIn, new JSONObject().put("id", "10077").put("name", "Fay Booker").put("first_name", "Fay").put("last_name", "Booker"));

		Activity requestEmail = Device.next(5000);
		assertEquals(RequestEmailActivity.class, requestEmail.getClass());
		((EditText) requestEmail.findViewById(R.id.emailBox)).setText("fay.booker");
		Device.tap(requestEmail, "Continue");
		String shown = Device.waitForText(requestEmail, "Please enter a valid email address.", 5000);
		assertTrue(shown, shown.contains("Please enter a valid email address."));
		((EditText) requestEmail.findViewById(R.id.emailBox)).setText("fay.booker@example.com");
		Device.tap(requestEmail, "Continue");

		Activity start = Device.next(5000);
		assertEquals(MtsNewsActivity.class, start.getClass());
		start.findViewById(R.id.mainMenuButton).performClick();
		shown = Device.waitForText(start, "Sign Out", 5000);
		// The menu shows the entered address, so it became the signed-in account's email.
		assertTrue(shown, shown.contains("fay.booker@example.com") && shown.contains("Sign Out"));
	}
}

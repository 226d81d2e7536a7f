/*
 * Checks the first-start tips in this mode and the Contact Us screen that follows. It launches the
 * app through Device, takes the tips dialog as the next started activity, and moves through its
 * three pages with Next, Back and Skip. It then checks that notifications were not agreed to and
 * that the first-run flag was cleared. The page, button and link checks reuse TipsTest's helpers,
 * so their rules on size and shown buttons apply here too.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TipsMtsTest
{
	@Test
	public void firstStartShowsTheSportsTipsOnceThenTheMenuOpensContactInfo() throws Exception
	{
		StubServer.start();
		// Launch allows up to 60 s for the launcher to hand over to the home screen; the tips
		// dialog must then start within 5 s more.
		Activity news = Device.launch(60000);
		Activity tips = Device.next(5000);
		assertEquals(TipsDialogActivity.class, tips.getClass());

		TipsTest.assertTip(tips, 0, R.string.tip_mts_welcome, "Next", false);
		Device.tap(tips.findViewById(R.id.nextButton));
		TipsTest.assertTip(tips, 1, R.string.tip_mts_find, "Got it", false);
		// back goes to the previous tip; no offers here, so no location page
		tips.onBackPressed();
		// Settle runs at least 300 ms of looper time, so the pager's scroll back has finished
		// before assertTip reads the current item and the image's size.
		Device.settle(300);
		TipsTest.assertTip(tips, 0, R.string.tip_mts_welcome, "Next", false);
		Device.tap(tips.findViewById(R.id.nextButton));
		// Two taps go from page 0 to 1 and from 1 to 2; with no location page here, index 2 is the
		// notifications tip.
		Device.tap(tips.findViewById(R.id.nextButton));
		TipsTest.assertTip(tips, 2, R.string.tip_mts_notifications, "Enable notifications", true);
		// Skip finishes the dialog; the tap runs the looper, and Device.run destroys finishing
		// activities, so isDestroyed holds right away.
		Device.tap(tips.findViewById(R.id.skipButton));
		assertTrue(tips.isDestroyed());
		assertFalse(Fcm.userOkayed());
		// The default of true means this passes only if the app wrote firstrun as false.
		assertFalse(news.getSharedPreferences("com.mynews", Context.MODE_PRIVATE).getBoolean("firstrun", true));

		// Contact info is offered in this mode too: the portal's name and its contact lines
		Activity contact = TipsTest.openFromMenu(news, "Contact Us");
		assertEquals(ContactInfoActivity.class, contact.getClass());
		assertEquals("Area Prep Sports", ((TextView) contact.findViewById(R.id.publisherName)).getText().toString());
		assertEquals("scores@areaprepsports.example", ((TextView) contact.findViewById(R.id.contactEmail)).getText().toString());
		TipsTest.assertViews(contact, R.id.contactWeb, "http://localhost:8360/mts/");
	}
}

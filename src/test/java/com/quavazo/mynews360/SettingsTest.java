package com.quavazo.mynews360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.host.Firebase;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Firebase.class)
public class SettingsTest
{
	@Test
	public void settingsAreSavedWhereTheAppReadsThemAndTenTapsOnTheVersionOpenInfo() throws Exception
	{
		StubServer.start();
		// Notifications are never turned on here, so the type toggles start hidden and the push
		// master starts off.
		Activity home = Device.launch(60000);
		// the reader goes through the first-run tips without enabling anything
		Activity tips = Device.next(5000);
		for (int id : new int[] { R.id.nextButton, R.id.nextButton, R.id.skipButton, R.id.skipButton })
			Device.tap(tips.findViewById(id));

		Activity settings = TipsTest.openFromMenu(home, "Settings");
		assertEquals(SettingsActivity.class, settings.getClass());
		String screen = Device.visibleText(settings);
		for (String shown : new String[] { "Story text size", "Medium", "Preload e-Edition", "Notifications", "Reset tips", "Clear cache", "v1.0" })
			assertTrue(shown + " in\n" + screen, screen.contains(shown));

		// the story text size is kept in PortalSettings and its prefs, where the story reader and alerts read it
		((Spinner) settings.findViewById(R.id.storyReaderTextSize)).setSelection(2);
		// The spinner's selection is handled on the main looper; the 100 ms run lets the listener
		// save it.
		Device.run(Duration.ofMillis(100));
		// Position 2 saves 20 sp, the size the alert body is checked against at the end.
		assertEquals(20, PortalSettings.getStoryReaderFontSizeSP());
		assertEquals(20, prefs("localSettings").getInt("storyReaderFontSizeSP", 0));

		Device.tap(settings.findViewById(R.id.preloadEedition));
		assertTrue(PortalSettings.autoLoadEedition());

		// push master: on registers the device's token and shows a toggle per type, each saved for itself
		View types = settings.findViewById(R.id.pushSettingsInd);
		assertFalse(types.isShown());
		Device.tap(settings.findViewById(R.id.noteOkayed));
		assertTrue(Fcm.userOkayed());
		assertTrue(PushTest.registered("100000000360"));
		assertTrue(types.isShown());
		String typeText = Device.visibleText(settings);
		for (String type : new String[] { "Daily Delivery", "Breaking News", "Severe Weather" })
			assertTrue(type + " in\n" + typeText, typeText.contains(type));
		// The slider sits in the same row as its label, so it is found through the label's parent.
		Device.tap(((View) Device.viewWithText(settings, "Breaking News").getParent()).findViewById(R.id.slider));
		assertFalse(PushNoteType.isEnabled(PushNoteType.BREAKING_NEWS));
		// Only the tapped type goes off; the others keep their own saved value.
		assertTrue(PushNoteType.isEnabled(PushNoteType.WEATHER));
		Device.tap(settings.findViewById(R.id.noteOkayed));
		assertFalse(Fcm.userOkayed());
		assertFalse(types.isShown());
		// the token FCM gives while off is registered once notifications are on again
		Firebase.newToken();
		Device.runJobs();
		// This tap turns notifications back on. The token issued while they were off must be sent
		// now.
		Device.tap(settings.findViewById(R.id.noteOkayed));
		assertTrue(PushTest.registered("100000000360"));

		// reset tips: the tips show again on the next start
		Device.tap(settings.findViewById(R.id.resetTips));
		// Without the positive button nothing is reset.
		Device.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(prefs("com.mynews").getBoolean("firstrun", false));
		assertTrue(Device.waitForText(settings, "Tips have been reset.", 3000).contains("Tips have been reset."));

		// clear cache: the downloads cached so far are gone
		File download = new File(settings.getExternalCacheDir(), "MyTeamScoop/PUB1/download");
		// The file list is taken before clearing so each file can be checked afterwards. listFiles
		// returns null if the folder does not exist, and that fails at the next line.
		File[] cached = download.listFiles();
		assertTrue(cached.length > 0);
		Device.tap(settings.findViewById(R.id.clearCache));
		Device.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Device.waitForText(settings, "Cache cleared.", 5000).contains("Cache cleared."));
		for (File file : cached)
			assertFalse(file + " is left", file.exists());

		// ten taps on the version open the info screen; taps with a pause between them start the count again
		TextView version = settings.findViewById(R.id.appversion);
		for (int i = 0; i < 9; i++)
			Device.tap(version);
		// This pause must exceed the gap the counter allows between taps; otherwise this tenth tap
		// would open the info screen.
		Thread.sleep(400);
		Device.tap(version);
		// A null result means no screen started within 500 ms.
		assertNull(Device.next(500));
		for (int i = 0; i < 10; i++)
			Device.tap(version);
		Activity info = Device.next(5000);
		assertEquals(InfoActivity.class, info.getClass());
		String infoText = Device.visibleText(info);
		for (String shown : new String[] { "Version Name: 1.0", "Device Info-", "Fcm Push Notification Info-", "News 360", "Use beta server", "Use beta MyNews server" })
			assertTrue(shown + " in\n" + infoText, infoText.contains(shown));

		// the beta toggle sets the server of the next start: the config's beta url (none here), unchecked the config's url
		assertEquals("http://localhost:8360/portal/", prefs("Urls").getString("urlMts", null));
		Device.tap(info.findViewById(R.id.betaUrl));
		assertEquals("", prefs("Urls").getString("urlMts", null));
		Device.tap(info.findViewById(R.id.betaUrl));
		// Unchecking leaves no stored value, so getString returns its default of null.
		assertNull(prefs("Urls").getString("urlMts", null));

		// an alert opened with the intent the app builds shows its title, body (in the story text size) and date
		Intent alert = new Intent(info, AlertDetailsActivity.class).putExtra("title", "Road closed").putExtra("body", "Main Street is closed until noon.").putExtra("date", "Mar 5, 2024 9:30 AM");
		Activity details = Device.start(alert);
		String alertText = Device.visibleText(details);
		for (String shown : new String[] { "Road closed", "Main Street is closed until noon.", "Received Mar 5, 2024 9:30 AM" })
			assertTrue(shown + " in\n" + alertText, alertText.contains(shown));
		TextView body = details.findViewById(R.id.body);
		// 20 sp is converted to pixels with the screen's metrics, within 0.01 px of the size
		// chosen earlier.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, details.getResources().getDisplayMetrics()), body.getTextSize(), 0.01);
	}

	private static SharedPreferences prefs(String name)
	{
		return MyNewsApp.getReference().getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}

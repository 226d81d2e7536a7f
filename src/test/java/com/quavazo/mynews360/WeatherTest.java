/*
 * Checks the home screen's weather block, the forecast and the weather alerts. Every test starts
 * through launch, which fixes the weather service's clock before the server starts, so icons and
 * time slots come out the same on each run. The block is driven by clicks and by the zip editor's
 * Done action. The forecast opens from the menu or from the block, and its alert banner leads to
 * the alert list and then to one alert's details. Because the app's statics outlive each test, the
 * @After method puts back the zip and the city display.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weather block on the 360 home screen, the forecast and the weather alerts, against the stand-in's weather for zip 12345 (Schenectady, one alert). */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest
{
	/**
	 * This headline is both the first line of the forecast screen and the text tapped to reach the
	 * alert list and then its details.
	 */
	private static final String ALERT = "Wind Advisory until 8:00 PM";

	/** Launches the app with the weather service's clock at 3:30 AM in Schenectady, before a winter sunrise. */
	private static Activity launch(String shownText) throws Exception
	{
		// The clock is set before the server starts and before the app first asks for weather, so
		// the night icon and the first slot at 4 AM follow from it.
		System.setProperty("stubserver.now", String.valueOf(Instant.parse("2025-01-15T08:30:00Z").getEpochSecond()));
		StubServer.start();
		Activity home = Device.launch(60000);
		// Only waits; each test reads the screen again itself.
		Device.waitForText(home, shownText, 10000);
		return home;
	}

	/** Types the zip into the block's editor and presses the keyboard's Done. */
	private static void enterZip(Activity home, String zip)
	{
		EditText editor = home.findViewById(R.id.edtxZip);
		editor.setText(zip);
		// setText alone submits nothing; the Done action is what the app's editor listener acts
		// on.
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** The app's statics outlive a test (its next launch finds the app still running): give back the zip and the city display. */
	@After
	public void restoreSettings()
	{
		// The zip set through the editor (60601 in the first test) stays in the portal settings
		// unless it is put back here.
		PortalSettings.setZipCode(MyNewsApp.getZip());
		// The second test turns the city display off before its launch.
		MyNewsApp.setShowWeatherCity(true);
	}

	@Test
	public void weatherBlockShowsTheZipsWeatherAndTappingTheCityChangesTheZip() throws Exception
	{
		Activity home = launch("Schenectady");
		// A timeout of 0 reads the screen once, since launch has already waited for the city.
		String block = Device.waitForText(home, "Schenectady", 0);
		assertTrue(block, block.contains("1\n18°\nfew clouds\nSchenectady\n"));
		ImageView icon = home.findViewById(R.id.imWeather);
		// getCreatedFromResId names the drawable the icon was built from; the night variant
		// follows from the clock being before sunrise.
		assertEquals(R.drawable.weather_few_night, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Clicking the city shows the zip editor, filled with the current zip.
		home.findViewById(R.id.llCityName).performClick();
		assertEquals("12345", ((EditText) home.findViewById(R.id.edtxZip)).getText().toString());
		enterZip(home, "60601");
		block = Device.waitForText(home, "Chicago", 10000);
		assertTrue(block, block.contains("\n17°\nlight snow\nChicago\n"));
		assertFalse(home.findViewById(R.id.txAlerts).isShown());
		// The new zip is saved under "zipcode" in the "localSettings" preferences; the null
		// default makes this fail if it was never written.
		assertEquals("60601", RuntimeEnvironment.getApplication().getSharedPreferences("localSettings", 0).getString("zipcode", null));
	}

	@Test
	public void weatherBlockShowsTheZipWhenConfiguredRefusesAShortZipAndShowsUnavailableForAnUnknownZip() throws Exception
	{
		// This is set before launch, so the first block shows the zip instead of the city.
		MyNewsApp.setShowWeatherCity(false);
		Activity home = launch("few clouds");
		String block = Device.waitForText(home, "few clouds", 0);
		assertTrue(block, block.contains("few clouds\n12345\n"));
		assertFalse(block, block.contains("Schenectady"));

		home.findViewById(R.id.llCityName).performClick();
		// A four-digit zip is refused with a dialog, and the saved zip stays 12345.
		enterZip(home, "1234");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Requires valid zipcode", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("12345", PortalSettings.getZipCode());
		dialog.dismiss();

		// 99999 passes the length check, but no weather comes back for it, so the block shows the
		// unavailable text and no degree sign.
		enterZip(home, "99999");
		block = Device.waitForText(home, "Weather unavailable", 10000);
		assertTrue(block, block.contains("Weather unavailable"));
		assertFalse(block, block.contains("°"));
		home.findViewById(R.id.mainLayout).performClick();
		// With no weather, a click on the main layout starts nothing, and Device.next returns null
		// after 1 s; with weather, the same click opens the forecast.
		assertNull(Device.next(1000));
	}

	@Test
	public void forecastFromTheMenuShowsTheNextSlotsWithSunriseTheFourDaysAndTheAlert() throws Exception
	{
		Activity home = launch("Schenectady");
		home.findViewById(R.id.mainMenuButton).performClick();
		Device.waitForText(home, "Weather", 5000);
		Activity forecast = HomeTest.open(home, "Weather", ForcastActivity.class);

		String screen = Device.waitForText(forecast, "4-Day Forecast", 10000);
		// The slots run 3 hours apart from 4 AM, and sunrise at 7:29 AM is placed by time between
		// the 7 AM and 10 AM slots.
		assertTrue(screen, screen.contains(ALERT + "\n+1\nToday\n4 AM\n18°\nfew clouds\n7 AM\n22°\nbroken clouds\n7:29 AM\nSunrise\n10 AM\n29°\nbroken clouds\n1 PM\n35°\nfew clouds\n4-Day Forecast\n"));
		// The slots shown stop at 1 PM, before any sunset, so no sunset entry appears.
		assertFalse(screen, screen.contains("Sunset"));
		String days = screen.substring(screen.indexOf("4-Day Forecast\n"));
		// matches needs the whole rest of the screen to fit, so there must be exactly four days,
		// each with a day of the month, high and low, and a lowercase description.
		assertTrue(days, days.matches("4-Day Forecast\n(Jan \\d\\d\n\\d+° / \\d+°\n[a-z ]+\n){4}"));
	}

	@Test
	public void alertBannerOfTheForecastListsTheAlertsAndATapShowsItsDetails() throws Exception
	{
		Activity home = launch("Schenectady");
		// With weather loaded, a click on the main layout opens the forecast.
		home.findViewById(R.id.mainLayout).performClick();
		Activity forecast = Device.next(5000);
		Device.waitForText(forecast, ALERT, 10000);
		Device.tap(forecast, ALERT);

		Activity alerts = Device.next(5000);
		assertEquals(WeatherAlertsActivity.class, alerts.getClass());
		Device.waitForText(alerts, ALERT, 10000);
		// The alert list starts a third screen, the details, whose text is awaited before the
		// check.
		Device.tap(alerts, ALERT);

		Activity details = Device.next(5000);
		String screen = Device.waitForText(details, "Gusts up to 45 mph", 10000);
		assertTrue(screen, screen.contains(ALERT + "\nThe National Weather Service has issued a wind advisory for Schenectady County. Gusts up to 45 mph are possible.\n"));
	}
}

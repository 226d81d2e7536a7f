/*
 * Exercises the offers screens against StubServer's accounts and campaigns. openOffers grants
 * credit only while _granted is false, signs the user in through the menu, opens the offers,
 * declines the location prompt and waits for the list. details and detailsShowing then follow the
 * offer screen, which the app replaces when a reservation changes, and signOut clears the user
 * after each test. The server keeps reservations and redemptions, so amounts are worked from the
 * grants: the coach's 50 less 4 redeemed gives the 46.00 the redeem test expects.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quavazo.mynews360.host.Device;
import com.quavazo.mynews360.logic.User;
import com.quavazo.stubserver.Accounts;
import com.quavazo.stubserver.StubServer;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Year;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local offers against the stand-in's campaigns: 701 Corner Bakery (10 credits, PIN 2468, partial amounts, two
 * addresses), 702 Riverside Books (25 credits, reserved for 7 seconds), 703 Main Street Coffee (influx). The reader is
 * granted 100 credits and the coach 50; the server keeps the reservations and redemptions between the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersTest
{
	/**
	 * Set after the first grants, so later openOffers calls do not add credit to balances the
	 * server still holds.
	 */
	private static boolean _granted;

	/** Launches the app, signs the user in from the menu (none if null) and opens the offers from the menu item. */
	private static Activity openOffers(String user, String password, String menuItem) throws Exception
	{
		// The server is started before Accounts.grant and before the app launches.
		StubServer.start();
		if (!_granted)
		{
			Accounts.grant("reader", "Credit", 100.0);
			Accounts.grant("coach@example.com", "Credit", 50.0);
			_granted = true;
		}
		Activity home = Device.launch(60000);
		FirstRunPrompts.pass();
		// A null user skips sign-in, which Limited Offers allows.
		if (user != null)
		{
			home.findViewById(R.id.mainMenuButton).performClick();
			Device.tap(home, "Sign In");
			Activity signIn = Device.next(5000);
			((EditText) signIn.findViewById(R.id.username)).setText(user);
			((EditText) signIn.findViewById(R.id.password)).setText(password);
			signIn.findViewById(R.id.signInButton).performClick();
			// Allows one second for the sign-in before the menu is reopened on home.
			Device.settle(1000);
		}
		home.findViewById(R.id.mainMenuButton).performClick();
		Device.waitForText(home, menuItem, 5000);
		Activity offers = HomeTest.open(home, menuItem, OffersActivity.class);
		// the offers ask for location first: not now
		Device.next(2000).findViewById(R.id.noButton).performClick();
		Device.waitForText(offers, "Corner Bakery", 10000);
		return offers;
	}

	/** Taps the offer in the list and waits for its details. */
	private static Activity details(Activity offers, String name, String shownText) throws Exception
	{
		Activity details = HomeTest.open(offers, name, OfferDetailsActivity.class);
		Device.waitForText(details, shownText, 10000);
		return details;
	}

	/** Waits for the offer's details to show the text: the app recreates that screen when the reservation changes. */
	private static Activity detailsShowing(String text) throws Exception
	{
		// The loop tries for 15 seconds before it settles for any details screen.
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			// Every resumed activity is scanned, because the details screen the caller held may
			// have been replaced. Past the deadline, the first resumed details screen is returned
			// whatever it shows, so the caller's assertion reports its text. Only a resumed
			// OfferDetailsActivity ends the loop.
			for (Activity details : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
				if (details instanceof OfferDetailsActivity && (Device.visibleText(details).contains(text) || System.currentTimeMillis() > end))
					return details;
			Device.settle(100);
		}
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@After
	public void signOut()
	{
		// Clears the signed-in user so the next test's openOffers starts signed out.
		User.signOut();
	}

	@Test
	public void perksListTheCreditItsEndAndTheOffersAndTheRefreshPutsAReservedOfferFirst() throws Exception
	{
		Activity offers = openOffers("reader", "Headlines1", "Subscriber Perks");
		String shown = Device.visibleText(offers);
		// The credit ends on the last day of the current year.
		String expires = "Expires 12/31/" + Year.now();
		// (?s) lets .* span lines. After the credit and its end date, the three offers must follow
		// in this order, each with a price.
		assertTrue(shown, shown.matches("(?s).*\n\\$ 100.00\n" + expires + "\nMain Street Coffee\n\\$ [\\d.]+\nRiverside Books\n\\$ [\\d.]+\nCorner Bakery\n\\$ [\\d.]+\n"));

		Activity details = details(offers, "Corner Bakery", "Reserve");
		Device.tap(details, "Reserve");
		detailsShowing("credit is reserved").onBackPressed();

		// the list reloads every 30 seconds: the reserved offer comes first, with its star, and the credit is less
		shown = Device.waitForText(offers, "★", 40000);
		// Reserving 10 takes the reader's 100 to 90, and Corner Bakery moves to the top with its
		// star.
		assertTrue(shown, shown.matches("(?s).*\n\\$ 90.00\n" + expires + "\nCorner Bakery\n\\$ [\\d.]+\n★\nMain Street Coffee\n\\$ [\\d.]+\nRiverside Books\n\\$ [\\d.]+\n"));
	}

	@Test
	public void detailsShowTheOfferReserveCountsDownAndCancelRefundsAndAnInfluxOfferShowsItsDescription() throws Exception
	{
		Activity offers = openOffers("coach@example.com", "GoTeam22", "Subscriber Perks");
		Activity details = details(offers, "Corner Bakery", "Reserve");
		// The credit before reserving is kept to compare after the refund.
		String credit = text(details, R.id.creditsRemaining);
		String shown = Device.visibleText(details);
		assertTrue(shown, shown.contains("Corner Bakery\n12 State St\nSchenectady, NY 12305\n+2\nFacebook\nWebsite\nMap\n"
			+ "Fresh bread and pastries: use your credit toward any purchase.\n$ 10.00\n" + credit + "\nReserve\n"));

		Device.tap(details, "Reserve");
		details = detailsShowing("credit is reserved");
		shown = Device.visibleText(details);
		// Just after reserving, the countdown reads 23 hours 59 minutes and any number of seconds,
		// followed by a date and time with AM or PM.
		assertTrue(shown, shown.matches("(?s).*\nYour \\$ 10.00 credit is reserved for: 23 hour\\(s\\), 59 mins\\(s\\), \\d+ sec\\(s\\)\\.\n"
			+ "\\w{3} \\d+, \\d{4} \\d+:\\d\\d [AP]M\nRedeem\nCancel reservation\n"));
		// While reserved, the Reserve button is replaced by Redeem and Cancel reservation.
		assertFalse(shown, shown.contains("Reserve\n"));

		Device.tap(details, "Cancel reservation");
		Device.waitForText(details, "Cancel reservation and refund your account?", 5000);
		Device.tap(details, "Yes");
		// Confirming with Yes replaces the screen; the loop waits for one showing Reserve again.
		details = detailsShowing("Reserve\n");
		shown = Device.visibleText(details);
		assertFalse(shown, shown.contains("credit is reserved"));
		// The refund restores the credit exactly to its value before the reservation.
		assertEquals(credit, text(details, R.id.creditsRemaining));

		details.onBackPressed();
		details = details(offers, "Main Street Coffee", "Free coffee");
		shown = Device.visibleText(details);
		// The influx offer shows only its description, with no Reserve button.
		assertTrue(shown, shown.contains("Main Street Coffee\n200 Jay St\nSchenectady, NY 12305\nTwitter\nMap\nFree coffee with any pastry, all week at Main Street Coffee.\n"));
		assertFalse(shown, shown.contains("Reserve"));
	}

	@Test
	public void theMapIconListsTheAddressesAndAnAddressOpensTheMap() throws Exception
	{
		// Limited Offers shows without signing in
		Activity offers = openOffers(null, null, "Limited Offers");
		Activity details = details(offers, "Corner Bakery", "Map");
		Activity addresses = HomeTest.open(details, "Map", OfferAddressesActivity.class);
		String shown = Device.waitForText(addresses, "900 Union St", 10000);
		assertTrue(shown, shown.contains("12 State St\nSchenectady, NY 12305\n900 Union St\nSchenectady, NY 12308\n"));

		Device.tap(addresses, "900 Union St");
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map intent is a geo URI that queries the offer's name and chosen address, with
		// spaces written as +.
		assertEquals("geo:0,0?q=Corner+Bakery@900+Union+St+Schenectady,+NY+12308", map.getDataString());
	}

	@Test
	public void redeemRefusesAWrongPinAndAnAmountOverTheCreditThenRecordsTheRedemptionWhichTheHistoryLists() throws Exception
	{
		Activity offers = openOffers("coach@example.com", "GoTeam22", "Subscriber Perks");
		Activity details = details(offers, "Corner Bakery", "Reserve");
		Device.tap(details, "Reserve");
		Device.tap(detailsShowing("credit is reserved"), "Redeem");
		Activity redeem = Device.next(5000);
		assertEquals(RedeemOfferActivity.class, redeem.getClass());
		String shown = Device.waitForText(redeem, "Tap to redeem", 10000);
		// Before any PIN is typed, each of the four digit boxes shows a dash.
		assertTrue(shown, shown.contains("Corner Bakery\n$ 10.00\n10.00\n-\n-\n-\n-\nTap to redeem\nRedeem\n"));

		EditText amount = redeem.findViewById(R.id.partialAmount);
		EditText pin = redeem.findViewById(R.id.passCode);
		pin.setText("1357");
		// Typing the PIN fills the digit boxes, so the first box shows 1.
		assertEquals("1", text(redeem, R.id.codeDigit1));
		Device.tap(redeem.findViewById(R.id.redeemButton));
		// 1357 is refused because the campaign's PIN is 2468.
		assertTrue(Device.waitForText(redeem, "Invalid pass code.", 5000).contains("Invalid pass code."));
		Device.tap(redeem, "OK");

		// 11 is over the 10 reserved, so the amount is refused even with the right PIN.
		amount.setText("11");
		pin.setText("2468");
		Device.tap(redeem.findViewById(R.id.redeemButton));
		assertTrue(Device.waitForText(redeem, "The amount is larger", 5000).contains("The amount is larger than your available credit."));
		Device.tap(redeem, "OK");

		// 4 fits within the 10 reserved and is confirmed with Yes.
		amount.setText("4");
		Device.tap(redeem.findViewById(R.id.redeemButton));
		Device.waitForText(redeem, "Apply $ 4.00 toward your purchase?", 5000);
		Device.tap(redeem, "Yes");
		Activity redeemed = Device.next(10000);
		assertEquals(RedeemedOfferActivity.class, redeemed.getClass());
		shown = Device.waitForText(redeemed, "ago.", 10000);
		assertTrue(shown, shown.matches("(?s).*\nCorner Bakery\n\\$ 4.00\n\\w{3} \\d\\d, \\d{4} \\d+:\\d\\d [AP]M\n\\d+ sec\\(s\\) ago\\.\n"));

		// back goes to the offers, where 6 of the 10 reserved came back; the offer's history lists the redemption
		redeemed.onBackPressed();
		offers = Device.next(5000);
		assertEquals(OffersActivity.class, offers.getClass());
		// 50 granted, 10 reserved, 4 spent and 6 returned give 50 − 10 + 6 = 46.00.
		assertTrue(Device.waitForText(offers, "$ 46.00", 10000).contains("$ 46.00"));
		details = details(offers, "Corner Bakery", "Redemption history");
		Activity history = HomeTest.open(details, "Redemption history", RedemptionHistory.class);
		shown = Device.waitForText(history, "$ 4.00", 10000);
		// The history row shows the redemption's date and time and its 4.00.
		assertTrue(shown, shown.matches("(?s).*\n\\w{3} \\d+, \\d{4} \\d+:\\d\\d [AP]M\n\\$ 4.00\n"));
		// Tapping the history row reopens that redemption's receipt screen.
		redeemed = HomeTest.open(history, "$ 4.00", RedeemedOfferActivity.class);
		assertTrue(Device.waitForText(redeemed, "$ 4.00", 10000).contains("$ 4.00"));
	}

	@Test
	public void anExpiredReservationIsDroppedAndItsCreditGivenBack() throws Exception
	{
		Activity offers = openOffers("reader", "Headlines1", "Subscriber Perks");
		Activity details = details(offers, "Riverside Books", "Reserve");
		String credit = text(details, R.id.creditsRemaining);
		Device.tap(details, "Reserve");
		details = detailsShowing("credit is reserved");
		String shown = Device.visibleText(details);
		// The Riverside Books campaign reserves for 7 seconds, so the countdown shows a
		// single-digit second count.
		assertTrue(shown, shown.matches("(?s).*\nYour \\$ 25.00 credit is reserved for: \\d sec\\(s\\)\\.\n.*"));

		// the countdown ends within 7 seconds: the screen reloads without the reservation, the credit back
		details = detailsShowing("Reserve\n");
		shown = Device.visibleText(details);
		assertFalse(shown, shown.contains("credit is reserved"));
		// When the reservation expires, the 25 comes back, and the credit matches its value before
		// reserving.
		assertEquals(credit, text(details, R.id.creditsRemaining));
	}
}

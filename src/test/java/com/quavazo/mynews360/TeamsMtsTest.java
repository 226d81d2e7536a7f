/*
 * Exercises the MTS app's team finder: the school list and its A-Z bar, search by team name, a
 * school's team list and opening a team. The follow test signs in when asked, declines the
 * notification offer, then relaunches and signs in again to check that My Teams lists the followed
 * team. It then unfollows the team on its page and checks that the menu no longer offers My Teams.
 * Helpers open Find a Team and type a search, waiting a fixed time and then for the expected text.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.quavazo.mynews360.HomeTest.open;
import static com.quavazo.mynews360.HomeTest.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TeamsMtsTest
{
	private static Activity findATeam() throws Exception
	{
		Activity find = openFromMenu(MtsScreens.launch(), "Find a Team", FindTeamsActivity.class);
		// Central is the first school in the list, so its presence means the list has loaded.
		Device.waitForText(find, "Central", 10000);
		return find;
	}

	private static String search(Activity find, String phrase, String waitFor) throws Exception
	{
		((EditText) find.findViewById(R.id.etSearchPhrase)).setText(phrase);
		// The search runs after typing, so a fixed wait comes before waiting for the result.
		Device.settle(1000);
		return Device.waitForText(find, waitFor, 10000);
	}

	@Test
	public void findATeamListsTheSchoolsAndTheirLettersJumpToThem() throws Exception
	{
		Activity find = findATeam();
		String screen = Device.visibleText(find);
		assertTrue(screen, screen.contains("Central\nEastbrook\nLincoln\n"));
		// The A-Z bar has the letters that begin a school's name
		assertTrue(screen, screen.endsWith("C\nE\nL\nN\nR\nS\nW\n"));

		Device.tap(find, "W");
		screen = Device.waitForText(find, "Westfield", 5000);
		assertTrue(screen, screen.contains("Westfield"));
	}

	@Test
	public void typingThreeLettersSearchesTheTeamsAndNarrowsTheSchools() throws Exception
	{
		Activity find = findATeam();
		// The Lions are Lincoln's teams, the Cougars Central's
		String screen = search(find, "lio", "Lincoln");
		// The screen shows the typed phrase, then only the matching school, and the letter bar
		// shrinks to that school's letter.
		assertTrue(screen, screen.contains("lio\nLincoln\nL\n"));
		screen = search(find, "Cougars", "Central");
		assertTrue(screen, screen.contains("Cougars\nCentral\nC\n"));

		screen = search(find, "zzz", "No teams were found.");
		assertTrue(screen, screen.contains("No teams were found."));
		// With no match the school list is emptied, not left as it was.
		assertFalse(screen, screen.contains("Central"));
	}

	@Test
	public void aSchoolListsItsTeamsAndATapOpensThatTeamsPage() throws Exception
	{
		Activity teams = open(findATeam(), "Lincoln", MyTeamsActivity.class);
		String screen = Device.waitForText(teams, "Varsity Girls Basketball", 10000);
		// Each row repeats the school name, then the team and its Follow label, in this fixed
		// order.
		assertTrue(screen, screen.contains("Lincoln\nVarsity Football\nFollow\nLincoln\nJunior Varsity Football\nFollow\n"
			+ "Lincoln\nVarsity Boys Basketball\nFollow\nLincoln\nVarsity Girls Basketball\nFollow\n"));

		Activity team = open(teams, "Junior Varsity Football", TeamViewActivity.class);
		// The team page is started with the chosen team's id as an intent extra.
		assertEquals(8032L, team.getIntent().getLongExtra("teamId", 0));
		screen = Device.waitForText(team, "Junior Varsity Football", 10000);
		assertTrue(screen, screen.contains("Lincoln\nLions\nJunior Varsity Football\n"));
	}

	@Test
	public void followingAsksToSignInFirstThenTheServerKeepsTheFollowAndMyTeamsListsIt() throws Exception
	{
		Activity teams = open(findATeam(), "Lincoln", MyTeamsActivity.class);
		Device.waitForText(teams, "Varsity Girls Basketball", 10000);
		// The parent of the team name's view is its row, so the Follow found below belongs to this
		// team only.
		View team = (View) Device.viewWithText(teams, "Varsity Girls Basketball").getParent();
		Device.tap(Device.viewWithText(team, "Follow"));
		Activity signIn = Device.next(5000);
		assertEquals(SignInActivity.class, signIn.getClass());
		((EditText) signIn.findViewById(R.id.username)).setText("coach@example.com");
		((EditText) signIn.findViewById(R.id.password)).setText("GoTeam22");
		signIn.findViewById(R.id.signInButton).performClick();
		// Polls up to 50 times at 100 ms each until the row's Follow label goes away.
		for (int i = 0; i < 50 && Device.viewWithText(team, "Follow") != null; i++)
			Device.settle(100);
		// Signed in, the team is followed: its star replaces "Follow"
		assertTrue(team.findViewById(R.id.ivFanImage).isShown());
		assertEquals(null, Device.viewWithText(team, "Follow"));
		// The first followed team brings the offer of notifications
		Device.waitForText(teams, "Would you like to receive scores, schedule changes and news for the teams you follow?", 5000);
		Device.tap(teams, "No");

		// The server keeps it for the user: after a new start and a new sign-in, My Teams lists it
		Activity news = MtsScreens.launch();
		MtsScreens.signIn(news, "coach@example.com", "GoTeam22");
		Activity myTeams = openFromMenu(news, "My Teams", MyTeamsActivity.class);
		String screen = Device.waitForText(myTeams, "Varsity Girls Basketball", 10000);
		assertTrue(screen, screen.contains("Lincoln\nVarsity Girls Basketball\n"));
		// Only the followed team is listed, so no Follow label appears and no football team shows.
		assertFalse(screen, screen.contains("Follow") || screen.contains("Football"));

		// Unfollowed on the team's page, it is gone from My Teams
		Activity page = open(myTeams, "Varsity Girls Basketball", TeamViewActivity.class);
		Device.waitForText(page, "Stats", 10000);
		// The fan button on the team page unfollows the team, and its Follow label shows again.
		Device.tap(page.findViewById(R.id.fanButton));
		Device.settle(1000);
		assertTrue(page.findViewById(R.id.followText).isShown());
		page.finish();
		news = MtsScreens.launch();
		MtsScreens.signIn(news, "coach@example.com", "GoTeam22");
		news.findViewById(R.id.mainMenuButton).performClick();
		screen = Device.waitForText(news, "Sign Out", 5000);
		// Signed in but with no team followed, the menu shows Sign Out but no My Teams entry.
		assertFalse(screen, screen.contains("My Teams"));
	}
}

package com.quavazo.mynews360;

import android.app.Activity;
import android.widget.EditText;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		assertEquals(FindTeamsActivity.class, find.getClass());
		Device.waitForText(find, "Central", 10000);
		return find;
	}

	private static String search(Activity find, String phrase, String waitFor) throws Exception
	{
		((EditText) find.findViewById(R.id.etSearchPhrase)).setText(phrase);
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
		assertTrue(screen, screen.contains("lio\nLincoln\nL\n"));
		screen = search(find, "Cougars", "Central");
		assertTrue(screen, screen.contains("Cougars\nCentral\nC\n"));

		screen = search(find, "zzz", "No teams were found.");
		assertTrue(screen, screen.contains("No teams were found."));
		assertFalse(screen, screen.contains("Central"));
	}

	@Test
	public void aSchoolListsItsTeamsAndATapOpensThatTeamsPage() throws Exception
	{
		Activity find = findATeam();
		Device.tap(find, "Lincoln");
		Activity teams = Device.next(5000);
		assertEquals(MyTeamsActivity.class, teams.getClass());
		String screen = Device.waitForText(teams, "Varsity Girls Basketball", 10000);
		assertTrue(screen, screen.contains("Lincoln\nVarsity Football\nFollow\nLincoln\nJunior Varsity Football\nFollow\n"
			+ "Lincoln\nVarsity Boys Basketball\nFollow\nLincoln\nVarsity Girls Basketball\nFollow\n"));

		Device.tap(teams, "Junior Varsity Football");
		Activity team = Device.next(5000);
		assertEquals(TeamViewActivity.class, team.getClass());
		assertEquals(8032L, team.getIntent().getLongExtra("teamId", 0));
		screen = Device.waitForText(team, "Junior Varsity Football", 10000);
		assertTrue(screen, screen.contains("Lincoln\nLions\nJunior Varsity Football\n"));
	}

	@Test
	public void followingATeamWhenSignedOutAsksToSignInFirst() throws Exception
	{
		Activity find = findATeam();
		Device.tap(find, "Lincoln");
		Activity teams = Device.next(5000);
		Device.waitForText(teams, "Follow", 10000);
		Device.tap(teams, "Follow");
		assertEquals(SignInActivity.class, Device.next(5000).getClass());
	}
}

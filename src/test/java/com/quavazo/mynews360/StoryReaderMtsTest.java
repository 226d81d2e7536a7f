package com.quavazo.mynews360;

import android.app.Activity;
import android.webkit.WebView;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The story reader of the MTS app: links in a story's body to a school or a player open that school's teams or that player's page. */
@RunWith(RobolectricTestRunner.class)
public class StoryReaderMtsTest
{
	/**
	 * The body starts with this title followed by ". Area Prep Sports has the story from".
	 */
	private static final String STORY = "Football: Lincoln beats Riverside 21-13";

	@Test
	public void linksInTheBodyToASchoolAndAPlayerOpenTheirScreens() throws Exception
	{
		Activity news = HomeTest.launch(MtsNewsActivity.class, STORY);
		Activity reader = HomeTest.open(news, STORY, StoryActivity.class);
		WebView body = Device.waitForWebText(reader, STORY + ". Area Prep Sports has the story from", 10000);
		assertNotNull(body);

		Device.tapLink(body, "school/803/Lincoln");
		Activity teams = Device.next(5000);
		assertEquals(MyTeamsActivity.class, teams.getClass());
		// The school link's trailing number reaches the teams screen as "schoolId".
		assertEquals(803, teams.getIntent().getLongExtra("schoolId", -1));

		// the captain of Lincoln's varsity football team (team 8031), named in the body
		Matcher captain = Pattern.compile("Captain (.+?) agreed").matcher(Device.webText(body));
		assertTrue(captain.find());
		// The link path carries team 8031 and player 803101. Both reach the player screen as
		// extras.
		Device.tapLink(body, "roster/football/varsity/Lincoln/8031/803101");
		Activity player = Device.next(5000);
		assertEquals(PlayerActivity.class, player.getClass());
		assertEquals(803101, player.getIntent().getLongExtra("playerId", -1));
		assertEquals(8031, player.getIntent().getLongExtra("teamId", -1));
		// The name read from the body must show on the player's page, so link and body name the
		// same player.
		String shown = Device.waitForText(player, captain.group(1), 10000);
		assertTrue(shown, shown.contains(captain.group(1)));
	}
}

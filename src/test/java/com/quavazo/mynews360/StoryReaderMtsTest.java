package com.quavazo.mynews360;

import android.app.Activity;
import android.webkit.WebView;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The story reader of the MTS app: a link in a story's body to a school opens that school's teams. */
@RunWith(RobolectricTestRunner.class)
public class StoryReaderMtsTest
{
	private static final String STORY = "Football: Lincoln beats Riverside 21-13";

	@Test
	public void aLinkInTheBodyToASchoolOpensItsTeams() throws Exception
	{
		Activity news = HomeTest.launch(MtsNewsActivity.class, STORY);
		Device.tap(news, STORY);
		Activity reader = Device.next(5000);
		assertEquals(StoryActivity.class, reader.getClass());
		WebView body = Device.waitForWebText(reader, STORY + ". Area Prep Sports has the story from", 10000);
		assertNotNull(body);

		Device.tapLink(body, "school/803/Lincoln");
		Activity teams = Device.next(5000);
		assertEquals(MyTeamsActivity.class, teams.getClass());
		assertEquals(803, teams.getIntent().getLongExtra("schoolId", -1));
	}
}

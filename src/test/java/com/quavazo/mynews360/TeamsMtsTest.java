package com.quavazo.mynews360;

import android.app.Activity;
import android.widget.EditText;

import com.quavazo.mynews360.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TeamsMtsTest
{
	@Test
	public void explore() throws Exception
	{
		Activity news = MtsScreens.launch();
		Activity find = MtsScreens.menu(news, "Find a Team");
		System.out.println("FIND " + find + "\n" + Device.waitForText(find, "Westfield", 10000));
		((EditText) find.findViewById(R.id.etSearchPhrase)).setText("lio");
		Device.settle(2500);
		System.out.println("SEARCH\n" + Device.visibleText(find));
		Device.tap(find, "Lincoln");
		Activity teams = Device.next(5000);
		System.out.println("TEAMS " + teams + "\n" + Device.waitForText(teams, "Varsity Football", 10000));
		Device.tap(teams, "Varsity Girls Basketball");
		Activity team = Device.next(5000);
		System.out.println("TEAM " + team + " " + team.getIntent().getExtras() + "\n" + Device.waitForText(team, "Roster", 10000));
		Device.settle(3000);
		System.out.println("TEAM2\n" + Device.visibleText(team));
		Device.tap(team, "Roster");
		Device.settle(3000);
		System.out.println("ROSTER\n" + Device.visibleText(team));
		Device.tap(team, "Schedule");
		Device.settle(3000);
		System.out.println("SCHEDULE\n" + Device.visibleText(team));
		Device.tap(team, "Stats");
		Device.settle(3000);
		System.out.println("STATS\n" + Device.visibleText(team));
	}
}

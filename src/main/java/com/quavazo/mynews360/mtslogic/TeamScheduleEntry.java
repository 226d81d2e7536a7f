/*
 * One game on a team's schedule: opponent, venue, both scores, start date, result code, home flag
 * and event id, set once through the public constructor and read through getters. The display
 * helpers turn the result code into "W" or "L". They also format the start date's calendar as a
 * month-day date and a 12-hour time, giving blank or "TBA" when there is no calendar.
 */
package com.quavazo.mynews360.mtslogic;

import com.quavazo.mynews360.logic.MtsDate;

import java.text.SimpleDateFormat;

public class TeamScheduleEntry {

    /**
     * The formatters are shared by every entry. "MM-dd" renders March 5 as "03-05", and "h:mm aa"
     * renders 19:30 as "7:30" followed by the default locale's PM marker.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm aa");

    private String Opponent = "";
    private String Venue = "";
    private int TeamScore = 0;
    private int OpponentScore = 0;
    private MtsDate StartDate = new MtsDate("", "", null);
    private int WinCondition = 0;
    private long PortalEventId = -1;
    /**
     * Kept as an int; isHome treats only the value 1 as home.
     */
    private int IsHome;
    private boolean HasScores;

    private TeamScheduleEntry() {
        super();
    }

    public TeamScheduleEntry(String opp, int teamScore, int oppScore,
                             MtsDate startDate, int winCond, int isHome,
                             long id, boolean hasScores, String venue) {

        super();
        Opponent = opp;
        Venue = venue;
        TeamScore = teamScore;
        OpponentScore = oppScore;
        StartDate = startDate;
        WinCondition = winCond;
        IsHome = isHome;
        PortalEventId = id;
        HasScores = hasScores;
    }

    public String getOpponent() {
        return Opponent;
    }

    public String getVenue() {
        return Venue;
    }

    public int getTeamScore() {
        return TeamScore;
    }

    public int getOpponentScore() {
        return OpponentScore;
    }

    public long getPortalEventId() {
        return PortalEventId;
    }

    public MtsDate getStartDate() {
        return StartDate;
    }

    public boolean isHome() {
        return IsHome == 1;
    }

    public boolean hasScores() {
        return HasScores;
    }

    // 1 = win, 2 = loss, anything else is blank
    public String getWinCondition() {
        String result = "";
        if (WinCondition == 1) result = "W";
        else if (WinCondition == 2) result = "L";
        return result;
    }
    /**
     * A missing calendar gives an empty date here, while getDisplayTime gives "TBA" for the same
     * case.
     */
    public String getDisplayDate() {
        return getStartDate().getCalendar() == null ? "" : DATE_FORMAT.format(getStartDate().getCalendar().getTime());
    }
    public String getDisplayTime() {
        return getStartDate().getCalendar() == null ? "TBA" : TIME_FORMAT.format(getStartDate().getCalendar().getTime());
    }
}

/*
 * Routes push messages from one FCM sender. The constructor hands the base class a label and the
 * sender id, and isMyMessage claims a message by its sender alone. handleMessage shows the message
 * as a notification, and handleTap picks the screen a tap opens. updateServerRegistration sends
 * the registration id to the server through ApiMts.
 */
package com.quavazo.mynews360.logic.fcm;

import android.content.Context;
import android.os.Bundle;

import com.quavazo.mynews360.AlertDetailsActivity;
import com.quavazo.mynews360.TeamViewActivity;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.Team;
import com.quavazo.mynews360.mtsapi.TeamLevel;

import java.util.Calendar;

/**
 * Team alerts, schedule, score and news pushes from the MTS portal.
 */
public class SubscriberMts extends FcmSubscriber {
    private static final String SENDER_ID = "100000000777";
    private static final String REGISTER_URL = "device/fcm/register/";

    /**
     * The four message types this subscriber covers; getTypes returns this same array rather than
     * a copy.
     */
    private static final PushNoteType[] TYPES = {PushNoteType.MTS_ALERT, PushNoteType.MTS_SCHEDULE, PushNoteType.MTS_SCORES, PushNoteType.MTS_NEWS};

    public SubscriberMts() {
        super("MyTeamScoop", SENDER_ID);
    }

    @Override
    protected String getEnablePrompt(Context context) {
        return "Would you like to receive scores, schedule changes and news for the teams you follow?";
    }

    @Override
    protected String getPromoText(Context context) {
        return "Get live scores and news about the teams you follow.";
    }

    @Override
    public PushNoteType[] getTypes() {
        return TYPES;
    }

    @Override
    public boolean isMyMessage(String from, Bundle payload) {
        return _senderId.equals(from);
    }

    @Override
    public void handleMessage(Context context, Bundle payload) {
        showNotification(context, payload);
    }

    // Opens the team the message is about; otherwise shows the message
    @Override
    public Class handleTap(Context context, Bundle extras) {
        // A missing team_id becomes -1, which fails the check below and leads to the alert screen.
        // A value that is not a number makes parseLong throw.
        long teamId = Long.parseLong(extras.getString("team_id", "-1"));
        Team team = teamId > 0 ? Team.getTeamInfo(teamId) : null;
        if (team == null) {
            // The date shown is the time of the tap, not the time the message was sent.
            extras.putString("date", Utils.formatDate(Calendar.getInstance(), "MMM d, yyyy h:mm a"));
            return AlertDetailsActivity.class;
        }

        extras.putLong("sportId", team.getSportId());
        extras.putInt("genderFilter", team.getGender());
        extras.putInt("type", 1);
        // The team's level id is turned into its display name before it is passed to the team
        // screen.
        extras.putString("level", TeamLevel.getDisplayNameById(team.getLevel()));
        extras.putLong("teamId", teamId);
        return TeamViewActivity.class;
    }

    @Override
    protected boolean updateServerRegistration(String registrationId) {
        return registerWithServer(new ApiMts(REGISTER_URL, 1, true, DownloadOptions.saveResponse(false)), registrationId);
    }
}

package com.quavazo.mynews360.logic.fcm;

import static com.quavazo.mynews360.logic.Utils.log_i;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quavazo.mynews360.AlertDetailsActivity;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.TeamViewActivity;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.Team;
import com.quavazo.mynews360.mtsapi.TeamLevel;

import java.util.Calendar;

/**
 * Team alerts, schedule, score and news pushes from the MTS portal.
 */
public class SubscriberMts extends FcmSubscriber {
    private static final String TAG = ":FcmSubMts:";
    private static final String SENDER_ID = "100000000777";
    private static final String REGISTER_URL = "device/fcm/register/";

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

    // payload "type" names the PushNoteType; a team alert if absent
    private static PushNoteType getType(Bundle payload) {
        String type = payload.getString("type", "");
        for (PushNoteType t : TYPES) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return PushNoteType.MTS_ALERT;
    }

    @Override
    public void handleMessage(Context context, Bundle payload) {
        PushNoteType type = getType(payload);
        if (!PushNoteType.isEnabled(type)) {
            log_i(TAG, type + " notifications are turned off", false);
            return;
        }

        String body = payload.getString("body", "");
        if (Utils.isNullEmptyOrWhiteSpace(body)) {
            return;
        }

        int noteId = body.hashCode();

        Intent handle = new Intent(context, SplashActivity.class);
        handle.putExtras(payload);
        handle.putExtra("com.quavazo.mynews360.GoToClass", "com.quavazo.mynews360.GoToFcmSpecial");
        handle.putExtra("from", _senderId);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, noteId, handle, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        MyNewsActivity.createNotification(context, payload.getString("title"), body, noteId, pendingIntent, null, type);
    }

    // Opens the team the message is about; otherwise shows the message
    @Override
    public Class handleTap(Context context, Bundle extras) {
        long teamId = Long.parseLong(extras.getString("team_id", "-1"));
        Team team = teamId > 0 ? Team.getTeamInfo(teamId) : null;
        if (team == null) {
            extras.putString("date", Utils.formatDate(Calendar.getInstance(), "MMM d, yyyy h:mm a"));
            return AlertDetailsActivity.class;
        }

        extras.putLong("sportId", team.getSportId());
        extras.putInt("genderFilter", team.getGender());
        extras.putInt("type", 1);
        extras.putString("level", TeamLevel.getDisplayNameById(team.getLevel()));
        extras.putLong("teamId", teamId);
        return TeamViewActivity.class;
    }

    @Override
    protected boolean updateServerRegistration(String registrationId) {
        Api api = new ApiMts(REGISTER_URL, 1, true, DownloadOptions.saveResponse(false));
        api.addParam("device_id", Device.getDeviceId());
        api.addParam("token", registrationId);
        api.addParam("sender_id", _senderId);

        JsonObject json = api.downloadAsJsonObject();

        return json != null && json.optBoolean("Success", false);
    }
}

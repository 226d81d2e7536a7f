package com.quavazo.mynews360.logic.fcm;

import static com.quavazo.mynews360.logic.Utils.log_i;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quavazo.mynews360.AlertDetailsActivity;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.Utils;

import java.util.Calendar;

/**
 * Breaking news and severe weather pushes from the 360 portal.
 */
public class Subscriber360 extends FcmSubscriber {
    private static final String TAG = ":FcmSub360:";
    private static final String SENDER_ID = "100000000360";
    private static final String REGISTER_URL = "device/fcm/register/";

    private static final PushNoteType[] TYPES = {PushNoteType.BREAKING_NEWS, PushNoteType.WEATHER};

    public Subscriber360() {
        super("News 360", SENDER_ID);
    }

    @Override
    protected String getEnablePrompt(Context context) {
        return "Would you like to receive breaking news and severe weather alerts?";
    }

    @Override
    protected String getPromoText(Context context) {
        return "Get breaking news and severe weather alerts as they happen.";
    }

    @Override
    public PushNoteType[] getTypes() {
        return TYPES;
    }

    @Override
    public boolean isMyMessage(String from, Bundle payload) {
        return _senderId.equals(from);
    }

    // payload "type" names the PushNoteType; breaking news if absent
    private static PushNoteType getType(Bundle payload) {
        String type = payload.getString("type", "");
        for (PushNoteType t : TYPES) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return PushNoteType.BREAKING_NEWS;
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

    @Override
    public Class handleTap(Context context, Bundle extras) {
        extras.putString("date", Utils.formatDate(Calendar.getInstance(), "MMM d, yyyy h:mm a"));
        return AlertDetailsActivity.class;
    }

    @Override
    protected boolean updateServerRegistration(String registrationId) {
        Api api = new Api360(REGISTER_URL, 1, true, DownloadOptions.saveResponse(false));
        api.addParam("device_id", Device.getDeviceId());
        api.addParam("token", registrationId);
        api.addParam("sender_id", _senderId);

        JsonObject json = api.downloadAsJsonObject();

        return json != null && json.optBoolean("Success", false);
    }
}

/*
 * Sets up the push subscriber for the 360 portal's breaking news and severe weather alerts on top
 * of FcmSubscriber. It passes the display name and sender ID to the superclass, and supplies the
 * prompt and promo texts, its two note types and the server call that records a registration. A
 * message is claimed when it comes from this sender, and is shown as a notification. Tapping one
 * adds the current time as a "date" extra and opens AlertDetailsActivity.
 */
package com.quavazo.mynews360.logic.fcm;

import android.content.Context;
import android.os.Bundle;

import com.quavazo.mynews360.AlertDetailsActivity;
import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.Utils;

import java.util.Calendar;

/**
 * Breaking news and severe weather pushes from the 360 portal.
 */
public class Subscriber360 extends FcmSubscriber {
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
        // Only the sender is compared, so every message from this sender is claimed, whatever its
        // payload holds.
        return _senderId.equals(from);
    }

    @Override
    public void handleMessage(Context context, Bundle payload) {
        showNotification(context, payload);
    }

    @Override
    public Class handleTap(Context context, Bundle extras) {
        // The date stored is the time of the tap, not the time the alert was sent.
        extras.putString("date", Utils.formatDate(Calendar.getInstance(), "MMM d, yyyy h:mm a"));
        return AlertDetailsActivity.class;
    }

    @Override
    protected boolean updateServerRegistration(String registrationId) {
        return registerWithServer(new Api360(REGISTER_URL, 1, true, DownloadOptions.saveResponse(false)), registrationId);
    }
}

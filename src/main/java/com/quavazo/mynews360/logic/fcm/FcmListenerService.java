/*
 * Receives Firebase messages and token refreshes. A new token queues FcmRegistrationIntentService
 * to register again. Each message's data is copied into a Bundle and added to a log kept in
 * preferences. Then it is either shown as a promotional offer notification that opens
 * SplashActivity, or routed to the first subscriber, sub-subscribers included, that claims it.
 * Instances made through the private constructor carry a flag that Fcm's restricted overloads
 * require.
 */
package com.quavazo.mynews360.logic.fcm;

import static com.quavazo.mynews360.logic.Utils.log_i;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.gps.GeoOffersService;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeSet;

public class FcmListenerService extends FirebaseMessagingService {
    /**
     * True only for instances made through the private constructor. The service instance the
     * system creates keeps false.
     */
    private boolean _theRealMccoy;

    private static final int JOB_ID = 32712;
    private static final String TAG = ":FcmListenerService:";
    /**
     * PREFS is the key of the message-log string set stored in the PREFS_NAME preference file.
     */
    public static final String PREFS = "noteys";
    public static final String PREFS_NAME = "gcmPrefs";

    public FcmListenerService() {
    }

    private FcmListenerService(boolean secret) {
        super();

        _theRealMccoy = secret;
    }

    public boolean isTheRealMccoy() {
        return _theRealMccoy;
    }

    @Override
    public void onNewToken(String s) {
        Intent it = new Intent(this, FcmRegistrationIntentService.class);
        FcmRegistrationIntentService.enqueue(this, it);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();

        if (from == null || data == null) {
            return;
        }

        Bundle payload = new Bundle();

        for (Map.Entry<String, String> e : data.entrySet()) {
            payload.putString(e.getKey(), e.getValue());
        }

        // Makes sure subscribers exist even if the process was started only for this message,
        // without starting network registration.
        Fcm.initialize(new FcmListenerService(true));

        SharedPreferences sp = MyNewsApp.getSharedPreferences(PREFS_NAME);
        SharedPreferences.Editor ed = sp.edit();

        // Copied into a new set because the set returned by getStringSet must not be modified. The
        // log grows by one entry per message and is not trimmed here.
        TreeSet<String> noteys = new TreeSet<String>(sp.getStringSet(PREFS, new TreeSet<String>()));
        noteys.add(Calendar.getInstance().getTime().toString() + " | " + from + " | " + payload.toString());
        ed.putStringSet(PREFS, noteys);
        ed.commit();

        // Promotional messages never reach subscribers. toLowerCase makes the type check
        // case-insensitive.
        if (payload.getString("type", "").toLowerCase().equals("promotional")) {
            GeoOffersService.start(this);

            // extract message
            final String msg = payload.getString("body", "");
            // A non-numeric id throws here and ends handling of this message.
            final int offerId = Integer.parseInt(payload.getString("id", "0"));

            // A notification is posted only for a non-blank body and a positive id. The id is also
            // the PendingIntent request code, so with FLAG_UPDATE_CURRENT a repeat of the same
            // offer updates the earlier intent's extras.
            if (!Utils.isNullEmptyOrWhiteSpace(msg) && offerId > 0) {

                Intent handle = new Intent(this, SplashActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

                handle.putExtras(payload);
                // The tap goes to SplashActivity with these extras. The "from" value lets
                // AppStartHandler choose its sender branch.
                handle.putExtra("com.quavazo.mynews360.GoToClass", "com.quavazo.mynews360.GoToFcmSpecial");
                handle.putExtra("from", from);

                stackBuilder.addNextIntent(handle);
                PendingIntent fcmPI = stackBuilder.getPendingIntent(offerId, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                Bitmap ic = null;

                com.quavazo.mynews360.MyNewsActivity.createNotification(this, null, msg, offerId, fcmPI, ic, PushNoteType.GEO_PERKS);
            }
            return;
        }

        boolean handled = false;

        // Only the first subscriber that claims the message is considered. If it is disabled, the
        // message is logged and dropped instead of being offered to others.
        for (FcmSubscriber fcmSub : Fcm.getAllSubs(new FcmListenerService(true))) {
            if (!fcmSub.isMyMessage(from, payload)) {
                continue;
            }
            handled = true;

            if (!fcmSub.isEnabled()) {
                log_i(TAG, "Received Message for Disabled Subscriber; From: " + from + "\nPayload: " + payload.toString(), false);
                return;
            }

            log_i(TAG, "Received Message; From: " + from + "\nPayload: " + payload.toString(), false);

            fcmSub.handleMessage(this, payload);

            return;
        }

        if (!handled) {
            log_i(TAG, "Received message from unknown source. From: " + from + "\nPayload: " + payload.toString(), false);
        }
    }
}

/*
 * Base for one push sender. It gets an FCM token for its sender id, reports it to that sender's
 * server, caches it in shared preferences, and builds notifications from incoming payloads.
 * Subclasses supply the prompt and promo text, the notification types, message matching, tap
 * handling and the server call. A subscriber can own sub-subscribers that are registered and
 * cleared along with it, and that message dispatch reaches through Fcm.getAllSubs. Enabled state
 * comes from the global consent flag, not from the stored token.
 */
package com.quavazo.mynews360.logic.fcm;

import static com.quavazo.mynews360.logic.Utils.log_e;
import static com.quavazo.mynews360.logic.Utils.log_i;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;

public abstract class FcmSubscriber {
    private static final String TAG = ":FcmSub:";
    protected static final String FCM_PREFS_NAME = "MyNews_FCM";
    private static String _sharedPrefsFcmEnabled = "_FcmEnabled";

    protected String _happyName;
    protected String _senderId;
    protected String _registrationId;

    /**
     * Set the first time a prompt is fetched without override, so each instance prompts once
     * unless overridden.
     */
    protected boolean _prompted;

    /**
     * Child subscribers refreshed and cleared with this one. Only their updateRegistrationInternal
     * and cache are touched, not their own child lists.
     */
    protected ArrayList<FcmSubscriber> _subSubs = new ArrayList<>();

    /**
     * Without a flagged service, an empty list is returned. With one, the live child list itself
     * is returned.
     */
    public ArrayList<FcmSubscriber> getAllSubs(final FcmListenerService secretCode) {
        if (secretCode == null || !secretCode.isTheRealMccoy()) {
            return new ArrayList<>();
        }
        return _subSubs;
    }

    public void addSubSub(FcmSubscriber sub) {
        _subSubs.add(sub);
    }

    /**
     * Both values must be non-blank, or construction fails with IllegalArgumentException.
     */
    protected FcmSubscriber(String happyName, String senderId) {
        if (Utils.isNullEmptyOrWhiteSpace(happyName)) {
            throw new IllegalArgumentException("That is not a happy name!");
        }
        if (Utils.isNullEmptyOrWhiteSpace(senderId)) {
            throw new IllegalArgumentException("That is not a valid senderId!");
        }

        _happyName = happyName;
        _senderId = senderId;

        _sharedPrefsFcmEnabled = _senderId + _sharedPrefsFcmEnabled;
    }

    public String getHappyName() {
        return _happyName;
    }

    public String getSenderId() {
        return _senderId;
    }

    public String getRegistrationId() {
        return _registrationId;
    }

    /**
     * Returns null after the first call without override, so a second normal prompt pass shows
     * nothing for this subscriber. Override calls neither check nor set the flag.
     */
    public final String getEnablePromptMessage(Context context, boolean overridePrompted) {
        if (!overridePrompted && _prompted) {
            return null;
        }
        if(!overridePrompted) {
            _prompted = true;
        }

        return getEnablePrompt(context);
    }

    public final String getPromoMessage(Context context) {
        return getPromoText(context);
    }

    protected abstract String getEnablePrompt(Context context);

    protected abstract String getPromoText(Context context);

    public abstract PushNoteType[] getTypes();

    public abstract boolean isMyMessage(String from, Bundle payload);

    public abstract void handleMessage(Context context, Bundle payload);

    public abstract Class handleTap(Context context, Bundle extras);

    /**
     * Refreshes this subscriber and each direct child, ignoring their individual results. The
     * return value is only isEnabled, which the base class takes from the consent flag.
     */
    public final boolean updateRegistration() {
        updateRegistrationInternal();

        for (FcmSubscriber sub : _subSubs) {
            sub.updateRegistrationInternal();
        }

        return isEnabled();
    }

    /**
     * First tries a fresh Firebase token, then the cached one for this sender id. If neither
     * exists, or the server refuses, the cache is cleared for this subscriber and its children and
     * false is returned. An exception during these steps is logged and the method returns true.
     */
    protected boolean updateRegistrationInternal() {
        try {
            String registrationId = requestRegistrationId();
            if (Utils.isNullEmptyOrWhiteSpace(registrationId)) {
                log_e(TAG, "Unable to get RegistrationId for " + _happyName + ". Attempting to use last known Id...", false);
                registrationId = getRegIdFromPrefs(_senderId);
                if (Utils.isNullEmptyOrWhiteSpace(registrationId)) {
                    log_e(TAG, "Unable to acquire FCM registration id for " + _happyName + "; FCM Disabled!", false);
                    disable();
                    return false;
                } else {
                    log_i(TAG, "Using last known registration id for " + _happyName + ": " + registrationId, false);
                }
            } else {
                log_i(TAG, "Registration id updated for " + _happyName + ": " + registrationId, false);
            }

            log_i(TAG, "Sending registration id to " + _happyName + " Server", false);
            boolean canKeep = updateServerRegistration(registrationId);

            if (!canKeep) {
                log_e(TAG, _happyName + " Server refused registrationId. FCM Disabled!", false);
                disable();
                return false;
            }

            // Only a token the server accepted is cached and kept in memory.
            saveRegIdToPrefs(true, registrationId);

            _registrationId = registrationId;

            log_i(TAG, "FCM enabled!", false);
        } catch (Exception ee) {
            log_e(TAG, ee.getMessage(), false);
        }

        return true;
    }

    protected abstract boolean updateServerRegistration(String registrationId);

    /**
     * Logs every time consent is missing. The result depends only on the user's consent, not on
     * having a token.
     */
    public boolean isEnabled() {
        if (!Fcm.userOkayed()) {
            log_i(TAG, _happyName + " not enabled.", false);
        }

        return Fcm.userOkayed();
    }

    /**
     * Use isEnabled() to determine if this runs with success or not.
     * @return whether this subscriber is enabled afterwards
     */
    public boolean enable() {
        // Runs a full registration, including the Firebase token request and the server call.
        return updateRegistration();
    }


    /**
     * getToken with the sender id and the "FCM" scope is a blocking call. Any exception or blank
     * token yields null, so the caller falls back to the cached id.
     */
    protected String requestRegistrationId() {
        String id = null;
        try {
            id = FirebaseInstanceId.getInstance().getToken(_senderId, "FCM");
        } catch (Exception e) {
            log_e(TAG, "Unable to register app for " + _happyName + ": " + e.getMessage(), false);
            id = null;
        }
        return Utils.isNullEmptyOrWhiteSpace(id) ? null : id;
    }

    protected static String getRegIdFromPrefs(String senderId) {
        // A missing entry comes back as an empty string, which updateRegistrationInternal treats
        // as no token.
        return MyNewsApp.getSharedPreferences(FCM_PREFS_NAME).getString(senderId, "").trim();
    }

    protected void saveRegIdToPrefs(boolean keep, String id) {

        SharedPreferences sp = MyNewsApp.getSharedPreferences(FCM_PREFS_NAME);
        SharedPreferences.Editor ed = sp.edit();
        // Stored with the sender id as the key, in the same file getRegIdFromPrefs reads. disable
        // writes an empty value here.
        ed.putString(_senderId, id);
        ed.commit();

    }

    /**
     * Shows the payload's body as a notification of the type its "type" names (the first of getTypes() if none),
     * unless the user turned that type off. A tap opens Splash, which hands the payload to handleTap.
     */
    protected void showNotification(Context context, Bundle payload) {
        // Used when no type matches. The loop keeps the last case-insensitive name match, so a
        // payload type "geo_perks" selects GEO_PERKS if getTypes() includes it.
        PushNoteType type = getTypes()[0];
        for (PushNoteType t : getTypes()) {
            if (t.name().equalsIgnoreCase(payload.getString("type", ""))) {
                type = t;
            }
        }
        if (!PushNoteType.isEnabled(type)) {
            log_i(TAG, type + " notifications are turned off", false);
            return;
        }

        String body = payload.getString("body", "");
        if (Utils.isNullEmptyOrWhiteSpace(body)) {
            return;
        }

        // The notification id and request code come from the body's hash, so a second notification
        // with the same body replaces the first.
        int noteId = body.hashCode();

        Intent handle = new Intent(context, SplashActivity.class);
        handle.putExtras(payload);
        handle.putExtra(SplashActivity.EXTRA_GO_TO_CLASS, SplashActivity.EXTRA_FCM_SPECIAL);
        // Set after putExtras so it overrides any "from" in the payload. The tap handler then sees
        // this sender id.
        handle.putExtra("from", _senderId);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, noteId, handle, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        MyNewsActivity.createNotification(context, payload.getString("title"), body, noteId, pendingIntent, null, type);
    }

    /**
     * Registers the device's FCM token for this sender with the server the api calls.
     */
    protected boolean registerWithServer(Api api, String registrationId) {
        // Returns true only when the server answers with JSON whose Success field is true. A null
        // response counts as a refusal.
        api.addParam("device_id", Device.getDeviceId());
        api.addParam("token", registrationId);
        api.addParam("sender_id", _senderId);

        JsonObject json = api.downloadAsJsonObject();

        return json != null && json.optBoolean("Success", false);
    }

    /**
     * Clears the cached token for this subscriber and its direct children. The in-memory
     * _registrationId and the consent flag keep their values.
     */
    protected void disable() {
        saveRegIdToPrefs(false, "");

        for (FcmSubscriber sub : _subSubs) {
            sub.saveRegIdToPrefs(false, "");
        }
    }


}

package com.quavazo.mynews360.logic.fcm;

import static com.quavazo.mynews360.logic.Utils.log_i;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quavazo.mynews360.EEditionReaderActivity;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

/**
 * Daily delivery pushes from the MyNews e-edition server ("promotional" ones from this sender are
 * handled by FcmListenerService and AppStartHandler).
 */
public class SubscriberMyNews extends FcmSubscriber {
    private static final String TAG = ":FcmSubMyNews:";
    private static final String SENDER_ID = "306105582222";
    private static final String REGISTER_URL = "device/fcm/register/";

    private static final PushNoteType[] TYPES = {PushNoteType.DAILY_DELIVERY};

    public SubscriberMyNews() {
        super("MyNews", SENDER_ID);
    }

    @Override
    protected String getEnablePrompt(Context context) {
        return "Would you like to be notified when your daily edition is delivered?";
    }

    @Override
    protected String getPromoText(Context context) {
        return "Get notified as soon as your daily edition is delivered.";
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
        if (!PushNoteType.isEnabled(PushNoteType.DAILY_DELIVERY)) {
            log_i(TAG, "Daily delivery notifications are turned off", false);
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

        MyNewsActivity.createNotification(context, payload.getString("title"), body, noteId, pendingIntent, null, PushNoteType.DAILY_DELIVERY);
    }

    // Opens the delivered edition if the user subscribes to it; otherwise the start screen
    @Override
    public Class handleTap(Context context, Bundle extras) {
        String publicationId = extras.getString("publication_id", "");
        if (!User.hasSubscription(publicationId)) {
            return null;
        }

        Publication publication = MyNewsApp.getPublisher(true).getPublicationById(publicationId);
        if (publication == null) {
            return null;
        }

        publication.downloadLatestRundate();
        publication.setActiveRundate(publication.getLatestRundate());

        extras.putString("com.quavazo.mynews360.PublicationId", publicationId);
        extras.putString("com.quavazo.mynews360.Rundate", publication.getLatestRundate());
        return EEditionReaderActivity.class;
    }

    @Override
    protected boolean updateServerRegistration(String registrationId) {
        Api api = new ApiMyNews(REGISTER_URL, 1, true, DownloadOptions.saveResponse(false));
        api.addParam("device_id", Device.getDeviceId());
        api.addParam("token", registrationId);
        api.addParam("sender_id", _senderId);

        JsonObject json = api.downloadAsJsonObject();

        return json != null && json.optBoolean("Success", false);
    }
}

/*
 * Routes daily delivery pushes from one FCM sender. Messages are claimed by their sender alone and
 * shown as notifications. A tap opens the e-edition reader on the newest rundate of the named
 * publication. updateServerRegistration sends the registration id to the server through ApiMyNews.
 */
package com.quavazo.mynews360.logic.fcm;

import android.content.Context;
import android.os.Bundle;

import com.quavazo.mynews360.EEditionReaderActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.User;

/**
 * Daily delivery pushes from the MyNews e-edition server ("promotional" ones from this sender are
 * handled by FcmListenerService and AppStartHandler).
 */
public class SubscriberMyNews extends FcmSubscriber {
    private static final String SENDER_ID = "306105582222";
    private static final String REGISTER_URL = "device/fcm/register/";

    /**
     * Only the daily delivery type is covered; getTypes returns this same array.
     */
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
        // The payload is not inspected, so any message from this sender is claimed.
        return _senderId.equals(from);
    }

    @Override
    public void handleMessage(Context context, Bundle payload) {
        showNotification(context, payload);
    }

    // Opens the delivered edition if the user subscribes to it; otherwise the start screen
    @Override
    public Class handleTap(Context context, Bundle extras) {
        // A missing publication_id becomes an empty string, which is still checked against the
        // user's subscriptions.
        String publicationId = extras.getString("publication_id", "");
        if (!User.hasSubscription(publicationId)) {
            // Null is returned, with nothing downloaded, when the user lacks a subscription or the
            // publisher does not know the publication.
            return null;
        }

        Publication publication = MyNewsApp.getPublisher(true).getPublicationById(publicationId);
        if (publication == null) {
            return null;
        }

        // The download runs first, so both the active rundate and the Rundate extra read the
        // latest rundate after it.
        publication.downloadLatestRundate();
        publication.setActiveRundate(publication.getLatestRundate());

        // The reader receives the publication and the rundate that was just made active.
        extras.putString("com.quavazo.mynews360.PublicationId", publicationId);
        extras.putString("com.quavazo.mynews360.Rundate", publication.getLatestRundate());
        return EEditionReaderActivity.class;
    }

    @Override
    protected boolean updateServerRegistration(String registrationId) {
        return registerWithServer(new ApiMyNews(REGISTER_URL, 1, true, DownloadOptions.saveResponse(false)), registrationId);
    }
}

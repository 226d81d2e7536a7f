/*
 * Static hub for push registration. It builds the subscriber list once, keeps the user's consent
 * flag in shared preferences, and drives registration, enabling and prompting across that list.
 * Subscribers stays empty until initialize runs, so initialize has to come first. The
 * listener-service overload skips the network registration step. promptToEnable goes through
 * disabled subscribers on a background thread. For each one it shows a yes/no dialog on the UI
 * thread and blocks on a semaphore until the dialog or the enable task releases it.
 */
package com.quavazo.mynews360.logic.fcm;

import static com.quavazo.mynews360.logic.Utils.log_e;
import static com.quavazo.mynews360.logic.Utils.log_i;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.PopUps.LoadingPopUpDialog;
import com.quavazo.mynews360.logic.PopUps.YesNoPopUpDialog;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class Fcm {
    /**
     * Private, so instances are only created inside this class, as in the SplashActivity hand-off
     * during initialize.
     */
    private Fcm() {

    }

    private static final String PREFS_NAME = "MyNews_FCM_PERMS";
    private static final String PREFS_OKAYED = "MyNews_FCM_OKAYED";
    private static final String TAG = ":FCM:";

    /**
     * Top-level subscribers in the order initialize adds them. Sub-subscribers are not in this
     * list and are only reached through getAllSubs.
     */
    public static ArrayList<FcmSubscriber> Subscribers = new ArrayList<>();

    /**
     * Guards initialize so the subscriber list is built only once per process.
     */
    private static boolean _initialized = false;

    /**
     * Used by the message listener. It needs a service instance with its flag set, and it skips
     * network registration so that handling a message does not start a registration round.
     */
    public static void initialize(FcmListenerService secretCode) {
        if (secretCode == null || !secretCode.isTheRealMccoy()) {
            throw new RuntimeException("No!");
        }
        initialize(true);
    }

    public static void initialize() {
        initialize(false);
    }

    private static void initialize(boolean noNetwork) {
        if (_initialized) {
            return;
        }
        // Set before any other step, so every later call, including one made during the steps
        // below, returns at the check above.
        _initialized = true;
        log_i(TAG, "FCM Initializing", false);
        SplashActivity.initializeFromFcm(new Fcm());

        // The order added here decides which subscriber AppStartHandler and the listener pick
        // first when more than one claims a message.
        if (AppMts.isEnabled()) {
            Subscribers.add(new SubscriberMts());
        }
        if (App360.isEnabled()) {
            Subscribers.add(new SubscriberMyNews());
            Subscribers.add(new Subscriber360());
        }

        // Only the plain initialize() path registers here. The listener path leaves registration
        // to the token-refresh job.
        if (!noNetwork) {
            updateRegistration();
        }
    }

    /**
     * Without a flagged service, the live Subscribers list itself is returned. With one, a new
     * list is built in which each subscriber is followed by its sub-subscribers, for example [A,
     * A1, A2, B].
     */
    public static ArrayList<FcmSubscriber> getAllSubs(final FcmListenerService secretCode) {
        if (secretCode == null || !secretCode.isTheRealMccoy()) {
            return Subscribers;
        }

        ArrayList<FcmSubscriber> allSubs = new ArrayList<>();
        for (FcmSubscriber subscriber : Subscribers) {
            allSubs.add(subscriber);
            allSubs.addAll(subscriber.getAllSubs(secretCode));
        }
        return allSubs;
    }

    /**
     * Returns false when consent is missing, or when any enabled subscriber reports it is not
     * enabled after its update. Every enabled subscriber is still updated after an earlier one
     * fails.
     */
    public static boolean updateRegistration() {
        if (!userOkayed()) {
            log_e(TAG, "Unable to update registration; Permission denied by user. FCM Disabled!", false);
            return false;
        }
        log_i(TAG, "Updating FCM Registration", false);
        boolean canKeep = true;
        for (FcmSubscriber subscriber : Subscribers) {
            if (!subscriber.isEnabled()) continue;
            if (!subscriber.updateRegistration() && canKeep) {
                canKeep = false;
            }
        }

        return canKeep;
    }

    public static ArrayList<FcmSubscriber> getEnabled() {
        ArrayList<FcmSubscriber> list = new ArrayList<>();
        for (FcmSubscriber subscriber : Subscribers) {
            if (subscriber.isEnabled()) {
                list.add(subscriber);
            }
        }
        return list;
    }

    /**
     * Complement of getEnabled. Both build a fresh list on each call and call isEnabled, which
     * logs each time consent is missing.
     */
    public static ArrayList<FcmSubscriber> getDisabled() {
        ArrayList<FcmSubscriber> list = new ArrayList<>();
        for (FcmSubscriber subscriber : Subscribers) {
            if (!subscriber.isEnabled()) {
                list.add(subscriber);
            }
        }
        return list;
    }

    public static void promptToEnable(final Activity context, final OnComplete onComplete) {
        promptToEnable(context, onComplete, false);

    }

    /**
     * With overridePrompted, every subscriber returns its prompt again even if it was already
     * shown, and that showing does not mark it as prompted.
     */
    public static void promptToEnable(final Activity context, final OnComplete onComplete, final boolean overridePrompted) {
        new AsyncTask<Void, Void, Void>() {
            // Starts with zero permits, so acquire blocks the background loop until No, the enable
            // task, or the Play Services check releases it.
            private Semaphore _syncro = new Semaphore(0);
            // Set only when Play Services are unavailable. It stops the loop and keeps
            // onPostExecute from also reporting success, because done(false) was already sent.
            private Boolean _done = false;

            @Override
            protected Void doInBackground(Void... params) {
                // Handles subscribers one at a time. The acquire below stops the next dialog from
                // appearing until the current one is resolved.
                for (final FcmSubscriber subscriber : Fcm.Subscribers) {
                    try {
                        // Once the user answers Yes, consent is stored, so later subscribers that
                        // use the base isEnabled are skipped from then on.
                        if (subscriber.isEnabled()) continue;
                        final String subEnablePrompt = subscriber.getEnablePromptMessage(context, overridePrompted);
                        // Subscribers with no prompt text, including those already prompted
                        // without override, are skipped without a dialog.
                        if (Utils.isNullEmptyOrWhiteSpace(subEnablePrompt)) continue;
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                YesNoPopUpDialog dlg = YesNoPopUpDialog.create(context);
                                dlg.build(subEnablePrompt);
                                dlg.setCallback(new YesNoPopUpDialog.YesNoPopUpDialogCallback() {
                                    @Override
                                    public void onNoClick() {
                                        _syncro.release();
                                    }

                                    @Override
                                    public void onYesClick() {
                                        // Consent is recorded before the Play Services check, so
                                        // it stays set even if enabling cannot go ahead.
                                        okay(true);
                                        context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Play Services are missing: report failure, mark
                                                // the loop to stop, and release it so the background
                                                // thread can finish.
                                                if (!Device.isPlayServicesAvailable(context, true)) {
                                                    if (onComplete != null) {
                                                        onComplete.done(false);
                                                    }
                                                    _done = true;
                                                    _syncro.release();
                                                    return;
                                                }

                                                // Passes the semaphore so the enable task releases
                                                // it on success, or when the user declines a retry.
                                                enable(context, subscriber, _syncro);
                                            }
                                        });
                                    }

                                    @Override
                                    public boolean onComplete(YesNoPopUpDialog.ClickedItem clickedItem) {
                                        return clickedItem == YesNoPopUpDialog.ClickedItem.OFF_BUTTON;
                                    }

                                    @Override
                                    public void onOffClick() {
                                    }
                                });
                                dlg.show();
                            }
                        });
                        if (_done) {
                            break;
                        }
                        // Waits here for this subscriber's dialog. If the wait throws, the catch
                        // below moves on to the next subscriber.
                        _syncro.acquire();

                    } catch (Exception ee) {
                        // next
                    }
                }

                return null;
            }

            @Override
            public void onPostExecute(Void nothing) {
                // After a Play Services failure, done(false) has already been called, so
                // done(true) is not sent as well.
                if (_done) {
                    return;
                }
                if (onComplete != null) {
                    onComplete.done(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns false only when Play Services are unavailable. Failures of individual subscribers
     * are ignored and the result is still true. Each enable, including its token and server calls,
     * runs on the calling thread.
     */
    public static boolean enableAll(final Activity context) {
        if (!Device.isPlayServicesAvailable(context, true)) {
            return false;
        }

        for (FcmSubscriber sub : Subscribers) {
            try {
                sub.enable();
            } catch (Exception ee) {
                // no-op
            }
        }

        return true;
    }

    /**
     * Public form with no semaphore to release. The retry dialog still appears if enabling fails.
     */
    public static void enable(final Activity context, final FcmSubscriber subscriber) {
        enable(context, subscriber, null);
    }

    /**
     * Shows a loading dialog, then enables on a background thread. Success means the subscriber
     * reports enabled afterwards. On failure the user may retry, which starts a fresh task with
     * the same semaphore, so a waiting prompt loop is released only by a success or a No.
     */
    private static void enable(final Activity context, final FcmSubscriber subscriber, final Semaphore syncro) {
        new AsyncTask<Void, Void, Boolean>() {
            LoadingPopUpDialog _dialog;

            @Override
            protected void onPreExecute() {
                _dialog = LoadingPopUpDialog.create(context);
                _dialog.build("Enabling Notifications...");
                _dialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    subscriber.enable();
                } catch (Exception e) {
                    log_e(TAG, e.getMessage(), false);
                    return false;
                }

                // A throwing enable returns false above. Otherwise the result is the subscriber's
                // own isEnabled after the attempt.
                return subscriber.isEnabled();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (_dialog != null) {
                    _dialog.hide();
                }
                if (success) {
                    if (syncro != null) {
                        syncro.release();
                    }
                } else {
                    YesNoPopUpDialog dlg = YesNoPopUpDialog.create(context);
                    dlg.build("An unknown error prevented us from enabling notifications.\n\n Should we try again?");
                    dlg.setCallback(new YesNoPopUpDialog.YesNoPopUpDialogCallback() {
                        @Override
                        public void onNoClick() {
                            if (syncro != null) {
                                syncro.release();
                            }
                        }

                        @Override
                        public void onYesClick() {
                            enable(context, subscriber, syncro);
                        }

                        @Override
                        public boolean onComplete(YesNoPopUpDialog.ClickedItem clickedItem) {
                            return clickedItem == YesNoPopUpDialog.ClickedItem.OFF_BUTTON;
                        }

                        @Override
                        public void onOffClick() {

                        }
                    });
                    dlg.show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Multi-line diagnostic text listing each subscriber's name, enabled state and current
     * registration id. The id is null until a registration succeeds in this process.
     */
    public static String getFcmInfo() {
        String info = "\nFcm Push Notification Info-";
        for (FcmSubscriber sub : Subscribers) {
            info += "\n\t" + sub.getHappyName() + "-";
            info += "\n\t\tEnabled: " + sub.isEnabled();
            info += "\n\t\tRegId: " + sub.getRegistrationId();
            info += "\n";
        }
        return info;
    }

    /**
     * The consent flag defaults to false until okay(true) is stored. The base
     * FcmSubscriber.isEnabled reads it.
     */
    public static boolean userOkayed() {
        return MyNewsApp.getSharedPreferences(PREFS_NAME).getBoolean(PREFS_OKAYED, false);
    }

    public static void okay(boolean okay) {
        // commit writes synchronously, so the new value is on disk before the caller continues.
        MyNewsApp.getSharedPreferences(PREFS_NAME).edit().putBoolean(PREFS_OKAYED, okay).commit();
    }

    protected static boolean subscribeToTopics(Context activity, String registrationId) {
        boolean allGood = true;

        return allGood;
    }

    /**
     * Callback for promptToEnable. Both of its calls, done(false) after a Play Services failure
     * and done(true) at the end, are made on the UI thread.
     */
    public interface OnComplete {
        /**
         * @param enabledSomething false when Play Services are unavailable, otherwise true.
         */
        void done(boolean enabledSomething);
    }

    public static class Topics {
        /**
         * Computed once, when the class loads, from the publisher code plus "_daily".
         */
        public static final String DailyDelivery = App360.getPublisherCode() + "_daily";
    }

}

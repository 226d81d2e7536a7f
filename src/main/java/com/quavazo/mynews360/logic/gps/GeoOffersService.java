/*
 * Runs as a queued background job that, on each alarm, refreshes offers and cancels invalid offer
 * notifications. When location use is allowed, it also posts a notification for each active geo
 * offer that has a venue within its radius. onHandleWork calls mainTask, whose checks each propose
 * a next-run delay through updateAlarmInterval into the shared _alarmInterval field. onHandleWork
 * then passes that value to setAlarm, so each run schedules the next one even when mainTask throws
 * an Exception. checkActive uses LocationMonitor for one fix and stops it before measuring
 * distances.
 */
package com.quavazo.mynews360.logic.gps;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;

import com.quavazo.mynews360.InfoActivity;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.OfferDetailsActivity;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.LocServices;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.fcm.AlarmBroadcastReceiver;
import com.quavazo.mynews360.logic.offers.Offer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeoOffersService extends JobIntentService {
    private static final String TAG = ":GeoOffersServ:";

    /**
     * Five minutes: the retry delay when no fix is found, and the most checkInactive may lengthen
     * the interval in one step. Times 24, it gives the two-hour delay used when location is not
     * allowed.
     */
    private static final long GPS_BEAT = 5 * 60 * 1000L;
    /**
     * Three minutes, the floor that every proposed interval is clamped to.
     */
    private static final long MINIMUM_INTERVAL = 3 * 60 * 1000L;
    /**
     * Fixed job ID passed to enqueueWork; it must stay the same for every enqueue of this class.
     */
    private static final int JOB_ID = 120327;

    /**
     * Next-run delay in milliseconds. updateAlarmInterval otherwise keeps the smaller value, so
     * only checkInactive or the two-hour branch in onHandleWork can raise it.
     */
    private long _alarmInterval = MINIMUM_INTERVAL;
    /**
     * Set in onHandleWork when location use is not allowed; it makes mainTask stop after
     * checkTriggered.
     */
    private boolean _disableActive = false;
    private boolean _theRealMccoy;    //Set to false when called from the background to satisfy init obligations


    public GeoOffersService() {
    }

    /**
     * Builds the instance handed to SplashActivity.initializeFromOffers; it reports true from
     * isTheRealMccoy, while the public constructor leaves the flag false.
     */
    private GeoOffersService(boolean theRealMccoy) {
        _theRealMccoy = true;
    }

    public boolean isTheRealMccoy() {
        return _theRealMccoy;
    }

    /**
     * Queues the intent for onHandleWork on the job service's worker thread.
     */
    public static void enqueue(Context context, Intent intent) {
        enqueueWork(context, GeoOffersService.class, JOB_ID, intent);
    }

    /**
     * Returns null when there is no advertiser or its logo is still new, so the notification is
     * posted without an icon.
     */
    private static Bitmap createNoteIcon(Offer o) {
        if (o.getAdvertiser() == null) return null;
        if (Utils.isNEW(o.getAdvertiser().getLogo())) return null; //not ready
        Bitmap noteIcon = Image.downloadRawBitmap(o.getAdvertiser().getLogo(), DownloadOptions.checkDisc());
        return noteIcon;
    }

    private void triggerOffer(Offer offer) {
        if (offer == null) {
            log("Unable to trigger null offer", false, null);
            return;
        }

        log("Triggering offer: " + offer.toString(), true, null);

        // A tap opens SplashActivity, whose extras name the screen to go to and the offer ID to
        // show.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("com.quavazo.mynews360.GoToClass", OfferDetailsActivity.class.getName());
        intent.putExtra("com.quavazo.mynews360.OfferId", offer.getId());
        // Tap event with user, device and offer dimensions; it is carried in the intent rather
        // than tracked here.
        GTracker note_tap_gt = GTracker.for360Event(Tracking.Name360.GEO_EVENT, "tap", offer.getName());
        note_tap_gt.addDim(User.getUserId() + "");
        note_tap_gt.addDim(Device.getDeviceId() + "");
        note_tap_gt.addDim(offer.getId() + "");
        intent.putExtra("com.quavazo.mynews360.NotificationTap", note_tap_gt);

        // offer.hashCode() serves as both request code and notification ID, so each offer gets its
        // own PendingIntent. FLAG_UPDATE_CURRENT then only refreshes the extras of that offer's
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, offer.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap noteIcon = createNoteIcon(offer);
        MyNewsActivity.createNotification(this, offer.getName(), offer.getInfluxPushMessage(), offer.hashCode(), pendingIntent, noteIcon, PushNoteType.GEO_PERKS);

        // Unlike the tap event, the trigger event is tracked at once.
        GTracker trigger_gt = GTracker.for360Event(Tracking.Name360.GEO_EVENT, "trigger", offer.getName());
        trigger_gt.addDim(User.getUserId() + "");
        trigger_gt.addDim(Device.getDeviceId() + "");
        trigger_gt.addDim(offer.getId() + "");
        Tracking.track(trigger_gt);

        Offer.triggerGeoOffer(offer);

        log("Offer Triggered: " + offer.toString(), true, null);
    }

    private void checkActive() {
        log("Checking Active Offers", false, null);
        ArrayList<Offer> geoOffers = Offer.getActiveGeoOffers();
        if (geoOffers.size() == 0) {
            log("No Active Offers found... Done", false, null);
            return;
        }

        if (!LocServices.isTurnedOn(this)) {
            log("Unable to acquire your location (location services disabled)... Done", false, null);
            return;
        }

        //If we get here there are 1 or more active offers
        log(geoOffers.size() + " Active Offers found... Acquiring your current location", false, null);
        // Requests updates at most every 1000 ms with no minimum distance. Start clears any
        // earlier fix, so the loop below waits for a new one.
        LocationMonitor.Start(this, 1000, 0);
        int count = 0;
        Location loc = null;
        // Polls every 500 ms until a fix arrives or permission is refused. With count running from
        // 0 to 360, it gives up after 361 polls, about three minutes.
        do {
            loc = LocationMonitor.getLastKnownLocation();
            if (loc != null || LocationMonitor.permissionDenied()) break;
            try {
                Thread.sleep(500);
            } catch (InterruptedException x) {
                log("Died of boredom", false, x);
            }
        } while (++count <= 360);

        // Reached on every path out of the poll, so the monitor's listener and looper thread are
        // released before distances are measured.
        LocationMonitor.Stop();

        if (LocationMonitor.permissionDenied()) {
            log("Unable to acquire your location (permission denied)... Done", false, null);
            return;
        }

        if (loc == null) {
            //Unable to get current location. We have active offers, manually reset the timer and try again.
            log("Unable to acquire your current location", false, null);
            // Asks for a retry in five minutes; the min rule keeps a shorter interval if one is
            // already set.
            updateAlarmInterval(GPS_BEAT);
            log("Done checking Active Offers", false, null);
            return;
        }

        //loc is valid
        float nearest = 0;
        Offer nearestOffer = null;
        int count2 = 0;
        for (Offer offer : geoOffers) {
            log("Checking Active Offer: " + offer.toString(), true, null);
            // Each venue is checked on its own, so an offer is triggered once for each venue
            // inside its radius.
            for (com.quavazo.mynews360.logic.offers.Location vLoc : offer.getGeoVenues()) {
                float[] results = new float[1];
                Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), vLoc.getLatitude(), vLoc.getLongitude(), results);
                log("You are " + results[0] + " meters from venue: " + vLoc.toString(), true, null);
                if (results[0] <= offer.getGeoRadiusMeters()) {
                    triggerOffer(offer);
                } else if (nearest == 0 || results[0] < nearest) {
                    nearest = results[0];
                    nearestOffer = offer;
                    // Counts how often a closer venue replaced the previous nearest one.
                    count2++;
                }
            }
        }

        if (nearestOffer == null || !(nearest > 0)) {
            log("No Active Offers remain", false, null);
        } else {
            //assumed travel speed, used to estimate when the nearest venue could be reached
            float speedMetersPerMinute = 1835f;
            // Whole minutes to reach the venue, truncated. 9175 m gives 5 min, a request of 300000
            // ms; 2000 m gives 1 min, which is clamped up to the three-minute floor.
            long eta = (long) (nearest / speedMetersPerMinute);
            updateAlarmInterval(eta * 60000L);

            log("You are " + nearest + " meters from the closest active offer (ETA=" + eta + "): " + nearestOffer.toString(), true, null);
            log(count2 + " Active Offers remain", false, null);
        }

        log("Done checking Active Offers", false, null);
    }

    private void checkInactive() {
        log("Checking Inactive Offers", false, null);
        ArrayList<Offer> geoOffers = Offer.getInactiveGeoOffers();
        if (geoOffers.size() == 0) {
            log("No Inactive Offers found... Done", false, null);
            return;
        }

        log(geoOffers.size() + " Inactive Offers found", false, null);
        long now = System.currentTimeMillis();
        // Smallest time until an inactive offer starts today, with 0 meaning not set. A start
        // already past gives a negative delta, which updateAlarmInterval raises to the floor.
        long nearest = 0;
        long offerDelta = 0;
        Offer nearestOffer = null;

        for (Offer offer : geoOffers) {
            log("Checking inactive Offer: " + offer.toString(), true, null);
            offerDelta = offer.getTodaysStartDate().getTimeInMillis() - now;
            if (nearest == 0 || offerDelta < nearest) {
                nearest = offerDelta;
                nearestOffer = offer;
            }
        }

        if (nearestOffer == null) {
            log("Error! Not possible!", false, null);
        } else {
            log("First Inactive Offer will go active in " + (nearest / 60000) + " minutes. Offer: " + nearestOffer.toString(), true, null);
            // allowLongerIntervals lets this wait grow. From 3 min, an offer starting in 6 min
            // sets 6 min (6 - 3 ≤ 5), while one starting in 20 min leaves it at 3 min.
            updateAlarmInterval(nearest, true);
        }

        log("Done checking inactive Offers", false, null);
    }

    private void checkTriggered() {
        log("Checking Triggered Offers", false, null);
        // Passed to getTriggeredOffers and read afterwards as the notification IDs to cancel.
        Set<Integer> invalidNotes = new HashSet<>();
        List<Offer> triggered = Offer.getTriggeredOffers(invalidNotes, true);
        Offer nearestOffer = null;
        long nearest = 0;

        for (Offer offer : triggered) {
            log("Checking Triggered Offer: " + offer, true, null);
            long end = offer.getEndDate().getTimeInMillis();
            // Keeps the earliest end time; 0 marks none found, so with no triggered offers no
            // interval is proposed.
            if (nearest == 0 || end < nearest) {
                nearest = end;
                nearestOffer = offer;
            }
        }

        if (nearest > 0) {
            log("The next Triggered Offer to expire is: " + nearestOffer, true, null);
            // Wakes no later than that offer's end; an end already past is raised to the floor.
            updateAlarmInterval(nearest - System.currentTimeMillis());
        }

        if (invalidNotes.size() == 0) {
            log("No invalid notifications found... Done", false, null);
            return;
        }

        log("Attempting to cancel " + invalidNotes.size() + " notifications", false, null);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        for (Integer id : invalidNotes) {
            manager.cancel(id);
        }

        log("Done Checking Triggered Offers", false, null);
    }

    private void mainTask() {
        // Initialization runs before the download. checkTriggered runs even when location is
        // disabled, so invalid notifications are still cancelled.
        SplashActivity.initializeFromOffers(new GeoOffersService(true));
        Offer.downloadOffers();

        checkTriggered();

        if (_disableActive) return;

        checkActive();
        // Running checkInactive last keeps any longer interval it sets, which a later min-based
        // call would cut back.
        checkInactive();
    }

    private void updateAlarmInterval(long newIntervalMilli) {
        updateAlarmInterval(newIntervalMilli, false);
    }

    /**
     * Clamps to three minutes, then keeps the smaller of the old and new values. With
     * allowLongerIntervals, a new value up to five minutes above the current one replaces it
     * instead.
     */
    private void updateAlarmInterval(long newIntervalMilli, boolean allowLongerIntervals) {
        if (newIntervalMilli < MINIMUM_INTERVAL) newIntervalMilli = MINIMUM_INTERVAL;
        if (allowLongerIntervals && (newIntervalMilli - _alarmInterval) <= GPS_BEAT)
            _alarmInterval = newIntervalMilli;
        else
            _alarmInterval = Math.min(newIntervalMilli, _alarmInterval);
    }

    /**
     * The fixed request code 8964 with FLAG_UPDATE_CURRENT makes each call replace the earlier
     * pending alarm. setExact with RTC_WAKEUP fires it once at the wall-clock time and wakes the
     * device.
     */
    private static void setAlarm(Context context, long milliseconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = new Intent(context, AlarmBroadcastReceiver.class);
        // Names this class for AlarmBroadcastReceiver, which receives the broadcast.
        alarm.putExtra("goToClass", GeoOffersService.class.getName());
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 8964, alarm, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long nextRun = System.currentTimeMillis() + milliseconds;
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextRun, alarmIntent);
        log("Alarm Set for " + SimpleDateFormat.getDateTimeInstance().format(new Date(nextRun)), false, null);
    }

    public static void start(Context context) {
        // First run ten seconds after start; later runs are chained by onHandleWork.
        setAlarm(context, 10 * 1000L);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // Without user consent or fine location permission, checkActive and checkInactive are
            // skipped and the wait is two hours, though checkTriggered can still shorten it.
            if (!LocServices.userOkayed() || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                _disableActive = true;
                _alarmInterval = GPS_BEAT * 24;         //2 hr between checks, let the alarm manager save your battery
            }

            mainTask();
        } catch (Exception e) {
            log("Exception in mainTask: " + e.getMessage(), false, e);
        }

        // Sits outside the try, so the next run is scheduled even after an Exception.
        setAlarm(this, _alarmInterval);
    }

    /**
     * Verbose messages reach logcat only when MyNewsApp.DEBUG is set, and errors carry a stack
     * trace. Every message is also written to disk.
     */
    private static synchronized void log(String out, boolean verbose, Exception x) {
        if (MyNewsApp.DEBUG || !verbose) {
            if (x == null)
                Log.d(TAG, out);
            else
                Log.e(TAG, out, x);
        }
        InfoActivity.logToDisk(TAG, out);
    }
}

/*
 * Runs Bluetooth LE beacon monitoring through the AltBeacon library and turns region enter and
 * exit events into notifications or listener calls; all state is static and shared.
 * startBeaconScanning saves the scanning flag, configures and binds the BeaconManager, then
 * downloads the beacon list on a pool thread and waits for onBeaconServiceConnect to mark the
 * consumer ready before registering one region per beacon. Events arriving before the list is
 * loaded are queued and replayed by setBeacons. An exit starts a five-minute cool-down whose
 * expiry posts the departure notification, and re-entering before then cancels it.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.api.Beacon;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class Beacons
{
    private static final String TAG = ":Beacons:";

    /**
     * Checked first by hasBeaconSupport and set true only by enableBeaconSupport, so scanning
     * cannot start until that method has been called.
     */
    private static boolean _beaconSupportEnabled = false;
    private static BeaconManager _beaconManager;
    private static BackgroundPowerSaver _beaconPower;
    private static RegionBootstrap _beaconBootstrap;
    /**
     * Listeners keyed by the ids that addOnBeaconStateChangedListener hands out from
     * _beaconCallbacksCounter; disableBeaconScanning clears the map.
     */
    private static HashMap<Integer, iOnBeaconStateChanged> _beaconCallbacks = new HashMap<>();
    private static int _beaconCallbacksCounter;
    private static Timer _notificationTimer;
    /**
     * 5 * 60 * 1000 = 300000 ms, so the departure notification comes five minutes after the first
     * exit, unless the beacon is re-entered first.
     */
    private static long _beaconCoolDownTimer = 5 * 60 * 1000;
    /**
     * Created on first use; holds enter and exit events, in arrival order, that arrived while
     * _beacons was still null.
     */
    private static Queue<RegionEvent> _savedRegionEvents;
    private static List<Beacon> _beacons;
    /**
     * Set by onBeaconServiceConnect once the monitor notifier is installed; the background task in
     * startBeaconScanning polls it before adding regions.
     */
    private static boolean _beaconConsumerReady;
    private static boolean _beaconScanning;
    /**
     * Becomes true when a known beacon region is entered and false only when the exit cool-down
     * runs out.
     */
    private static boolean _inBeaconRange;

    /**
     * Defaults to false, including when reading the preferences throws.
     */
    public static boolean isBeaconScanningEnabled()
    {
        boolean value = false;
        try
        {
            SharedPreferences prefs = MyNewsApp.getSharedPreferences("beacon_prefs");
            value = prefs.getBoolean("scanningEnabled", false);
        }
        catch (Exception e)
        {
        }
        return value;
    }

    /**
     * Saves the disabled flag and clears the bootstrap flag first, then stops each monitored
     * region in its own try so one failure does not skip the rest, then unbinds. Queued events and
     * all listeners are dropped, so ids handed out earlier no longer map to anything.
     */
    public static void disableBeaconScanning(MyNewsApp context)
    {
        SharedPreferences prefs = MyNewsApp.getSharedPreferences("beacon_prefs");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("scanningEnabled", false);
        editor.commit();

        disableBeaconBootstrap();

        if (_beaconManager != null)
        {
            Collection<Region> regions = _beaconManager.getMonitoredRegions();
            if (regions != null)
            {
                for (Region region : regions)
                {
                    if (region == null)
                    {
                        continue;
                    }
                    try
                    {
                        _beaconManager.stopMonitoringBeaconsInRegion(region);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            _beaconManager.unbind(context);
        }

        // Resetting both flags lets a later startBeaconScanning run the full setup again and makes
        // its background task wait for a fresh service connection.
        _beaconScanning = false;
        _beaconConsumerReady = false;

        if (_beaconBootstrap != null)
        {
            _beaconBootstrap.disable();
        }
        if (_savedRegionEvents != null)
        {
            _savedRegionEvents.clear();
        }
        if (_beaconCallbacks != null)
        {
            _beaconCallbacks.clear();
        }
    }

    public static boolean beaconBootstrapEnabled()
    {
        boolean value = false;
        try
        {
            SharedPreferences prefs = MyNewsApp.getSharedPreferences("beacon_prefs");
            value = prefs.getBoolean("bootstrapEnabled", false);
        }
        catch (Exception e)
        {
        }
        return value;
    }

    /**
     * Below API 18 (JELLY_BEAN_MR2) the legacy default adapter is used; from API 18 on the adapter
     * comes from the BluetoothManager system service.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            return BluetoothAdapter.getDefaultAdapter();
        }
        else
        {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            return manager.getAdapter();
        }
    }

    /**
     * False when there is no adapter or when isEnabled throws.
     */
    public static boolean isBluetoothEnabled(Context context)
    {
        BluetoothAdapter bta = getBluetoothAdapter(context);
        if (bta == null)
        {
            return false;
        }
        try
        {
            return bta.isEnabled();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * If Bluetooth is already on, onComplete gets true right away and no UI is shown. Otherwise
     * the system enable dialog is launched with request code 8, and onComplete receives whether
     * the user accepted it (RESULT_OK).
     */
    public static void enableBluetooth(final MyNewsActivity context, final iOnComplete onComplete)
    {
        boolean enabled = isBluetoothEnabled(context);

        if (enabled)
        {
            if (onComplete != null)
            {
                onComplete.done(true);
            }
            return;
        }

        // The listener for code 8 is registered before startActivityForResult, so it is in place
        // before any result for that code can come back.
        context.addOnActivityResultListener(8, new iActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                if (onComplete != null)
                {
                    onComplete.done(resultCode == Activity.RESULT_OK);
                }
            }
        });
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        context.startActivityForResult(enableBtIntent, 8);
    }

    public static void enableBeaconBootstrap()
    {
        ableBeaconBootstrap(true);
    }

    public static void disableBeaconBootstrap()
    {
        ableBeaconBootstrap(false);
    }

    /**
     * Only writes the flag; startBeaconScanning reads it, so a change takes effect at the next
     * start.
     */
    public static void ableBeaconBootstrap(boolean enabled)
    {
        SharedPreferences prefs = MyNewsApp.getSharedPreferences("beacon_prefs");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bootstrapEnabled", enabled);
        editor.commit();
    }

    /**
     * Returns early when support is missing or scanning is already marked started. Otherwise the
     * preference is saved before the manager is set up, and the background task reads it again
     * after the download.
     */
    public static void startBeaconScanning(final Context context)
    {
        if (!hasBeaconSupport(context))
        {
            Utils.log_e(TAG, "LE bluetooth not support - do not call this method.", false);
            return;
        }
        if (_beaconScanning)
        {
            Utils.log_i(TAG, "Beacon scanner already started.", false);
            return;
        }

        Utils.log_i(TAG, "Starting beacon scanner.", false);

        SharedPreferences prefs = MyNewsApp.getSharedPreferences("beacon_prefs");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("scanningEnabled", true);
        editor.commit();

        try
        {
            _beaconManager = BeaconManager.getInstanceForApplication(MyNewsApp.getReference());
            // In the foreground the scanner scans for 15 s and then pauses for 30 s; in the
            // background it pauses 240 s (four minutes) between scans.
            _beaconManager.setForegroundBetweenScanPeriod(30000); // milliseconds
            _beaconManager.setForegroundScanPeriod(15000); // milliseconds
            _beaconManager.setBackgroundBetweenScanPeriod(240000); // milliseconds

            _beaconPower = new BackgroundPowerSaver(MyNewsApp.getReference());

            // A bootstrap region is built only when the persisted flag is set; its unique id is a
            // fresh random UUID string on each start.
            if (beaconBootstrapEnabled())
            {
                Utils.log_i(TAG, "Starting beacon bootstrap.", false);
                Identifier uuid = Identifier.parse("00000000-0000-0000-0000-000000000000");
                Region region = new Region(UUID.randomUUID().toString(), uuid, null, null);
                _beaconBootstrap = new RegionBootstrap(MyNewsApp.getReference(), region);
            }

            // onBeaconServiceConnect is what sets _beaconConsumerReady, which the background task
            // below waits on before adding regions.
            _beaconManager.bind(MyNewsApp.getReference());
        }
        catch (Exception e)
        {
            Utils.log_d(TAG, "Unable to start beacon scanner " + e.getMessage(), false);
        }
        // Reached whether or not the setup above threw, so later calls stop at the _beaconScanning
        // check.
        Utils.log_i(TAG, "Beacon scanner started.", false);
        _beaconScanning = true;


        // The download runs on a pool thread, and setBeacons replays queued region events on that
        // same thread.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                Utils.log_i(TAG, "Downloading Beacons.", false);

                setBeacons(MyNewsApp.getReference(), Beacon.Companion.downloadBeacons());

                Utils.log_i(TAG, "Waiting for beacon consumer.", false);

                // Polls every 100 ms and gives up once t passes 100, about 10 seconds, without
                // adding any regions.
                int t = 0;
                while (!_beaconConsumerReady)
                {
                    try
                    {
                        Thread.sleep(100);
                        t++;
                        if (t > 100)
                        {
                            Utils.log_e(TAG, "Got board waiting for beacon consumer. Aborting...", false);
                            return null;
                        }
                    }
                    catch (Exception e)
                    {
                        // ignore this exception
                    }
                }
                Utils.log_i(TAG, "Beacon consumer found.", false);

                // Checked again because scanning may have been disabled during the download or the
                // wait.
                if (isBeaconScanningEnabled())
                {
                    addBeaconsForScanning(context);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * All three checks must pass: the support switch is on, the API level is at least 18, and the
     * device reports the Bluetooth LE feature.
     */
    public static boolean hasBeaconSupport(Context context)
    {
        if (!_beaconSupportEnabled)
        {
            return false;
        }
        // check if we are on Android 4.3 and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // do not start bluetooth le scanning on Android 4.2.2 or lower
            return false;
        }

        // check if this is a phone with Bluetooth LE
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            // do not start bluetooth le scanning, this is not a Bluetooth LE device
            return false;
        }
        return true;
    }

    public static boolean inBeaconRange()
    {
        return _inBeaconRange;
    }

    /**
     * Returns silently with no beacon list. Every monitored region is stopped once, then each
     * beacon id becomes a region whose unique id is the beacon id itself; a beacon whose id fails
     * to parse is logged and skipped without affecting the others.
     */
    private static void addBeaconsForScanning(Context context)
    {
        if (_beacons == null)
        {
            return;
        }
        if (_beaconManager == null)
        {
            startBeaconScanning(context);
        }

        // clear previously monitored regions once, before adding every beacon
        try
        {
            for (Region r : _beaconManager.getMonitoredRegions())
            {
                _beaconManager.stopMonitoringBeaconsInRegion(r);
            }
        }
        catch (Exception e)
        {
            Utils.log_d(TAG, "Unable to clear monitored regions: " + e.getMessage(), false);
        }

        for (Beacon bi : _beacons)
        {
            try
            {
                Identifier id = Identifier.parse(bi.getId());

                Region region = new Region(bi.getId(), id, null, null);

                Utils.log_i(TAG, "Added beacon for scanning | RegionId:" + region.getUniqueId() + " BeaconId:" + region.getId1(), false);

                // Stopping the same region first means a region that is already monitored is
                // restarted rather than added twice.
                _beaconManager.stopMonitoringBeaconsInRegion(region);
                _beaconManager.startMonitoringBeaconsInRegion(region);
            }
            catch (Exception e)
            {
                Utils.log_d(TAG, "Unable to add beacon ID: " + e.getMessage(), false);
            }
        }
        Utils.log_d(TAG, "Beacons added for scanning", false);
    }

    /**
     * The notifier sends each callback to the static handlers with the app context. It is
     * installed before the ready flag is set, so regions added by the waiting background task
     * already have a notifier.
     */
    public static void onBeaconServiceConnect(final MyNewsApp context)
    {
        _beaconManager.setMonitorNotifier(new MonitorNotifier()
        {
            @Override
            public void didEnterRegion(Region region)
            {
                Beacons.didEnterRegion(context, region);
            }

            @Override
            public void didExitRegion(Region region)
            {
                Beacons.didExitRegion(context, region);
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region)
            {
                Beacons.didDetermineStateForRegion(context, i, region);
            }
        });
        _beaconConsumerReady = true;
        Utils.log_i(TAG, "Beacon Consumer Ready.", false);
    }

    /**
     * Queued if the beacon list is not loaded yet. If a cool-down timer is pending (an exit within
     * the last five minutes), it is cancelled and nothing else happens: no welcome notification,
     * and _inBeaconRange stays true. Otherwise the region's first identifier is matched against
     * the list ignoring case, and unknown regions are ignored.
     */
    public static void didEnterRegion(final MyNewsApp context, final Region region)
    {
        Utils.log_i(TAG, "Did Enter Region | RegionId:" + region.getUniqueId() + " BeaconId:" + region.getId1(), false);

        if (_beacons == null)
        {
            Utils.log_i(TAG, "No Beacons Specified", false);
            saveRegionEvent(region, true);
            return;
        }

        try
        {
            if (_notificationTimer != null)
            {
                Utils.log_d(TAG, "Cool down timer cancelled", false);
                _notificationTimer.cancel();
                _notificationTimer = null;
            }
            else
            {
                Beacon beacon = findBeacon(region.getId1().toString());
                if (beacon != null)
                {
                    // With no activity running the user gets a welcome notification; otherwise the
                    // listeners are told instead. The notification id is the hash code of the
                    // beacon id, the same one the exit notification uses.
                    if (MyNewsActivity.getActivityCount() == 0)
                    {
                        Intent intent = new Intent(context, SplashActivity.class);
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request
                        // code 0 for SplashActivity, and FLAG_IMMUTABLE stops the receiver from
                        // changing it.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        MyNewsActivity.createNotification(context, beacon.getName(), beacon.getWelcomeMsg(), beacon.getId().hashCode(), pendingIntent, null, PushNoteType.BEACON_ENTER);
                        Utils.log_d(TAG, "Created notification", false);
                    }
                    else
                    {
                        // Each listener is called in its own try, so one that throws does not stop
                        // the rest.
                        for (iOnBeaconStateChanged cb : _beaconCallbacks.values())
                        {
                            if (cb == null)
                            {
                                continue;
                            }
                            try
                            {
                                cb.onBeaconStateChanged(beacon, true);
                            }
                            catch (Exception e)
                            {
                                // do nothing
                            }
                        }
                        Utils.log_d(TAG, "Not creating notification, app already running.", false);
                    }
                    _inBeaconRange = true;
                }
            }
        }
        catch (Exception e)
        {
            Utils.log_e(TAG, "Error creating notification: " + e.getMessage(), false);
        }
    }

    /**
     * Queued if the list is not loaded yet. For a known beacon a single timer is scheduled only
     * when none is pending, so repeated exits do not restart the countdown: exits at 0 and 2
     * minutes give one departure notification at 5 minutes.
     */
    public static void didExitRegion(final MyNewsApp context, final Region region)
    {
        Utils.log_i(TAG, "Did Exit Region | RegionId:" + region.getUniqueId() + " BeaconId:" + region.getId1(), false);

        if (_beacons == null)
        {
            Utils.log_i(TAG, "No Beacons Specified", false);
            saveRegionEvent(region, false);
            return;
        }

        try
        {
            final Beacon beacon = findBeacon(region.getId1().toString());
            if (beacon != null)
            {
                if (_notificationTimer == null)
                {
                    Utils.log_d(TAG, "Cool down timer initiated", false);
                    _notificationTimer = new Timer();
                    _notificationTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            // Runs on the Timer's own thread and posts the departure notification
                            // whatever the activity count is. It then clears the timer so the next
                            // exit can schedule a new one, resets the range flag and tells
                            // listeners inRange is false.
                            Intent intent = new Intent(context, SplashActivity.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            MyNewsActivity.createNotification(context, beacon.getName(), beacon.getDepartureMsg(), beacon.getId().hashCode(), pendingIntent, null, PushNoteType.BEACON_EXIT);
                            Utils.log_i(TAG, "Created notification", false);
                            _notificationTimer.cancel();
                            _notificationTimer = null;
                            _inBeaconRange = false;
                            for (iOnBeaconStateChanged cb : _beaconCallbacks.values())
                            {
                                if (cb == null)
                                {
                                    continue;
                                }
                                try
                                {
                                    cb.onBeaconStateChanged(beacon, false);
                                }
                                catch (Exception e)
                                {
                                    // do nothing
                                }
                            }
                        }
                    }, _beaconCoolDownTimer);
                }
                // Logged also when a timer was already pending and nothing new was scheduled.
                Utils.log_d(TAG, "Cool down timer started", false);
            }
        }
        catch (Exception e)
        {
            Utils.log_e(TAG, "Error creating notification: " + e.getMessage(), false);
        }
    }

    public static void didDetermineStateForRegion(final MyNewsApp context, int i, Region region)
    {
    }

    /**
     * The list must be assigned before the replay, because the handlers queue events again while
     * _beacons is null.
     */
    private static void setBeacons(MyNewsApp context, List<Beacon> beacons)
    {
        _beacons = beacons;
        executeSavedRegionEvents(context);
    }

    /**
     * Case-insensitive linear search that returns null when nothing matches; callers check that
     * _beacons is non-null first.
     */
    private static Beacon findBeacon(String id)
    {
        for (Beacon b : _beacons)
        {
            if (b.getId().equalsIgnoreCase(id))
            {
                return b;
            }
        }
        return null;
    }

    private static void saveRegionEvent(Region region, boolean didEnter)
    {
        if (_savedRegionEvents == null)
        {
            _savedRegionEvents = new LinkedList<>();
        }
        _savedRegionEvents.add(new RegionEvent(region, didEnter));
    }

    /**
     * Drains the queue in arrival order, so an enter queued before an exit first posts the welcome
     * and then starts the cool-down.
     */
    private static void executeSavedRegionEvents(MyNewsApp context)
    {
        if (_savedRegionEvents == null || _beacons == null)
        {
            return;
        }
        while (_savedRegionEvents.size() > 0)
        {
            RegionEvent e = _savedRegionEvents.poll();
            if (e.DidEnter)
            {
                didEnterRegion(context, e.Region);
            }
            else
            {
                didExitRegion(context, e.Region);
            }
        }
    }

    /**
     * Returns the counter value before incrementing it: the first listener gets 0, the next 1, and
     * ids are not reused after removal.
     */
    public static int addOnBeaconStateChangedListener(iOnBeaconStateChanged cb)
    {
        _beaconCallbacks.put(_beaconCallbacksCounter, cb);
        return _beaconCallbacksCounter++;
    }

    /**
     * Removing an id that is not registered leaves the map unchanged.
     */
    public static void removeOnBeaconStateChangedListener(int cb)
    {
        _beaconCallbacks.remove(cb);
    }

    public static void enableBeaconSupport()
    {
        _beaconSupportEnabled = true;
    }

    public interface iOnBeaconStateChanged
    {
        /**
         * inRange is true after entering a known beacon region and false after the exit cool-down
         * runs out.
         */
        void onBeaconStateChanged(Beacon beacon, boolean inRange);
    }

    /**
     * One deferred enter or exit event, kept until the beacon list arrives.
     */
    private static class RegionEvent
    {
        public Region Region;
        public boolean DidEnter;

        public RegionEvent(Region r, boolean enter)
        {
            Region = r;
            DidEnter = enter;
        }
    }
}

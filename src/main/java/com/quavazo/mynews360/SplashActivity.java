/*
 * Runs the app's startup sequence, normally once per process. A background thread downloads and
 * prepares configuration, navigation, publisher and sport data in dependency order. The UI thread
 * then schedules cleanup work and opens either the start screen or a class named in the launch
 * intent. The result is stored in MyNewsApp.SplashRan, so later launches and the FCM and geo-offer
 * entry points skip setup once it has succeeded. Each download step goes through the attempt
 * helpers, which retry after half a second and then fall back to disc-only options. Launch waits
 * both for initialization and for the max texture size that a layout view reports.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Publisher;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.MaxTextureSizeView;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.PostInitUtils;
import com.quavazo.mynews360.logic.SmartImageView;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.fcm.AppStartHandler;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.mynews360.logic.gps.GeoOffersService;
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.TeamLevel;
import com.quavazo.mynews360.worker.CleanupDbWorker;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SplashActivity extends Activity
{
    /**
     * Value of EXTRA_GO_TO_CLASS that selects the notification start flow in launchApp; any other
     * value of that extra is treated by finalizeLaunch as a class name to open.
     */
    public static final String EXTRA_FCM_SPECIAL = "com.quavazo.mynews360.GoToFcmSpecial";
    public static final String EXTRA_GO_TO_CLASS = "com.quavazo.mynews360.GoToClass";

    private static final String TAG = ":Splash:";

    private SmartImageView _splashLogo;
    private boolean _initializationSuccess;
    /**
     * Set by the texture-size callback on the UI thread and polled by the init thread; volatile so
     * the polling loop sees the write.
     */
    private volatile boolean _haveSize = false;

    /**
     * One download attempt; a null result counts as a failure.
     */
    public interface iDlAttempter<T> { T down(DownloadOptions dlOptions); }
    public static <T> T attempt(iDlAttempter<T> attempter)
    {
        return SplashActivity.attempt(attempter, null);
    }
    /**
     * Tries up to three times: with dlOptions, again with the same options after a 500 ms pause,
     * then with DownloadOptions.discOnly(). Returns null only if all three return null.
     */
    public static <T> T attempt(iDlAttempter<T> attempter, DownloadOptions dlOptions)
    {
        T t = attempter.down(dlOptions);
        if (t == null)
        {
            // An interrupt only shortens the pause; the second try still runs.
            try { Thread.sleep(500); } catch (Exception e) { }

            t = attempter.down(dlOptions);
            if (t == null)
            {
                t = attempter.down(DownloadOptions.discOnly());
            }
        }
        return t;
    }
    public interface iDlAttempterL<T> { List<T> down(DownloadOptions dlOptions); }
    public static <T> List<T> attempt(iDlAttempterL<T> attempter)
    {
        return SplashActivity.attempt(attempter, 1);
    }
    /**
     * atLeastCount only decides whether the first result triggers retries. With -1 or 0, an empty
     * first list is returned as is and only null retries.
     */
    public static <T> List<T> attempt(iDlAttempterL<T> attempter, int atLeastCount)
    {
        return SplashActivity.attempt(attempter, atLeastCount, null);
    }
    /**
     * The first result must be non-null with at least atLeastCount items, but the later tries only
     * need to be non-empty. Example: with atLeastCount 3, the first call returns 1 item and the
     * second returns 2, so the 2-item list is returned. An empty list on the disc-only try becomes
     * null, so an empty table counts as success only if the first call already met atLeastCount.
     */
    public static <T> List<T> attempt(iDlAttempterL<T> attempter, int atLeastCount, DownloadOptions dlOptions)
    {
        List<T> ts = attempter.down(dlOptions);
        if (ts == null || ts.size() < atLeastCount)
        {
            try { Thread.sleep(500); } catch (Exception e) { }

            ts = attempter.down(dlOptions);
            if (ts == null || ts.size() == 0)
            {
                ts = attempter.down(DownloadOptions.discOnly());

                if (ts == null || ts.size() == 0)
                {
                    ts = null;
                }
            }
        }
        return ts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null)
        {
            // A notification tap may carry a GTracker, which is reported before any initialization
            // starts.
            Serializable trackable = intent.getSerializableExtra("com.quavazo.mynews360.NotificationTap");
            if (trackable != null && trackable instanceof GTracker)
            {
                Tracking.track((GTracker) trackable);
            }
        }

        // Process-wide flag that is true only after a successful run, so a failed run repeats
        // setup on the next launch.
        if (MyNewsApp.SplashRan)
        {
            Utils.log_d(TAG, "Skipping initialization, already completed.", false);
            _initializationSuccess = true;
            launchApp();
        }
        else
        {
            // The layout must be set before the MaxTextureSizeView lookup below.
            setContentView(R.layout.splash_activity);

            ((MaxTextureSizeView)findViewById(R.id.maxTextureSizeView)).getDimensions(new MaxTextureSizeView.Callback()
            {
                @Override
                public void callback(Dimensions maxTextureSize)
                {
                    // Runs once the view can report its max texture size; the init thread will not
                    // continue until _haveSize is set here.
                    Device.setMaxTextureSize(maxTextureSize);
                    _haveSize = true;
                }
            });

            printAppInfo();

            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // All network and disc setup runs off the UI thread; the result is read later
                    // on the UI thread.
                    _initializationSuccess = initialize(SplashActivity.this);

                    // Spins until the texture-size callback has fired, so launchApp never runs
                    // before Device has its max texture size.
                    while (!_haveSize) { }

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Written on the UI thread, after both initialization and texture
                            // measurement have finished.
                            MyNewsApp.SplashRan = _initializationSuccess;

                            if (_initializationSuccess)
                            {
                                // Failures in post-init work are only logged and do not stop the
                                // app from launching.
                                try
                                {
                                    Utils.log_d(TAG, "Begin post-init work", false);

                                    OneTimeWorkRequest cleanupWorkRequest = new OneTimeWorkRequest.Builder(CleanupDbWorker.class).build();
                                    WorkManager.getInstance(getApplicationContext()).enqueue(cleanupWorkRequest);

                                    PostInitUtils.startPostInitWork();

                                    if (Offer.isEnabled())
                                    {
                                        GeoOffersService.start(SplashActivity.this);
                                    }
                                }
                                catch (Exception e)
                                {
                                    Utils.log_d(TAG, "Post-init work: " + e.getMessage(), false);
                                }

                                Utils.log_d(TAG, "Post-init work started", false);
                            }

                            launchApp();
                        }
                    });
                }
            });
            // Runs the setup thread at top priority.
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    }

    /**
     * Returns whether every required step succeeded; each step runs only while success is still
     * true, so the first failure skips the rest. App360, AppMts and PortalSettings must succeed
     * first. The 360 branch then loads navigation, publishers and, outside legacy mode, the home
     * screen. The MTS branch loads sports, team levels and MTS navigation. The results of
     * User.initialize and Offer.downloadOffers do not affect success. A null context skips
     * analytics.
     */
    private static boolean initialize(Context context)
    {
        Utils.log_d(TAG, "Initialization Started", false);

        // Essential initialization section
        boolean success = true;

        // "success" variable is generally used as the return value and the method is designed such that at any point
        // once that variable gets set to false, the rest of the block can be skipped except for the logging line.

        success = App360.initialize();
        Utils.log_d(TAG, "App 360 init " + (success ? "successful" : "failed"), false);
        if (success)
        {
            success = AppMts.initialize() && success;
            Utils.log_d(TAG, "App Mts init " + (success ? "successful" : "failed"), false);
            if (success)
            {
                success = PortalSettings.initialize() && success;
                Utils.log_d(TAG, "Portal Settings init " + (success ? "successful" : "failed"), false);
                if (success)
                {
                    User.initialize();
                    Utils.log_d(TAG, "User init successful?", false);

                    if (App360.isEnabled())
                    {
                        success = initialize360Navigation() && success;
                        Utils.log_d(TAG, "360 Navigation init " + (success ? "successful" : "failed"), false);
                        if (success)
                        {
                            success = initializePublishers(null) && success;
                            Utils.log_d(TAG, "Publisher init " + (success ? "successful" : "failed"), false);
                            if (success)
                            {
                                if (!MyNewsApp.inLegacyMode())
                                {
                                    success = HomeActivity.initialize() && success;
                                    Utils.log_d(TAG, "Home Activity init " + (success ? "successful" : "failed"), false);
                                }
                            }

                        }
                    }

                    if (success && AppMts.isEnabled())
                    {
                        success = Sport.initialize() && success;
                        Utils.log_d(TAG, "Sport init " + (success ? "successful" : "failed"), false);
                        if (success)
                        {
                            success = TeamLevel.initialize() && success;
                            Utils.log_d(TAG, "Team Level init " + (success ? "successful" : "failed"), false);
                            if (success)
                            {
                                // When both 360 and MTS are enabled, this replaces the NavItems
                                // list that the 360 branch stored.
                                success = initializeMTSNavigation() && success;
                                Utils.log_d(TAG, "Mts Navigation init " + (success ? "successful" : "failed"), false);
                            }
                        }

                        if (success && Sport.getSportsList() != null && Sport.getSportsList().size() == 1)
                        {
                            // preselect the sport if we only have one in the list
                            MyNewsApp.setSportFilter(Sport.getSportsList().get(0));
                        }
                    }
                    if (success && Offer.isEnabled())
                    {
                        Offer.downloadOffers();
                        Utils.log_d(TAG, "Offer init successful?", false);
                    }

                    if (success && context != null)
                    {
                        Tracking.initializeAnalytics(context);
                        Utils.log_d(TAG, "Analytics init successful?", false);
                    }
                }
            }
        }

        // The read-story lists are loaded only after a fully successful setup.
        if (success)
        {
            MyNewsApp.getListOfReadStories();
            MyNewsApp.getListOfTrackedReadStories();
        }

        return success;
    }

    /**
     * Entry point for FCM handling that runs without this activity; a null Fcm throws
     * InvalidParameterException. It calls initialize with no context, so analytics is not set up
     * here, and it does not set SplashRan.
     */
    public static boolean initializeFromFcm(Fcm proveIt)
    {
        if (proveIt == null)
        {
            throw new InvalidParameterException("No, I said prove it!");
        }

        if (MyNewsApp.SplashRan)
        {
            return true;
        }
        else
        {
            return initialize(null);
        }
    }

    /**
     * Same as initializeFromFcm, but it also throws unless the service reports isTheRealMccoy().
     */
    public static boolean initializeFromOffers(GeoOffersService proveIt)
    {
        if (proveIt == null || !proveIt.isTheRealMccoy())
        {
            throw new InvalidParameterException("No, I said prove it!");
        }

        if (MyNewsApp.SplashRan)
        {
            return true;
        }
        else
        {
            return initialize(null);
        }
    }

    /**
     * Runs on the UI thread, either straight from onCreate when SplashRan is already set or after
     * initialization. On failure it shows a dialog whose OK button finishes the activity. On
     * success it goes to finalizeLaunch, first passing through AppStartHandler when the intent
     * carries the FCM marker.
     */
    private void launchApp()
    {
        final Intent intent;
        final Bundle extras;

        if (_splashLogo != null)
        {
            // Releases the splash logo before the activity moves on.
            _splashLogo.dispose();
            _splashLogo = null;
        }
        if (!_initializationSuccess)
        {
            Utils.log_d(TAG, "Initialization failed.", false);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Offline Error").setMessage("Offline browsing is currently unavailable.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            if (!isFinishing())
            {
                builder.show();
            }
        }
        else
        {
            Utils.log_d(TAG, "Initialization complete. Launching app...", false);

            intent = getIntent();
            if (intent != null && !EXTRA_FCM_SPECIAL.equals(intent.getStringExtra(EXTRA_GO_TO_CLASS)))
            {
                // normal flow

                finalizeLaunch();
            }
            else
            {
                extras = intent.getExtras();

                // special FCM flow, set a bit of extra handling
                Thread fcmThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // AppStartHandler picks the destination from the notification extras
                            // off the UI thread. Its class name, or null, replaces
                            // EXTRA_GO_TO_CLASS in the activity intent that finalizeLaunch reads.
                            Class goToc = AppStartHandler.handle(SplashActivity.this, extras);
                            extras.putString(EXTRA_GO_TO_CLASS, goToc == null ? null : goToc.getName());
                            intent.putExtras(extras);
                        }
                        catch (Exception ex)
                        {
                            // If the handler throws, the intent keeps its FCM marker, and
                            // finalizeLaunch uses the start screen if that value does not load as
                            // a class.
                            Utils.log_e(TAG, "AppStartHandler: " + ex.getMessage(), false);
                        }

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                finalizeLaunch();
                            }
                        });
                    }
                });
                fcmThread.setPriority(Thread.MAX_PRIORITY);
                fcmThread.start();
            }

        }
    }

    /**
     * Opens the class named by EXTRA_GO_TO_CLASS if Class.forName loads it, and passes on all
     * intent extras. A missing extra or any exception falls through to
     * PortalSettings.getStartScreen() with no extras.
     */
    private void finalizeLaunch()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            String goToc = intent.getStringExtra(EXTRA_GO_TO_CLASS);
            if (goToc != null)
            {
                try
                {
                    Class toLaunch = Class.forName(goToc);
                    if (toLaunch != null)
                    {
                        launchMenuActivity(toLaunch, intent.getExtras());
                        return;
                    }
                }
                catch (Exception ex)
                {
                    // normal, go to selected default
                }
            }
        }
        launchMenuActivity(PortalSettings.getStartScreen(), null);
        finish();
    }

    /**
     * Builds a multi-line status block for the log from the debug flag, version name and code, the
     * analytics id and the App360 and AppMts status text.
     */
    public static String getAppInfo(Context context)
    {
        String appInfo = "App Info-\n" +
                "Is Debug: " + MyNewsApp.DEBUG + "\n" +
                "Version Name: " + MyNewsApp.getAppVersionName() + "\n" +
                "Version Code: " + MyNewsApp.getAppVersion() + "\n" +
                "Publisher Analytics Id: " + Tracking.getPublisherAnalyticsId() + "\n\n" +
                App360.getStatus() + AppMts.getStatus();

        return appInfo;
    }

    /**
     * Clears the app's own back stack, starts newActivity as the root of a fresh task (CLEAR_TASK
     * with CLEAR_TOP), then finishes the splash screen.
     */
    public void launchMenuActivity(Class newActivity, Bundle extras)
    {
        MyNewsActivity.clearBackStack();

        Intent intent = new Intent(getApplicationContext(), newActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extras != null)
        {
            intent.putExtras(extras);
        }

        startActivity(intent);
        finish();
    }

    public static String getMemoryTInfo(Context context)
    {
        Runtime runtime = Runtime.getRuntime();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Divides byte counts by 1048576 (1024 × 1024) to get megabytes; for example, 268435456
        // bytes prints as 256.0.
        float free = runtime.freeMemory() / 1048576F;
        float max = runtime.maxMemory() / 1048576F;
        float total = runtime.totalMemory() / 1048576F;
        // getMemoryClass already reports megabytes, so it is not divided.
        float memClass = am.getMemoryClass();

        String memInfo = "Reported Memory (MB)-\n" +
                "Free: " + free + "\n" +
                "Max: " + max + "\n" +
                "Total: " + total + "\n" +
                "Class: " + memClass + "\n";

        return memInfo;
    }

    public static String getMemoryAInfo(Context context)
    {
        // The Device figures are divided by the same 1048576 as the Runtime byte counts.
        float avail = Device.getAvailableMemory() / 1048576F;
        float max = Device.getMaxMemory() / 1048576F;

        String memInfo = "Usable Memory (MB)-\n" +
                "Free: " + avail + "\n" +
                "Max: " + max + "\n";

        return memInfo;
    }

    public static String getDeviceInfo(Context context)
    {
        final String deviceInfo = "Device Info-\n" +
                "Screen Size: " + Device.getScreenSizeNoDpi() + "\n" +
                "Screen Density: " + Device.getDIP(1) + " (" + Device.getScreenSize() + ")\n" +
                "SDK Version: " + MyNewsApp.getAndroidSDKVersion() + " (" + android.os.Build.VERSION.RELEASE + ")\n" +
                "Device Id: " + Device.getDeviceId() + "\n" +
                "Model: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n" +
                "Is Tablet: " + Device.is7orGreater() + "\n";

        return deviceInfo;
    }

    /**
     * Logs under the shared :MyNews: tag rather than TAG.
     */
    private void printAppInfo()
    {
        final String appInfo = getAppInfo(this);
        final String memTInfo = getMemoryTInfo(this);
        final String memAInfo = getMemoryAInfo(this);
        final String deviceInfo = getDeviceInfo(this);

        Utils.log_i(":MyNews:", appInfo, false);
        Utils.log_i(":MyNews:", memTInfo, false);
        Utils.log_i(":MyNews:", memAInfo, false);
        Utils.log_i(":MyNews:", deviceInfo, false);
    }

    private static boolean initialize360Navigation()
    {
        // With -1, an empty first download is accepted and only a null result triggers retries.
        // The list is sorted in NavItem's natural order, and only a null list makes this step
        // fail.
        MyNewsApp.NavItems = attempt(new iDlAttempterL<NavItem>() { @Override public List<NavItem> down(DownloadOptions dlOptions) { return NavItem.downloadNavItems(dlOptions); } }, -1 /* empty table is ok */);

        if (MyNewsApp.NavItems != null)
        {
            Collections.sort(MyNewsApp.NavItems);
        }

        return MyNewsApp.NavItems != null;
    }

    private static boolean initializeMTSNavigation()
    {
        // With 0, an empty first list is kept; unlike the 360 list, this one is not sorted.
        MyNewsApp.NavItems = attempt(new iDlAttempterL<NavItem>() { @Override public List<NavItem> down(DownloadOptions dlOptions) { return NavItem.downloadNavItemsMTS(dlOptions); } }, 0);

        return MyNewsApp.NavItems != null;
    }

    /**
     * Downloads the publisher for App360's publisher id and stores it on MyNewsApp. It then
     * downloads that publisher's publications only to confirm they can be loaded; the list is
     * dropped and only null counts as failure. dlOptions is passed to the first two tries of each
     * download.
     */
    public static boolean initializePublishers(DownloadOptions dlOptions)
    {
        final Publisher publisher = attempt(new iDlAttempter<Publisher>() { @Override public Publisher down(DownloadOptions dlOptions) { return Publisher.download(App360.getPublisherId(), dlOptions); } }, dlOptions);
        if (publisher == null)
        {
            return false;
        }

        MyNewsApp.setPublisher(publisher);

        List<Publication> publications = attempt(new iDlAttempterL<Publication>()
        {
            @Override
            public List<Publication> down(DownloadOptions dlOptions)
            {
                Map<?, Publication> pubs = publisher.downloadPublications(dlOptions);
                // Keeps only the map's values, so the list form of attempt can check the size.
                return pubs == null ? null : new ArrayList<Publication>(pubs.values());
            }
        }, 0 /* is ok to have nothing */, dlOptions);

        return publications != null;
    }
}

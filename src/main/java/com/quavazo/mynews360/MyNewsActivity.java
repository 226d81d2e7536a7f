/*
 * The base screen for the app's activities. It wraps each screen's layout in a shared frame with a
 * header, a sliding main menu, a calendar overlay, an offline notice and a footer banner ad.
 * Static registries are shared by every instance: the live activities keyed by creation order, the
 * back-navigation stacks, and the listeners waiting for activity and permission results. The
 * lifecycle drives the work. onCreate registers the instance and reads queued back-navigation
 * classes, setContentView builds the frame, onStart loads the banner, and onStop pauses banner
 * rotation. Touch dispatch is intercepted so that a swipe from the left edge can drag the menu
 * open or closed. A static helper also posts custom-layout notifications.
 */
package com.quavazo.mynews360;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Ad;
import com.quavazo.mynews360.logic.AdSettings;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.GoogleApiClientHandler;
import com.quavazo.mynews360.logic.HtmlEntities;
import com.quavazo.mynews360.logic.PointI;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.iActivityResultListener;
import com.quavazo.mynews360.logic.iPermissionListener;
import com.quavazo.mynews360.logic.iTrackViews;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtslogic.iFilterBySport;
import com.quavazo.mynews360.mtslogic.iFilterBySportSometimes;
import com.roomorama.caldroid.CaldroidFragment;

import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Subclasses supply their own content through setContentView and a tracking name through
 * iTrackViews. Most static fields are shared by all live screens, so changing them in one instance
 * affects the others.
 */
public abstract class MyNewsActivity extends FragmentActivity implements iTrackViews {

    private static final String TAG = ":MyNewsActivity:";

    private static final int MAIN_MENU_SPEED = 150;
    /**
     * Converted from 50 dip to pixels once, when the class loads. It is the minimum horizontal
     * travel for a released swipe to leave the menu open.
     */
    private static final int MAIN_MENU_SWIPE_DISTANCE = Device.getDIPInt(50);
    public static final int BEACON_START_REQUEST_CODE = 8;
    public static final int LOCATION_SERVICES_REQUEST = 12;


    /**
     * One entry is pushed per created activity and popped on back presses. onBackPressed uses its
     * size to decide whether a normal back step is possible.
     */
    private static Stack<Class> _backStack = new Stack<>();
    /**
     * Classes queued from the AddBackStack intent extra. They are popped last-in-first-out, so the
     * list "A,B" sends the first back press to B and the next one to A.
     */
    private static Stack<Class> _fakeStack = new Stack<>();
    /**
     * One-shot callbacks keyed by request code. Each is removed just before it is invoked.
     */
    private static SparseArray<iActivityResultListener> _activityResultListeners = new SparseArray<>();
    private static SparseArray<iPermissionListener> _permissionResultListeners = new SparseArray<>();
    /**
     * Keyed by each instance's _id. SparseArray keeps its keys sorted, so the highest index always
     * holds the newest surviving activity.
     */
    private static SparseArray<MyNewsActivity> _activeActivities = new SparseArray<>();
    /**
     * Only ever incremented, so every instance gets a unique id that is larger than those of
     * earlier instances.
     */
    private static int _activityCounter = 0;
    /**
     * Menu width in pixels, read from resources in onCreate. A closed menu sits at a left margin
     * of minus this value.
     */
    private static int _mainMenuWidth = 0;
    /**
     * Created by the first onCreate and shared by all screens. onEndActivity disconnects it and
     * clears it, which lets the next onCreate create a new one.
     */
    private static GoogleApiClientHandler _handler = null;
    /**
     * Static, so the tips dialog opens at most once per process no matter how many screens are
     * created.
     */
    protected static boolean _tipsShown = false;
    protected boolean _hasAd = true;
    public MainMenuFragment _menuFrag = null;
    /**
     * Set from outside this class. reloadMainBanner strips the whitespace from these names and
     * lowercases them before filling the sponsor lookups.
     */
    public static String adTeamName= "";
    public static String adSportName= "";
    public static String adSchoolName = "";

    /**
     * Assigned from the counter as each instance is constructed.
     */
    private int _id = _activityCounter++;
    private View _blackoutCurtain = null;
    private ViewGroup _rightSideFooterAdWrapper = null;
    protected boolean _mainMenuOpen = false;
    /**
     * A copy of the ACTION_DOWN event. The copy is needed because the framework recycles the
     * original after dispatch.
     */
    private MotionEvent _dispatchTouch = null;
    /**
     * The previous move position. Comparing it with the current position gives the direction of
     * the latest step, not of the whole gesture.
     */
    private PointI _dispatchMove = null;
    private int _logoClickCounter = 0;
    private Timer _logoClickTimer = null;
    private Timer _bannerRefreshTimer = null;
    /**
     * True once the current gesture counts as a menu drag. ACTION_UP then decides whether the menu
     * ends open or closed.
     */
    protected boolean _menuSlideInitialized = false;
    private boolean _menuSwipeFromLeft = false;
    /**
     * Set when the finger has moved more than 100 dip vertically. For the rest of that gesture,
     * touches go to normal dispatch and are not treated as a menu drag.
     */
    private boolean _menuScrolling = false;
    private Ad[] mAdRotationList = null;
    private int mAdRotationPos = 0;

    /**
     * Set in onStop and cleared in onStart. getLastLoaded skips stopped screens, and a loaded
     * banner does not schedule a refresh while this is set.
     */
    private boolean _stopped = false;
    private boolean _paused = false;

    /**
     * When a waiter has set this semaphore, a BEACON_START_REQUEST_CODE result stores the result
     * code and then releases the semaphore.
     */
    private Semaphore _beaconStartWaitOnMe;
    private int _beaconStartResultCode = 0;


    protected SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            // Registration happens before the splash check, so even an instance that redirects
            // away stays listed until onDestroy.
            _activeActivities.append(_id, this);
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            prefs = this.getSharedPreferences("com.mynews", Context.MODE_PRIVATE);
            // Without a completed splash, this hands off to the splash screen and skips all
            // remaining setup. That includes the back-stack push at the end of this method.
            if (!MyNewsApp.SplashRan) {
                Utils.log_d(TAG, "Splash not ran. Does this actually happen?", false);
                ActivityLauncher.launchMenuActivity(this, SplashActivity.class, true);
                return;
            }
            // These Crashlytics keys attach device and page details to later crash reports. onStop
            // clears custom data through Utils.
            FirebaseCrashlytics.getInstance().setCustomKey("DeviceId", Device.getDeviceId());
            FirebaseCrashlytics.getInstance().setCustomKey("ScreenDensity", Float.toString(Device.getDIP(1)));
            FirebaseCrashlytics.getInstance().setCustomKey("ScreenSize", Device.getScreenSize().toString());
            if (User.isSignedIn())
                FirebaseCrashlytics.getInstance().setUserId(Long.toString(User.getUserId()));
            GTracker gt = this.getTrackingName();
            String lastpage = "Unknown";
            if (gt != null && gt.getName() != null)
                lastpage = gt.getName();
            FirebaseCrashlytics.getInstance().setCustomKey("LastPage", lastpage);
            // Only the first activity creates the shared handler; later screens reuse it.
            if (_handler == null)
             _handler = GoogleApiClientHandler.create(this);
            _mainMenuWidth = (int) this.getResources().getDimension(R.dimen.main_menu_width);
            popUpTips();

            TakeoverActivity.open(this);

            //check intent values...
            Intent i = this.getIntent();
            if (i != null) {
                String backstack = i.getStringExtra("com.quavazo.mynews360.AddBackStack");
                // The extra is blanked once it has been read, so a later read of this same Intent
                // does not queue the classes again.
                i.putExtra("com.quavazo.mynews360.AddBackStack", "");
                if (backstack != null) {
                    // The extra holds comma-separated fully qualified class names. Each name is
                    // trimmed before it is resolved.
                    String[] ca = backstack.split(",");
                    for (String c : ca) {
                        try {
                            // each listed class name is queued for back navigation; unknown names are skipped
                            Class clazz = Class.forName(c.trim());
                            if (clazz != null) {
                                _fakeStack.add(clazz);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            // Added last, so only fully created screens count toward the back stack size.
            _backStack.add(getClass());
    }

    /**
     * Builds the same frame as setContentView but hides the header and the menu pane. It skips
     * finishLayoutSetup, so no menu fragment, click listeners or blackout curtain are attached,
     * and _menuFrag stays null.
     */
    public void setContentViewWithoutHeader( int layoutId ){
     super.setContentView(R.layout.my_news_activity);
        View header = this.findViewById(R.id.header);
        LinearLayout left = this.findViewById(R.id.leftSide);
        header.setVisibility(View.GONE);
        left.setVisibility(View.GONE);
        View content = getLayoutInflater().inflate(layoutId, null );
        setContentLayout(content);
    }


    @Override
    public void setContentView( int layoutId ) {
        // Every screen inflates the shared frame first. The caller's layout is then placed inside
        // its content container.
        super.setContentView(R.layout.my_news_activity);
        ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(layoutId, null );
        setContentLayout(viewGroup);
        this.finishLayoutSetup();
    }

    @Override
    public void setContentView(View view ) {
        super.setContentView(R.layout.my_news_activity);
        this.setContentLayout(view);
        this.finishLayoutSetup();
    }

    /**
     * The content gets a white background when it has none, or when its background is not an
     * opaque solid color. A ColorDrawable of Color.TRANSPARENT becomes white. A non-color
     * drawable, such as a gradient, leaves color at TRANSPARENT and is replaced with white as
     * well.
     */
    private void setContentLayout( View view ){
        ViewGroup viewGroup = (ViewGroup) this.findViewById(R.id.contentLayout);
        Drawable viewBack = view.getBackground();
        if(viewBack!=null) {
            int color = Color.TRANSPARENT;
            if (viewBack instanceof ColorDrawable) {
                ColorDrawable cd = (ColorDrawable) viewBack;
                color = cd.getColor();
            }

            if (color == Color.TRANSPARENT)
                view.setBackgroundColor(Color.parseColor("#ffffff"));
        }else  view.setBackgroundColor(Color.parseColor("#ffffff"));

        viewGroup.addView(view);
    }

    /**
     * Must run after the frame is inflated, because every lookup here expects views from
     * my_news_activity. It wires the header, creates the menu fragment, and finally snaps the menu
     * to its closed state.
     */
    private void finishLayoutSetup(){
        _blackoutCurtain = this.findViewById(R.id.blackoutCurtain);
        LinearLayout changeFilter = this.findViewById(R.id.changeFilter);
        changeFilter.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter button opens the menu. When the user is not limited to their own
                // teams, it also rebuilds the menu's sport filter section.
                openMainMenu();
                if (!MyNewsApp.useOnlyMyTeams() && _menuFrag != null)
                    _menuFrag.buildSportsFilterMenu();
            }
        } );

        ViewGroup rightSide = (ViewGroup)findViewById(R.id.rightSide);
        View mainMenuButton = findViewById( R.id.mainMenuButton );
        // The content pane is fixed at the full screen width, so its size does not depend on the
        // menu pane's margin.
        rightSide.getLayoutParams().width = Device.getScreenSize().getWidth();
        mainMenuButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMainMenu();
            }
        } );

        View headerLogo = this.findViewById(R.id.headerLogo);
        headerLogo.setSoundEffectsEnabled(false);
        headerLogo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.launchMenuActivity( MyNewsActivity.this, PortalSettings.getStartScreen() );
            }
        } );

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        this._menuFrag = MainMenuFragment.newInstance();
        ft.replace( R.id.mainMenuFrag, this._menuFrag).show(this._menuFrag);
        // Commits even if the activity state is already saved, instead of throwing.
        ft.commitAllowingStateLoss();

        if( PortalSettings.showTopBanner() ) {
            View topBanner = findViewById(R.id.topPromoBanner);
            topBanner.setVisibility(View.VISIBLE);
            topBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.launchMenuActivity(MyNewsActivity.this, ScoresActivity.class);
                }
            });
        }

        // The beta logo appears when any of the five service URLs points at a beta endpoint.
        if( App360.urlIsBeta() || App360.urlMediaIsBeta() || App360.urlMyNewsIsBeta() || AppMts.urlIsBeta() || AppMts.urlMediaIsBeta() ){
            findViewById(R.id.betaLogo).setVisibility(View.VISIBLE);
        }

        // Animates from the frame's initial margin to minus the menu width, so the menu starts
        // hidden and _mainMenuOpen ends false.
        setMainMenuState(false);
    }

    /**
     * The fallback used when a takeover or sponsor ad fails. It picks the plain main banner for
     * the current page, whose name is stripped of whitespace and lowercased, so "My Teams" becomes
     * "myteams". Passing true stops a second failure from falling back again.
     */
    public void getDefaultMainBanneronTakeOverFail () {
        HashMap<String, String> lookup = new HashMap<>();

        String page = this.getPageName().replaceAll("\\s+","").toLowerCase();
        lookup.put("%CURRENT_TAB%",page);

        com.quavazo.mynews360.logic.Ad next = AdSettings.getMainBanner(lookup);
        if (next ==null)
            return ;
        if (next!=null)
            attempt_Ad(next, lookup,true);
    }
    /**
     * Replaces whatever ad view the footer wrapper holds with a newly created one. On success the
     * wrapper is shown and one refresh is scheduled. On failure it either falls back to the main
     * banner or hides the wrapper.
     */
    private void attempt_Ad(final com.quavazo.mynews360.logic.Ad next, HashMap lookup, boolean takeoverfail) {
        if (next == null)
            return ;
        if (this._rightSideFooterAdWrapper == null)
            this._rightSideFooterAdWrapper = (ViewGroup) this.findViewById(R.id.rightSideFooterAdWrapper);

        PublisherAdView publisherAdView = new PublisherAdView(MyNewsActivity.this.getApplicationContext());
        publisherAdView.setAdUnitId(next.getUnitId());
        publisherAdView.setAdSizes(next.getSize());
        publisherAdView.loadAd(next.getRequest());

        publisherAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.

                Utils.log_i(TAG+"Ads:", "Banner Ad Loaded", false);
                if (MyNewsActivity.this._rightSideFooterAdWrapper != null) {
                    MyNewsActivity.this._rightSideFooterAdWrapper.setVisibility(View.VISIBLE);
                }
                // Intervals under 30 seconds turn rotation off. With 45, a one-shot timer fires
                // after 45000 ms. The reload it triggers loads a new ad, and that ad schedules the
                // next refresh, so the single timers chain into a repeating cycle.
                if (AdSettings.MainBannerRotationIntervalSeconds >= 30 && !MyNewsActivity.this._stopped) {
                    if (MyNewsActivity.this._bannerRefreshTimer != null)
                            MyNewsActivity.this._bannerRefreshTimer.cancel();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on a background thread, but the banner reload touches
                            // views and must run on the UI thread.
                            runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    MyNewsActivity.this.reloadMainBanner();
                                }
                            } );
                        }
                    };
                    MyNewsActivity.this._bannerRefreshTimer = new Timer();
                    MyNewsActivity.this._bannerRefreshTimer.schedule(task, AdSettings.MainBannerRotationIntervalSeconds * 1000);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.

                Utils.log_e(TAG + "Ads:", "Failed to load Banner Ad; error: "+errorCode, false);
                // takeoverfail is false for ads chosen by reloadMainBanner, so one fallback to the
                // default banner is tried. The fallback passes true, so its own failure hides the
                // wrapper instead.
                if( AdSettings.useBannerTakeover() && !takeoverfail) {
                    MyNewsActivity.this.getDefaultMainBanneronTakeOverFail();
                }
                else if (MyNewsActivity.this._rightSideFooterAdWrapper != null) {
                    MyNewsActivity.this._rightSideFooterAdWrapper.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
            }
        });
        this._rightSideFooterAdWrapper.removeAllViews();
        this._rightSideFooterAdWrapper.addView(publisherAdView);
    }

    /**
     * Resolves the ad page key in three steps. It takes the screen's tracking name, or "homepage"
     * if there is none. It then maps that name through MyNewsApp.AdPageNameLookUp when the lookup
     * exists. If the mapping yields null, it returns "homepage".
     */
    private String getPageName() {
        String retval = "";

        String page = null == this.getTrackingName() ? null : this.getTrackingName().getName();
        page = null == page ? "homepage" : page;
        if (MyNewsApp.AdPageNameLookUp != null)
            page = MyNewsApp.AdPageNameLookUp.get(page);
        retval = null == page? "homepage" : page;

        return retval;

    }

    /**
     * Chooses the banner for this screen. When takeover is enabled, the team view first asks for a
     * team sponsor and the my-teams view asks for a school sponsor. If no sponsor ad is found, it
     * uses the main banner for the current tab. Screens with _hasAd false never load a banner.
     */
    public void reloadMainBanner() {
        if (!this._hasAd)
            return;
        HashMap<String,String> lookup = new HashMap<>();
        com.quavazo.mynews360.logic.Ad next = null;
        String page = this.getPageName();

        // These two page names are compared as returned by getPageName, before whitespace is
        // stripped or case is changed.
        if (AdSettings.useBannerTakeover() && "teamView".equals(page)) {
                lookup.put("%TEAM_NAME%", adTeamName.replaceAll("\\s+", "").toLowerCase());
                lookup.put("%SPORT_NAME%", adSportName.replaceAll("\\s+", "").toLowerCase());
                next = AdSettings.getTeamSponsor(lookup);
        } else if(AdSettings.useBannerTakeover() && "MyTeamsView".equals(page)) {
            lookup.put("%SCHOOL_NAME%", adSchoolName.replaceAll("\\s+", "").toLowerCase());
            next = AdSettings.getSchoolSponsor(lookup);
        }

        if (next == null) {
            lookup.put("%CURRENT_TAB%", page.replaceAll("\\s+", "").toLowerCase());
            next = AdSettings.getMainBanner(lookup);
        }

        if (next!=null)
        attempt_Ad(next, lookup,false);

    }

    /**
     * Looks up the wrapper lazily, because this can be called before any ad has loaded.
     */
    public void hideAd() {
        if (this._rightSideFooterAdWrapper == null)
            this._rightSideFooterAdWrapper = (ViewGroup) this.findViewById(R.id.rightSideFooterAdWrapper);
        if (this._rightSideFooterAdWrapper != null)
            this._rightSideFooterAdWrapper.setVisibility(View.GONE);
    }

    public void showAd() {
        if (this._rightSideFooterAdWrapper == null)
            this._rightSideFooterAdWrapper = (ViewGroup) this.findViewById(R.id.rightSideFooterAdWrapper);
        if (this._rightSideFooterAdWrapper != null)
            this._rightSideFooterAdWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when it launches the tips dialog. That requires a non-coverage-only app,
     * no tips shown yet in this process, and a "firstrun" preference that is unset or true.
     */
    public boolean popUpTips() {
        if( !AppMts.isCoverageOnly() && !_tipsShown ) {
                if (this.prefs.getBoolean("firstrun", true)) {
                    ActivityLauncher.launchWithBackstack(this, TipsDialogActivity.class);
                    _tipsShown = true;
                    return true;

                }
        }
        return false;
    }

    public boolean isFirstRun(){
        // True when tips were already shown in this process, or when the "firstrun" flag is unset
        // or still true.
        return _tipsShown  ||  this.prefs.getBoolean("firstrun", true);
    }

    /**
     * Can be called from any thread. The rebuild is posted to the UI thread of the newest screen
     * that has not stopped, and nothing happens when there is none.
     */
    public static void reloadMainMenu() {
        final MyNewsActivity lastActivity = MyNewsActivity.getLastLoaded();
        if( lastActivity == null ) return;

        lastActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( lastActivity._menuFrag != null ){
                    lastActivity._menuFrag.rebuild( lastActivity, -1L );
                }
            }
        } );
    }

    /**
     * Builds and posts a notification with custom small and expanded layouts. HTML entities in the
     * title and text are decoded first. A null title switches to the title-less layouts. The
     * channel id comes from noteInfo.toString().
     */
    public static void createNotification(Context context, String title, String text, int notificationId,
                                          PendingIntent pendingIntent, Bitmap noteIcon, PushNoteType noteInfo){
        text = HtmlEntities.replace( text );
        if(title != null)
            title = HtmlEntities.replace( title );

        NotificationCompat.Builder builder;
        NotificationManager manager;
        // From Android O on, notifications need a channel. Creating one whose id already exists
        // does not reset the importance the user has set for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    noteInfo.toString(),
                    PushNoteType.getDescription(noteInfo),
                    noteInfo.getImportance());
            channel.setDescription(PushNoteType.getDescription(noteInfo));

            builder = new NotificationCompat.Builder(context, noteInfo.toString());
            manager =  context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        } else {
            //noinspection deprecation
            builder = new NotificationCompat.Builder(context);
            manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        }

        builder.setSmallIcon(MyNewsApp.getNotificationIcon());
        if( title != null )
            builder.setContentTitle(title);
        builder.setContentText(text );
        builder.setAutoCancel(true);

        // Sound and vibration are added only for high or max priority. On O and later, the channel
        // importance governs these instead.
        if (noteInfo.getPriority() == NotificationCompat.PRIORITY_HIGH || noteInfo.getPriority() == NotificationCompat.PRIORITY_MAX)
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        builder.setPriority(noteInfo.getPriority());
        builder.setOnlyAlertOnce(true);

        if( pendingIntent != null )
            builder.setContentIntent(pendingIntent);

        // Without a supplied bitmap, the app's notification icon resource is used as both the
        // large icon and the icon in the custom layouts.
        if (noteIcon == null) {
            noteIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);
        }

        if(noteIcon != null)
            builder.setLargeIcon(noteIcon);

        RemoteViews view = null;
        RemoteViews bigView;
        if(title != null) {
            view = new RemoteViews(context.getPackageName(), R.layout.custom_note_small_title);
            view.setImageViewBitmap(R.id.image, noteIcon);
            view.setTextViewText(R.id.title, title);
            view.setTextViewText(R.id.text, text);

            bigView = new RemoteViews(context.getPackageName(), R.layout.custom_note_big_title);
            bigView.setImageViewBitmap(R.id.image, noteIcon);
            bigView.setTextViewText(R.id.title, title);
            bigView.setTextViewText(R.id.text, text);
        } else {
            view = new RemoteViews(context.getPackageName(), R.layout.custom_note_small);
            view.setImageViewBitmap(R.id.image, noteIcon);
            view.setTextViewText(R.id.text, text);

            bigView = new RemoteViews(context.getPackageName(), R.layout.custom_note_big);
            bigView.setImageViewBitmap(R.id.image, noteIcon);
            bigView.setTextViewText(R.id.text, text);
        }

        builder.setCustomContentView(view);
        builder.setCustomBigContentView(bigView);

        // The expand arrow is hidden when the text is short enough to fit without expanding: under
        // 55 characters with a title, or under 128 without. A 60-character text keeps the arrow
        // when there is a title and loses it when there is none.
        int expandLimit = title == null ? 128 : 55;
        if (text.length() < expandLimit)
            view.setViewVisibility(R.id.expandArrow, View.GONE);
        manager.notify(notificationId, builder.build());
    }

    public void toggleMainMenu(){
        setMainMenuState( !_mainMenuOpen );
    }

    // Controls the state of the main menu.
    public void setMainMenuState( final boolean open ){
        // The menu pane slides by animating its left margin, from its current value to 0 when
        // opening or to minus the menu width when closing, over MAIN_MENU_SPEED ms. The dimming
        // overlay on the content switches at once, not at the end.
        final ViewGroup leftSide = (ViewGroup) this.findViewById(R.id.leftSide);
        final View rightBlackout = this.findViewById(R.id.rightSideBlackout);

        this.hideKeyboard();
        // The menu is rebuilt only when opening, so its contents are current as it slides in.
        if( open && _menuFrag != null )
            _menuFrag.rebuild( MyNewsActivity.this, -1L );

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) leftSide.getLayoutParams();
        // Starting from the current margin lets a half-dragged menu finish smoothly from wherever
        // the finger left it.
        ValueAnimator animator = ValueAnimator.ofInt( params.leftMargin, open ? 0 : -_mainMenuWidth );
        rightBlackout.setVisibility( open ? View.VISIBLE : View.GONE );

        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int currentPosition = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) leftSide.getLayoutParams();
                params.leftMargin = currentPosition;
                leftSide.setLayoutParams(params);
            }
        });

        animator.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // The flag changes only when the animation ends. A toggle during the 150 ms slide
                // still sees the old state.
                _mainMenuOpen = open;
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        } );

        animator.setDuration( MAIN_MENU_SPEED );
        animator.start();
    }

    public void openMainMenu() {
        setMainMenuState(true);
    }

    public void closeMainMenu(){
        setMainMenuState(false);
    }

    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = this.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if(view == null) view = new View(this);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public boolean isMainMenuOpen(){ return _mainMenuOpen; }
    public boolean isMainMenuOpening(){ return _menuSlideInitialized; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Boolean retval = null;
        final int action = event.getAction();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                _dispatchTouch = MotionEvent.obtain(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if( _dispatchTouch == null ) return super.dispatchTouchEvent(event);
                // A vertical travel of more than 100 dip marks the gesture as scrolling. From then
                // until UP, moves pass through untouched.
                if( _menuScrolling || Math.abs(_dispatchTouch.getY() - event.getY() ) > Device.getDIP(100) ){
                    _menuScrolling = true;
                    return super.dispatchTouchEvent(event);
                }
                if( _dispatchMove == null )
                    _dispatchMove = new PointI( (int) event.getX(), (int) event.getY() );
                final float dx = event.getX() - _dispatchTouch.getX();
                // The direction comes from the last move step only. A drag that goes right and
                // then back left at the end has this flag false.
                _menuSwipeFromLeft = (event.getX()-_dispatchMove.getX())>0;
                _dispatchMove = new PointI((int) event.getX(), (int) event.getY());

                // While the menu is open, every move is consumed. Horizontal travel over 20 dip
                // then marks a slide that UP will settle.
                if( _mainMenuOpen ) {
                    if( Math.abs(dx) > Device.getDIPInt(20) )
                        _menuSlideInitialized = true;
                    return true;
                } else if(_dispatchTouch.getX() < Device.getDIPInt(20) && dx > Device.getDIPInt(20) ){
                    // swipe from the left edge drags the menu open
                    this.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            // The menu's edge follows the finger. With a 300 px menu and the
                            // finger at x=120, the margin becomes -180. A finger beyond the menu
                            // width would give a positive margin, and that update is skipped.
                            int newPos = -_mainMenuWidth + ((Integer)_dispatchMove.getX()).intValue();
                            if( newPos > 0 ) return;
                            ViewGroup leftSide = (ViewGroup) MyNewsActivity.this.findViewById(R.id.leftSide);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) leftSide.getLayoutParams();
                            params.leftMargin = newPos;
                            leftSide.setLayoutParams(params);
                        }
                    } );

                    _menuSlideInitialized = true;
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // UP without a recorded DOWN just resets the gesture state and dispatches
                // normally.
                if( _dispatchTouch == null ){
                    _dispatchMove = null;
                    _menuSlideInitialized = false;
                    _dispatchTouch = null;
                    _menuScrolling = false;
                    return super.dispatchTouchEvent(event);
                }

                if( ! _menuScrolling && _menuSlideInitialized ) {
                    final float upDx = (event.getX() - _dispatchTouch.getX());
                    // The menu stays open only when the release is at least
                    // MAIN_MENU_SWIPE_DISTANCE to the right of the touch-down point and the last
                    // step moved right. Every other settled slide closes it, including a leftward
                    // drag on an open menu.
                    if( upDx >= MAIN_MENU_SWIPE_DISTANCE && _menuSwipeFromLeft)
                        openMainMenu();
                     else
                        closeMainMenu();
                    retval = true;
                }
                // The state is cleared after every gesture, so the next DOWN starts fresh.
                _dispatchMove = null;
                _menuSlideInitialized = false;
                _dispatchTouch = null;
                _menuScrolling = false;

                if( retval != null ) return retval;
                break;
        }
        return super.dispatchTouchEvent( event );
    }

    /**
     * Acts on the newest screen that has not stopped. It does nothing when there is none or when
     * that screen has no offline view. The visibility change is posted to that screen's UI thread.
     */
    public static void showNoConnectionMessage() {
        final Activity lastLoaded = getLastLoaded();
        if( lastLoaded == null ) return;
        final View noConnectionMessage = lastLoaded.findViewById(R.id.offline);
        if( noConnectionMessage == null ) return;
        lastLoaded.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( noConnectionMessage != null ) {
                    noConnectionMessage.setVisibility(View.VISIBLE);
                }
            }
        } );
    }

    public static void hideNoConnectionMessage() {
        final Activity lastLoaded = getLastLoaded();
        if( lastLoaded == null ) return;
        final View noConnectionMessage = lastLoaded.findViewById(R.id.offline);
        if( noConnectionMessage == null ) return;
        lastLoaded.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( noConnectionMessage != null ) {
                    noConnectionMessage.setVisibility(View.GONE);
                }
            }
        } );
    }

    /**
     * True for screens marked with iFilterBySport. Screens with iFilterBySportSometimes decide for
     * themselves each time.
     */
    public boolean iFilterBySport() {
        if( this instanceof iFilterBySport ) return true;
        else if( this instanceof iFilterBySportSometimes ){
            return ((iFilterBySportSometimes)this).iFilterBySportThisTime();
        }
        return false;
    }

    /**
     * Relaunches this same screen class with the current extras, so it reloads under the newly
     * chosen filter.
     */
    public void applyFilter(){
        Intent i = this.getIntent();
        Bundle extras = i!=null ? i.getExtras() : null;
        ActivityLauncher.launchMenuActivity( this, this.getClass(), extras );
    }

    /**
     * The sport filter notice is shown or hidden only on screens whose layout contains it.
     */
    private void showSportFilterMessage(){
        final View changeFilter = this.findViewById(R.id.changeFilter);
        if( changeFilter == null ) return;
        this.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( changeFilter != null ) {
                    changeFilter.setVisibility(View.VISIBLE);
                }
            }
        } );
    }

    private void hideSportFilterMessage(){
        final View changeFilter = this.findViewById(R.id.changeFilter);
        if( changeFilter == null ) return;
        this.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( changeFilter != null ) {
                    changeFilter.setVisibility(View.GONE);
                }
            }
        } );
    }

    /**
     * Puts the calendar fragment in its container and shows a curtain that closes it when tapped.
     * If the fragment manager has already saved state, the replace is not committed, but the
     * container and curtain are still shown.
     */
    public void showCalendar( final CaldroidFragment caldroid ){
        if( caldroid == null ) return;

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.caldroid, caldroid);
        if(!fm.isStateSaved()) {
            ft.commit();
        }

        View calendarLayout = this.findViewById(R.id.caldroid);
        if(calendarLayout != null){
            calendarLayout.setVisibility(View.VISIBLE);
        }

        if(_blackoutCurtain != null) {
            _blackoutCurtain.setVisibility(View.VISIBLE);
            _blackoutCurtain.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeCalendar(caldroid);
                }
            } );
        }
    }

    /**
     * Removes the fragment, with the same saved-state guard as showCalendar, and hides the
     * container and the curtain. A null caldroid only hides the views.
     */
    public void closeCalendar( final CaldroidFragment caldroid ){
        if( caldroid != null ) {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.remove(caldroid);
            if (!fm.isStateSaved()) {
                ft.commit();
            }
        }

        View calendarLayout = this.findViewById(R.id.caldroid);
        if(calendarLayout != null){
            calendarLayout.setVisibility(View.GONE);
        }

        if(_blackoutCurtain != null) {
            _blackoutCurtain.setVisibility(View.GONE);
        }
    }

    public static int getActivityCount(){
        return _activeActivities.size();
    }

    /**
     * Walks the keys from the highest down and returns the newest registered screen that exists
     * and has not stopped. It returns null when all are stopped or none are registered.
     */
    public static MyNewsActivity getLastLoaded(){
        if( _activeActivities == null || _activeActivities.size() == 0  )
            return null;
        MyNewsActivity retval = null;
        for( int i = _activeActivities.size()-1; i >= 0; i-- ) {
            retval = _activeActivities.get(_activeActivities.keyAt(i));
            if (retval != null && !retval._stopped)
                return retval;
        }
        return null;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the permission is already granted, the listener is told at once with
     * PERMISSION_GRANTED, and no request is made.
     */
    public void requestPermission(String permission, String rationale, iPermissionListener listener){
        if( hasPermission(permission) ) {
            if( listener != null ) listener.onComplete(true, permission, PackageManager.PERMISSION_GRANTED);
        } else {
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){
                //TODO :: Tell user what we need it for
            }

            if( rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(this, permission) ) {
                //TODO :: Show dialog with rationale, then follow up with request.
            } else {
                // Requests the permission and parks the listener until onRequestPermissionsResult.
                makePermissionRequest(permission, listener);
            }
        }
    }

    private void makePermissionRequest(String permission, iPermissionListener listener) {
        // request code derived from the permission name's hash
        int reqCode = Math.abs((short) permission.hashCode());
        _permissionResultListeners.put(reqCode,listener);
        ActivityCompat.requestPermissions(this, new String[] { permission }, reqCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The listener is removed before it is called, so each request reports at most once. Only
        // the first permission in the result is passed on.
        iPermissionListener listener = _permissionResultListeners.get(requestCode);
        if(listener != null) {
            _permissionResultListeners.remove(requestCode);
            if( grantResults.length > 0 && permissions.length > 0 ) {
                try{ listener.onComplete(grantResults[0] == PackageManager.PERMISSION_GRANTED, permissions[0], grantResults[0] ); }catch( Exception ex ){
                    Utils.log_e(TAG,"OnPermissionsResult: "+ex.getMessage(),ex, false);
                }
            } else {
                //TODO :: User cancelled from OS permission
            }
        }
    }

    @Override
    public boolean onKeyDown( int keycode, KeyEvent e ) {
        switch (keycode) {
            // The hardware menu key toggles the slide-out menu and is consumed.
            case KeyEvent.KEYCODE_MENU:
                this.toggleMainMenu();
                return true;
            default:
                return super.onKeyDown( keycode, e );
        }
    }

    /**
     * Registers a one-shot callback for a request code. A later registration with the same code
     * replaces the earlier one.
     */
    public void addOnActivityResultListener( int requestCode, iActivityResultListener listener ){
        _activityResultListeners.put(requestCode,listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A registered listener takes priority. The beacon code is handled here only when no
        // listener claimed it.
        iActivityResultListener listener = _activityResultListeners.get(requestCode);
        if(listener != null) {
            _activityResultListeners.remove(requestCode);
            try{ listener.onActivityResult(requestCode, resultCode, data); }catch( Exception ex ){
                Utils.log_e(TAG,"OnActivityResult: "+ex.getMessage(),ex, false);
            }
        } else if( requestCode == BEACON_START_REQUEST_CODE ){
            _beaconStartResultCode = resultCode;
            if(_beaconStartWaitOnMe != null) _beaconStartWaitOnMe.release();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        _paused = false;

        // Decides whether the sport filter notice shows. It is hidden on screens that do not
        // filter by sport and shown when only the user's teams are used. Otherwise it is hidden if
        // there is a single sport or the filter is at its default, and shown when a non-default
        // filter is active.
        if( this.iFilterBySport() == false ) {
            hideSportFilterMessage();
            return;
        }

        if( MyNewsApp.useOnlyMyTeams() ) {
            showSportFilterMessage();
            return;
        }

        if( Sport.getSportsList() != null && Sport.getSportsList().size() == 1 ) {
            hideSportFilterMessage();
        } else if( this.iFilterBySport() == false || MyNewsApp.getSportFilter().isDefault() ) {
            hideSportFilterMessage();
        } else {
            showSportFilterMessage();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        _paused = true;
    }

    @Override
    public void onStart(){
        // Clearing _stopped before reloadMainBanner matters, because a banner that loads while the
        // screen counts as stopped schedules no refresh.
        super.onStart();
        _stopped = false;

        if( _handler != null )
            _handler.connect();
        reloadMainBanner();

        // A tracking failure is logged and does not interrupt starting the screen.
        try {
            Tracking.trackScreenView(this.getTrackingName());
        }catch(Exception ex){
            Utils.log_e(":Tracking:",ex.getMessage(),false);
        }
    }

    @Override
    public void onStop(){
        // Setting the flag and cancelling the timer together stop banner rotation. An ad that
        // loads afterwards sees _stopped and schedules nothing.
        this._stopped = true;
        if( this._bannerRefreshTimer != null )
            this._bannerRefreshTimer.cancel();
        Utils.clearCrashlyticsCustomData();
        super.onStop();
    }

    /**
     * Clears both navigation stacks. After this, back presses fall through to the start-screen
     * handling.
     */
    public static void clearBackStack(){
        _backStack.clear();
        _fakeStack.clear();
    }

    @Override
    public void onBackPressed(){
        // Queued classes come first. The current screen's entry is dropped, the queued class is
        // launched with this screen's extras, and this screen finishes.
        if( _fakeStack.size()>0 ) {
            if( _backStack.size()>0 )
                _backStack.pop();
            Intent intent = this.getIntent();
            Bundle extras = intent==null?null:intent.getExtras();
            ActivityLauncher.launchWithBackstack( this, _fakeStack.pop(), extras );
            this.finish();
            return;
        } else if( _backStack.size() > 1 ) {
            _backStack.pop();
            super.onBackPressed();
            return;
        }

        if( this.getClass() == PortalSettings.getStartScreen() ) {
            // back press, but at the start screen...
            finish();
        } else {
            // need to go to the start screen, with a new intent as fresh as possible...
            ActivityLauncher.launchMenuActivity( this, PortalSettings.getStartScreen() );
        }
    }

    @Override
    protected void onDestroy(){
        // The entry is nulled before removal. Because the key is unique to this instance, no other
        // screen's registration is affected.
        if( _activeActivities.get(_id) != null ){
            _activeActivities.put(_id,null);
            _activeActivities.remove(_id);
        }
        super.onDestroy();
    }

    /**
     * Final, so every subclass runs the shared teardown, which disconnects and clears the shared
     * API handler and kills the menu fragment. onEndActivityOverride then adds screen-specific
     * cleanup.
     */
    public final void onEndActivity(){
        if( _handler != null ){
            _handler.disconnect(false);
            _handler = null;
        }
        if( _menuFrag != null ){
            _menuFrag.kill();
        }

        onEndActivityOverride();

    }

    /**
     * A hook for subclasses that runs at the end of onEndActivity. It is empty by default.
     */
    protected void onEndActivityOverride(){}
}

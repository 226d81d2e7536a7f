/*
 * Holds process-wide static state for the app: the publisher, the story list the reader pages
 * through, read-story tracking, portal and user settings, and beacon callbacks that it forwards to
 * Beacons. The constructor stores the instance in _thisRef, and static helpers such as
 * getSharedPreferences and getAppVersion depend on it, so they work only once the application
 * object exists. Read stories and free-trial reads are each kept in a synchronized list mirrored
 * to a text file in the app-wide cache directory, one "id,MM/dd/yyyy" line per story. A loader
 * fills its list from the file only while the list is empty, and each add rewrites the whole file
 * from memory. onCreate initializes Device and DiscCacherBase, which is what lets the cache files
 * be located.
 */
package com.quavazo.mynews360;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.multidex.MultiDexApplication;

import com.quavazo.mynews360.api.Media;
import com.quavazo.mynews360.api.MyNews360Media;
import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Publisher;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Beacons;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DiscCacherBase;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.StoryReadInfo;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.Sport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;

/**
 * Each of the four BootstrapNotifier and BeaconConsumer callbacks passes this application straight
 * to the matching static method on Beacons.
 */
public class MyNewsApp extends MultiDexApplication implements  BootstrapNotifier, BeaconConsumer {
    private static Publisher _publisher;
    protected static final String TAG = ":MyNewsApp:";

    // the download threads parse with it at the same time: one parse at a time
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss") {
        // DateFormat.parse(String) delegates to this two-argument overload, so both parse entry
        // points are serialized on the shared instance.
        @Override
        public synchronized Date parse(String source, ParsePosition pos) { return super.parse(source, pos); }
    };
    /**
     * Group 1 captures the text between an opening anchor tag that has an href and its closing
     * tag. The href letters match in either case, but the tag letter must be a lowercase a. For
     * example, "<a href='x'>Home</a>" yields "Home". Link text that contains another tag does not
     * match, because the captured text may not contain a '<'.
     */
    public static Pattern PATTERN_ANCHOR = Pattern.compile("[<][\\s]*[a][\\s]*[hH][rR][eE][fF][^>]*[>]([^<]*)[<][\\s]*[/][\\s]*[a][\\s]*[>]");

    public final static String ADD_BACK_STACK = "com.quavazo.mynews360.AddBackStack";
    public final static String FOR_MTS = "com.quavazo.mynews360.ForMts";
    public final static String STORY_IDX = "com.quavazo.mynews360.StoryIdx";
    public final static String OFFERS_HEAD_HOME = "com.quavazo.mynews360.OffersHeadHome";
    public final static String ALBUM_ID = "com.quavazo.mynews360.Album";
    public final static String MEDIA_IDX = "com.quavazo.mynews360.MediaIdx";
    public final static String LINKITEM_ID = "com.quavazo.mynews360.LinkItemId";
    public final static String WEB_VIEW_URL = "com.quavazo.mynews360.WebViewUrl";
    public static final String GENERIC_STROY_URL_ROOT = "http://www.newsapp.example/";
    public static final String PUBLICATION_ID = "com.quavazo.mynews360.PublicationId";
    public static final String STORY_ID = "com.quavazo.mynews360.StoryId";
    public static final String PARENTITEM_ID = "com.quavazo.mynews360.ParentItemId";
    public static final String OPEN_TO_STORY_ID = "com.quavazo.mynews360.OpenToStoryId";
    public static final String OFFER_ID = "com.quavazo.mynews360.OfferId";
    public static final String TRANSACTION_ID = "com.quavazo.mynews360.TransactionId";
    public static final String SEC_KEY = "YOUR_SEC_KEY";
    public static final String SEC_KEY_MTS = "YOUR_SEC_KEY_MTS";
    public static final String PLAYER = "com.quavazo.mynews360.Player";
    public static HashMap<String, String> hmAppSpecificNaveItemTitles = null;
    public static List<NavItem> NavItems = null;
    public static final String OFFER_TYPES = "com.quavazo.mynews360.OfferTypes";
    public static final String OFFER_TO_OFFERS = "com.quavazo.mynews360.ToOffers";
    public static boolean SplashRan = false;
    public static boolean SearchActive = false;
    private Bitmap _placeholder;
    private static MyNewsApp _thisRef = null;
    private static int _appVersion = -1;
    private static String _appVersionName = null;
    public static Map<String, String> AdPageNameLookUp;

    /**
     * Stored without a scheme; getWeatherURLFormatted passes it through Utils.formatUrl before it
     * is used.
     */
    private static String _weatherUrl = "api.openweathermap.org/data/2.5/";

    /**
     * Subclasses supply the debug flag. Setting _thisRef here is what lets the static accessors
     * reach a Context, and DEBUG later decides whether onCreate turns on WebView content
     * debugging.
     */
    protected MyNewsApp(boolean debug){
        _thisRef = this;
        DEBUG = debug;
    }
    /**
     * Until this is called, getEeditionDPI returns the field's default of 96.
     */
    protected void setDPI(Float dpi){
        _eeditionDPI = dpi;
    }
    protected void initializeMyNewsApp(String zip){
        _zip = zip;

        return;
    }

    public static String getZip(){
        return _zip;
    }

    public static Float getEeditionDPI(){
        return _eeditionDPI;
    }


    public static void setForgotPasswordUrl(String url){
        _forgotPasswordURL=url;
    }

    public static void setShowWeatherCity(boolean set){
        _showWeatherCity=set;
    }
    public static boolean ShowWeatherCity(){
        return _showWeatherCity;
    }


    public static String getForgotPasswordUrl(){
        return _forgotPasswordURL;
    }

    /**
     * Reads the preference on every call and refreshes the cached field as a side effect. It
     * returns false when the key has never been written.
     */
    public static boolean useOnlyMyTeams() {

       return _useOnlyMyTeams = getSharedPreferences("ShowOnlyMyTeams").getBoolean("showonlymyteams", false);
    }
    /**
     * Uses the App360 portal when App360 is enabled, otherwise the AppMts portal.
     */
    public static long  getAppPortalId(){

        if(App360.isEnabled()){
            return App360.getPortalId();
        }else {
           return AppMts.getPortalId();
        }

    }
    /**
     * The cached field and the preference are both updated. commit() writes synchronously, so a
     * following useOnlyMyTeams call reads the new value.
     */
    public static void setUseOnlyMyTeams(boolean set) {
        _useOnlyMyTeams= set;
        SharedPreferences preferences = getSharedPreferences("ShowOnlyMyTeams");
         preferences.edit().putBoolean("showonlymyteams",_useOnlyMyTeams ).commit();
    }

    public static void enableLegacyMode(){
        _legacyMode = true;
    }
    public static boolean inLegacyMode(){
        return _legacyMode;
    }
    public static int getNotificationIcon(){
        return R.drawable.notification_icon_loli;
    }

    public void setAppSpecificNaveItemTitles(HashMap<String, String> titles) {
        hmAppSpecificNaveItemTitles = titles;
    }

    public static boolean DEBUG = false;

    private static AsyncTask _mainLoadTask = null;

    private static List<Story> _currentStoryReaderList = null;
    /**
     * Code that iterates these synchronized lists holds the list's own lock, as isStoryRead and
     * the writers do, because only single calls on the wrapper are atomic.
     */
    private static List<StoryReadInfo> _readStories = Collections.synchronizedList(new ArrayList<StoryReadInfo>());
    private static List<StoryReadInfo> _trackedReadStories = Collections.synchronizedList(new ArrayList<StoryReadInfo>());

    private static String _packageName = "";
    private static ArrayList<MyNews360Media> _allImagesList = new ArrayList<>();

    private static Sport _sportIdFilter = null;
    private static String _zip = "";
    private static boolean _useOnlyMyTeams = false;
    private static boolean _weatherAvailable = true;
    private static boolean _legacyMode = false;
    private static String _forgotPasswordURL = "";
    private static String _privacyUrl = "";
    private static boolean _showWeatherCity=true;
    private static Float _eeditionDPI=96f;
    /**
     * Loads from disk only while the in-memory list is empty, and creates an empty file if none
     * exists. Only entries dated after this moment one month ago are kept. For example, if it is
     * now 15 March at 10:00, an entry "02/15/…" parses to midnight on 15 February and is dropped,
     * while "02/20/…" is kept. The same list object is returned each time, not a copy.
     */
    public static List<StoryReadInfo> getListOfReadStories()
    {
        if(_readStories.size()==0){
            File file = new File(DiscCacherBase.getAppWideCacheDirectory(),"/readStories.txt");
            String line = "";
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            try{
                if(!file.exists())
                    file.createNewFile();
                FileReader fileReader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                Calendar oneMonthAgo = Calendar.getInstance();
                oneMonthAgo.add(Calendar.MONTH, -1);
                while((line=bufferedReader.readLine()) !=null){
                    String[] storyInfo = line.split(",");
                    if(storyInfo.length == 0) break;
                    // Each line is "storyId,MM/dd/yyyy". A line that fails to split, parse or
                    // convert throws to the catch, which logs it and leaves the list holding the
                    // lines read before it.
                    Date d = df.parse(storyInfo[1]);
                    if(d.after(oneMonthAgo.getTime())) {
                        _readStories.add(new StoryReadInfo(Long.parseLong(storyInfo[0]),storyInfo[1]));
                    }
                }
                bufferedReader.close();
            }catch(Exception ex){
                Utils.log_e("Exception", "File read failed: " + ex.toString(), false);
            }

        }
        return _readStories;
    }

    /**
     * Returns early when the id is already present, so each story is recorded at most once with
     * the date of its first read. The file is then rewritten (append is false) from the in-memory
     * list alone, so entries on disk that were never loaded into it, including those pruned as
     * older than a month, are not kept.
     */
    public static void addReadStory(long storyId)
    {
        if(isStoryRead(storyId))
            return;
        else {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            StoryReadInfo sri = new StoryReadInfo(storyId,df.format(cal.getTime()));
            _readStories.add(sri);
        }
        BufferedWriter bw = null;
        try{
            File file = new File(DiscCacherBase.getAppWideCacheDirectory(), "/readStories.txt");
            // Creates the cache directory if it is missing, so opening the output stream does not
            // fail.
            file.getParentFile().mkdirs();

            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file,false),"UTF-8"));
            synchronized(_readStories) {
                for(StoryReadInfo sri : _readStories){
                    bw.write(sri.getStoryId()+","+sri.getDateRead().toString());
                    bw.newLine();
                }
            }
        }catch(Exception ex){
            Utils.log_e("Exception", "File write failed: " + ex.toString(), false);
        }finally{
            try{
                if(bw != null){
                    bw.close();
                }
            }catch(Exception ex){}
        }
    }

    /**
     * A linear scan of the in-memory list under its lock. It does not read the file, so it
     * reflects only what has been loaded or added in this process.
     */
    public static boolean isStoryRead(long storyId)
    {
        synchronized (_readStories)
        {
            for(StoryReadInfo sri : _readStories){
                if(sri.getStoryId() == storyId)
                    return true;
            }
            return false;
        }
    }

    /**
     * Free-trial reads this month. Like getListOfReadStories, it reads the file only while the
     * list is empty, but it returns nothing and only fills _trackedReadStories. An entry is kept
     * when its month number equals the current month, regardless of year. For example, an entry
     * dated 03/05 of last year still counts during March of this year.
     */
    public static void getListOfTrackedReadStories()
    {// Free Trial Stories read this month.
        if(_trackedReadStories.size()==0){
            File file = new File(DiscCacherBase.getAppWideCacheDirectory(),"/trackedReadStories.txt");
            String line = "";
            try{
                if(!file.exists())
                    file.createNewFile();
                FileReader fileReader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                Calendar cal = Calendar.getInstance();
                // Both sides add 1 to the zero-based Calendar month, so the comparison is
                // unaffected and the numbers read as 1–12.
                int month = cal.get(Calendar.MONTH)+1;
                Calendar storyCal = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                while((line=bufferedReader.readLine()) !=null){
                    String[] storyInfo = line.split(",");
                    if(storyInfo.length == 0) break;
                    storyCal.setTime(df.parse(storyInfo[1]));
                    int storyMonth = storyCal.get(Calendar.MONTH)+1;
                    if(storyMonth == month){
                        _trackedReadStories.add(new StoryReadInfo(Long.parseLong(storyInfo[0]),storyInfo[1]));
                    }
                }
                bufferedReader.close();
            }catch(Exception ex){
                Utils.log_e("Exception", "File read failed: " + ex.toString(), false);
            }
        }

    }

    /**
     * Same flow as addReadStory, but for the free-trial list: it skips duplicates, dates the entry
     * today, and rewrites trackedReadStories.txt in full from memory.
     */
    public static void trackStoryRead(long storyId)
    {
        if(isStoryTracked(storyId))
            return;
        else {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            StoryReadInfo sri = new StoryReadInfo(storyId,df.format(cal.getTime()));
            _trackedReadStories.add(sri);
        }
        BufferedWriter bw = null;
        try{
            File file = new File(DiscCacherBase.getAppWideCacheDirectory(), "/trackedReadStories.txt");
            file.getParentFile().mkdirs();

            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file,false),"UTF-8"));
            synchronized(_trackedReadStories) {
                for(StoryReadInfo sri : _trackedReadStories){
                    bw.write(sri.getStoryId()+","+sri.getDateRead().toString());
                    bw.newLine();
                }
            }
        }catch(Exception ex){
            Utils.log_e("Exception", "File write failed: " + ex.toString(), false);
        }finally{
            try{
                if(bw != null){
                    bw.close();
                }
            }catch(Exception ex){}
        }
    }

    public static boolean isStoryTracked(long storyId)
    {
        synchronized (_trackedReadStories)
        {
            for(StoryReadInfo sri : _trackedReadStories){
                if(sri.getStoryId() == storyId)
                    return true;
            }
            return false;
        }
    }

    /**
     * Compares the number of tracked stories with the portal's free allowance. For example, with
     * an allowance of 5, four tracked stories return true and five return false. The count
     * reflects only what getListOfTrackedReadStories and trackStoryRead have put in memory.
     */
    public static boolean haveFreeReadsAvailable()
    {
        if(_trackedReadStories.size() < PortalSettings.getAuthFreeCount())
            return true;
        else
            return false;
    }

    /**
     * Falls back to Sport.getDefault() while no filter is set, so setSportFilter(null) restores
     * the default.
     */
    public static Sport getSportFilter()

    {
        return _sportIdFilter==null? Sport.getDefault(): _sportIdFilter;
    }

    public static void setSportFilter(Sport sportId)
    {
        _sportIdFilter = sportId;
    }

    /**
     * The package name, Device and the app-wide cache directory are set up before beacon scanning
     * may start. DiscCacherBase must be initialized before any readStories or trackedReadStories
     * file can be located.
     */
    @Override
    public void onCreate() {
        _packageName = super.getPackageName();
        Device.initialize(this);

        // appWide cache directory
        DiscCacherBase.initialize(this);
        if(Beacons.isBeaconScanningEnabled()) {
            Beacons.startBeaconScanning(this);
        }

        if(DEBUG ) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        super.onCreate();
    }

    public static void setPublisher(Publisher p){
        _publisher = p;
    }
    /**
     * When asked to check and no publisher is set, it triggers SplashActivity.initializePublishers
     * using disc-only download options. It then returns _publisher as it stands afterward, which
     * stays null unless that call set it.
     */
    public static Publisher getPublisher(boolean checkNullPublisher)
    {
        if(checkNullPublisher && _publisher == null)
            SplashActivity.initializePublishers(DownloadOptions.discOnly());
        return _publisher;
    }

    /**
     * -1 marks "not loaded yet", and the first call fills both the version code and the version
     * name. The long version code is narrowed to int. A missing package is rethrown unchecked.
     */
    public static int getAppVersion()
    {
        if(_appVersion == -1) {
            try {
                PackageInfo packageInfo = _thisRef.getPackageManager().getPackageInfo(_thisRef.getPackageName(), 0);
                _appVersion = (int)PackageInfoCompat.getLongVersionCode(packageInfo);
                _appVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("Could not get package name: " + e);
            }
        }
        return _appVersion;
    }

    /**
     * Shares the lazy fill with getAppVersion, here triggered by a null name, so whichever getter
     * runs first loads both values.
     */
    public static String getAppVersionName()
    {
        if(_appVersionName == null) {
            try {
                PackageInfo packageInfo = _thisRef.getPackageManager().getPackageInfo(_thisRef.getPackageName(), 0);
                _appVersion = (int)PackageInfoCompat.getLongVersionCode(packageInfo);;
                _appVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("Could not get package name: " + e);
            }
        }
        return _appVersionName;
    }

    /**
     * Captured in onCreate; before that it returns the empty-string default.
     */
    public static String getPackageNam()
    {
        return _packageName;
    }

    /**
     * An empty privacy URL returns "" without calling Utils.formatUrl.
     */
    public static String getPrivacyUrlFormatted()
    {
        if(_privacyUrl.isEmpty())
            return "";

        return Utils.formatUrl(_privacyUrl);
    }

    public static void  setPrivacyUrl(String url)
    {
        _privacyUrl = url;
    }

    public static void setWeatherUrl(String url)
    {
        _weatherUrl = url;
    }

    public static String getWeatherURLFormatted()
    {
        return Utils.formatUrl(_weatherUrl);
    }

    /**
     * Appends rather than replaces, so calling it twice with the same list leaves every item in
     * the shared list twice.
     */
    public static void setAllImagesList(ArrayList<MyNews360Media> lstAll)
    {
        _allImagesList.addAll(lstAll);
    }

    /**
     * Returns the live shared list, not a copy.
     */
    public static ArrayList<? extends Media> getAllImagesList()
    {
        return _allImagesList;
    }

    public static int getAndroidSDKVersion()
    {
       return Build.VERSION.SDK_INT;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. It relies on _thisRef, so calling it before the application
     * is constructed throws a NullPointerException.
     */
    public static SharedPreferences getSharedPreferences(String name)
    {
        return _thisRef.getSharedPreferences(name, 0);
    }

    /**
     * Returns null instead of throwing when no list is set or idx is out of range.
     */
    public static Story getCurrentStoryReaderList(int idx)
    {
        return (_currentStoryReaderList == null || idx < 0 || idx >= _currentStoryReaderList.size() ? null : _currentStoryReaderList.get(idx));
    }

    /**
     * When unset, returns a fresh empty list, so anything added to it does not reach the stored
     * field.
     */
    public static List<? extends Story> getCurrentStoryReaderList()
    {
        return (_currentStoryReaderList ==null? new ArrayList<Story>(): _currentStoryReaderList);
    }

    /**
     * Removes null entries in place from the caller's list, then stores that same list. Walking
     * backwards means each removal shifts only indices that have already been checked. For
     * example, [A, null, B] becomes [A, B].
     */
    public static void setCurrentStoryReaderList(List<Story> lstAll)
    {
        for(int idx = lstAll.size() -1; idx >=0 ; idx--){
            if(lstAll.get(idx) == null)
                  lstAll.remove(idx);
        }
        _currentStoryReaderList =lstAll;
    }

    /**
     * No checks are made here, so it throws if no list has been set or idx is outside 0..size-1.
     */
    public static void updateStoryInReaderList(int idx, Story story){
        _currentStoryReaderList.set(idx, story);
    }

    public static MyNewsApp getReference()
    {
        return _thisRef;
    }


    /**
     * Beacon service and region callbacks delegate to Beacons, passing this application as the
     * context.
     */
    @Override
    public void onBeaconServiceConnect() {
        Beacons.onBeaconServiceConnect(this);
    }

    @Override
    public void didEnterRegion(Region region) {

        Beacons.didEnterRegion(this, region);

    }
    @Override
    public void didExitRegion(Region region) {
        Beacons.didExitRegion(this, region);
    }
    @Override
    public void didDetermineStateForRegion(int state, Region region){
        Beacons.didDetermineStateForRegion(this, state, region);

    }



}

/*
 * Holds the MTS portal configuration in static fields, mirroring App360 without MyNews, and adds
 * content flags that can only be switched on. setup fills the fields and turns the class on.
 * initialize lets URLs stored under the "Urls" keys shared with App360 override them, probes the
 * main URL, follows a permanent redirect, and initializes Api360 and ApiMts. While disabled, the
 * media getters defer to App360.
 */
package com.quavazo.mynews360.logic;

import android.content.SharedPreferences;

import com.quavazo.mynews360.InfoActivity;
import com.quavazo.mynews360.MyNewsApp;

import java.net.URL;

public class AppMts {
	private static final String TAG = ":AppMts:";
	private static final String PREFS = "Urls";
	private static final String PREFS_URL = "urlMts";
	private static final String PREFS_URL_MEDIA = "urlMediaMts";
	
	private static long _portalId;
	private static String _url;
	private static String _urlMedia;
	private static String _urlBeta;
	private static String _urlMediaBeta;
	private static String _displayName;
	private static boolean _enabled;
	private static Boolean _isUrlBeta;
	private static Boolean _isUrlMediaBeta;
	/**
	 * These flags are set to true only by their setters, and nothing in this class clears them, so
	 * they stay on until the process restarts.
	 */
	private static boolean _excludePhotos;
	private static boolean _excludeVideos;
	private static boolean _coverageOnly;
	private static boolean _facebookLoginEnabled;
	
	public static void setup(long portalId, String url, String urlMedia, String urlBeta, String urlMediaBeta, String displayName, boolean enableFacebookLogin)
	{
		_portalId = portalId;
		_url = url;
		_urlMedia = urlMedia;
		_urlBeta = urlBeta;
		_urlMediaBeta = urlMediaBeta;
		_displayName = displayName;
		_facebookLoginEnabled = enableFacebookLogin;
		_enabled = true;
	}
	
	/**
	 * A disabled class still loads stored URLs and then returns true without probing. Unlike
	 * App360, redirected or upgraded URLs are not written back to preferences, so the redirect is
	 * followed again on every start.
	 */
	public static boolean initialize()
	{
		String tmp = MyNewsApp.getSharedPreferences(PREFS).getString(PREFS_URL, _url);
		if (!Utils.isNEW(tmp))
			_url = tmp;
		tmp = MyNewsApp.getSharedPreferences(PREFS).getString(PREFS_URL_MEDIA, _urlMedia);
		if (!Utils.isNEW(tmp))
			_urlMedia = tmp;
		
		if (!_enabled)
			return true;
		
		// Test Url
		DownloadOptions opts = new DownloadOptions();
		// A null or empty body from the probe makes initialization fail.
		byte[] data = Download.stream(Utils.formatUrl(_url), opts);
		if (data == null || data.length == 0)
			return false;
		
		// Only a 301 replaces the main URL.
		if (opts.Redirected != null && opts.Redirected.first == 301)
			_url = opts.Redirected.second;
		// Only the media URL is switched to https here, and the whole string is lowercased; the
		// beta URLs keep their scheme.
		if (Utils.formatUrl(_url).toLowerCase().startsWith("https://"))
			_urlMedia = Utils.formatUrl(_urlMedia).toLowerCase().replace("http://", "https://");
		
		Api360.initialize(_url, Long.toString(_portalId));
		ApiMts.initialize(_url, Long.toString(_portalId));
		
		return true;
	}
	
	public static void excludePhotos() {
		_excludePhotos = true;
	}
	
	public static void excludeVideos() {
		_excludeVideos = true;
	}
	
	public static void setCoverageOnly() {
		_coverageOnly = true;
	}
	
	public static boolean PhotosExcluded() {
		return _excludePhotos;
	}
	
	public static boolean VideosExcluded() {
		return _excludeVideos;
	}
	
	public static boolean isCoverageOnly() {
		return _coverageOnly;
	}
	
	public static boolean isFacebookLoginEnabled() {
		return _facebookLoginEnabled;
	}
	
	public static boolean isEnabled() {
		return _enabled;
	}
	
	public static void disable() {
		_enabled = false;
	}
	
	public static long getPortalId() {
		return _portalId;
	}
	
	public static String getUrl() {
		return _url;
	}
	
	public static String getUrlFormatted() {
		return Utils.formatUrl(_url);
	}
	
	/**
	 * While disabled, media URLs come from App360.
	 */
	public static String getUrlMedia() {
		if (!_enabled)
			return App360.getUrlMedia();
		return _urlMedia;
	}
	
	public static String getUrlMediaFormatted() {
		if (!_enabled)
			return App360.getUrlMediaFormatted();
		return Utils.formatUrl(_urlMedia);
	}
	
	/**
	 * Throws unless given the exact constant 9696369.
	 */
	private static String getUrlBetaFormatted(int probablyInProductionIfEqual) {
		if (probablyInProductionIfEqual != 9696369)
			throw new IllegalArgumentException("No, this is bad idea!");
		return Utils.formatUrl(_urlBeta);
	}
	
	public static String getUrlMediaBetaFormatted(int probablyInProductionIfEqual) {
		if (probablyInProductionIfEqual != 9696369)
			throw new IllegalArgumentException("No, this is bad idea!");
		if (!_enabled)
			return App360.getUrlMediaBetaFormatted(9696369);
		return Utils.formatUrl(_urlMediaBeta);
	}
	
	/**
	 * A missing beta URL returns false without caching, so the check runs again on later calls;
	 * otherwise the result is cached after the first computation. The main URL counts as beta when
	 * host or authority match and the paths match, ignoring case. There is no enabled check here.
	 */
	public static boolean urlIsBeta() {
		if (_isUrlBeta != null)
			return _isUrlBeta;
		
		if (_urlBeta == null)
			return false;
		
		try {
			URL url = new URL(getUrlFormatted());
			URL beta = new URL(getUrlBetaFormatted(9696369));
			
			_isUrlBeta = url.getHost().equalsIgnoreCase(beta.getHost()) || url.getAuthority().equalsIgnoreCase(beta.getAuthority());
			_isUrlBeta = _isUrlBeta && url.getPath().equalsIgnoreCase(beta.getPath());
		} catch (Exception e) {
			Utils.log_e(TAG, "Beta Url Error: " + e.getMessage(), false);
			_isUrlBeta = Utils.formatUrl(_url).equals(Utils.formatUrl(_urlBeta));
		}
		
		return _isUrlBeta;
	}
	
	public static boolean urlMediaIsBeta() {
		if (_isUrlMediaBeta != null)
			return _isUrlMediaBeta;
		
		try {
			URL url = new URL(getUrlMediaFormatted());
			URL beta = new URL(getUrlMediaBetaFormatted(9696369));
			
			_isUrlMediaBeta = url.getHost().equalsIgnoreCase(beta.getHost()) || url.getAuthority().equalsIgnoreCase(beta.getAuthority());
			_isUrlMediaBeta = _isUrlMediaBeta && url.getPath().equalsIgnoreCase(beta.getPath());
		} catch (Exception e) {
			Utils.log_e(TAG, "Media Beta Url Error: " + e.getMessage(), false);
			_isUrlMediaBeta = Utils.formatUrl(_urlMedia).equals(Utils.formatUrl(_urlMediaBeta));
		}
		
		return _isUrlMediaBeta;
	}
	
	/**
	 * Only saves the choice with commit, and it applies at the next initialize. Writing null
	 * removes the keys, so the setup URLs are used again. The act argument is only checked for
	 * null.
	 */
	public static void toggleBeta(InfoActivity act, boolean beta) {
		if (act == null)
			throw new IllegalArgumentException("No, this is bad idea!");
		
		if (!_enabled)
			return;
		
		SharedPreferences.Editor prefs = MyNewsApp.getSharedPreferences(PREFS).edit();
		if (beta) {
			prefs.putString(PREFS_URL, _urlBeta);
			prefs.putString(PREFS_URL_MEDIA, _urlMediaBeta);
		}
		else {
			prefs.putString(PREFS_URL, null);
			prefs.putString(PREFS_URL_MEDIA, null);
		}
		prefs.commit();
	}
	
	/**
	 * A display name from PortalSettings wins when Utils.isNEW is false for it.
	 */
	public static String getDisplayName() {
		if (!Utils.isNEW(PortalSettings.getDisplayName()))
			return PortalSettings.getDisplayName();
		return _displayName;
	}
	
	/**
	 * Builds diagnostic text listing state plus the active and beta main and media URLs.
	 */
	public static String getStatus() {
		String status = "---------- AppMTS Status ----------\n";
		status += "Enabled: " + _enabled + "\n";
		status += "PortalId: " + _portalId + "\n";
		status += "\nMain\n";
			status += "\tActive-\n\t\t" + getUrlFormatted() + "\n";
			status += "\tBeta-\n\t\t" + getUrlBetaFormatted(9696369) + "\n";
		status += "\nMedia\n";
			status += "\tActive-\n\t\t" + getUrlMediaFormatted() + "\n";
			status += "\tBeta-\n\t\t" + getUrlMediaBetaFormatted(9696369) + "\n";
		status += "\n\n";
		return status;
	}
}

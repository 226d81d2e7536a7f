/*
 * Holds the 360 portal configuration in static fields and works out which main, media and MyNews
 * URLs are live. setup must run first to fill the fields and turn the class on. initialize then
 * lets URLs stored in the shared "Urls" preferences override them, probes the MyNews and main URLs
 * over the network, follows permanent redirects, and passes the final main URL to Api360 and
 * ApiMts. The stored main and media keys are the same ones AppMts reads, so a beta choice saved
 * through toggleBeta reaches both classes on their next initialize.
 */
package com.quavazo.mynews360.logic;

import android.content.SharedPreferences;

import com.quavazo.mynews360.InfoActivity;
import com.quavazo.mynews360.MyNewsApp;

import java.net.URL;

public class App360 {
	private static final String TAG = ":App360:";
	private static final String PREFS = "Urls";
	private static final String PREFS_URL_MY_NEWS = "urlMyNews";
	/**
	 * These key names match the ones AppMts uses, so both classes read and write one stored main
	 * URL and one stored media URL.
	 */
	private static final String PREFS_URL = "urlMts";
	private static final String PREFS_URL_MEDIA = "urlMediaMts";
	
	private static long _portalId;
	private static String _url;
	private static String _urlMedia;
	private static String _urlBeta;
	private static String _urlMediaBeta;
	private static String _displayName;
	private static String _urlMyNews;
	private static String _urlMyNewsBeta;
	private static String _publisherCode;
	private static String _publisherId;
	private static boolean _enabled;
	/**
	 * These are cached results of the beta checks: null until first computed, then reused. Nothing
	 * here clears them, so a later URL change does not refresh them.
	 */
	private static Boolean _isUrlBeta;
	private static Boolean _isMyNewsBeta;
	private static Boolean _isUrlMediaBeta;
	
	public static void setup(long portalId, String url, String urlMedia, String urlBeta, String urlMediaBeta, String displayName, String urlMyNews, String urlMyNewsBeta, String publisherCode, String publisherId)
	{
		_portalId = portalId;
		_url = url;
		_urlMedia = urlMedia;
		_urlBeta = urlBeta;
		_urlMediaBeta = urlMediaBeta;
		_displayName = displayName;
		_urlMyNews = urlMyNews;
		_urlMyNewsBeta = urlMyNewsBeta;
		_publisherCode = publisherCode;
		_publisherId = publisherId;
		_enabled = true;
	}
	
	/**
	 * Returns false when a probe download gives no data or the MyNews check fails, and true
	 * otherwise, including the skip cases below. It must run after setup, because stored values
	 * fall back to the setup URLs.
	 */
	public static boolean initialize()
	{
		// A stored value replaces the setup URL only when Utils.isNEW is false for it.
		String tmp = MyNewsApp.getSharedPreferences(PREFS).getString(PREFS_URL, _url);
		if (!Utils.isNEW(tmp))
			_url = tmp;
		tmp = MyNewsApp.getSharedPreferences(PREFS).getString(PREFS_URL_MEDIA, _urlMedia);
		if (!Utils.isNEW(tmp))
			_urlMedia = tmp;
		
		// The MyNews check runs first, so if it fails, initialization stops before the main URL is
		// probed.
		if (!testMyNewsUrl())
			return false;
		
		// There is no probe and no API initialization when there is no main URL, or when this
		// class is disabled while AppMts is enabled.
		if (Utils.isNEW(_url) || (!isEnabled() && AppMts.isEnabled()))
			return true;
		
		// Test Url
		DownloadOptions opts = new DownloadOptions();
		// Download.stream records redirect details in opts; a null or empty body counts as
		// failure.
		byte[] data = Download.stream(Utils.formatUrl(_url), opts);
		if (data == null || data.length == 0)
			return false;
		
		// Only a 301 replaces the main URL; any other redirect keeps the configured one.
		if (opts.Redirected != null && opts.Redirected.first == 301)
			_url = opts.Redirected.second;
		// Once the main URL is https, the media and beta URLs are switched to https too. The whole
		// string is lowercased, so their paths lose case as well.
		if (Utils.formatUrl(_url).toLowerCase().startsWith("https://")) {
			_urlMedia = Utils.formatUrl(_urlMedia).toLowerCase().replace("http://", "https://");
			_urlMediaBeta = Utils.formatUrl(_urlMediaBeta).toLowerCase().replace("http://", "https://");
			_urlBeta = Utils.formatUrl(_urlBeta).toLowerCase().replace("http://", "https://");
		}
		// Saves the possibly redirected main URL and the upgraded media URL with apply, so the
		// next start reads them back at the top of this method.
		SharedPreferences.Editor prefs = MyNewsApp.getSharedPreferences(PREFS).edit();
		prefs.putString(PREFS_URL, _url);
		prefs.putString(PREFS_URL_MEDIA, _urlMedia);
		prefs.apply();
		Api360.initialize(_url, Long.toString(_portalId));
		ApiMts.initialize(_url, Long.toString(_portalId));
		
		return true;
	}
	
	/**
	 * Probes the MyNews URL and returns true without a probe when none is set. On a 301 or 302 it
	 * rewrites and stores the URL only when the redirect keeps the host but changes the scheme.
	 * For example, an http URL on host H redirected to https on H becomes https on H, keeping the
	 * original port and file.
	 */
	private static boolean testMyNewsUrl() {
		String tmp = MyNewsApp.getSharedPreferences(PREFS).getString(PREFS_URL_MY_NEWS, _urlMyNews);
		if (!Utils.isNEW(tmp))
			_urlMyNews = tmp;
		
		if (Utils.isNEW(_urlMyNews))
			return true;
		
		// Test Url
		DownloadOptions opts = new DownloadOptions();
		byte[] data = Download.stream(Utils.formatUrl(_urlMyNews), opts);
		if (data == null || data.length == 0)
			return false;
		
		if (opts.Redirected != null && (opts.Redirected.first == 301 || opts.Redirected.first == 302)) {
			try {
				URL original = new URL(Utils.formatUrl(_urlMyNews));
				URL redirect = new URL(opts.Redirected.second);
				if (original.getHost().equalsIgnoreCase(redirect.getHost()) &&
						!original.getProtocol().equalsIgnoreCase(redirect.getProtocol())) {
					_urlMyNews = (new URL(redirect.getProtocol(), original.getHost(), original.getPort(), original.getFile())).toString();
					SharedPreferences.Editor prefs = MyNewsApp.getSharedPreferences(PREFS).edit();
					prefs.putString(PREFS_URL_MY_NEWS, _urlMyNews);
					prefs.apply();
				}
			} catch(Exception ignored) { return false; }
		}
		return true;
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
	 * While disabled, media URLs come from AppMts.
	 */
	public static String getUrlMedia() {
		if (!_enabled)
			return AppMts.getUrlMedia();
		return _urlMedia;
	}
	
	public static String getUrlMediaFormatted() {
		if (!_enabled)
			return AppMts.getUrlMediaFormatted();
		return Utils.formatUrl(_urlMedia);
	}
	
	/**
	 * Throws unless given the exact constant 9696369, so every caller must pass it.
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
			return AppMts.getUrlMediaBetaFormatted(9696369);
		return Utils.formatUrl(_urlMediaBeta);
	}
	
	/**
	 * The active main URL counts as beta when its host or authority matches the beta URL and the
	 * paths match, ignoring case. A different port alone does not break the match, because host
	 * equality is enough. The result is always false while disabled; otherwise it is computed once
	 * and cached.
	 */
	public static boolean urlIsBeta() {
		if (!_enabled)
			return false;
		
		if (_isUrlBeta != null)
			return _isUrlBeta;
		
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
	
	/**
	 * This check does not test the enabled flag, so while disabled it compares the media URLs that
	 * AppMts supplies.
	 */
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
	
	public static boolean urlMyNewsIsBeta() {
		if (!_enabled)
			return false;
		
		if (_isMyNewsBeta != null)
			return _isMyNewsBeta;
		
		try {
			// Both sides carry the same publisher code suffix, so only the base URLs can differ.
			URL url = new URL(getUrlMyNewsFormatted());
			URL beta = new URL(getUrlMyNewsBetaFormatted(9696369));
			
			_isMyNewsBeta = url.getHost().equalsIgnoreCase(beta.getHost()) || url.getAuthority().equalsIgnoreCase(beta.getAuthority());
			_isMyNewsBeta = _isMyNewsBeta && url.getPath().equalsIgnoreCase(beta.getPath());
		} catch (Exception e) {
			Utils.log_e(TAG, "MyNews Beta Url Error: " + e.getMessage(), false);
			_isMyNewsBeta = getUrlMyNewsFormatted().equals(getUrlMyNewsBetaFormatted(9696369));
		}
		
		return _isMyNewsBeta;
	}
	
	/**
	 * Only saves the choice, synchronously with commit. Live fields and cached beta flags are
	 * untouched, so the choice takes effect at the next initialize. Writing null removes a key in
	 * SharedPreferences, so initialize falls back to the setup URLs. The act argument is only
	 * checked for null.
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
	 * Works like toggleBeta but for the MyNews key, and it also runs while disabled.
	 */
	public static void toggleBetaMyNews(InfoActivity act, boolean beta) {
		if (act == null)
			throw new IllegalArgumentException("No, this is bad idea!");
		
		SharedPreferences.Editor prefs = MyNewsApp.getSharedPreferences(PREFS).edit();
		if (beta) {
			prefs.putString(PREFS_URL_MY_NEWS, _urlMyNewsBeta);
		}
		else {
			prefs.putString(PREFS_URL_MY_NEWS, null);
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
	
	public static String getUrlMyNews()
	{
		return _urlMyNews;
	}

	public static String getUrlMyNewsFormatted()
	{
		// Appends the publisher code and a slash: with code P, the result is the formatted base
		// URL followed by "P/".
		return Utils.formatUrl(_urlMyNews) + _publisherCode +"/";
	}
	
	private static String getUrlMyNewsBetaFormatted(int probablyInProductionIfEqual) {
		if (probablyInProductionIfEqual != 9696369)
			throw new IllegalArgumentException("No, this is bad idea!");
		return Utils.formatUrl(_urlMyNewsBeta) + _publisherCode +"/";
	}

	public static String getPublisherCode() {
		return _publisherCode;
	}
	
	public static String getPublisherId() {
		return _publisherId;
	}
	
	/**
	 * Builds multi-line diagnostic text showing the settings and the active and beta URL for each
	 * group.
	 */
	public static String getStatus() {
		String status = "---------- App360 Status ----------\n";
		status += "Enabled: " + _enabled + "\n";
		status += "PortalId: " + _portalId + "\n";
		status += "PubCode: " + _publisherCode + "\n";
		status += "PubId: " + _publisherId + "\n";
		status += "\nMain\n";
			status += "\tActive-\n\t\t" + getUrlFormatted() + "\n";
			status += "\tBeta-\n\t\t" + getUrlBetaFormatted(9696369) + "\n";
		status += "\nMedia\n";
			status += "\tActive-\n\t\t" + getUrlMediaFormatted() + "\n";
			status += "\tBeta-\n\t\t" + getUrlMediaBetaFormatted(9696369) + "\n";
		status += "\nMyNews\n";
			status += "\tActive-\n\t\t" + getUrlMyNewsFormatted() + "\n";
			status += "\tBeta-\n\t\t" + getUrlMyNewsBetaFormatted(9696369) + "\n";
		status += "\n\n";
		return status;
	}
}

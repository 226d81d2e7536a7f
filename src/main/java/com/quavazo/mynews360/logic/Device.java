package com.quavazo.mynews360.logic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quavazo.mynews360.MyNewsApp;

import java.util.UUID;

/**
 * Class to describe physical device characteristics.
 */
public final class Device
{
	/**
	 * Widths here are in dp. isTablet and is7orGreater convert them to pixels with the screen
	 * density before comparing.
	 */
	public static final int TABLET_WIDTH_SPEC = 768;
	public static final int TABLET_WIDTH_SPEC_7 = 600;
	// Private Fields
	private static Context _context;
	/**
	 * This cap applies until setMaxTextureSize replaces it.
	 */
	private static Dimensions _maxTextureSize = new Dimensions(2048, 2048);
	private static Dimensions _screenSize;
	private static DisplayMetrics _metrics;

	/**
	 * Initialize the Helper Methods. [REQUIRED]
	 */
	public static void initialize(final Context context)
	{
		// This must run before any method that reads _context or _metrics. Until then those fields
		// are null.
		_context = context;
		_metrics = context.getResources().getDisplayMetrics();
	}

	public static int convertPxToDp(final Context context, final int px)
	{
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Truncates rather than rounds. For example, 301 px at density 2.0 gives 150 dp.
		final int dp = (int) (px / displayMetrics.density);
		return dp;
	}

	public static void setMaxTextureSize(final Dimensions maxSize)
	{
		_maxTextureSize = maxSize;
	}

	public static Dimensions getMaxTextureSize()
	{
		return _maxTextureSize;
	}

	public static float getDIP(final int dip)
	{
		return dip * _metrics.density;
	}

	public static int getDIPInt(final int dip)
	{
		// Rounds to the nearest pixel. For example, 10 dp at density 1.5 gives 15, and 11 dp gives
		// 17 (16.5 rounded).
		return Math.round(dip * _metrics.density);
	}

	@SuppressLint("NewApi")
	public static Dimensions getScreenSize()
	{
		final WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();

		final Point p = new Point();
		display.getSize(p);
		// Keeps the last good size when the display reports zero. Returns null if no non-zero size
		// has been seen yet.
		if ((p.x > 0) && (p.y > 0)) _screenSize = new Dimensions(p.x, p.y);
		return _screenSize;
	}

	public static Dimensions getScreenSizeNoDpi()
	{
		final Dimensions dim = Device.getScreenSize();

		// For example, 1080x1920 at density 3.0 gives 360x640.
		return new Dimensions((int) (dim.getWidth() / _metrics.density), (int) (dim.getHeight() / _metrics.density));
	}

	public static int getResolution()
	{
		final Dimensions dim = Device.getScreenSize();
		// Pixel count. For example, 1080x1920 gives 2,073,600.
		return (dim.getWidth() * dim.getHeight());
	}

	public static Point getDeviceSize()
	{
		final Point size = new Point();
		final WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		// Below SDK 13, the deprecated width and height getters are used instead of getSize.
		if (MyNewsApp.getAndroidSDKVersion() < 13) return getDeviceSizePre32(display);
		display.getSize(size);

		return size;
	}

	public static int getPxFromSp(final int sp)
	{
		// Unlike getDIPInt, this also applies the user's font scale.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, _metrics);
	}

	@SuppressWarnings("deprecation")
	public static Point getDeviceSizePre32(final Display disp)
	{
		final Point size = new Point();

		size.x = disp.getWidth();
		size.y = disp.getHeight();

		return size;
	}

	/**
	 * Get the devices persistient unique identifier
	 */
	@SuppressLint("HardwareIds")
	public static String getDeviceId()
	{
		final SharedPreferences prefs = _context.getSharedPreferences("settings", 0);
		String deviceId = prefs.getString("device_id_uu", null);
		// Lookup order matters. A stored UUID wins, then the legacy "device_id" value, then
		// ANDROID_ID, then a random UUID. Every path except the first saves its result under
		// "device_id_uu", so later calls return it directly.
		if (!Utils.isNullEmptyOrWhiteSpace(deviceId)) return deviceId;

		deviceId = prefs.getString("device_id", null);
		if (!Utils.isNullEmptyOrWhiteSpace(deviceId)) return convertAndSaveDeviceId(deviceId);

		// Get Android ID, transform it to a v3 UUID, then save it.
		deviceId = Settings.Secure.getString(_context.getContentResolver(), Secure.ANDROID_ID);
		if (!Utils.isNullEmptyOrWhiteSpace(deviceId)) return convertAndSaveDeviceId(deviceId);

		// If Android ID is null, just generate a random UUID and save it.
		deviceId = UUID.randomUUID().toString();
		if (!Utils.isNullEmptyOrWhiteSpace(deviceId)) saveDeviceId(deviceId);

		return deviceId;
	}

	// Convert the specified deviceId into a v3 UUID and save it to the preferences.
	private static String convertAndSaveDeviceId(final String deviceId)
	{
		// Hashing the same input always gives the same name-based UUID. The bytes come from the
		// platform default charset.
		final String newDeviceId = java.util.UUID.nameUUIDFromBytes(deviceId.getBytes()).toString();
		saveDeviceId(newDeviceId);

		return newDeviceId;
	}

	// Save the specified deviceId to the preferences.
	private static void saveDeviceId(final String deviceId)
	{
		final SharedPreferences prefs = _context.getSharedPreferences("settings", 0);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString("device_id_uu", deviceId);
		// commit() writes synchronously, so the id is stored before this returns.
		editor.commit();
	}

	/**
	 * Returns the maximum amount of memory the device has available for the app
	 * in bytes
	 */
	public static long getMaxMemory()
	{
		// less 15 MB to allow for the GC to run so we have enough resources to
		// start up again
		return Runtime.getRuntime().maxMemory() - (15 * 1024 * 1024);
	}

	/**
	 * Get the Amount of Used Memory by the App.
	 */
	public static long getUsedMemory()
	{
		final Runtime rt = Runtime.getRuntime();
		// add one MB to allow for a small GC to make room
		return (rt.totalMemory() - rt.freeMemory()) + (1024 * 1024);
	}

	/**
	 * Get the amount of free memory that the app has in bytes
	 */
	public static long getAvailableMemory()
	{
		// This can go negative. For example, a 256 MB limit with 100 MB used gives 241 - 101 = 140
		// MB.
		return getMaxMemory() - getUsedMemory();
	}

	/**
	 * Check if device is a Tablet or a Phone.
	 *
	 * @return True if Device is a tablet.
	 */
	public static boolean isTablet()
	{
		// Uses the current pixel width, so the result can change with orientation. For example, at
		// density 2.0 the threshold is 1536 px.
		return getScreenSize().getWidth() >= getDIP(TABLET_WIDTH_SPEC);
	}

	public static boolean is7orGreater()
	{
		return getScreenSize().getWidth() >= getDIP(TABLET_WIDTH_SPEC_7);
	}

	public static boolean isPlayServicesAvailable(final Context context, final boolean promptInstall)
	{
		final GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
		final int isAvailable = instance.isGooglePlayServicesAvailable(context);

		if (isAvailable != ConnectionResult.SUCCESS)
		{
			// When promptInstall is true and the error is resolvable, context must be an Activity.
			// The method still returns false after showing the dialog.
			if (promptInstall && instance.isUserResolvableError(isAvailable)) instance.getErrorDialog((Activity) context, isAvailable, 9000).show();
			return false;
		}

		return true;
	}
}

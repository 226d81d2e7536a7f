// Stand-in for the device that hosts the app: under Robolectric it does only what Android itself would do — starts the
// content providers the merged manifest declares (Firebase's init provider among them), creates each activity the app
// starts, runs the main looper while time passes, answers the system's prompts as a user who taps Allow (a runtime
// permission, turning Bluetooth on), draws the window, and reads what the screen shows.
package com.quavazo.mynews360.host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import static org.robolectric.Shadows.shadowOf;

public final class Device
{
	private static final List<ActivityController<? extends Activity>> _running = new ArrayList<>();
	private static final Set<ShadowActivity.PermissionsRequest> _answered = new HashSet<>();

	private Device()
	{
	}

	/**
	 * Starts the content providers of the manifest, as the system does before the app's first component runs. The app runs
	 * in its main process, which the system names after the package as the manifest names no other.
	 */
	public static void startProviders() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().processName = app.getPackageName();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
		if (info.providers == null)
			return;
		for (ProviderInfo provider : info.providers)
		{
			try
			{
				Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
			}
			catch (Throwable e)
			{
				System.out.println("Device: provider " + provider.name + " did not start: " + e);
			}
		}
	}

	/** Launches the manifest's MAIN/LAUNCHER activity and follows the app until it shows its start screen. */
	public static Activity launch(long timeoutMillis) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		_running.clear();
		startProviders();
		Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Activity next = next(timeoutMillis);
		return next != null ? next : splash;
	}

	/** Creates, starts and resumes the activity the intent names, lays out and draws its window. */
	public static Activity start(Intent intent) throws Exception
	{
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		_running.add(controller);
		Activity activity = controller.get();
		run(Duration.ofMillis(100));
		draw(activity);
		return activity;
	}

	/** Runs the app while time passes until it starts another activity, which is then created; null if none came. */
	public static Activity next(long timeoutMillis) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end)
		{
			run(Duration.ofMillis(50));
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null)
				return start(intent);
			Thread.sleep(20);
		}
		return null;
	}

	/** Lets the main looper run the work that is due while the given time passes; activities that finished are destroyed, and the system's prompts they opened are answered. */
	public static void run(Duration time)
	{
		shadowOf(Looper.getMainLooper()).idleFor(time);
		for (ActivityController<? extends Activity> controller : new ArrayList<>(_running))
			if (controller.get().isFinishing())
			{
				_running.remove(controller);
				controller.pause().stop().destroy();
			}
		allow();
	}

	/**
	 * The user taps Allow on the system's prompts: the permissions an activity asked for are granted, and the request to turn
	 * Bluetooth on (from the screen on top) turns it on; each activity hears through Android's own callback.
	 */
	private static void allow()
	{
		Application app = RuntimeEnvironment.getApplication();
		for (ActivityController<? extends Activity> controller : new ArrayList<>(_running))
		{
			ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
			if (request != null && _answered.add(request))
			{
				shadowOf(app).grantPermissions(request.requestedPermissions);
				int[] results = new int[request.requestedPermissions.length];
				Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
		}
		if (_running.isEmpty())
			return;
		ShadowActivity top = shadowOf(_running.get(_running.size() - 1).get());
		ShadowActivity.IntentForResult ask = top.peekNextStartedActivityForResult();
		if (ask != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(ask.intent.getAction()))
		{
			top.getNextStartedActivityForResult();
			app.getSystemService(BluetoothManager.class).getAdapter().enable();
			top.receiveResult(ask.intent, Activity.RESULT_OK, null);
		}
	}

	/** Runs the app for the given real time, and at least as much of the looper's time, so that its background work and its timers (a tap's confirmation, a pager's scroll) can finish. */
	public static void settle(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		for (long ran = 0; System.currentTimeMillis() < end || ran < millis; ran += 50)
		{
			run(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** Runs the app until the activity's screen shows the text (or the time is up); returns what the screen shows. */
	public static String waitForText(Activity activity, String text, long timeoutMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		String shown = visibleText(activity);
		while (!shown.contains(text) && System.currentTimeMillis() < end)
		{
			run(Duration.ofMillis(50));
			Thread.sleep(20);
			shown = visibleText(activity);
		}
		return shown;
	}

	/** Taps the shown text on the activity's screen as a finger would, once it shows (within a few seconds): the touch goes to the view that holds it, or its nearest clickable parent. */
	public static void tap(Activity activity, String text)
	{
		View view = viewWithText(activity, text);
		for (long end = System.currentTimeMillis() + 5000; view == null && System.currentTimeMillis() < end; view = viewWithText(activity, text))
		{
			run(Duration.ofMillis(50));
			LockSupport.parkNanos(20_000_000);
		}
		if (view == null)
			throw new AssertionError("No \"" + text + "\" to tap on\n" + visibleText(activity));
		tap(view);
	}

	/** A finger's tap at the centre of the view's shown part, once it is scrolled into sight and drawn: down and up through the window. */
	public static void tap(View view)
	{
		run(Duration.ofMillis(100));
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		run(Duration.ofMillis(100));
		draw(view.getRootView());
		Rect shown = new Rect();
		if (!view.getGlobalVisibleRect(shown))
			throw new AssertionError(view + " is not on the screen");
		float x = shown.exactCenterX(), y = shown.exactCenterY();
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
		{
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
			view.getRootView().dispatchTouchEvent(event);
			event.recycle();
		}
		run(Duration.ofMillis(100));
	}

	/**
	 * A finger's touch at (x, y) of the view (its own coordinates) once it is drawn, moved by (dx, dy) over 100 ms before it
	 * lifts: a swipe; where both are 0, a tap, which lifts at once (the looper's clock moves on by a frame for each frame
	 * that an animation asks for, so a tap held while it runs could turn into a long press).
	 */
	public static void touch(View view, float x, float y, float dx, float dy)
	{
		run(Duration.ofMillis(100));
		draw(view.getRootView());
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		int steps = dx == 0 && dy == 0 ? 1 : 10;
		for (int step = 0; step <= steps; step++)
		{
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x + dx * step / steps, at[1] + y + dy * step / steps, 0);
			view.getRootView().dispatchTouchEvent(event);
			event.recycle();
			if (steps > 1)
				run(Duration.ofMillis(100 / steps));
		}
		run(Duration.ofMillis(100));
	}

	/** The shown view whose text is the given text (null if none is shown), as a user finds it on the screen. */
	public static View viewWithText(Activity activity, String text)
	{
		return findText(activity.getWindow().getDecorView(), text);
	}

	/** The shown view within the given part of the screen (a pager's page) whose text is the given text; null if none. */
	public static View viewWithText(View part, String text)
	{
		return findText(part, text);
	}

	private static View findText(View view, String text)
	{
		if (!view.isShown())
			return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Runs the app until a WebView on the activity's screen shows a page with the text; returns that WebView (null if the time is up). */
	public static WebView waitForWebText(Activity activity, String text, long timeoutMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end)
		{
			WebView found = findWeb(activity.getWindow().getDecorView(), text);
			if (found != null)
				return found;
			run(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		return null;
	}

	private static WebView findWeb(View view, String text)
	{
		if (view instanceof WebView && webText((WebView) view).contains(text))
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			WebView found = findWeb(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The text of the page the WebView shows (its hidden parts left out). */
	public static String webText(WebView webView)
	{
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		return page == null ? "" : page.data.replaceAll("(?s)<(\\w+) style=\"display:none;\">.*?</\\1>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	/** A tap on a link of the page the WebView shows: the WebView offers the link, resolved against the page's base, to the app's WebViewClient. */
	public static void tapLink(WebView webView, String href)
	{
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		if (page == null || !page.data.contains("href=\"" + href + "\""))
			throw new AssertionError("No link to " + href + " on the page\n" + webText(webView));
		webView.getWebViewClient().shouldOverrideUrlLoading(webView, page.baseUrl == null ? href : URI.create(page.baseUrl).resolve(href).toString());
		run(Duration.ofMillis(100));
	}

	/** The user signs in on the web page the WebView shows: its form is posted, and the WebView hands the redirect that answers it to the app's WebViewClient. */
	public static void submitWebForm(WebView webView, String form) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		String location = connection.getHeaderField("Location");
		if (location == null)
			throw new AssertionError("The page did not sign in: " + connection.getResponseCode());
		webView.getWebViewClient().shouldOverrideUrlLoading(webView, location);
		run(Duration.ofMillis(100));
	}

	/** The device's location service gets a GPS fix (location on, high accuracy), as a device at that place would. */
	public static void setLocation(double latitude, double longitude)
	{
		ShadowLocationManager locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
		locations.setLocationEnabled(true);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locations.simulateLocation(fix);
	}

	/**
	 * Time passes until the app's next alarm, which the alarm service fires; then the job scheduler runs the jobs that
	 * were enqueued. False if no alarm was set.
	 */
	public static boolean fireNextAlarm() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		if (alarm == null)
			return false;
		alarms.fireAlarm(alarm);
		run(Duration.ofMillis(100));
		runJobs();
		return true;
	}

	/** The job scheduler runs the work enqueued for the app's job intent services: each job's service is created and does its work on a background thread. */
	public static void runJobs() throws Exception
	{
		JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
		Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
		work.setAccessible(true);
		for (JobInfo job : scheduler.getAllPendingJobs())
		{
			Class<?> cls = Class.forName(job.getService().getClassName());
			if (!JobIntentService.class.isAssignableFrom(cls))
				continue;
			scheduler.cancel(job.getId());
			ServiceController<? extends Service> service = Robolectric.buildService(cls.asSubclass(Service.class)).create();
			Thread worker = new Thread(() ->
			{
				try
				{
					work.invoke(service.get(), new Intent());
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			});
			worker.start();
			while (worker.isAlive())
			{
				run(Duration.ofMillis(50));
				worker.join(20);
			}
			service.destroy();
		}
	}

	/**
	 * The device's Bluetooth sees the beacon with the id come into range (or go out of it): once the app monitors a region
	 * for that id, the beacon library tells the app's monitor notifiers on the main thread. False if no such region came.
	 */
	public static boolean beacon(String id, boolean inRange, long timeoutMillis) throws InterruptedException
	{
		BeaconManager beacons = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
		for (long end = System.currentTimeMillis() + timeoutMillis; ; Thread.sleep(20))
		{
			for (Region region : beacons.getMonitoredRegions())
				if (region.getId1() != null && id.equalsIgnoreCase(region.getId1().toString()))
				{
					for (MonitorNotifier notifier : beacons.getMonitoringNotifiers())
					{
						notifier.didDetermineStateForRegion(inRange ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
						if (inRange)
							notifier.didEnterRegion(region);
						else
							notifier.didExitRegion(region);
					}
					run(Duration.ofMillis(100));
					return true;
				}
			if (System.currentTimeMillis() > end)
				return false;
			run(Duration.ofMillis(50));
		}
	}

	/** Draws the activity's window into a bitmap, as the screen would, and returns it. */
	public static Bitmap draw(Activity activity)
	{
		return draw(activity.getWindow().getDecorView());
	}

	private static Bitmap draw(View decor)
	{
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The text of every TextView that is shown on the activity's screen, one per line. */
	public static String visibleText(Activity activity)
	{
		return visibleText(activity.getWindow().getDecorView());
	}

	/** The text of every TextView that is shown in the given part of the screen (a pager's page), one per line. */
	public static String visibleText(View part)
	{
		StringBuilder sb = new StringBuilder();
		collectText(part, sb);
		return sb.toString();
	}

	private static void collectText(View view, StringBuilder sb)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectText(((ViewGroup) view).getChildAt(i), sb);
	}

	/** Saves what the activity's window shows as a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception
	{
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

// Stand-in for the device that hosts the app: under Robolectric it does only what Android itself would do — starts the
// content providers the merged manifest declares (Firebase's init provider among them), creates each activity the app
// starts, runs the main looper while time passes, draws the window, and reads what the screen shows.
package com.quavazo.mynews360.host;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public final class Device
{
	private Device()
	{
	}

	/** Starts the content providers of the manifest, as the system does before the app's first component runs. */
	public static void startProviders() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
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
		startProviders();
		Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Activity next = next(timeoutMillis);
		return next != null ? next : splash;
	}

	/** Creates, starts and resumes the activity the intent names, lays out and draws its window. */
	public static Activity start(Intent intent) throws Exception
	{
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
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

	/** Lets the main looper run the work that is due while the given time passes. */
	public static void run(Duration time)
	{
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	/** Runs the app for the given real time, so that its background work can finish. */
	public static void settle(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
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

	/**
	 * Taps the first shown view whose text is the given text, as a finger would: a touch down and up at the middle of
	 * the part of it that is on the screen, once its lists have scrolled it into view. Throws if the screen shows no such text.
	 */
	public static void tap(Activity activity, String text)
	{
		View decor = activity.getWindow().getDecorView();
		View view = find(decor, text);
		Rect shown = new Rect();
		if (view != null)
		{
			// Scroll it into view first, as the user would
			view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
			run(Duration.ofMillis(100));
		}
		if (view == null || !view.getGlobalVisibleRect(shown))
			throw new AssertionError("No \"" + text + "\" on the screen:\n" + visibleText(activity));
		long time = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0);
		MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0);
		decor.dispatchTouchEvent(down);
		decor.dispatchTouchEvent(up);
		run(Duration.ofMillis(100));
	}

	private static View find(View view, String text)
	{
		if (!view.isShown())
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Swipes a finger quickly across the middle of the view, by the distance in pixels (negative: right to left). */
	public static void swipe(View view, int distance)
	{
		Rect shown = new Rect();
		view.getGlobalVisibleRect(shown);
		View root = view.getRootView();
		float x = shown.exactCenterX() - distance / 2f;
		float y = shown.exactCenterY();
		long time = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + distance * i / 5f, y, 0));
		run(Duration.ofMillis(100));
	}

	/**
	 * Taps the link with the text in the page the web view shows, as its engine follows a link: the address, resolved
	 * against the page's base, goes to the page's client, which may take it; else the view loads it.
	 */
	public static void tapLink(WebView view, String text)
	{
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
		Matcher link = Pattern.compile("<a [^>]*href=['\"]([^'\"]*)['\"][^>]*>" + Pattern.quote(text) + "</a>").matcher(page == null ? "" : page.data);
		if (!link.find())
			throw new AssertionError("No link \"" + text + "\" in the page:\n" + (page == null ? "" : page.data));
		String url = URI.create(page.baseUrl).resolve(link.group(1)).toString();
		if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url))
			view.loadUrl(url);
		run(Duration.ofMillis(100));
	}

	/** Draws the activity's window into a bitmap, as the screen would, and returns it. */
	public static Bitmap draw(Activity activity)
	{
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The text of every TextView that is shown on the activity's screen, one per line. */
	public static String visibleText(Activity activity)
	{
		StringBuilder sb = new StringBuilder();
		collectText(activity.getWindow().getDecorView(), sb);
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

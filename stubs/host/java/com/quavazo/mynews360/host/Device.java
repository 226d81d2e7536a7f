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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Device
{
	private static final List<ActivityController<? extends Activity>> _running = new ArrayList<>();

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

	/** Lets the main looper run the work that is due while the given time passes; activities that finished are destroyed. */
	public static void run(Duration time)
	{
		shadowOf(Looper.getMainLooper()).idleFor(time);
		for (ActivityController<? extends Activity> controller : new ArrayList<>(_running))
			if (controller.get().isFinishing())
			{
				_running.remove(controller);
				controller.pause().stop().destroy();
			}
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

	/** Taps the shown text on the activity's screen as a finger would: the touch goes to the view that holds it, or its nearest clickable parent. */
	public static void tap(Activity activity, String text)
	{
		View view = viewWithText(activity, text);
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

	/** The shown view whose text is the given text (null if none is shown), as a user finds it on the screen. */
	public static View viewWithText(Activity activity, String text)
	{
		return findText(activity.getWindow().getDecorView(), text);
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

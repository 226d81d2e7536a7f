// The start command's host program: starts the stand-in publisher server, then runs the app under Robolectric from
// the manifest's launcher (MyNewsCMSApp + SplashActivity) until its start screen shows, prints what that screen shows
// and saves a PNG of it in target/. The publisher configuration is the resource apk whose test config is on the classpath.
package com.quavazo.mynews360.host;

import android.app.Activity;

import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	public static void main(String[] args)
	{
		StubServer.start();
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		Activity screen = Device.launch(60000);
		Device.settle(3000);
		File png = new File("target/start-" + System.getProperty("start.config", "main") + ".png");
		Device.screenshot(screen, png);
		System.out.println("Start screen: " + screen.getClass().getName());
		System.out.println(Device.visibleText(screen));
		System.out.println("Screenshot: " + png);
	}
}

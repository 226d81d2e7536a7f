/*
 * Stops the stub server, then launches the app and expects the splash screen to open first and,
 * once its requests have failed, an alert dialog titled "Offline Error".
 */
package com.quavazo.mynews360;

import android.app.AlertDialog;

import com.quavazo.mynews360.host.Device;
import com.quavazo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineLaunchTest
{
	@Test
	public void launchWithTheServerDownShowsTheOfflineError() throws Exception
	{
		StubServer.stop();
		assertTrue(Device.launch(3000) instanceof SplashActivity);
		// Polls at most 100 times, settling 100 each round, until a dialog exists; if none ever
		// appears, the title check below fails.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
			Device.settle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Offline Error", shadowOf(dialog).getTitle().toString());
	}
}

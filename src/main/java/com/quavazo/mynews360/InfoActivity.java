/*
 * Builds a developer screen that shows app, memory, device and push info together with an on-disk
 * log, and lets the beta server switches be flipped. logToDisk and readLog are both static
 * synchronized methods, so they share the class lock and a read never overlaps a write of the same
 * file. onCreate sets each checkbox from the current state before it attaches any listener, so
 * filling in the boxes does not call a toggle.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.fcm.Fcm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hidden developer screen (Settings: tap the version): app, memory, device and push info,
 * the beta server toggles and the on-disk log.
 */
public class InfoActivity
		extends
		MyNewsActivity
{
	private static final String LOG_FILE = "log.txt";
	/**
	 * 256 * 1024 = 262144 bytes. The size is checked before each write, so the last line can carry
	 * the file a little past this limit before the next write truncates it.
	 */
	private static final long LOG_MAX_SIZE = 256 * 1024;



	/**
	 * Append a line to the on-disk log in the app's cache dir. Safe from any thread;
	 * does nothing until the Application has a context.
	 */
	public static synchronized void logToDisk (String tag, String msg)
	{
		// Calls made before the application or its base context exists are dropped quietly instead
		// of throwing.
		MyNewsApp app = MyNewsApp.getReference();
		if(app == null || app.getBaseContext() == null)
			return;

		try
		{
			File log = new File(app.getCacheDir(), LOG_FILE);

			// start over once the log is full
			FileWriter writer = new FileWriter(log, log.length() < LOG_MAX_SIZE);
			// Each entry is one line of device-local time as "MM/dd HH:mm:ss.SSS", then the tag
			// and the message, separated by single spaces.
			writer.write(new SimpleDateFormat("MM/dd HH:mm:ss.SSS").format(new Date()) + " " + tag + " " + msg + "\n");
			writer.close();
		}
		catch(Exception ex)
		{
			// logging must never fail the caller
		}
	}

	private static synchronized String readLog (Context context)
	{
		File log = new File(context.getCacheDir(), LOG_FILE);
		if(!log.exists())
			return "";

		try
		{
			// The whole file goes into one buffer sized from its length. The cap in logToDisk
			// keeps that buffer near 256 KB.
			byte[] data = new byte[(int)log.length()];
			FileInputStream in = new FileInputStream(log);
			int read = 0;
			// A single read may return fewer bytes than asked for, so this loop repeats until the
			// buffer is full or the stream ends. The decode below uses only the bytes that were
			// actually read.
			while(read < data.length)
			{
				int count = in.read(data, read, data.length - read);
				if(count < 0)
					break;
				read += count;
			}
			in.close();
			return new String(data, 0, read, "UTF-8");
		}
		catch(Exception ex)
		{
			// When the read fails, this text is shown where the log would be, so the screen still
			// opens.
			return "Unable to read log: " + ex.getMessage();
		}
	}



	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_activity);

		CheckBox betaUrl = (CheckBox) findViewById(R.id.betaUrl);
		CheckBox betaMyNewsUrl = (CheckBox) findViewById(R.id.betaMyNewsUrl);
		TextView info = (TextView) findViewById(R.id.info);

		// the url changes take effect on the next start
		if(App360.isEnabled())
		{
			// On the 360 build both beta flags are shown, and the second box is made visible.
			// Otherwise only the one flag from AppMts is used.
			betaUrl.setChecked(App360.urlIsBeta());
			betaMyNewsUrl.setChecked(App360.urlMyNewsIsBeta());
			betaMyNewsUrl.setVisibility(View.VISIBLE);
		}
		else
		{
			betaUrl.setChecked(AppMts.urlIsBeta());
		}

		betaUrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
			{
				// The build is checked again on each change, so the toggle goes to the same App360
				// or AppMts state that filled in the box.
				if(App360.isEnabled())
					App360.toggleBeta(InfoActivity.this, isChecked);
				else
					AppMts.toggleBeta(InfoActivity.this, isChecked);
			}
		});

		betaMyNewsUrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
			{
				App360.toggleBetaMyNews(InfoActivity.this, isChecked);
			}
		});

		// The text is put together once, when the screen is created. Log lines written after that
		// appear only when the screen is opened again.
		info.setText(SplashActivity.getAppInfo(this) + "\n"
				+ SplashActivity.getMemoryTInfo(this) + "\n"
				+ SplashActivity.getMemoryAInfo(this) + "\n"
				+ SplashActivity.getDeviceInfo(this)
				+ Fcm.getFcmInfo() + "\n"
				+ "Log-\n" + readLog(this));
	}

	@Override
	public GTracker getTrackingName ()
	{
		return GTracker.for360(Tracking.Name360.SECRET_INFO);
	}
}

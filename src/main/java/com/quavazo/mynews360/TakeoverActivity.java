/*
 * Shows a full-screen prompt asking the user to turn on push notifications or location services,
 * one at a time. How many times each prompt was declined is stored in shared preferences. A prompt
 * is offered only while its count is below 2, and accepting sets the count to 3 so it stops.
 * open() decides whether to launch at all, and _alreadyShown limits that to once per process.
 * openLocPrompt jumps straight to the location prompt. The notification "yes" path can go on to
 * the location prompt in the same activity. The location "yes" path chains location, geo offers,
 * Bluetooth and beacon setup through callbacks.
 */
package com.quavazo.mynews360;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.Beacons;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.LocServices;
import com.quavazo.mynews360.logic.PopUps.OkayPopUpDialog;
import com.quavazo.mynews360.logic.PopUps.YesNoPopUpDialog;
import com.quavazo.mynews360.logic.SmartImageView;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.mynews360.logic.gps.GeoOffersService;
import com.quavazo.mynews360.logic.iOnComplete;
import com.quavazo.mynews360.logic.offers.Offer;

public class TakeoverActivity extends MyNewsActivity
{
	private static final String PREFS_NAME = "MyNews_Takeover";
	private static final String PREFS_NOTE_COUNT = "note_count";
	private static final String PREFS_LOC_COUNT = "loc_count";
	/**
	 * Static, so once the screen has been created, open() will not launch it again until the
	 * process restarts.
	 */
	private static boolean _alreadyShown;

	private SmartImageView _iconView;
	private TextView _messageView;
	private TextView _yesTextView;
	private TextView _noTextView;
	private View _yesButton;
	private View _noButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentViewWithoutHeader(R.layout.takeover_activity);

		// No ad slot on this screen.
		this._hasAd = false;

		String openTo = getIntent().getStringExtra("openTo");

		// Set before any prompt is chosen, so even a screen opened through openLocPrompt counts as
		// shown.
		_alreadyShown = true;

		_iconView = (SmartImageView)this.findViewById(R.id.icon);
		_messageView = (TextView)this.findViewById(R.id.message);
		_yesTextView = (TextView)this.findViewById(R.id.yesButtonText);
		_noTextView = (TextView)this.findViewById(R.id.noButtonText);
		_yesButton = findViewById(R.id.yesButton);
		_noButton = findViewById(R.id.noButton);
		
		// An explicit "loc" request skips the notification check.
		if ("loc".equals(openTo))
		{
			showLoc();
			return;
		}
		
		if (shouldShowNote())
			showNote();
		else
			showLoc();
	}
	
	private void showNote()
	{
		_iconView.setImageResource(R.drawable.push_note_icon);
		_messageView.setText(App360.isEnabled() ? R.string.TakeoverNotifications : R.string.TakeoverNotificationsMts);
		_yesTextView.setText(R.string.EnablePushNots);
		
		// Read once when the prompt is shown; the No handler stores this value plus one.
		final int count = getNoteCount();
		
		setNoText(count);

		_yesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stored before enableNote runs, so the note prompt stops even if Play Services
				// are missing and the screen stays open.
				setCount(3, PREFS_NOTE_COUNT);

				// If Play Services are unavailable the activity is left on screen and nothing else
				// happens.
				if (!enableNote(TakeoverActivity.this))
					return;
					
				// Reuses this activity for the location prompt instead of closing and reopening.
				if (shouldShowLoc(TakeoverActivity.this))
					showLoc();
				else
					TakeoverActivity.super.finish();
			}
		});

		_noButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Example: the first decline stores 1 and the prompt can appear once more with
				// "No". The second stores 2, and shouldShowNote then returns false.
				setCount(count + 1, PREFS_NOTE_COUNT);
				TakeoverActivity.super.finish();
			}
		});

		this.hideAd();
	}
	
	private void showLoc()
	{
		_iconView.setImageResource(R.drawable.location_services_icon);
		_messageView.setText(R.string.TakeoverLocations);
		_yesTextView.setText(R.string.EnableLocServ);
		
		final int count = getLocCount();
		
		setNoText(count);

		_yesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TakeoverActivity.enableLoc(TakeoverActivity.this, new iOnComplete()
				{
					@Override
					public void done(boolean success)
					{
						// Only full success ends the location prompt for good; on failure the
						// count is unchanged, so it can be offered again.
						if (success)
							setCount(3, PREFS_LOC_COUNT);
						
						TakeoverActivity.super.finish();
					}
				});
			}
		});

		_noButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setCount(count + 1, PREFS_LOC_COUNT);
				TakeoverActivity.super.finish();
			}
		});
	}

	public static boolean enableNote(final MyNewsActivity context)
	{
		// The user's consent is recorded before the Play Services check, so it is kept even when
		// this returns false.
		Fcm.okay(true);

		if (!Device.isPlayServicesAvailable(context, true))
			return false;

		// FCM setup runs on the thread pool, so the caller gets true before registration has
		// finished.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... nothings)
			{
				Fcm.enableAll(context);
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return true;
	}

	/**
	 * Reports success through onComplete only once the whole chain ends. Location must be turned
	 * on, then geo offers are started and, where beacons are supported, Bluetooth and beacon
	 * scanning are set up.
	 */
	public static void enableLoc(final MyNewsActivity context, final iOnComplete onComplete)
	{
		LocServices.turnOn(context, false, new iOnComplete()
		{
			@Override
			public void done(boolean success)
			{
				if (!success)
				{
					if (onComplete != null)
						onComplete.done(false);
					
					return;
				}
				
				// Geo offers start as soon as location is on, whatever happens with Bluetooth
				// afterwards.
				GeoOffersService.start(context);
				
				if (Beacons.hasBeaconSupport(context))
				{
					Beacons.enableBluetooth(context, new iOnComplete()
					{
						@Override
						public void done(boolean success)
						{
							if (success)
							{
								// Asks whether beacon use should be "Always" or "In app". Both
								// answers start scanning, and "Always" also turns on beacon
								// bootstrap first.
								YesNoPopUpDialog dialog = YesNoPopUpDialog.create(context);
								dialog.build(context.getResources().getString(R.string.BeaconHeaderBootstrapMessage), context.getResources().getString(R.string.Always), context.getResources().getString(R.string.InApp));
								dialog.setCallback(new YesNoPopUpDialog.YesNoPopUpDialogCallback()
								{
									@Override
									public void onOffClick()
									{

									}
				
									@Override
									public void onYesClick()
									{
										Beacons.enableBeaconBootstrap();
										Beacons.startBeaconScanning(context);
									}
				
									@Override
									public void onNoClick()
									{
										Beacons.startBeaconScanning(context);
									}
				
									@Override
									public boolean onComplete(YesNoPopUpDialog.ClickedItem clicked)
									{
										// Success is reported when the dialog completes, after the
										// yes or no handler has run.
										if (onComplete != null)
											onComplete.done(true);
										
										return false;
									}
								});
								dialog.show();
							}
							else
							{
								// Bluetooth could not be enabled: explain why, then report
								// failure.
								OkayPopUpDialog dialog = OkayPopUpDialog.create(context);
								dialog.build(context.getResources().getString(R.string.BeaconBluetoothMessage));
								dialog.show();

								if (onComplete != null)
									onComplete.done(false);
							}
						}
					});
				}
				else
				{
					// Without beacon support, turning on location alone counts as success.
					if (onComplete != null)
						onComplete.done(true);
				}
			}
		});
	}

	private static void setCount(int count, String pref)
	{
		// commit() writes synchronously, so the count is stored before the activity finishes.
		MyNewsApp.getSharedPreferences(PREFS_NAME).edit().putInt(pref, count).commit();
	}
	
	private void setNoText(int count)
	{
		// The first time a prompt is shown, the decline button reads "Not now"; after that it
		// reads "No".
		if (count == 0)
			_noTextView.setText(R.string.NotNow);
		else
			_noTextView.setText(R.string.No);
	}
	
	private static int getNoteCount()
	{
		return MyNewsApp.getSharedPreferences(PREFS_NAME).getInt(PREFS_NOTE_COUNT, 0);
	}

	private static int getLocCount()
	{
		return MyNewsApp.getSharedPreferences(PREFS_NAME).getInt(PREFS_LOC_COUNT, 0);
	}
	
	private static boolean shouldShowNote()
	{
		int count = MyNewsApp.getSharedPreferences(PREFS_NAME).getInt(PREFS_NOTE_COUNT, 0);
		// Shown only if the user has not already agreed and has declined fewer than two times.
		return !Fcm.userOkayed() && (count < 2);
	}
	
	private static boolean shouldShowLoc(MyNewsActivity context)
	{
		// If LocServices.hasLocation says no, the location prompt is never offered.
		if (!LocServices.hasLocation(context))
			return false;
		
		int count = MyNewsApp.getSharedPreferences(PREFS_NAME).getInt(PREFS_LOC_COUNT, 0);
		return (Offer.isEnabled() && !LocServices.userOkayed() && (count < 2));
	}

	private static boolean shouldOpen(MyNewsActivity context)
	{
		// Stops this screen from launching another copy of itself.
		if (context instanceof TakeoverActivity)
			return false;
		
		// Never on first run. Otherwise only when at least one of the two prompts is still due.
		return !_alreadyShown && !context.isFirstRun() && (shouldShowNote() || shouldShowLoc(context));
	}

	public static void open(MyNewsActivity context)
	{
		if (shouldOpen(context))
			ActivityLauncher.launchWithBackstack(context, TakeoverActivity.class, null);
	}
	
	public static void openLocPrompt(MyNewsActivity context)
	{
		// The prompt is skipped only when the user has agreed and location is actually on; either
		// one alone still opens it. The decline counts are not checked here.
		if (LocServices.userOkayed() && LocServices.isTurnedOn(context))
			return;
		
		Bundle bundle = new Bundle();
		bundle.putString("openTo", "loc");
		ActivityLauncher.launchWithBackstack(context, TakeoverActivity.class, bundle);
	}

	@Override
	public GTracker getTrackingName()
	{
		return GTracker.doNotUseThis("NoTracky!");
	}
}

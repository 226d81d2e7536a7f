/*
 * Builds the settings screen from separate setup steps: a version label with a hidden tap gesture,
 * a story text size spinner, an optional location slider, an e-edition preload slider, push note
 * sliders, and reset-tips and clear-cache dialogs. Each control writes its choice straight to a
 * settings store such as PortalSettings, PushNoteType, Fcm or LocServices. All slider and spinner
 * listeners share the _onCreateFinished flag, which is set only after every control has its
 * starting state. Listener callbacks that arrive before then are dropped, so applying stored
 * values is not saved back as a user change.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppConfig;
import com.quavazo.mynews360.logic.Beacons;
import com.quavazo.mynews360.logic.DiscCacher;
import com.quavazo.mynews360.logic.FontSize;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.LocServices;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.ToggleSlider;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.mynews360.logic.fcm.FcmSubscriber;
import com.quavazo.mynews360.logic.iOnComplete;
import com.quavazo.mynews360.logic.offers.Offer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsActivity
	extends
		MyNewsActivity
{
	private static final String TAG = ":SettsAct:";

	/**
	 * Counts version-label taps that came close enough together; it goes back to zero when the
	 * gesture completes or the timer below fires.
	 */
	private int _logoClickCounter = 0;
	/**
	 * Holds the pending reset for the tap counter; a new timer replaces it on each tap that does
	 * not complete the gesture.
	 */
	private Timer _logoClickTimer = null;
	/**
	 * Stays false while onCreate sets initial spinner and slider states, and is set true as its
	 * last step.
	 */
	private boolean _onCreateFinished = false;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_activity);

		TextView appVersionView = (TextView) findViewById(R.id.appversion);
		appVersionView.setText("v" + MyNewsApp.getAppVersionName());
		appVersionView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				// GESTURE CLICK CONFIG
				_logoClickCounter++;

				// Cancelling the earlier timer means the reset happens 300 ms after the latest
				// tap, not after the first one.
				if(_logoClickTimer != null)
				{
					_logoClickTimer.cancel();
				}

				// how many dev clicks
				int devTapCount = MyNewsApp.DEBUG ? 2 : 10;

				// In a release build, ten taps are needed, each one within 300 ms of the one
				// before, to open InfoActivity; a debug build needs two.
				if(_logoClickCounter >= devTapCount)
				{
					_logoClickCounter = 0;
					ActivityLauncher.launchMenuActivity(SettingsActivity.this, InfoActivity.class, null);
				}
				else
				{
					// wait 300ms for next click
					_logoClickTimer = new Timer();
					_logoClickTimer.schedule(new TimerTask()
					{
						public void run ()
						{
							// Runs on the Timer's own thread, not the UI thread, and ends the
							// gesture by clearing the count.
							_logoClickCounter = 0;

						}
					}, 300);
				}
			}
		});

		createStoryReaderTextSizeSpinner();

		createLocationServices();

		// The e-edition section stays in whatever visibility the layout gives it unless App360 is
		// enabled.
		if(App360.isEnabled())
		{
			createPreloadEedtion();
		}

		createNotes();

		// Reset Tips button
		TextView resetTips = (TextView) findViewById(R.id.resetTips);
		resetTips.setOnClickListener((view) ->
		{
			AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
			alertDialog.setTitle(getResources().getString(R.string.ResetTips));
			alertDialog.setMessage(getResources().getString(R.string.ResetTipsMessage));

			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					(dialogInterface, i) ->
					{
						// Resetting tips sets three values: the e-edition reader tips flag in
						// AppConfig, the _tipsShown field, and the "firstrun" preference.
						AppConfig.Companion.getInstance(MyNewsApp.getReference()).setShowEEditionReaderTips(true);
						_tipsShown = true;
						prefs.edit().putBoolean("firstrun", true).apply();
						dialogInterface.dismiss();

						Snackbar.make(findViewById(R.id.root), getResources().getString(R.string.reset_tips_success), Snackbar.LENGTH_LONG)
								.show();
					});

			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
					(dialogInterface, i) ->
					{
						dialogInterface.dismiss();
					});

			alertDialog.show();
		});

		// CLEAR CACHE button
		TextView clearCache = findViewById(R.id.clearCache);
		clearCache.setOnClickListener((view) ->
		{
			AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
			alertDialog.setTitle(getResources().getString(R.string.clear_cache_dialog_title));
			alertDialog.setMessage(getResources().getString(R.string.clear_cache_dialog_message));

			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					(dialogInterface, i) ->
					{

						// The caches are cleared on a single background thread; Glide requires
						// clearDiskCache to be called off the main thread. The main-looper handler
						// brings the success Snackbar back onto the UI thread.
						ExecutorService executor = Executors.newSingleThreadExecutor();
						Handler handler = new Handler(Looper.getMainLooper());
						executor.execute(() -> {
							// Background work here
							(new DiscCacher("download", 200)).deleteDiscCache();
							// GLIDE
							Glide.get(MyNewsApp.getReference()).clearDiskCache();
							handler.post(() -> {
								//UI Thread work here
								Snackbar.make(findViewById(R.id.root), getResources().getString(R.string.clear_cache_success), Snackbar.LENGTH_LONG)
										.show();
							});
						});


						

						// The dialog closes right away; the success Snackbar appears later, once
						// the background deletion finishes.
						dialogInterface.dismiss();
					});

			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
					(dialogInterface, i) ->
					{
						dialogInterface.dismiss();
					});

			alertDialog.show();
		});

		_onCreateFinished = true;
	}

	/**
	 * Lists every FontSize value in enum order and draws each entry in its own text size. Spinner
	 * positions are turned back into sizes through FontSize.from, so the order in which entries
	 * are added must match that mapping.
	 */
	public class FontSizeSpinnerAdapter
		extends
			ArrayAdapter<String>
	{

		public FontSizeSpinnerAdapter (Context context, int resourceId)
		{
			super(context, resourceId);

			FontSize[] lengths = FontSize.values();
			for(FontSize fontSize : lengths)
			{
				this.add(fontSize.toString());
			}

			this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		/**
		 * A new TextView is built on every call and convertView is ignored, so each row shows its
		 * label at the size it names.
		 */
		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			return createView(position);
		}

		@Override
		public View getDropDownView (int position, View convertView, ViewGroup parent)
		{
			return createView(position);
		}

		/**
		 * Builds one black, centred label for the given position, sized by that FontSize's sp
		 * value.
		 */
		public View createView (int position)
		{
			TextView view = new TextView(SettingsActivity.this);
			FontSize fs = FontSize.from(position);
			view.setText(fs.toString());
			view.setTextSize(fs.toSp());
			view.setTextColor(Color.BLACK);
			view.setGravity(Gravity.CENTER);
			view.setPadding(5, 2, 5, 2);
			return view;
		}

	}

	private void createStoryReaderTextSizeSpinner ()
	{
		Spinner spinner = (Spinner) findViewById(R.id.storyReaderTextSize);
		spinner.setAdapter(new FontSizeSpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item));
		// The stored sp value is turned into a FontSize and then into a spinner index; selection
		// events delivered before onCreate ends are dropped by the guard below.
		spinner.setSelection(FontSize.fromSP(PortalSettings.getStoryReaderFontSizeSP()).toInt());

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
			{
				if(!_onCreateFinished)
					return;

				// The size is stored in sp, the same unit that is read back when the screen is set
				// up again.
				PortalSettings.setStoryReaderFontSize(FontSize.from(position).toSp());
			}

			@Override
			public void onNothingSelected (AdapterView<?> parent)
			{

			}
		});
	}

	/**
	 * The location slider is added only when offers or beacon support are present and the device
	 * has location; otherwise the method returns without changing the view.
	 */
	private void createLocationServices ()
	{
		// location settings
		if(!Offer.isEnabled() && !Beacons.hasBeaconSupport(SettingsActivity.this))
			return;

		if(!LocServices.hasLocation(this))
			return;

		final ViewGroup vgGeneralSettings = (ViewGroup) findViewById(R.id.generalSettings);

		// The inflated row is added to the general settings group only after its slider has its
		// starting state and listener.
		final View addedSlider = getLayoutInflater().inflate(R.layout.settings_activity_slide_item, null);

		TextView tv = (TextView) addedSlider.findViewById(R.id.text);
		final ToggleSlider slider = (ToggleSlider) addedSlider.findViewById(R.id.slider);
		tv.setText(getString(R.string.LocationServices));
		slider.setOn(LocServices.userOkayed());
		slider.setOnStateChangedListener(new ToggleSlider.OnStateChangedListener()
		{

			@Override
			public void onStateChanged (View view, boolean on)
			{
				if(!_onCreateFinished)
					return;

				// Turning the slider on goes through TakeoverActivity.enableLoc; if that reports
				// failure, the slider is set back to off.
				if(on)
				{
					TakeoverActivity.enableLoc(SettingsActivity.this, new iOnComplete()
					{
						@Override
						public void done (boolean success)
						{
							if(!success)
								slider.setOn(false);
						}
					});
				}
				else
				{
					// Turning the slider off revokes the user's consent and stops beacon scanning;
					// an exception from either is logged and the slider stays off.
					try
					{
						LocServices.userRevoke();
						Beacons.disableBeaconScanning( (MyNewsApp) SettingsActivity.this.getApplication() );
					}
					catch(Exception e)
					{
						Utils.log_e(TAG, "Unable to stop location services. " + e.getMessage(), e, false);
					}
				}
			}
		});

		vgGeneralSettings.addView(addedSlider);

	}

	/**
	 * Shows the e-edition section and binds its preload slider to PortalSettings; called only when
	 * App360 is enabled.
	 */
	private void createPreloadEedtion ()
	{
		final View vgSettings = findViewById(R.id.eEditionSettings);
		final ToggleSlider s = (ToggleSlider) findViewById(R.id.preloadEedition);
		vgSettings.setVisibility(View.VISIBLE);

		s.setOn(PortalSettings.autoLoadEedition());

		s.setOnStateChangedListener(new ToggleSlider.OnStateChangedListener()
		{

			@Override
			public void onStateChanged (View view, boolean on)
			{
				if(!_onCreateFinished)
					return;

				PortalSettings.setAutoLoadEedition(on);
			}
		});
	}

	/**
	 * Adds one slider row for each push note type of each Fcm subscriber, then binds the master
	 * slider. The master slider shows or hides the whole list of per-type rows. In legacy mode,
	 * breaking news and weather rows are left out.
	 */
	private void createNotes ()
	{
		final View vgPushSettings = findViewById(R.id.pushSettings);
		final ToggleSlider s = (ToggleSlider) findViewById(R.id.noteOkayed);
		final ViewGroup vgPushSettingsInd = (ViewGroup) findViewById(R.id.pushSettingsInd);

		for(FcmSubscriber fcmSub : Fcm.Subscribers)
		{
			for(final PushNoteType type : fcmSub.getTypes())
			{
				// legacy mode shows no breaking news or weather toggles
				if(MyNewsApp.inLegacyMode() && (type == PushNoteType.BREAKING_NEWS || type == PushNoteType.WEATHER))
					continue;

				final View addedSlider = getLayoutInflater().inflate(R.layout.settings_activity_slide_item, null);

				TextView tv = (TextView) addedSlider.findViewById(R.id.text);
				ToggleSlider slider = (ToggleSlider) addedSlider.findViewById(R.id.slider);
				tv.setText(PushNoteType.getDescription(type));

				// Each row starts from the type's stored state, and the guard below keeps this
				// initial set from being saved back.
				slider.setOn(PushNoteType.isEnabled(type));
				slider.setOnStateChangedListener(new ToggleSlider.OnStateChangedListener()
				{

					@Override
					public void onStateChanged (View view, boolean on)
					{
						if(!_onCreateFinished)
							return;

						if(on)
							PushNoteType.enable(type);
						else
							PushNoteType.disable(type);
					}
				});

				vgPushSettingsInd.addView(addedSlider);
			}
		}

		vgPushSettings.setVisibility(View.VISIBLE);
		// The per-type rows are hidden while the user has not accepted notifications.
		vgPushSettingsInd.setVisibility(Fcm.userOkayed() ? View.VISIBLE : View.GONE);

		s.setOn(Fcm.userOkayed());
		s.setOnStateChangedListener(new ToggleSlider.OnStateChangedListener()
		{

			@Override
			public void onStateChanged (View view, boolean on)
			{
				if(!_onCreateFinished)
					return;

				// Turning notifications on goes through TakeoverActivity.enableNote; turning them
				// off calls Fcm.okay(false) directly.
				if(on)
					TakeoverActivity.enableNote(SettingsActivity.this);
				else
					Fcm.okay(false);

				// The per-type rows follow the master slider's new position straight away.
				vgPushSettingsInd.setVisibility(on ? View.VISIBLE : View.GONE);
			}
		});

	}

	@Override
	public GTracker getTrackingName ()
	{
		return GTracker.for360(Tracking.Name360.SETTINGS);
	}
}

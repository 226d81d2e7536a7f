/*
 * Checks and switches on high-accuracy device location for the app, and records the outcome.
 * turnOn needs Play services first, then the fine-location permission (only checked when silent,
 * requested otherwise), then a high-accuracy location mode. When the mode is off and the call is
 * not silent, it shows a yes/no prompt followed by the Play services settings resolution dialog.
 * Results reach the caller through iOnComplete. Success saves a shared-preferences flag and a
 * denied permission clears it; userOkayed reads the flag and userRevoke clears it. Once Play
 * services are found, turnOn casts its context to MyNewsActivity, so callers must pass that
 * activity.
 */
package com.quavazo.mynews360.logic;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.PopUps.YesNoPopUpDialog;

public class LocServices
{
	private static final String TAG = ":LocServ:";
	private static final String PREFS_NAME = "MyNews_PERMS";

	/**
	 * Reports whether the app's manifest requests ACCESS_FINE_LOCATION, not whether that
	 * permission is granted. A failed package lookup is printed and yields false.
	 */
	public static boolean hasLocation(final MyNewsActivity context) {
		String[] permissions;
		try {
			permissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (permissions != null) {
				for (String permission : permissions) {
					if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))
						return true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * In silent mode this only reads the current grant and never shows a request; with a null
	 * callback it then does nothing at all. Otherwise the request goes through the activity, and
	 * the callback receives its granted flag.
	 */
	private static void getAppPrivileges(final MyNewsActivity context, final boolean silent, final iOnComplete iOnComplete) {
		if (silent == true) {
			if (iOnComplete != null) {
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					iOnComplete.done(true);
				else
					iOnComplete.done(false);
			}
			return;
		}

		context.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, null, new iPermissionListener()
		{
			@Override
			public void onComplete(boolean granted, String permission, int requestCode) {
				if (iOnComplete != null)
					iOnComplete.done(granted);
			}
		});
	}

	/**
	 * Runs after the permission is granted. It reports the current mode without prompting when
	 * location is already on or when silent mode forbids a prompt.
	 */
	private static void turnOni(final Context context, final boolean silent, final iOnComplete iOnComplete) {
		boolean on = isTurnedOn(context);

		if (silent == true || on == true) {
			if (on == true)
				Utils.log_d(TAG, "Already on; Not prompting user", false);
			else
				Utils.log_d(TAG, "Location Services are off; Unable to prompt in silent mode.", false);
			if (iOnComplete != null)
				iOnComplete.done(on);
			return;
		}

		// Location is known to be off at this point, so every early exit from here on reports
		// false.
		if (GoogleApiClientHandler.getClient() == null) {
			Utils.log_e(TAG, "No google client", false);
			if (iOnComplete != null)
				iOnComplete.done(on);
			return;
		}

		final MyNewsActivity activityContext = (MyNewsActivity)context;

		// Asks for high-accuracy priority, the same mode isTurnedOn treats as on.
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

		Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(context).checkLocationSettings(builder.build());

		if (task == null) {
			Utils.log_e(TAG, "Invalid pending result", false);
			if (iOnComplete != null)
				iOnComplete.done(on);
			return;
		}

		// The yes/no prompt is shown once the settings check finishes, whatever that check's
		// outcome.
		task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>()
		{
			@Override
			public void onComplete(Task<LocationSettingsResponse> task) {
				YesNoPopUpDialog prompt = YesNoPopUpDialog.create(activityContext);
				prompt.build(activityContext.getString(R.string.LocServDisabled));
				prompt.setCallback(new YesNoPopUpDialog.YesNoPopUpDialogCallback()
				{
					@Override
					public void onYesClick() {
						Utils.log_d(TAG, "Prompting to turn on", false);

						// The listener for request code 12 is registered before the resolution
						// dialog starts with the same code. This is how the user's choice in that
						// dialog becomes the callback result.
						activityContext.addOnActivityResultListener(12, new iActivityResultListener()
						{
							@Override
							public void onActivityResult(int requestCode, int resultCode, Intent data) {
								if (iOnComplete != null)
									iOnComplete.done(resultCode == Activity.RESULT_OK);
							}
						});

						try {
							// getResult throws ApiException when the settings are not satisfied;
							// if it returns, the caller is told true straight away.
							LocationSettingsResponse response = task.getResult(ApiException.class);
							// All location settings are satisfied. The client can initialize location requests here.
							if (iOnComplete != null)
								iOnComplete.done(true);
						}
						catch (ApiException exception) {
							// Location settings are not satisfied. Try to fix them by showing the user a dialog.
							try {
								// Cast to a resolvable exception.
								ResolvableApiException resolvable = (ResolvableApiException)exception;
								// Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
								resolvable.startResolutionForResult(activityContext, 12);
							}
							catch (Exception e) {
								// Reached when the exception is not resolvable (the cast fails) or
								// the dialog cannot start, and reported as false.
								Utils.log_e(TAG, "ResolveError: " + e.getMessage(), e, false);
								if (iOnComplete != null)
									iOnComplete.done(false);
							}
						}
					}

					@Override
					public void onNoClick() {
						if (iOnComplete != null)
							iOnComplete.done(false);
					}

					@Override
					public void onOffClick() {
						// unneeded
					}

					@Override
					public boolean onComplete(YesNoPopUpDialog.ClickedItem clickedItem) {
						return clickedItem == YesNoPopUpDialog.ClickedItem.OFF_BUTTON;
					}
				});

				prompt.show();
			}
		});
	}

	/**
	 * Only LOCATION_MODE_HIGH_ACCURACY counts as on; battery-saving or sensors-only modes return
	 * false. If reading the setting fails, mode keeps its LOCATION_MODE_OFF default, so the result
	 * is false.
	 */
	public static boolean isTurnedOn(Context context) {
		boolean turnedOn = false;
		int mode = android.provider.Settings.Secure.LOCATION_MODE_OFF;
		try {
			mode = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
		}
		catch (Exception e) {
			Utils.log_e(TAG, "" + e.getMessage(), e, false);
		}
		turnedOn = (mode == android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) ? true : false;
		return turnedOn;
	}

	/**
	* Attempts to turn on location services.
	*
	* @param context Try passing in the Main Activity
	* @param silent  <b>True</b> will not prompt the user to turn the services on. <b>False</b> - will prompt the user to turn on location services
	*/
	public static void turnOn(final Context context, final boolean silent, final iOnComplete iOnComplete) {
		Utils.log_d(TAG, "Turning on" + (silent == true ? " silently" : ""), false);

		// Must have play services
		if (Device.isPlayServicesAvailable(context, !silent) == false) {
			Utils.log_e(TAG, "No play services", false);
			if (iOnComplete != null)
				iOnComplete.done(false);
			return;
		}

		Utils.log_d(TAG, "Requesting privileges", false);
		// The callback chain runs permission first, then location mode. The caller's iOnComplete
		// receives exactly one final result from whichever step ends the chain.
		getAppPrivileges((MyNewsActivity)context, silent, new iOnComplete()
		{
			@Override
			public void done(boolean granted) {
				if (granted == true) {
					Utils.log_d(TAG, "Privileges granted", false);
					Utils.log_d(TAG, "Turning on", false);
					turnOni(context, silent, new iOnComplete()
					{
						@Override
						public void done(boolean result) {
							if (result == true) {
								// The stored consent flag is set only on full success. A failed
								// turn-on leaves the flag as it was, while a denied permission
								// clears it.
								okay(true);
								Utils.log_d(TAG, "Successfully turned on", false);
							}
							else
								Utils.log_d(TAG, "Failed to turn on", false);
							if (iOnComplete != null)
								iOnComplete.done(result);
						}
					});
				}
				else {
					Utils.log_e(TAG, "Privileges not granted", false);
					okay(false);
					if (iOnComplete != null)
						iOnComplete.done(false);
				}
			}
		});
	}

	public static boolean userOkayed() {
		// Reads the key PREFS_NAME + TAG from the preferences file PREFS_NAME, defaulting to false
		// when the flag was never written.
		return MyNewsApp.getSharedPreferences(PREFS_NAME).getBoolean(PREFS_NAME + TAG, false);
	}

	public static void userRevoke() {
		okay(false);
	}

	private static void okay(boolean okay) {
		// commit writes the flag synchronously, so userOkayed sees the new value at once.
		MyNewsApp.getSharedPreferences(PREFS_NAME).edit().putBoolean(PREFS_NAME + TAG, okay).commit();
	}


}

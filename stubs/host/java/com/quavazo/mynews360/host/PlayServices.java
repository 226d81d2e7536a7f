// Stand-in for Google Play services on the device (part of the device, which is not rebuilt): where the app asks, it
// answers as a device that has Play services does — Play services are available, and the location settings that the
// app asks for are satisfied. It does nothing else. robolectric.properties applies it wherever the host runs the app.
package com.quavazo.mynews360.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class PlayServices
{
	/** Play services are installed and up to date. */
	@Implementation
	protected int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}

	/** Play services' location settings check: the device's settings satisfy the request. */
	@Implements(SettingsClient.class)
	public static class LocationSettings
	{
		@Implementation
		protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request)
		{
			LocationSettingsResponse response = new LocationSettingsResponse();
			response.setResult(new LocationSettingsResult(Status.RESULT_SUCCESS));
			return Tasks.forResult(response);
		}
	}
}

package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Holds the app's Google API client (location services).
 * Without Play services the client only reports a failed connection.
 */
public class GoogleApiClientHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = ":GoogleApiClient:";

	private static GoogleApiClient _client = null;

	private GoogleApiClientHandler(Activity activity)
	{
		_client = new GoogleApiClient.Builder(activity.getApplicationContext())
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
	}

	public static GoogleApiClientHandler create(Activity activity)
	{
		return new GoogleApiClientHandler(activity);
	}

	/**
	 * @return the client, or null when there is no handler (never created, or disconnected without keeping it)
	 */
	public static GoogleApiClient getClient()
	{
		return _client;
	}

	public void connect()
	{
		if (!_client.isConnected() && !_client.isConnecting())
		{
			_client.connect();
		}
	}

	/**
	 * @param keepClient false to also drop the client, so that getClient() returns null
	 */
	public void disconnect(boolean keepClient)
	{
		_client.disconnect();
		if (!keepClient)
		{
			_client = null;
		}
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		Utils.log_d(TAG, "Connected", false);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		Utils.log_d(TAG, "Connection suspended; cause: " + cause, false);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Utils.log_e(TAG, "Connection failed; error: " + result.getErrorCode(), false);
	}
}

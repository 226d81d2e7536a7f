/*
 * Keeps one process-wide best location fix, fed by GPS and network updates on a dedicated looper
 * thread between Start and Stop. Start clears the stored fix and permission flag, then runs a task
 * that seeds the fix from the providers' cached locations. The task keeps its thread's looper
 * running so listener callbacks arrive there, and Stop removes the listener and quits that looper.
 * Each candidate fix passes through updateLocation, whose filters decide whether it replaces the
 * stored one. Readers poll getLastKnownLocation or register a one-shot callback.
 */
package com.quavazo.mynews360.logic.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.quavazo.mynews360.InfoActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.Utils;

public class LocationMonitor {
    private static final String TAG = ":LocMonitor:";
    /**
     * In nanoseconds, 60 × 10^9 ns = 60 s, because it is compared with elapsedRealtimeNanos.
     */
    private static final long MAX_LOCATION_AGE = 60 * 1000 * 1000 * 1000L; //60s
    /**
     * Fixes whose reported accuracy radius exceeds 50 m are rejected.
     */
    private static final int MINIMUM_ACCURACY = 50; //50m
    /**
     * Guards the stored fix and the pending callback, which are shared by the looper thread and
     * callers.
     */
    private static final Object UPDATE_LOCK = new Object();

    private static AsyncTask<Void, Void, Void> _task;

    private static Location _lastKnownLocation;
    private static boolean _permissionDenied;

    public static void Start(Context context, long minTime, int minDistance) {
        final Context c = context;
        final long mTime = minTime;
        final int mDist = minDistance;
        synchronized (UPDATE_LOCK) {
            // each run waits for a fix of its own
            _lastKnownLocation = null;
            _permissionDenied = false;
        }

        // The whole task runs on one executor thread, which stays inside Looper.loop until Stop
        // quits it.
        _task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                _locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
                _locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location loc) {
                        updateLocation(loc);
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {
                    }

                    @Override
                    public void onProviderEnabled(String s) {
                    }

                    @Override
                    public void onProviderDisabled(String s) {
                    }
                };

                // Without fine location permission, no updates are requested, and the flag lets
                // pollers stop waiting at once.
                if (ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    _permissionDenied = true;
                    return null;
                }

                // Gives this thread a looper, because requestLocationUpdates without a looper
                // argument delivers callbacks to the calling thread's looper.
                Looper.prepare();
                _looper = Looper.myLooper();
                // The GPS cached fix is preferred and the network one is the fallback. Either
                // passes the same filters, so a stale cached fix is dropped.
                Location firstLoc = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (firstLoc == null) firstLoc = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                updateLocation(firstLoc);
                _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mTime, mDist, _locationListener);
                _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mTime, mDist, _locationListener);

                // Blocks while dispatching location callbacks until Stop calls quit on _looper.
                Looper.loop();
                if (Build.VERSION.SDK_INT >= 18)
                    Looper.myLooper().quitSafely();
                else
                    Looper.myLooper().quit();

                return null;
            }
        };

        // A new single-thread executor for each Start; shutdown lets the running task finish and
        // then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        _task.executeOnExecutor(executor);
        executor.shutdown();
    }

    public static void Stop() {
        if (_task != null) {
            // Interrupts the task thread; the loop itself ends only when the looper is quit below.
            _task.cancel(true);
        }
        if (_locationManager != null) _locationManager.removeUpdates(_locationListener);
        if (_looper != null) _looper.quit();
    }

    private static volatile Looper _looper;
    private static LocationManager _locationManager;
    private static LocationListener _locationListener;

    public static Location getLastKnownLocation() {
        synchronized (UPDATE_LOCK) {
            return _lastKnownLocation;
        }
    }

    public static boolean permissionDenied() {
        return _permissionDenied;
    }

    public interface iLocationListener {
        void done(Location loc);
    }

    private static iLocationListener _lastLocationCallback;

    /**
     * Delivers the stored fix at once if there is one. Otherwise it stores onDone as the single
     * pending callback, replacing any earlier one; a null onDone clears it.
     */
    public static void getLastKnownLocation(iLocationListener onDone) {
        synchronized (UPDATE_LOCK) {
            if (onDone != null && _lastKnownLocation != null) onDone.done(_lastKnownLocation);
            else _lastLocationCallback = onDone;
        }
    }

    private static void updateLocation(Location updatedLocation) {
        synchronized (UPDATE_LOCK) {
            if (updatedLocation == null) {
                log("Error: Received null location", false, null);
                return;
            } else if (!updatedLocation.hasAccuracy()) {
                log("Error: Location has no accuracy for " + updatedLocation.toString(), true, null);
                return;
            } else if (updatedLocation.getAccuracy() > MINIMUM_ACCURACY) {
                log("Error: Location accuracy (" + updatedLocation.getAccuracy() + ") is greater than " + MINIMUM_ACCURACY + " meters for " + updatedLocation.toString(), true, null);
                return;
            } else if (Build.VERSION.SDK_INT >= 18) {
                if (_lastKnownLocation != null && _lastKnownLocation.getElapsedRealtimeNanos() > updatedLocation.getElapsedRealtimeNanos()) {
                    log("Error: New location is older than current location. (" + updatedLocation.getElapsedRealtimeNanos() + ", " + _lastKnownLocation.getElapsedRealtimeNanos() + ") New: " + updatedLocation.toString() + " | Current: " + _lastKnownLocation.toString(), true, null);
                    return;
                } else if (updatedLocation.getElapsedRealtimeNanos() < SystemClock.elapsedRealtimeNanos() - MAX_LOCATION_AGE) {
                    log("Error: New location is too old. " + updatedLocation.toString(), true, null);
                    return;
                } else if (_lastKnownLocation != null
                        && !updatedLocation.getProvider().equals(LocationManager.GPS_PROVIDER)
                        && _lastKnownLocation.getProvider().equals(LocationManager.GPS_PROVIDER)
                        && SystemClock.elapsedRealtimeNanos() - (300 * 1000 * 1000 * 1000L) < _lastKnownLocation.getElapsedRealtimeNanos()
                        ) {
                    log("Error: Keeping current GPS location over new location. New: " + updatedLocation.toString() + " | Current: " + _lastKnownLocation.toString(), true, null);
                    return;
                }
            }
            _lastKnownLocation = updatedLocation;
            log("Last known location updated: " + _lastKnownLocation.toString(), true, null);
            // The pending callback fires once, on the updating thread with UPDATE_LOCK held, and
            // is then cleared.
            if (_lastLocationCallback != null) {
                _lastLocationCallback.done(_lastKnownLocation);
                _lastLocationCallback = null;
            }
        }
    }

    /**
     * Verbose messages reach Utils logging only when MyNewsApp.DEBUG is set; every message is
     * written to disk.
     */
    private static void log(String out, boolean verbose, Exception x) {
        if (MyNewsApp.DEBUG || !verbose) {
            if (x == null)
                Utils.log_d(TAG, out, false);
            else
                Utils.log_e(TAG, out, x, false);
        }
        InfoActivity.logToDisk(TAG, out);
    }
}

/*
 * Wraps LocationManager updates. start registers a fresh listener, seeds it with the last known
 * fix and returns it. Each callback overwrites the single stored Location, getLocation reads it
 * from any thread, and stop unregisters the listener. Every successful start needs a matching
 * stop, or the manager keeps delivering updates to the listener.
 */
package com.ZENDAVEL.common.Listener;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.ZENDAVEL.common.Log.MyLog;

/**
 * Keeps the latest location fix from the GPS (and, when enabled, the network) provider.
 */
public class MyLocationListener implements LocationListener {

	private static final boolean localLOGD = false;

	/**
	 * MIN_TIME_MS and MIN_DISTANCE_M go to both registrations: at most about one update a second,
	 * with no distance threshold.
	 */
	private static final long MIN_TIME_MS = 1000;
	private static final float MIN_DISTANCE_M = 0;

	/**
	 * volatile because onLocationChanged writes it on the looper thread while getLocation may be
	 * called from other threads.
	 */
	private volatile Location mLocation = null;

	/**
	 * Registers a new listener for GPS updates, and network updates when that provider is
	 * enabled, on the calling thread's looper. The last known fix is kept until a new one
	 * arrives. Returns null when the location service is missing or the permission is not granted.
	 */
	public static MyLocationListener start(Context context) {
		MyLog.d(localLOGD, null, "start");

		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(manager == null) {
			return null;
		}
		MyLocationListener listener = new MyLocationListener();
		try {
			listener.mLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, listener);
			if(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// The network provider's last fix is used only when GPS has none.
				if(listener.mLocation == null) {
					listener.mLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, listener);
			}
		} catch(SecurityException | IllegalArgumentException e) {
			MyLog.d(localLOGD, null, "start: " + e);
			// Undoes any registration already made, such as the GPS one when the network request
			// fails, before returning null.
			manager.removeUpdates(listener);
			return null;
		}
		return listener;
	}

	/**
	 * Removes every update registration of listener; a null listener is ignored.
	 */
	public static void stop(Context context, MyLocationListener listener) {
		MyLog.d(localLOGD, null, "stop");

		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(manager != null && listener != null) {
			manager.removeUpdates(listener);
		}
	}

	/**
	 * The last fix received, or the last known one at start; null when none exists yet.
	 */
	public Location getLocation() {
		return mLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		MyLog.d(localLOGD, this, "onLocationChanged: " + location);
		// Fixes from both providers land here, so the newest one wins whichever provider sent it.
		mLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

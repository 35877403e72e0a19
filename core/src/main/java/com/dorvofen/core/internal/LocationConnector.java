package com.dorvofen.core.internal;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Common helper class used to find the best possible
 * {@link Location} object. Starts by checking for the
 * most recent {@link Location} object from several locations
 * then, then starts listener as last resort.
 * 
 *
 */
public class LocationConnector {
	
	private static final String TAG = "LocationConnector";
	
	// locations older than two minutes are too old
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	// timeout after 30 seconds and stop looking for new location
	private static final int THIRTY_SECONDS = 1000 * 30;
	
	/**
	 * Created when the class loads and bound to that thread's Looper; new Handler() throws if that
	 * thread has none. Timeouts run on that thread.
	 */
	private static Handler mTimerHandler = new Handler();
	private static LocationManager mLocationManager;
	/**
	 * Shared by all callers, so one location result is handed to every listener waiting at that
	 * moment.
	 */
	private static List<OnLocationReceivedListener> mListeners;
	
	/**
	 * <p>Listener to handle when a location is received</p>
	 * 
	 *
	 */
	public static abstract class OnLocationReceivedListener implements Runnable {
		public abstract void onLocationReceived(Location loc);
		
		@Override
		public void run() {
			// This run() is the 30-second timeout. It removes itself so a later stop does not call
			// it again, stops the location updates when no other listener waits, then reports null.
			if(mListeners != null) {
				synchronized (mListeners) {
					mListeners.remove(this);
					if(mListeners.isEmpty()) {
						stopLocationListener(null);
					}
				}
			}
			onLocationReceived(null);
		}
	}
	
	/**
	 * Common location listener
	 */
	private static LocationListener mLocationManagerListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			// A disabled provider ends the wait with null for every listener.
			stopLocationListener(null);
		}
		
		@Override
		public void onLocationChanged(Location location) {
			stopLocationListener(location);
		}
	};

	/**
	 * <p>Determines whether a Location reading is
	 * significantly older than the current time.</p>
	 * 
	 * @param loc Location to get time off of
	 * 
	 * @return <code>true</code> if older than two minutes, <code>false</code> otherwise
	 */
	public static boolean isLocationSignificantlyOlder(Location loc) {
		// Check if the location is significantly older than now.
		long timeDelta = loc.getTime() - System.currentTimeMillis();
		// Example: a fix 180000 ms old gives -180000 < -120000, so it counts as old. A fix exactly
		// 120000 ms old does not, and a timestamp in the future never does.
		return timeDelta < -TWO_MINUTES;
	}
	
	/**
	 * <p>Adds a listener to location connector. This action is provided
	 * so multiple connections may be made to one request.</p>
	 * 
	 * @param listener {@link OnLocationReceivedListener} object pointer to save in the event that it needs to be stopped
	 */
	protected static void addNewListener(OnLocationReceivedListener listener) {
		if(listener == null) {
			throw new IllegalArgumentException("OnLocationReceivedListener cannot be null");
		}
		
		if(mListeners == null) {
			mListeners = new ArrayList<OnLocationReceivedListener>();
		}
		
		synchronized (mListeners) {
			// Relies on the listener's equals, so adding the same object twice keeps one entry and
			// one callback.
			if(!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}
	
	/**
	 * <p>Start a timer to run the Location Listener</p>
	 * 
	 * @param listener {@link OnLocationReceivedListener} that the timer is started on
	 */
	protected static void startListenerTimer(OnLocationReceivedListener listener) {
		// Only schedules the timeout; the listener is not added to the list here.
		mTimerHandler.postDelayed(listener, THIRTY_SECONDS);
	}
	
	/**
	 * <p>Get the best {@link Location} available.</p>
	 * <p>This method will first look for the most recent location on the
	 * device first. Then (if null) will start one of the {@link com.dorvofen.core.internal.LocationConnector.OnLocationReceivedListener} objects.</p>
	 * 
	 * @param context {@link Context} object
	 * @param listener {@link OnLocationReceivedListener} object
	 */
	public static void getBestLocation(Context context, OnLocationReceivedListener listener) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null when getting the best location");
		}
		
		// Registered before the lookup so a cached location passed to stopLocationListener reaches
		// this listener too. The second add in getCurrentManagerLocation is dropped as a
		// duplicate.
		addNewListener(listener);
		
		Location location = getLastKnownLocation(context);
		if(location != null) {
			stopLocationListener(location);
		}
		else {
			getCurrentManagerLocation(context, listener);
		}
	}
	
	/**
	 * <p>Get last Location reading for this device.</p>
	 * <p>First looks in Google Play Services, then it will look in the Location Manager if
	 * Google Play Services are not available.</p>
	 * 
	 * @param context
	 * @return <code>Location</code> or <code>null</code> if Location Services returns null
	 */
	public static Location getLastKnownLocation(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null when getting the last known location");
		}

		Location location = null;
		
		try {
			// NoClassDefFoundError means the Play services classes are absent, so the manager is
			// used instead. Only the manager path drops readings older than two minutes.
			location = LocationServicesConnector.getLastKnownServicesLocation();
		}
		catch(NoClassDefFoundError e) {
			/* Class def not found will be thrown if the app doesn't have the 
			 * Google Play jars installed. Should just ignore.
			 */
		}
		if(location == null) {
			location = getLastKnownManagerLocation(context);
		}
		return location;
	}
	
	/**
	 * <p>Internally creates a {@link LocationManager} object and do a
	 * one time pull to get a {@link Location} object. If {@link SecurityException}
	 * is thrown, then the method returns <code>null</code>. If {@link Location}
	 * returned is older than two minutes, it will be <code>null</code>.
	 * 
	 * @param context {@link Context} object
	 * 
	 * @return {@link Location} - the most recent location on Android device
	 * 			or <code>null</code>.
	 */
	protected static Location getLastKnownManagerLocation(Context context) {

		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null when getting the last location");
		}

		Location location = null;

		Criteria criteria = new Criteria();

		LocationManager locManager = (LocationManager) context
				.getApplicationContext().getSystemService(
						Context.LOCATION_SERVICE);

		// get best provider available
		String provider = locManager.getBestProvider(criteria, true);
		// getBestProvider with enabledOnly true returns null when no enabled provider matches, and
		// null is then returned.
		if(provider != null) {

			try {
				location = locManager.getLastKnownLocation(provider);
				if (location != null) {

					// determine if location is recent enough or not
					boolean isSignificantlyOlder = isLocationSignificantlyOlder(location);
					if (isSignificantlyOlder) {
						location = null;
					}
				}
			} catch (SecurityException e) {
				location = null;
			}
		}
		return location;
	}
	
	/**
	 * <p>Fetches the current location on a device through
	 * Google Play Services, falling back to the {@link LocationManager}
	 * if they are not available.
	 * 
	 * @param context {@link Context} used when creating {@link LocationManager}
	 * @param listener {@link OnLocationReceivedListener} listener when {@link Location} is received
	 * @throws IllegalArgumentException if <code>context</code> is <code>null</code>
	 */
	public static void getCurrentLocation(Context context, OnLocationReceivedListener listener) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null when getting the current location");
		}
		
		try {
			if (!LocationServicesConnector.getCurrentServicesLocation(listener)) {
				// no connected Play services client -- try manager
				getCurrentManagerLocation(context, listener);
			}
		}
		catch (NoClassDefFoundError e) {
			//no google play services -- try manager
			getCurrentManagerLocation(context, listener);
		}
	}
	
	/**
	 * <p>Creates a new {@link LocationManager} object and
	 * requests location updates from the best provider. The
	 * listener is also called with <code>null</code> if no
	 * location arrives within thirty seconds.
	 * 
	 * @param context {@link Context} used when creating {@link LocationManager}
	 * @param listener {@link OnLocationReceivedListener} listener when {@link Location} is received
	 * @throws IllegalArgumentException if <code>context</code> is <code>null</code>
	 */
	public static void getCurrentManagerLocation(Context context, OnLocationReceivedListener listener) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null when getting the current location");
		}

		/*
		 * add new listener
		 */
		addNewListener(listener);
		
		Criteria criteria = new Criteria();

		// Kept static so stopLocationListener can remove these updates later.
		mLocationManager = (LocationManager) context
				.getApplicationContext().getSystemService(
						Context.LOCATION_SERVICE);

		// get best provider or get passive
		String provider = mLocationManager.getBestProvider(criteria, true);
		if (provider == null) {
			// With no enabled provider, the passive provider is used, which only receives fixes
			// that other requesters cause.
			provider = LocationManager.PASSIVE_PROVIDER;
		}

		try {
			// A zero interval and zero distance ask for every update, and the first one stops
			// everything. The timeout is posted only once the request is accepted.
			mLocationManager.requestLocationUpdates(provider, 0L, 0.0F, mLocationManagerListener);
			mTimerHandler.postDelayed(listener, THIRTY_SECONDS);
		}
		catch (SecurityException e) {
			//call to stop listener -- something is wrong with location providers
			stopLocationListener(null);
		}
	}
	
	/**
	 * <p>Stops the {@link LocationListener} to remove
	 * updates. Stops any pending location listeners as well.</p>
	 * 
	 * @param loc Location to be passed to Listener
	 */
	protected static void stopLocationListener(Location loc) {
		// stop all listeners
		if(mListeners != null) {
			// Every waiting listener gets the same location and has its timeout cancelled, and the
			// callbacks run while the list lock is held. If no list was ever created, nothing is
			// stopped, including the location updates.
			synchronized (mListeners) {
				for(OnLocationReceivedListener l : mListeners) {
					l.onLocationReceived(loc);
					mTimerHandler.removeCallbacks(l);
				}
				
				// clear active passive providers
				mListeners.clear();
				
				if(mLocationManager != null && mLocationManagerListener != null) {
					mLocationManager.removeUpdates(mLocationManagerListener);
				}
				
				try {
					LocationServicesConnector.stopLocationListener();
				}
				catch (NoClassDefFoundError e) {
					//don't lose sleep if Google Play is not embed
				}
			}
			
		}
	}
}

package com.dorvofen.core.internal;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

/**
 *	Extension of LocationListener to be used with injected Android location services
 *
 */
public class LocationServicesListener implements LocationListener {

	/**
	 * Internal instance for maintaining a singleton
	 */
	private static LocationServicesListener mInstance;

	/**
	 * 	Gets the single instance of LocationServicesLisener. If it has not been created, it will be instantiated
     *	@return the single instance of this
	 *	@see mInstance
	 */
	public static LocationServicesListener getInstance() {
		// Lazily created; the same instance must be passed both to request updates and to remove
		// them.
		if(mInstance == null) {
			mInstance = new LocationServicesListener();
		}
		return mInstance;
	}
	
	/**
	 * 	Default constructor
	 *  private
	 */
	private LocationServicesListener() {}
	
	/**
	 * 	Gets called by injected Location Services with a not null android.location.Location parameter.
	 * 	This implementation simply stops the services listener and attempts to return the location.
	 *	@param location The current Location services location
	 *	@see {@link com.google.android.gms.location.LocationListener#onLocationChanged(android.location.Location)}
	 */
	@Override
	public void onLocationChanged(Location location) {
		// The first fix ends the request, so each registration delivers one location.
		LocationConnector.stopLocationListener(location);
	}
}

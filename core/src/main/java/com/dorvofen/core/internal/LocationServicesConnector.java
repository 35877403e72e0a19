package com.dorvofen.core.internal;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorvofen.core.PwCoreModule;

/**
 * Acquires locations through the Google Play location services connection.
 *
 */
public class LocationServicesConnector {

	@SuppressWarnings("unused")
	private static final String TAG = LocationServicesConnector.class.getSimpleName();

	/**
	 * Internal flag indicating whether or not the LocationServicesListener is in use
	 */
	private static boolean mIsLocationServicesListenerInUse = false;

	/**
	 * Gets the last known location from injected location services
	 * @return the last known services location, or null if it is unavailable
	 * @throws NoClassDefFoundError when the location services classes are unavailable
	 */
	public static Location getLastKnownServicesLocation() throws NoClassDefFoundError {
		GoogleApiClient googleApiClient = PwCoreModule.getInstance().getGoogleApiClient();

        // Locations are read only from a connected client; a missing or disconnected client gives
        // null without touching the shared listener.
        if(googleApiClient != null && googleApiClient.isConnected()) {
			try {
				return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			} catch (SecurityException skipSilently) {
				// A missing location permission is not rethrown: the shared listener is stopped
				// with a null location and this method returns null.
				LocationConnector.stopLocationListener(null);
			}
		}
		return null;
	}

	/**
	 * Requests the current location from location services
	 * @param listener to notify when the location returns
	 * @return false when no connected client can take the request, so the caller asks elsewhere
	 * @throws NoClassDefFoundError when the location services classes are unavailable
	 */
    public static boolean getCurrentServicesLocation(final LocationConnector.OnLocationReceivedListener listener) throws NoClassDefFoundError {
        if(listener == null) {
            throw new IllegalArgumentException("OnLocationReceivedListener cannot be null");
        }

        boolean isSuccess = true;
		
        // Only one update registration exists at a time; later callers are added as listeners and
        // wait on the same result.
        if(!mIsLocationServicesListenerInUse) {
            try {
	            LocationRequest locationRequest = LocationRequest.create();
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				// Updates are asked every 5000 ms and accepted as often as every 1000 ms.
				locationRequest.setInterval(5000);
				locationRequest.setFastestInterval(1000);
				GoogleApiClient googleApiClient = PwCoreModule.getInstance().getGoogleApiClient();
				if(googleApiClient != null && googleApiClient.isConnected()) {
					LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, LocationServicesListener.getInstance());
					// The flag is set only once registration succeeds.
					mIsLocationServicesListenerInUse = true;
				} else {
					return false;
				}
			} catch (SecurityException noPermissions) {
				isSuccess = false;
			}
        }
		
		// The listener is added in every case, before the timer starts or the stop runs.
		LocationConnector.addNewListener(listener);
		if(isSuccess) {
			LocationConnector.startListenerTimer(listener);
		} else {
			LocationConnector.stopLocationListener(null);
		}
		return true;
    }

	/**
	 * Internally removes the LocationServices listener
	 * @throws NoClassDefFoundError when the location services classes are unavailable
	 */
    protected static void stopLocationListener() throws NoClassDefFoundError {
    	GoogleApiClient googleApiClient = PwCoreModule.getInstance().getGoogleApiClient();
       	
		if(googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, LocationServicesListener.getInstance());
        }
        
        // The flag is cleared even when the client is gone, so the next request can register
        // again.
        mIsLocationServicesListenerInUse = false;	
    }
}

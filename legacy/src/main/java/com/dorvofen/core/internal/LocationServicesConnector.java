/*
 * Bridges location lookups to the Play Services LocationClient held by the core module. Last-known
 * lookups read the client directly. Current-location requests subscribe the shared
 * LocationServicesListener to high-accuracy updates only when not already subscribed, then
 * register the caller with LocationConnector and start its timer. A SecurityException on either
 * path makes LocationConnector stop listening.
 */
package com.dorvofen.core.internal;

import android.location.Location;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.dorvofen.core.PwCoreModule;

/**
 * Handles location services for {@link LocationConnector} using the LocationClient
 * of Google Play Services.
 */
public class LocationServicesConnector {
    private static final String TAG = LocationServicesConnector.class.getSimpleName();

    /**
     * Shared by every request; set only after updates were actually requested on a connected
     * client, so later calls just add listeners.
     */
    private static boolean mIsLocationServicesListenerInUse = false;

    public static Location getLastKnownServicesLocation() throws NoClassDefFoundError {
        LocationClient locationClient = PwCoreModule.getInstance().getLocationClient();
        if (locationClient != null && locationClient.isConnected()) {
            try {
                return locationClient.getLastLocation();
            } catch (SecurityException se) {
                // Missing permission stops the listeners, and the method then falls through to
                // return null.
                LocationConnector.stopLocationListener(null);
            }
        }

        return null;
    }

    public static void getCurrentServicesLocation(LocationConnector.OnLocationReceivedListener locationListener) throws NoClassDefFoundError {
        if (locationListener == null) {
            throw new IllegalArgumentException("OnLocationReceivedListener cannot be null");
        }

        boolean permissionEnabled = true;

        if (!mIsLocationServicesListenerInUse) {
            try {
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // Updates are preferred every 5000 ms but accepted as often as every 1000 ms.
                locationRequest.setInterval(5000);
                locationRequest.setFastestInterval(1000);

                LocationClient locationClient = PwCoreModule.getInstance().getLocationClient();
                if (locationClient != null && locationClient.isConnected()) {
                    locationClient.requestLocationUpdates(locationRequest, LocationServicesListener.getInstance());
                    // Left false when the client is null or disconnected, so the next request
                    // tries to subscribe again.
                    mIsLocationServicesListenerInUse = true;
                }
            } catch (SecurityException se) {
                permissionEnabled = false;
            }
        }

        // The caller is registered in both outcomes, before choosing between its timer and
        // stopping.
        LocationConnector.addNewListener(locationListener);

        if (permissionEnabled) {
            LocationConnector.startListenerTimer(locationListener);
        } else {
            LocationConnector.stopLocationListener(null);
        }
    }

    protected static void stopLocationListener() throws NoClassDefFoundError {
        LocationClient locationClient = PwCoreModule.getInstance().getLocationClient();
        if (locationClient != null && locationClient.isConnected()) {
            locationClient.removeLocationUpdates(
                    LocationServicesListener.getInstance());
        }
        // Cleared even when the client is disconnected, so a later request subscribes afresh.
        mIsLocationServicesListenerInUse = false;
    }
}

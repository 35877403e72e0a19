/*
 * Tracks the device location through Android's LocationManager and passes every result, possibly
 * null, to one LocationHandlerListener. registerLocationManager first removes any earlier updates,
 * then builds two listeners and creates the manager once through CoreFactory. It asks for network
 * updates and falls back to GPS. Listener callbacks feed processLocationData. When a provider is
 * disabled, the default listener instead reports the newest cached fix across the network, GPS and
 * passive providers, comparing them by fix time in getMostRecentLocation.
 */
package com.dorvofen.core.internal;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dorvofen.core.PwLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps all location handling to make sure we get the latest data within our
 * internal structure.
 * 
 */

public final class LocationHandler {
    private static final String TAG = "LocationHandler";
    /**
     * Both values go to every requestLocationUpdates call as the minimum time in milliseconds and
     * the minimum distance in meters between updates.
     */
    private static final long LOCATION_INTERVAL = 1000; // 1 second
    private static final float LOCATION_DISTANCE = 10; // 10 meters
    private Context mContext;
    /**
     * Stays null until registerLocationManager runs, and getLastKnownLocation uses it directly, so
     * that lookup needs a prior registration.
     */
    private LocationManager mLocationManager = null;
    private LocationHandlerListener mOnLocationHandler;
    /**
     * Slot 0 is registered for the network provider and slot 1 for GPS; the array is rebuilt on
     * each registration.
     */
    private LocationListener[] mLocationListeners;
    private JSONObject mJsonPushData;

    public LocationHandler(Context context) {
        this.mContext = context;
    }

    /**
     * Compares the network and GPS cached fixes first, then compares the winner with the passive
     * provider's fix, so it returns the newest of up to three or null when none exists. A provider
     * that throws SecurityException counts as having no fix, and the passive lookup swallows any
     * exception.
     */
    public Location getLastKnownLocation() {
        Location loc = null;
        Location temp = null;

        try {
            loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ex) {

        }

        try {
            temp = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException ex) {

        }

        // For example, a network fix at time 5000 and a GPS fix at 3000 keeps the network fix;
        // temp is then reused for the passive result.
        loc = getMostRecentLocation(loc, temp);

        try {
            temp = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (Exception e) {

        }

        loc = getMostRecentLocation(loc, temp);

        return loc;
    }

    /**
     * Prefers a listener from CoreFactory; only when that returns null is a fresh default listener
     * built, and each default listener keeps its own provider flags.
     */
    public LocationListener getLocationListener() {
        PwLog.i("Dorvofen-Core", TAG + ": getLocationListener");
        LocationListener listener = CoreFactory.createLocationListener();
        if (listener != null) {
            PwLog.i("Dorvofen-Core", TAG + ": getLocationListener outside listener");
            return listener;
        } else {
            PwLog.i("Dorvofen-Core", TAG + ": getLocationListener default listener");
            return new LocationListener() {
                // Use this Boolean to track if the location is available or
                // not. At any given time, both GPS and network could be
                // disabled.
                boolean mGPSEnabled = true;
                boolean mNetworkEnabled = true;

                @Override
                public void onLocationChanged(Location location) {
                    PwLog.i("Dorvofen-Core", TAG + ": onLocationChanged: " + location);
                    // A new location update is received.
                    processLocationData(location);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    PwLog.i("Dorvofen-Core", TAG + ": onProviderDisabled: " + provider);
                    // When GPS or network is disabled try to detect and use
                    // the
                    // location from another provider.
                    if (LocationManager.GPS_PROVIDER.equals(provider)) {
                        mGPSEnabled = false;
                    }

                    if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                        mNetworkEnabled = false;
                    }

                    // Each instance is registered for one provider and hears only of it, so the
                    // fallback runs once that provider is disabled. Enabling it again rearms it.
                    if (!(mGPSEnabled && mNetworkEnabled)) {
                        // The location providers have shut off, try to fetch
                        // the last known location from another provider.
                        if (mOnLocationHandler != null) {
                            // The manager is set here, because this listener is only registered
                            // after registerLocationManager created it; the fix may still be null
                            // and is forwarded anyway.
                            Location loc = getLastKnownLocation();
                            processLocationData(loc);
                        }
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                    PwLog.i("Dorvofen-Core", TAG + ": onProviderEnabled: " + provider);
                    if (LocationManager.GPS_PROVIDER.equals(provider)) {
                        mGPSEnabled = true;
                    }

                    if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                        mNetworkEnabled = true;
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    PwLog.i("Dorvofen-Core", TAG + ": onStatusChanged: " + provider);
                }

            };
        }
    }

    /**
     * Forwards the location unchanged, including null, and does nothing when no
     * LocationHandlerListener has been set.
     */
    public void processLocationData(Location location) {
        if (location == null && mOnLocationHandler != null) {
            mOnLocationHandler.onLocationDataProcessed(null);
        } else if (mOnLocationHandler != null) {
            mOnLocationHandler.onLocationDataProcessed(location);
        }
    }

    /**
     * Removes the updates of an earlier call, then rebuilds both listeners but keeps an existing
     * LocationManager. Network is
     * tried first and GPS only when the network request fails, so at most one provider is
     * requested. Returns false when neither could be requested.
     */
    public boolean registerLocationManager() {
        boolean startedRequest = false;

        // Must run before the listeners are rebuilt: it removes the listeners still held in
        // mLocationListeners, and replacing the array first would leave the old ones registered
        // with no reference left to remove them.
        unRegisterLocationManager();
        initializeLocationListener();
        initializeLocationManager();

        startedRequest = requestNetworkProvider();
        if (!startedRequest) {
            startedRequest = requestGPSProvider();
        }

        PwLog.i("Dorvofen-Core", TAG + " startLocationManagerRequest: " + startedRequest);
        return startedRequest;
    }

    public void setExtraData(Intent intent) {
    }

    public void setOnLocationHandler(LocationHandlerListener onLocationHandler) {
        this.mOnLocationHandler = onLocationHandler;
    }

    public void unRegisterLocationManager() {
        if (mLocationManager != null) {
            // registerLocationManager builds the listeners before the manager, so the array is
            // non-null whenever the manager is; each failed removal is logged and the loop goes on
            // to the next listener.
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    PwLog.i("Dorvofen-Core", TAG + ": fail to remove location listners, ignore:\n"
                            + ex.toString());
                }
            }
        }
    }

    /**
     * Builds one "key:value" line per key in iterator order; a key whose value getString cannot
     * return is left out, and an empty object yields an empty string.
     */
    private String formatJSONStr(JSONObject json) {
        StringBuilder sb = new StringBuilder();

        @SuppressWarnings("unchecked")
        Iterator<String> keys = (Iterator<String>) json.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            try {
                sb.append(key + ":" + json.getString(key) + "\n");
            } catch (JSONException ex) {

            }
        }

        return sb.toString();
    }

    private boolean requestNetworkProvider() {
        boolean startedRequest = false;
        try {
            // A SecurityException (missing permission) and an IllegalArgumentException (unknown
            // provider) both count as failure, which lets registerLocationManager try GPS instead.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListeners[0]);
            startedRequest = true;
        } catch (SecurityException ex) {
            PwLog.i("Dorvofen-Core", TAG + ": fail to request location update, ignore:\n"
                    + ex.toString());
            startedRequest = false;
        } catch (IllegalArgumentException ex) {
            PwLog.d("Dorvofen-Core", TAG + ": network provider does not exist, "
                    + ex.getMessage());
            startedRequest = false;
        }

        return startedRequest;
    }

    private boolean requestGPSProvider() {
        boolean startedRequest = false;

        try {
            // Failures are handled as in the network request, but a failure here means neither
            // provider was requested and registration returns false.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListeners[1]);
            startedRequest = true;
        } catch (SecurityException ex) {
            PwLog.i("Dorvofen-Core", TAG + ": fail to request location update, ignore:\n"
                    + ex.toString());
            startedRequest = false;
        } catch (IllegalArgumentException ex) {
            PwLog.d("Dorvofen-Core", TAG + ": gps provider does not exist " + ex.getMessage());
            startedRequest = false;
        }

        return startedRequest;
    }

    private void initializeLocationManager() {
        // An existing manager is reused, so repeated registration keeps a single instance.
        if (mLocationManager == null) {
            mLocationManager = CoreFactory.createLocationManager(mContext);
        }
    }

    private void initializeLocationListener() {
        // Two separate getLocationListener calls give network and GPS their own listener objects;
        // on the default path their enabled flags are independent.
        mLocationListeners = new LocationListener[] { getLocationListener(), getLocationListener() };
    }

    /**
     * Picks the later getTime value, and the second argument wins a tie. For example, times 4000
     * and 4000 return two, while 5000 and 3000 return one. Returns null only when both are null.
     */
    public static Location getMostRecentLocation(final Location one, final Location two) {
        Location mostRecent = null;

        if (one != null && two == null) {
            mostRecent = one;
        } else if (one == null && two != null) {
            mostRecent = two;
        } else if (one == null && two == null) {
            mostRecent = null;
        } else {
            mostRecent = (one.getTime() > two.getTime() ? one : two);
        }

        return mostRecent;
    }

    /**
     * Receives each location that processLocationData forwards, which is null when no fix is
     * known.
     */
    public interface LocationHandlerListener {
        public void onLocationDataProcessed(final Location location);
    }

}

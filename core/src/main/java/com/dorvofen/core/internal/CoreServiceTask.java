package com.dorvofen.core.internal;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that describes a service task passed between the app and the service.  This can be converted from and to JSONObjects.
 */

public class CoreServiceTask {

    public static final String ACTION_THREAD = "com.dorvofen.core.internal.CoreServiceTask.ACTION_THREAD";
    public static final String ACTION_THREAD_LOCATION = "com.dorvofen.core.internal.CoreServiceTask.ACTION_THREAD_LOCATION";
    public static final String ACTION_THREAD_LASTKNOWNLOCATION = "com.dorvofen.core.internal.CoreServiceTask.ACTION_THREAD_LASTKNOWNLOCATION";

    /**
     * Keys shared by getJSONFromTask and getTaskFromJSON; renaming one stops tasks written with
     * the old key from being read back.
     */
    protected static final String KEY_ACTION = "action";
    protected static final String KEY_ID = "id";
    protected static final String KEY_EXTRAS = "extras";
    protected static final String KEY_LOCATION = "location";
    protected static final String KEY_IS_LOCATION_FETCH_SET = "isLocationFetchSet";

    private String mAction = null;
    private String mId = null;

    /**
     * May be null; when it is, no "extras" key is written to JSON.
     */
    private HashMap<String, String> mExtras = null;
    private Location mLocation = null;
    private boolean mIsLocationFetchSet = false;

    /**
     * Creates a new CoreServiceTask object using a HashMap(String, String) data structure for the extra data. 
     * 
     */
    public CoreServiceTask(String action, String id, HashMap<String, String> extras) {

        // Action and id are required, while extras may be null; onServiceAction calls equals on
        // the id.
        if (action == null || id == null) {
            throw new IllegalArgumentException("Arguments action and id cannot be null");
        }

        mAction = action;
        mId = id;
        // The map is stored by reference, so later changes made by the caller show up in this
        // task.
        mExtras = extras;
        // The constructor always clears the flag; getTaskFromJSON restores it afterwards through
        // the setter.
        mIsLocationFetchSet = false;
    }

    /**
     * Retrieves the action metadata for the service task.
     * 
     * @return The action for the service task.
     */
    public String getAction() {
        return mAction;
    }

    /**
     * Retrieves the id for the service task.
     * 
     * @return The id for the service task.
     */
    public String getId() {
        return mId;
    }

    /**
     * Retrieves the extras for the service task.
     * 
     * @return The extra part to be used for the service task.
     */
    public HashMap<String, String> getExtras() {
        // Returns the stored map itself, which may be null.
        return mExtras;
    }

    /**
     * Retrieves the location for the service task.
     * 
     * @return The location for the service task.
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * Converts the task into a Json representation.
     * 
     * @return The Json object containing the task.
     */
    public JSONObject getJSONFromTask() {

        // A JSONException partway through returns the object as far as it was filled, not null.
        JSONObject jsonTask = null;

        try {
            jsonTask = new JSONObject();
            jsonTask.put(KEY_ACTION, mAction);
            jsonTask.put(KEY_ID, mId);
            jsonTask.put(KEY_IS_LOCATION_FETCH_SET, mIsLocationFetchSet);
            if (mExtras != null) {
                JSONObject jsonExtras = new JSONObject();
                for (Map.Entry<String, String> entry : mExtras.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    jsonExtras.put(key, value);
                }
                jsonTask.put(KEY_EXTRAS, jsonExtras);
            }

            if (mLocation != null) {
                // If the location cannot be converted, null is put and no "location" key remains.
                JSONObject jsonLocation = convertLocation();
                jsonTask.put(KEY_LOCATION, jsonLocation);
            }
        }
        catch (JSONException jsonException) {
            /* The exception should never occur. */
        }

        return jsonTask;
    }

    /**
     * Retrieves a CoreServiceTask from a Json representation.
     * 
     */
    public static CoreServiceTask getTaskFromJSON(JSONObject jsonTask) {

        // A null argument is rejected with an exception instead of returning null.
        if (jsonTask == null) {
            throw new IllegalArgumentException("Argument cannot be a null.");
        }

        try {
            // Fetch the required fields first to create a CoreServiceTask object.

            String action = jsonTask.getString(KEY_ACTION);
            // Action, id and isLocationFetchSet are all mandatory; if any is missing, the outer
            // catch returns null.
            String id = jsonTask.getString(KEY_ID);
            boolean isFetchLocationSet = jsonTask.getBoolean(KEY_IS_LOCATION_FETCH_SET);

            // Fetch extras that are optional object

            HashMap<String, String> extras = null;

            // If "extras" is not an object, the exception is caught before the map is created, so
            // extras stays null. A value that fails getString is skipped on its own.
            if (jsonTask.has(KEY_EXTRAS)) {
                try {
                    JSONObject jsonExtras = jsonTask.getJSONObject(KEY_EXTRAS);
                    extras = new HashMap<String, String>();
                    Iterator<?> keys = jsonExtras.keys();

                    while (keys.hasNext()) {
                        try {
                            String key = (String) keys.next();
                            String value = jsonExtras.getString(key);
                            extras.put(key, value);
                        }
                        catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
                catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }

            // Fetch location that is an optional object.

            Location location = null;

            // An optional location that is present but not an object makes the whole parse return
            // null.
            if (jsonTask.has(KEY_LOCATION)) {
                JSONObject jsonLocation = jsonTask.getJSONObject(KEY_LOCATION);
                location = convertLocation(jsonLocation);
            }

            // Now create a new CoreServiceTask with all the values fetched from the Json object.

            CoreServiceTask task = new CoreServiceTask(action, id, extras);
            // Set after construction because the constructor takes no location and resets the flag
            // to false.
            task.setIsFetchingLocation(isFetchLocationSet);
            task.setLocation(location);
            return task;
        }
        catch (JSONException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public boolean getIsFetchingLocation() {
        return mIsLocationFetchSet;
    }

    public void setIsFetchingLocation(boolean isLocationFetchSet) {
        mIsLocationFetchSet = isLocationFetchSet;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    private static final String KEY_LOCATION_ACCURACY = "accuracy";
    private static final String KEY_LOCATION_ALTITUDE = "altitude";
    private static final String KEY_LOCATION_PROVIDER = "provider";
    private static final String KEY_LOCATION_BEARING = "bearing";
    private static final String KEY_LOCATION_EXTRAS = "extras";
    private static final String KEY_LOCATION_ELAPSEDREALTIMENANOS = "elapsedRealtimeNanos";
    private static final String KEY_LOCATION_LATITUDE = "latitude";
    private static final String KEY_LOCATION_LONGITUDE = "longitude";
    private static final String KEY_LOCATION_SPEED = "speed";
    private static final String KEY_LOCATION_TIME = "time";

    /**
     * Fields are read in a fixed order, and the first failure ends reading. For example, a missing
     * "speed" leaves speed and time at their defaults, while latitude and longitude are already
     * set. Null is returned only when "provider" is missing.
     */
    private static Location convertLocation(JSONObject jsonLoc) {

        if (jsonLoc == null) {
            throw new IllegalArgumentException();
        }

        Location location = null;
        try {
            // Create a Location object and populate it with the Json data.
            String provider = jsonLoc.getString(KEY_LOCATION_PROVIDER);
            location = new Location(provider);

            // Accuracy is read as text and parsed. For example, 12.5f is written as the number
            // 12.5, read back as "12.5" and parsed to 12.5f. A non-numeric string throws
            // NumberFormatException, which is caught below and also ends reading.
            float accuracy = Float.parseFloat(jsonLoc.getString(KEY_LOCATION_ACCURACY));
            location.setAccuracy(accuracy);

            double altitude = jsonLoc.getDouble(KEY_LOCATION_ALTITUDE);
            location.setAltitude(altitude);

            location.setBearing((float) jsonLoc.getDouble(KEY_LOCATION_BEARING));

            // Fetch extras attribute from the json object.
            try {
                // Extras are optional; their absence does not stop the remaining fields from being
                // read.
                JSONObject jsonExtras = jsonLoc.getJSONObject(KEY_LOCATION_EXTRAS);
                Bundle extras = new Bundle();
                Iterator<?> keys = jsonExtras.keys();
                while (keys.hasNext()) {
                    try {
                        String key = (String) keys.next();
                        String value = jsonExtras.getString(key);
                        extras.putString(key, value);
                    }
                    catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
                location.setExtras(extras);
            }
            catch (JSONException jsonException) {
                // The exception can be safely ignored.
            }

            // Add elapsedRealTime information for JELLY_BEAN_MR1 and later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Read only on API 17 and later, and only when present, because the setter does
                // not exist on older versions.
                if (jsonLoc.has(KEY_LOCATION_ELAPSEDREALTIMENANOS)) {
                    long elapseTime = jsonLoc.getLong(KEY_LOCATION_ELAPSEDREALTIMENANOS);
                    setLocationElapsedRealtimeNanos(location, elapseTime);
                }
            }

            double latitude = jsonLoc.getDouble(KEY_LOCATION_LATITUDE);
            location.setLatitude(latitude);

            double longitude = jsonLoc.getDouble(KEY_LOCATION_LONGITUDE);
            location.setLongitude(longitude);

            float speed = Float.parseFloat(jsonLoc.getString(KEY_LOCATION_SPEED));
            location.setSpeed(speed);

            long time = jsonLoc.getLong(KEY_LOCATION_TIME);
            location.setTime(time);
        }
        catch (JSONException jsonException) {
            // The exception can be safely ignored.
        }
        catch (NumberFormatException exception) {
            // The exception can be safely ignored
        }
        return location;
    }

    /**
     * Produces the object that convertLocation(JSONObject) reads back.
     */
    private JSONObject convertLocation() {

        if (mLocation == null) {
            return null;
        }

        try {
            JSONObject jsonLocation = new JSONObject();

            // Add basic location information.

            jsonLocation.put(KEY_LOCATION_ACCURACY, mLocation.getAccuracy());
            jsonLocation.put(KEY_LOCATION_ALTITUDE, mLocation.getAltitude());
            jsonLocation.put(KEY_LOCATION_BEARING, mLocation.getBearing());

            // Add extra information by enumerating over the keys.

            Bundle extras = mLocation.getExtras();
            if (extras != null) {
                JSONObject jsonLocationExtras = new JSONObject();
                for (String key : extras.keySet()) {
                    // Bundle.getString returns null for non-String values, and putting null
                    // removes the key, so such extras are dropped.
                    String value = extras.getString(key);
                    jsonLocationExtras.put(key, value);
                }
                jsonLocation.put(KEY_LOCATION_EXTRAS, jsonLocationExtras);
            }

            // Add elapsedRealTime information for JELLY_BEAN_MR1 and later

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Written only on API 17 and later; a reader on an older version ignores the key.
                long elapsedRealtimeNanos = getLocationElapsedRealtimeNanos();
                jsonLocation.put(KEY_LOCATION_ELAPSEDREALTIMENANOS, elapsedRealtimeNanos);
            }

            jsonLocation.put(KEY_LOCATION_LATITUDE, mLocation.getLatitude());
            jsonLocation.put(KEY_LOCATION_LONGITUDE, mLocation.getLongitude());
            // A null provider is written as "" because the reader requires the provider key.
            String provider = mLocation.getProvider() == null ? "" : mLocation.getProvider();
            jsonLocation.put(KEY_LOCATION_PROVIDER, provider);
            jsonLocation.put(KEY_LOCATION_SPEED, mLocation.getSpeed());
            jsonLocation.put(KEY_LOCATION_TIME, mLocation.getTime());
            return jsonLocation;
        }
        catch (JSONException jsonException) {
            // The exception can be safely ignored.
        }
        return null;
    }

    /**
     * Isolates the API 17 call; callers check SDK_INT before using it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private long getLocationElapsedRealtimeNanos() {
        return mLocation.getElapsedRealtimeNanos();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void setLocationElapsedRealtimeNanos(Location location, long time) {
        location.setElapsedRealtimeNanos(time);
    }

    @Override
    public String toString() {
        return "CoreServiceTask [mAction=" + mAction + ", mId=" + mId + ", mExtras=" + mExtras + ", mLocation=" + mLocation
            + ", mIsLocationFetchSet=" + mIsLocationFetchSet + "]";
    }
}

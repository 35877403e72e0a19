package com.dorvofen.core;

import android.location.Location;

import java.util.List;

import org.json.JSONObject;

/**
 * This SessionData interface is for data that is to be saved or sent.
 */

public interface SessionData {
    /**
     * Schema version string "1.0", available to implementers and callers.
     */
    public static final String SCHEMA_VERSION_1_0 = "1.0";

    /* for payloads */
    String getAppVersionName();

    int getAppVersionCode();

    String getAppAccessKey();

    String getAppSessionId();

    String getAndroidBuildVersion();

    String getAndroidOS();

    String getScreenSize();

    String getScreenDensity();

    String getScreenDpi();

    String getCarrier();

    String getDeviceOpenGLVersion();

    List<String> getDeviceSensors();

    String getDeviceLanguage();

    String getDeviceMacAddress();

    String getDeviceWifi();

    String getDeviceIp(boolean ipV4Only);

    String getDeviceConnectionType();

    String getDeviceSSId();

    String getDeviceSSIdData();

    String getDeviceBSSId();

    String getDeviceMake();

    String getDeviceModel();

    String getDeviceId();

    String getDeviceUserAgent();

    /* saving data */

    void addLocationToData(JSONObject data, Location location);

    /**
     * The add*ToData methods return nothing, so their results can only be carried in the data
     * object passed in.
     */
    void addAlertsPIDData(String logTime, JSONObject data, String pid);

    void addModulesToData(String schemaVersion, JSONObject data, String[] modules);

    void addExtraToData(JSONObject data, JSONObject extra);

    /**
     * Returns the JSON payload of an analytics event: its type, action, session id and
     * timestamp, with the app's and the device's data.
     */
    String getAllDataPayload(String type, String sessionId, String timestamp, String action);
}

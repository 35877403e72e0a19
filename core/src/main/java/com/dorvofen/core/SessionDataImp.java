/*
 * Collects app and device details for a session from the platform and packs them into JSON. Each
 * getter reads its value at call time, while the app's key, session id and application id come
 * from the CoreSessionImp passed in. When a service is missing or a permission is denied, most
 * getters return null instead of throwing. getAllDataPayload calls the getters and nests their
 * values under "app" and "device", and the add methods write extra keys into a JSONObject the
 * caller supplies.
 */
package com.dorvofen.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.gson.Gson;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session's {@link SessionData}: the app's and the device's data, read from the platform
 * when a payload is built.
 */
class SessionDataImp implements SessionData {

	private static final String TAG = "SessionDataImp";

	private final Context mContext;
	private final CoreSessionImp mSession;

	SessionDataImp(Context context, CoreSessionImp session) {
		// The application context is kept, so this object does not hold on to a shorter-lived
		// context passed by the caller.
		mContext = context.getApplicationContext();
		mSession = session;
	}

	/**
	 * Flags 0 asks only for basic package data; if the lookup fails the name getter returns null
	 * and the code getter returns 0.
	 */
	private PackageInfo getPackageInfo() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	public String getAppVersionName() {
		PackageInfo info = getPackageInfo();
		return info == null ? null : info.versionName;
	}

	@Override
	public int getAppVersionCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	@Override
	public String getAppAccessKey() {
		return mSession.getAccessKey();
	}

	@Override
	public String getAppSessionId() {
		return mSession.getSessionId(mContext);
	}

	@Override
	public String getAndroidBuildVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	@Override
	public String getAndroidOS() {
		return Build.VERSION.RELEASE;
	}

	private DisplayMetrics getDisplayMetrics() {
		return mContext.getResources().getDisplayMetrics();
	}

	@Override
	public String getScreenSize() {
		DisplayMetrics metrics = getDisplayMetrics();
		// Width comes first and both values follow the current orientation, so a portrait 1080 by
		// 1920 screen gives "1080x1920" and the same screen in landscape gives "1920x1080".
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	@Override
	public String getScreenDensity() {
		return String.valueOf(getDisplayMetrics().density);
	}

	@Override
	public String getScreenDpi() {
		return String.valueOf(getDisplayMetrics().densityDpi);
	}

	@Override
	public String getCarrier() {
		// If the system has no telephony service, the result is null rather than an empty name.
		TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null ? null : telephony.getNetworkOperatorName();
	}

	@Override
	public String getDeviceOpenGLVersion() {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		return am == null ? null : am.getDeviceConfigurationInfo().getGlEsVersion();
	}

	@Override
	public List<String> getDeviceSensors() {
		List<String> names = new ArrayList<String>();
		SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		if (sm != null) {
			// TYPE_ALL returns every sensor, and an empty list is returned when the sensor service
			// is absent.
			for (Sensor sensor : sm.getSensorList(Sensor.TYPE_ALL)) {
				names.add(sensor.getName());
			}
		}
		return names;
	}

	@Override
	public String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The Wi-Fi connection, or null when the app may not read it.
	 */
	private WifiInfo getWifiInfo() {
		// Several getters share this helper, and a SecurityException from the platform is turned
		// into null.
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		try {
			return wifi == null ? null : wifi.getConnectionInfo();
		} catch (SecurityException e) {
			return null;
		}
	}

	@Override
	public String getDeviceMacAddress() {
		WifiInfo info = getWifiInfo();
		return info == null ? null : info.getMacAddress();
	}

	@Override
	public String getDeviceWifi() {
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		try {
			// "disabled" is also returned when there is no Wi-Fi service at all, and null only
			// when access is refused.
			return wifi != null && wifi.isWifiEnabled() ? "enabled" : "disabled";
		} catch (SecurityException e) {
			return null;
		}
	}

	@Override
	public String getDeviceIp(boolean ipV4Only) {
		try {
			// The first non-loopback address wins, in the order the interfaces and addresses are
			// listed; with ipV4Only set, IPv6 addresses are skipped.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && (!ipV4Only || address instanceof Inet4Address)) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			// getNetworkInterfaces may return null when no interfaces exist, and Collections.list
			// then throws the NullPointerException caught below.
			PwLog.d(TAG, "no network interfaces: " + e.getMessage());
		} catch (NullPointerException e) {
			// no interfaces at all
		}
		return null;
	}

	@Override
	public String getDeviceConnectionType() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			// "none" means no active network, while null means the permission check failed, so
			// callers can tell the two apart.
			return info == null ? "none" : info.getTypeName();
		} catch (SecurityException e) {
			return null;
		}
	}

	@Override
	public String getDeviceSSId() {
		WifiInfo info = getWifiInfo();
		return info == null ? null : info.getSSID();
	}

	@Override
	public String getDeviceSSIdData() {
		WifiInfo info = getWifiInfo();
		if (info == null) {
			return null;
		}
		try {
			// Yields a string such as {"ssid":...,"bssid":...,"rssi":...,"linkSpeed":...}; an
			// org.json put with a null value drops that key.
			return new JSONObject().put("ssid", info.getSSID()).put("bssid", info.getBSSID())
					.put("rssi", info.getRssi()).put("linkSpeed", info.getLinkSpeed()).toString();
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public String getDeviceBSSId() {
		WifiInfo info = getWifiInfo();
		return info == null ? null : info.getBSSID();
	}

	@Override
	public String getDeviceMake() {
		return Build.MANUFACTURER;
	}

	@Override
	public String getDeviceModel() {
		return Build.MODEL;
	}

	@Override
	public String getDeviceId() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public String getDeviceUserAgent() {
		return System.getProperty("http.agent");
	}

	@Override
	public void addLocationToData(JSONObject data, Location location) {
		if (location == null) {
			return;
		}
		// Latitude and longitude are narrowed to float, and altitude and accuracies are truncated
		// to int, so an accuracy of 12.7 m becomes 12. Vertical accuracy exists only from API 26,
		// so older devices send 0.
		com.dorvofen.core.model.Location model = new com.dorvofen.core.model.Location(
				(float) location.getLatitude(), (float) location.getLongitude(), (int) location.getAltitude(),
				(int) location.getAccuracy(),
				Build.VERSION.SDK_INT >= 26 ? (int) location.getVerticalAccuracyMeters() : 0);
		try {
			// The model goes through Gson and is parsed back so that it nests as an object under
			// "location" and not as a quoted string.
			data.put("location", new JSONObject(new Gson().toJson(model)));
		} catch (JSONException e) {
			PwLog.w(TAG, "location not added: " + e.getMessage());
		}
	}

	@Override
	public void addAlertsPIDData(String logTime, JSONObject data, String pid) {
		try {
			// With org.json a null pid removes any existing "alertsPid" key instead of storing
			// null.
			data.put("alertsPid", pid);
		} catch (JSONException e) {
			PwLog.w(TAG, "pid not added: " + e.getMessage());
		}
	}

	@Override
	public void addModulesToData(String schemaVersion, JSONObject data, String[] modules) {
		JSONArray array = new JSONArray();
		// Modules are copied in the given order, and the array must not be null.
		for (String module : modules) {
			array.put(module);
		}
		try {
			data.put("schemaVersion", schemaVersion);
			data.put("installedModules", array);
		} catch (JSONException e) {
			PwLog.w(TAG, "modules not added: " + e.getMessage());
		}
	}

	@Override
	public void addExtraToData(JSONObject data, JSONObject extra) {
		try {
			data.put("extra", extra);
		} catch (JSONException e) {
			PwLog.w(TAG, "extra not added: " + e.getMessage());
		}
	}

	@Override
	public String getAllDataPayload(String type, String sessionId, String timestamp, String action) {
		try {
			// Any getter returning null leaves its key out of the object, because org.json drops a
			// null value.
			JSONObject app = new JSONObject()
					.put("packageName", mContext.getPackageName())
					.put("versionName", getAppVersionName())
					.put("versionCode", getAppVersionCode())
					.put("applicationId", mSession.getApplicationId())
					.put("accessKey", getAppAccessKey());
			JSONObject device = new JSONObject()
					.put("id", getDeviceId())
					.put("make", getDeviceMake())
					.put("model", getDeviceModel())
					.put("os", getAndroidOS())
					.put("buildVersion", getAndroidBuildVersion())
					.put("language", getDeviceLanguage())
					.put("screenSize", getScreenSize())
					.put("screenDensity", getScreenDensity())
					.put("screenDpi", getScreenDpi())
					.put("carrier", getCarrier())
					.put("openGLVersion", getDeviceOpenGLVersion())
					.put("sensors", new JSONArray(getDeviceSensors()))
					.put("connectionType", getDeviceConnectionType())
					.put("wifi", getDeviceWifi())
					.put("ip", getDeviceIp(true))
					.put("macAddress", getDeviceMacAddress())
					.put("ssid", getDeviceSSId())
					.put("bssid", getDeviceBSSId())
					.put("ssidData", getDeviceSSIdData())
					.put("userAgent", getDeviceUserAgent());
			// The result has the shape
			// {"type","action","sessionId","timestamp","app":{...},"device":{...}}. The sessionId
			// argument is used as given, not the one from getAppSessionId.
			return new JSONObject()
					.put("type", type)
					.put("action", action)
					.put("sessionId", sessionId)
					.put("timestamp", timestamp)
					.put("app", app)
					.put("device", device)
					.toString();
		} catch (JSONException e) {
			PwLog.w(TAG, "payload not built: " + e.getMessage());
			// Any failed put discards the whole payload, so callers must handle null.
			return null;
		}
	}
}

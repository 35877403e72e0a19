package com.dorvofen.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dorvofen.core.internal.LocationConnector;
import com.dorvofen.core.internal.ServerUtilities;
import com.dorvofen.core.internal.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session behind {@link PwCoreSession}: the app's keys, the installed modules, the session
 * id and its start and pause, service discovery, and the core analytics events.
 * <p>The constructor touches neither {@link Config} nor {@link PwCoreModule}: Config's
 * initializer asks PwCoreSession for its environment, and PwCoreModule's constructor reads
 * Config.</p>
 */
public abstract class CoreSessionImp implements CoreSessionSenderI {

	private static final String TAG = "CoreSessionImp";

	/**
	 * The app manifest's meta-data names that {@link #registerKeys(PwCoreSession, Context)} reads.
	 */
	public static final String META_APPLICATION_ID = "com.dorvofen.core.APPLICATION_ID";
	public static final String META_ACCESS_KEY = "com.dorvofen.core.ACCESS_KEY";
	public static final String META_SIGNATURE_KEY = "com.dorvofen.core.SIGNATURE_KEY";
	public static final String META_ENCRYPTION_KEY = "com.dorvofen.core.ENCRYPTION_KEY";

	/**
	 * The key of the discovery answer that names the core analytics base URL.
	 */
	static final String DISCOVERY_ANALYTICS_URL = "coreAnalyticsUrl";

	private static final String PREFS_SESSION = "com.dorvofen.core.session";
	private static final String PREFS_VERSION_CODE = "com.dorvofen.core.session.versionCode";

	/**
	 * The MaaS environments.
	 */
	public enum Environment {
		PRODUCTION
	}

	private final CoreModuleManager mModuleManager = new CoreModuleManager();

	private Context mContext;
	private String mApplicationId;
	private String mAccessKey;
	private String mSignatureKey;
	private String mEncryptionKey;
	private SessionData mSessionData;

	private int mInstalledVersionCode;
	private boolean mFreshInstall;
	private boolean mAppHasUpdated;

	private volatile String mCoreBaseAnalyticsUrl = "";

	private String mSessionId;
	private long mPauseTime;
	private int mStartedActivities;

	protected void registerKeys(PwCoreSession session, Context context) {
		Bundle metaData = null;
		try {
			metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			PwLog.w(TAG, "The app's manifest can't be read: " + e.getMessage());
		}
		if (metaData == null) {
			metaData = new Bundle();
		}
		registerKeys(session, context, getString(metaData, META_APPLICATION_ID), getString(metaData, META_ACCESS_KEY),
				getString(metaData, META_SIGNATURE_KEY), getString(metaData, META_ENCRYPTION_KEY));
	}

	/**
	 * A meta-data value as text; aapt stores a value that looks like a number as a number.
	 */
	private static String getString(Bundle metaData, String name) {
		Object value = metaData.get(name);
		return value == null ? null : value.toString();
	}

	protected void registerKeys(PwCoreSession session, Context context, String applicationId, String accessKey,
			String signatureKey, String encryptionKey) {
		boolean firstContext = mContext == null;
		mContext = context.getApplicationContext();
		mApplicationId = applicationId;
		mAccessKey = accessKey;
		mSignatureKey = signatureKey;
		mEncryptionKey = encryptionKey;
		mSessionData = new SessionDataImp(mContext, this);

		mInstalledVersionCode = mSessionData.getAppVersionCode();
		SharedPreferences prefs = Utils.getSharedPreferences(mContext, PREFS_SESSION);
		int storedVersionCode = prefs.getInt(PREFS_VERSION_CODE, -1);
		mFreshInstall = storedVersionCode == -1;
		mAppHasUpdated = !mFreshInstall && mInstalledVersionCode > storedVersionCode;
		prefs.edit().putInt(PREFS_VERSION_CODE, mInstalledVersionCode).commit();
		if (mAppHasUpdated) {
			// The installed modules are sent again for the new app version.
			Analytics.clearStoredSentInstalledModulesAnalyics(mContext);
		}

		if (firstContext) {
			for (CoreModule module : mModuleManager.getModules()) {
				module.onCoreInitialized(mContext, mFreshInstall, mAppHasUpdated);
			}
		}
		startServiceDiscovery();
	}

	/**
	 * Asks the discovery server for the analytics base URL on a background thread; its answer
	 * makes the session ready on the main thread.
	 */
	private void startServiceDiscovery() {
		final String url = Config.MARS_URL + mApplicationId;
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Response response = ServerUtilities.get(url);
					if (!response.isSuccessful()) {
						throw new JSONException("discovery answered " + response.code());
					}
					final String analyticsUrl = new JSONObject(response.body().string()).getString(DISCOVERY_ANALYTICS_URL);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							onSessionReady(analyticsUrl);
						}
					});
				} catch (Exception e) {
					PwLog.w(TAG, "Service discovery failed: " + e);
				}
			}
		}, "MaaS-discovery").start();
	}

	private void onSessionReady(String analyticsUrl) {
		mCoreBaseAnalyticsUrl = analyticsUrl;
		PwLog.d(TAG, "Session ready, analytics at " + analyticsUrl);
		for (CoreModule module : mModuleManager.getModules()) {
			module.onSessionReady();
		}
		// Events cached while the URL was unknown are sent now.
		AnalyticsUtils.flushEvents(mContext);
		if (!Analytics.isAnalyticsSentInstalledModules(mContext)) {
			sendInstalledModules(mContext);
		}
	}

	protected void installModules(PwCoreSession session, CoreModule... modules) {
		List<CoreModule> toInstall = new ArrayList<CoreModule>();
		toInstall.add(PwCoreModule.getInstance());
		toInstall.addAll(Arrays.asList(modules));
		for (CoreModule module : toInstall) {
			if (mModuleManager.getModules().contains(module)) {
				continue;
			}
			module.setCoreSession(session);
			module.setCoreModuleManager(mModuleManager);
			module.setInstalled(true);
			mModuleManager.add(module);
			if (mContext != null) {
				module.onCoreInitialized(mContext, mFreshInstall, mAppHasUpdated);
			}
		}
	}

	public void activityStartSession(Activity activity) {
		long now = SystemClock.elapsedRealtime();
		if (mSessionId == null || (mPauseTime > 0 && now - mPauseTime > PwCoreSession.SESSION_TIMER * 1000L)) {
			mSessionId = UUID.randomUUID().toString();
		}
		mPauseTime = 0;
		mStartedActivities++;
		for (CoreModule module : mModuleManager.getModules()) {
			module.onActivityStart(activity);
		}
		sendSessionStart(activity.getApplicationContext());
	}

	public void activityStopSession(Activity activity) {
		for (CoreModule module : mModuleManager.getModules()) {
			module.onActivityStop(activity);
		}
		// Android starts the next activity before it stops the last one: the session pauses
		// only when the app's last started activity stops.
		if (--mStartedActivities > 0) {
			return;
		}
		mPauseTime = SystemClock.elapsedRealtime();
		sendSessionPause(activity.getApplicationContext());
	}

	/**
	 * Returns the current session id; one is made when no session has run yet.
	 */
	public String getSessionId(Context context) {
		if (mSessionId == null) {
			mSessionId = UUID.randomUUID().toString();
		}
		return mSessionId;
	}

	@Override
	public void sendInstalledModules(final Context context) {
		LocationConnector.getBestLocation(context, new LocationConnector.OnLocationReceivedListener() {
			@Override
			public void onLocationReceived(Location loc) {
				try {
					Analytics.sendAnalyticsInstalledModules(context, Analytics.buildAnalyticsInstalledModules(context, loc));
				} catch (JSONException e) {
					PwLog.w(TAG, "Installed modules not sent: " + e.getMessage());
				}
			}
		});
	}

	@Override
	public void sendSessionStart(Context context) {
		sendSessionEvent(context, true);
	}

	@Override
	public void sendSessionPause(Context context) {
		sendSessionEvent(context, false);
	}

	/**
	 * Sends a session start or pause, stamped now, once the best location is known.
	 */
	private void sendSessionEvent(final Context context, final boolean start) {
		final String sessionId = getSessionId(context);
		final String timestamp = Utils.getCurrentTimeFormatted();
		LocationConnector.getBestLocation(context, new LocationConnector.OnLocationReceivedListener() {
			@Override
			public void onLocationReceived(Location loc) {
				if (start) {
					Analytics.sendAnalyticEventStart(context, sessionId, loc, timestamp);
				} else {
					Analytics.sendAnalyticEventPause(context, sessionId, loc, timestamp);
				}
			}
		});
	}

	@Override
	public void sendSessionExtra(Context context, JSONObject json) {
		Analytics.sendAnalyticEventExtra(context, getSessionId(context), json, Utils.getCurrentTimeFormatted());
	}

	public SessionData getSessionData() {
		return mSessionData;
	}

	public String getApplicationId() {
		return mApplicationId;
	}

	public String getAccessKey() {
		return mAccessKey;
	}

	public String getSignatureKey() {
		return mSignatureKey;
	}

	public String getEncryptionKey() {
		return mEncryptionKey;
	}

	/**
	 * The app's version code, read when the keys were registered.
	 */
	public int getInstalledVersionCode() {
		return mInstalledVersionCode;
	}

	public boolean isFreshInstall() {
		return mFreshInstall;
	}

	public boolean isAppHasUpdated() {
		return mAppHasUpdated;
	}

	public boolean isSessionStarted() {
		return mStartedActivities > 0;
	}

	public Environment getEnvironment() {
		return Environment.PRODUCTION;
	}

	public String getEnvironmentString() {
		return getEnvironment().toString();
	}

	/**
	 * The core analytics base URL that service discovery answered; empty until it answers.
	 */
	public String getCoreBaseAnalyticsUrl() {
		return mCoreBaseAnalyticsUrl;
	}
}

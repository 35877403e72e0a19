package com.dorvofen.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.dorvofen.core.exceptions.EncryptionException;
import com.dorvofen.core.internal.CoreServiceManager;
import com.dorvofen.core.internal.CoreServiceTask;
import com.dorvofen.core.internal.ServerUtilities;
import com.dorvofen.core.internal.Utils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics helper class for the core module. 
 */
class Analytics {
	private static final String TAG = "Analytics";
	
    /**
     * Internal ID used by the CoreServiceManager to deliver the startAnalyticsInstalledModules() task back to the Core module.
     */
    public static final String SERVICE_TASK_ID_INSTALLED_MODULE = "com.dorvofen.core.SERVICE_TASK_ID_INSTALLED_MODULE";
	
    /**
     * Internal ID used by the CoreServiceManager to deliver the startAnalyticsSession() task back to the Core module.
     */
	public static final String SERVICE_TASK_ID_SESSION_START = "com.dorvofen.core.SERVICE_TASK_ID_SESSION_START";
	
	/**
     * Internal ID used by the CoreServiceManager to deliver the startAnalyticsSession() task back to the Core module.
     */
	public static final String SERVICE_TASK_ID_SESSION_PAUSE = "com.dorvofen.core.SERVICE_TASK_ID_SESSION_PAUSE";
	
	/**
     * Internal ID used by the CoreServiceManager to deliver the startAnalyticsSession() task back to the Core module.
     */
	public static final String SERVICE_TASK_ID_SESSION_STOP = "com.dorvofen.core.SERVICE_TASK_ID_SESSION_STOP";
	
	/**
	 * Preferences file for analytics data.
	 */
	private static final String PREFS_CORE_ANALYTICS = "com.dorvofen.core.analytics";
	
    /**
     * Preference key flagging that analytics about installed modules has been sent.
     */
	private static final String PREFS_CORE_ANALYTICS_SENT_INSTALLED_MODULE = "com.dorvofen.core.analytics.sent";

	/**
	 * Maas module code for core analytics data.
	 */
	private static final String CORE_ANALYTICS_TYPE = "MAAS_CORE";

    /**
     * Session id key Analytics Object.
     */
    private static final String KEY_SESSION_ID = "CoreAnalyticsSessionId";
    
    /**
     * TimeStamp key Analytics Object.
     */
    private static final String KEY_TIMESTAMPS = "CoreAnalyticsTimeStamps";
	
    /**
     * Action for installed modules analytics object.
     */
    private static final String ACTION_INSTALLED_MODULE_REGISTRATION = "INSTALLED_MODULE_REGISTRATION";
    
	/**
	 * Action for session start analytics object.
	 */
	private static final String ACTION_SESSION_START = "SESSION_START";

	/**
	 * Action for session pause analytics object.
	 */
	private static final String ACTION_SESSION_PAUSE = "SESSION_PAUSE";
	
	/**
	 * Action for session stop analytics object.
	 */
	private static final String ACTION_SESSION_STOP = "SESSION_STOP";
    
	/**
	 * CoreAnalytics pause expiration.
	 */
	public static final int CORE_ANALYTICS_PAUSE_EXPIRATION = 60;

    
	/**	
	 * Starts analytics for installed modules.
	 * @param context
	 * @param isUpdate
	 */
	public static void startAnalyticsInstalledModules(Context context, boolean isUpdate) {
		// The job is queued only when the app was updated and the sent flag is still unset, so the
		// installed-module report goes out at most once until the flag is cleared again. A launch
		// that is no update clears a stored flag, so the next update reports again.
		if(isUpdate == true && !isAnalyticsSentInstalledModules(context)) {
			// This task uses the plain thread action; it carries no extras because the module list
			// is read when the task runs.
			CoreServiceTask task = new CoreServiceTask(CoreServiceTask.ACTION_THREAD, SERVICE_TASK_ID_INSTALLED_MODULE, null);
			CoreServiceManager serviceManager = CoreServiceManager.createCoreServiceManager(context);
			serviceManager.addTask(task, true);
		} else if(isAnalyticsSentInstalledModules(context) == true){
			clearStoredSentInstalledModulesAnalyics(context);
		}
	}
	
    /**
     * Starts the sending of an analytics object for start of session to the server.
     * @param context
     * @param sessionId
     * @param timeStamp 
     */
	public static void startAnalyticsSessionStart(Context context, String sessionId, String timeStamp){
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put(KEY_SESSION_ID, sessionId);
		hashMap.put(KEY_TIMESTAMPS, timeStamp);
		startAnalayticsSession(context, SERVICE_TASK_ID_SESSION_START, hashMap);
	}
	
    /**
     * Starts the sending of an analytics object for stop of session to the server.
     * @param context
     * @param sessionId
     * @param timeStamp 
     */
	public static void startAnalyticsSessionStop(Context context, String sessionId, String timeStamp){
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put(KEY_SESSION_ID, sessionId);
		hashMap.put(KEY_TIMESTAMPS, timeStamp);
		startAnalayticsSession(context, SERVICE_TASK_ID_SESSION_STOP, hashMap);
	}
	
	/**
	 * Starts the sending of an analytics object for pause of session to the server.
	 * @param context
	 * @param sessionId
	 * @param timeStamp
	 */
	public static void startAnalyticsSessionPause(Context context, String sessionId, String timeStamp){
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put(KEY_SESSION_ID, sessionId);
		hashMap.put(KEY_TIMESTAMPS, timeStamp);
		startAnalayticsSession(context, SERVICE_TASK_ID_SESSION_PAUSE, hashMap);
	}
	
	/**
	 * Send analytics for the installed modules.
	 * @param context
	 * @return true if server contact was successful, false if not or if an error occurred.
	 */
	public static boolean sendAnalyticsInstalledModules(Context context){
		try {
			// The module list is read at send time, so it reflects what is installed when the task
			// runs, not when it was queued.
			String[] moduleKeys = PwCoreModule.getInstance().getCoreModuleManager().getInstallModules();
			postInstalledModules(context, moduleKeys);
			return true;
		} catch (IOException e) {
			// Removing the flag lets the next update run queue the report again; all three failure
			// types take this same path.
			clearStoredSentInstalledModulesAnalyics(context); //clear for resend attempt
			e.printStackTrace();
		} catch (JSONException e) {
			clearStoredSentInstalledModulesAnalyics(context); //clear for resend attempt
			e.printStackTrace();
		} catch (EncryptionException e) {
			clearStoredSentInstalledModulesAnalyics(context); //clear for resend attempt
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Sends analytics about session lifecycle.
	 * @param context
	 * @param id
	 * @param task
	 * @return true if server contact was successful, false if not or if an error occurred.
	 */
	public static boolean sendAnalyticsSession(Context context, String id, CoreServiceTask task){
		// The task id, not the id argument, picks the action; any id other than the three session
		// ids throws.
		if(task == null || id == null)
			throw new IllegalArgumentException("Arguments cannot be null");
		
		String action = "";
		if(task.getId().equals(SERVICE_TASK_ID_SESSION_START)){
			action = Analytics.ACTION_SESSION_START;
		}else if(task.getId().equals(SERVICE_TASK_ID_SESSION_STOP)){
			action = Analytics.ACTION_SESSION_STOP;
		}else if(task.getId().equals(SERVICE_TASK_ID_SESSION_PAUSE)){
			action = Analytics.ACTION_SESSION_PAUSE;
		}else{
			throw new IllegalArgumentException("Id must be set correctly");
		}

		String timeStamp = "";
		HashMap <String,String> extras = task.getExtras();
		PwLog.d("Analytics", "action: " + action);
		// A timestamp is required only when extras are present; if it is missing the method
		// returns true without posting anything.
		if(extras != null){
			timeStamp = extras.get(KEY_TIMESTAMPS);
			if(timeStamp == null){ // don't send request without timeStamp.
				PwLog.i("Analytics", "timestamp is null, not sending analytics");
				return true;
			}
		}
		
		// The location comes from the task, which session tasks create with the
		// last-known-location action.
		Location location = task.getLocation();
		SessionData sessionData = PwCoreModule.getInstance().getCoreSession().getSessionData();
		String jsonDataStr = sessionData.getAllDataPayload(CORE_ANALYTICS_TYPE, action, timeStamp);
	
		// When no payload string can be built, nothing is posted and false is returned.
		if(jsonDataStr != null){
			try {
				JSONObject jsonData = new JSONObject(jsonDataStr);
				// The location is merged into the parsed payload before it is serialized again for
				// the post.
				sessionData.addLocationToData("1.0", jsonData, location);
				ServerUtilities.post(ServerManager.getAnalyticsUrl(), jsonData.toString(), false);
				PwLog.d(TAG, "posted...");
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch(EncryptionException e){
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/****************************/
	/** Persist shared prefs **/
	/****************************/
	
	/**
	 * Determine if analytics has been sent about the installed modules.
	 * @param context
	 * @return true if sent
	 */
	public static boolean isAnalyticsSentInstalledModules(Context context){
		SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_CORE_ANALYTICS);
		return sp.getBoolean(PREFS_CORE_ANALYTICS_SENT_INSTALLED_MODULE, false); 
	}

    /**
     * Starts the sending of an analytics object to the server.
     * @param context - the application {@link Context}
     * @param id - the service task id
     * @param map - map of values
     */
    private static void startAnalayticsSession(Context context, String id, HashMap<String, String> map){
        // Session tasks use the last-known-location action, unlike the installed-module task,
        // because sendAnalyticsSession reads task.getLocation() and adds it to the payload.
        CoreServiceTask task = new CoreServiceTask(CoreServiceTask.ACTION_THREAD_LASTKNOWNLOCATION, id, map);
        CoreServiceManager serviceManager = CoreServiceManager.createCoreServiceManager(context);
        serviceManager.addTask(task, true);
    }

	/**
	 * Stores flag after sent data about the installed modules.
	 * @param context
	 */
	private static void storeAnalyticsSentInstalledModules(Context context){
        SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_CORE_ANALYTICS);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(PREFS_CORE_ANALYTICS_SENT_INSTALLED_MODULE, true);
		// commit writes synchronously, so the flag is on disk before the next
		// isAnalyticsSentInstalledModules read.
		editor.commit();
	}
	
	/**
	 * Clears shared prefs data about sent analytics installed modules.
	 * @param context
	 */
	private static void clearStoredSentInstalledModulesAnalyics(Context context){
        SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_CORE_ANALYTICS);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(PREFS_CORE_ANALYTICS_SENT_INSTALLED_MODULE);
		// Removing the key makes the read fall back to its default of false, which counts as not
		// sent.
		editor.commit();
	}
	
    /**
     * Post installed modules to analytics server.
     * @param context
     * @param keys
     * @throws IOException
     * @throws JSONException
     * @throws EncryptionException
     */
    protected static void postInstalledModules(Context context, String[] keys) throws IOException, JSONException, EncryptionException{
    	SessionData sessionData = PwCoreModule.getInstance().getCoreSession().getSessionData();
    	// The timestamp is taken here when the payload is built, not when the task was queued.
    	String jsonDataStr = sessionData.getAllDataPayload(CORE_ANALYTICS_TYPE, ACTION_INSTALLED_MODULE_REGISTRATION, Utils.getCurrentTimeFormatted());
    	
    	if(jsonDataStr != null){
    		JSONObject jsonData = new JSONObject(jsonDataStr);
    		sessionData.addModulesToData("1.0", jsonData, keys);
    		ServerUtilities.post(ServerManager.getAnalyticsUrl(), jsonData.toString(), false);
    		// The sent flag is stored only after post returns without throwing. Any exception
    		// skips it and reaches the caller, which clears the flag.
    		Analytics.storeAnalyticsSentInstalledModules(context); //store in prefs
    	}
    }
}

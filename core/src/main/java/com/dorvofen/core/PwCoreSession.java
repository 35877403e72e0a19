package com.dorvofen.core;

import android.app.Activity;
import android.content.Context;

/**<hr>
 * Session subclass used to signify that this session is the "core session" used
 * by the Dorvofen MaaS SDK.
 * There is a single shared instance of this session.
 *    
 */
public final class PwCoreSession extends CoreSessionImp
{	 
	/**
	 * The shared session; killSession clears it, so the next getInstance builds a new session
	 * without any earlier state.
	 */
	private static PwCoreSession mInstance;
	
	private static final String TAG = "PwCoreSession";
	
	public static final int SESSION_TIMER 	= 120;	
	
	/**<hr>
	 * <p>
	 * Protected constructor to prevent multiple session objects from being 
	 * instantiated.
	 *                                                    </p>
	 */
	protected PwCoreSession() 
	{		 
 
	}
	
	/**
	 * <p>This method will retrieve the shared instance of an active session. Modules and Activities that have the ability to performs API and report
	 * information on status of the application should call this method only to reinforce that all instances 
		* are operating on the same active session.
		*																		</p>
		*
		* @return PwCoreSession shared instance of this object.
	 */
	public static PwCoreSession getInstance() 
	{
		// Runs on the first call and again after every killSession.
		if (mInstance == null) mInstance = new PwCoreSession();
		
		return mInstance;
		}
	
	/**
	 * <p>
	 * This call will reset the Session object.
	 * </p>
	 */
	public static void killSession() 
	{
		PwLog.w(TAG, "Killing Session");
		// Objects that still hold the old reference keep using the old session; only later
		// getInstance calls see a new one.
		mInstance = null;
	}
	
	/**
	 * 	<p>This method inform the session that an activity has began.
		*																		</p>
		*														
		*
		* @param  activity The activity in need of a session
		*/
	@Override
	public void activityStartSession(Activity activity) 
	{	
		// Only delegates; the start logic is in CoreSessionImp.
		super.activityStartSession(activity);
	}
	
	/**
	 * 	<p>
		* This method informs the session that an activity has been either paused or stopped.
		*																		</p>
		*														
		*
		* @param  activity  The current activity pausing
		* @see    PwCoreSession#activityStartSession(Activity)
		
	 */
	@Override
	public void activityStopSession(Activity activity) 
	{
		// Only delegates; the stop logic is in CoreSessionImp.
		super.activityStopSession(activity);
	}
	
	/**
	 * <p>Registers the Application ID, Access, Signature and Encryption Keys for this session.
	 *																			</p>
	 *
	 * 
	 * @see    PwCoreSession#getAccessKey()
	 * @see    PwCoreSession#getApplicationId()
	 * @see    PwCoreSession#getSignatureKey()
	 * 
	 * @param context The context that invokes the method
	 */
	public final void registerKeys(Context context)
	{
		// Passes this shared session as the session that receives the keys.
		super.registerKeys(this, context);
	}
	
	/**
	 * <p>Sets the Application ID, Access, Signature and Encryption Keys.
	 *																			</p>
	 *
	 * 
	 * @see    PwCoreSession#getAccessKey()
	 * @see    PwCoreSession#getApplicationId()
	 * @see    PwCoreSession#getSignatureKey()
	 * 
	 * @param context The context that invokes the method
	 * @param applicationId The Application ID passed in as a String
	 * @param accessKey The accessKey passed in as a String
	 * @param signatureKey The signatureKey passed in as a String
	 * @param encryptionKey The encryptionKey passed in as a String
	 */
	public final void registerKeys(Context context, String applicationId, 
			String accessKey, 
			String signatureKey, 
			String encryptionKey)
	{
		// Same as the single-argument form, except the four values are given directly.
		super.registerKeys(this, context, applicationId, accessKey, signatureKey, encryptionKey);
	}
	
	/** 
	 * Returns the device ID from the session data.
	 * @deprecated
	 */
	@Deprecated
	public String getDeviceId() { return super.getSessionData().getDeviceId(); }


	/**
	 * <p>Returns the session ID of the current session.							 
	 *                                                              </p>
	 *
	 * @see #getAccessKey()
	 * @see #getApplicationId()
	 * @see #getSignatureKey()
	 * 
	 * @param  context The context from which this method was invoked.
	 * 
	 * @return String representing the session ID
	 */
	@Override
	public String getSessionId(Context context) 
	{
		// Only delegates; the Context is passed through unchanged.
		return super.getSessionId(context);
	}
	
	/**
	 * <p>Returns the SessionData of this session.
	 * 
	 * @return SessionData
	 */
	@Override
	public SessionData getSessionData() 
	{
		return super.getSessionData();
	}
	 
	/**
	 *  <p>Returns the encryption key of this session.
	 *                                                   </p>
	 *
	 *
	 * @return              The encryption key.
	 */
	@Override
	public String getEncryptionKey()
	{
		return super.getEncryptionKey();
	}

	/**
	 *  <p>
	 * Retrieves the application ID of this session.
	 *                                                    </p>
	 *
	 * 
	 * @return              The ID associated with this app.  Can be number
	 * and characters.
	 */
	@Override
	public String getApplicationId()
	{
		return super.getApplicationId();
	}

	/**	
	 * <p>
	 * Retrieves the access key of this session.
	 *                                                         </p>
	 *
	 *
	 * @return              The access key stored as a String.
	 */
	@Override
	public String getAccessKey()
	{
		return super.getAccessKey();
	}
	
	/**
	 * <p>Return the Signature Key for this application
	                       </p>
	 *
	 * 
	 * @return String value for the Signature Key of the application
	 */
	@Override
	public String getSignatureKey()
	{
		return super.getSignatureKey();
	}
	
	/**
	 * This and the following overrides only delegate to CoreSessionImp.
	 */
	@Override
	public int getInstalledVersionCode() {
		return super.getInstalledVersionCode();
	}
	
	public void installModules(CoreModule... modules) {
		// The modules are installed against this session; an empty argument list is allowed by the
		// signature.
		super.installModules(this, modules);
	}
	
	@Override
	public String getEnvironmentString() {
		return super.getEnvironmentString();
	}
	
	@Override
	public boolean isFreshInstall() {
		return super.isFreshInstall();
	}
	
	@Override
	public boolean isAppHasUpdated() {
		return super.isAppHasUpdated();
	}
    
    @Override
    public boolean isSessionStarted() {
        return super.isSessionStarted();
    }
}

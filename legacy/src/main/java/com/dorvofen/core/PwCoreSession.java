package com.dorvofen.core;

import android.content.Context;

/**
 * This tracks a basic user session.
 */

public final class PwCoreSession extends CoreSessionImp {
    
    private final static String TAG = "PwCoreSession";

    public static final int SESSION_TIMER = 20;
    
    /**
     * Shared session, created on the first getInstance call; separate from the test instance.
     */
    private static PwCoreSession mInstance = null;
    
    /**
     * @hide
     */
    protected PwCoreSession () { }
    
    /**
     * Returns an instance of the PwCoreSession
     * 
     */
    static public PwCoreSession getInstance() {

        if (mInstance == null) {
            mInstance = new PwCoreSession();
        }

        return mInstance;
    }

    /**
     * @hide
     */
    private static PwCoreSession mTestInstance = null;

    /**
     * @hide
     */
    static public PwCoreSession getTestInstance(int key) {
        // Only the exact key -Integer.MAX_VALUE (-2147483647, one above Integer.MIN_VALUE) returns
        // the test instance; any other key returns null.
        if (key != -Integer.MAX_VALUE)
            return null;

        // The test instance lives until killTestSession clears it.
        if (mTestInstance == null) {
            mTestInstance = new PwCoreSession();
        }

        return mTestInstance;
    }
    
    /**
     * @hide
     */
    public static void killTestSession() {
        PwLog.w(TAG, "Killing Session");
        // The next getTestInstance call builds a fresh session; the instance from getInstance is
        // untouched.
        mTestInstance = null;
    }

    /**
     * Starts a session.
     * 
     * @param context The context
     */
    @Override
    public void activityStartSession(Context context) {
        // This and the overrides below only forward to the superclass, exposing its behaviour
        // unchanged on this final type.
        super.activityStartSession(context);
    }

    /**
     * Stops a session.
     * 
     * @param context The context
     * @see com.dorvofen.core.CoreSession#activityStopSession(Context)
     */
    @Override
    public void activityStopSession(Context context) {
        super.activityStopSession(context);
    }

    /**
     * 
     * Retrieves the boolean which determines whether a session is paused.
     * 
     * @param context The context
     * @param currentTime The current time.
     * @param expiration The expiration.
     */
    @Override
    public boolean pauseCheck(Context context, long currentTime, int expiration) {
        return super.pauseCheck(context, currentTime, expiration);
    }
    
    /**
     * Retrieves the value for the access key.
     * 
     * @see com.dorvofen.core.CoreSession#getAccessKey()
     */
    @Override
    public String getAccessKey() {
        return super.getAccessKey();
    }
    
    
    /**
     * Retrieves the value for the encryption key.
     * 
     * @see com.dorvofen.core.CoreSession#getEncryptionKey()
     */
    @Override
    public String getEncryptionKey() {
        return super.getEncryptionKey();
    }
    
    
    /**
     * Retrieves the value for the signature key.
     * 
     * @see com.dorvofen.core.CoreSession#getSignatureKey()
     */
    @Override
    public String getSignatureKey() {
        return super.getSignatureKey();
    }
    
    /**
     * 
     * Retrieves the session id.
     * 
     * @param context The context
     * @see com.dorvofen.core.CoreSession#getSessionId(Context)
     */
    @Override
    public String getSessionId(Context context) {        
        return super.getSessionId(context);
    }

    /**
     * Returns the session data. 
     * 
     * @see com.dorvofen.core.CoreSession#getSessionData()
     */
    @Override
    public SessionData getSessionData() {        
        return super.getSessionData();
    }
    
    
    /**
     * Returns the installed version code.
     * 
     * @see com.dorvofen.core.CoreSession#getInstalledVersionCode()
     */
    @Override
    public int getInstalledVersionCode() {
        return super.getInstalledVersionCode();
    }
    
    /**
     * Retrieves the boolean which determines whether the app has been updated.
     * 
     * @see com.dorvofen.core.CoreSession#isAppHasUpdated()
     */
    @Override
    public boolean isAppHasUpdated() {
        return super.isAppHasUpdated();
    }
    
    /**
     *  Retrieves the value which determines whether this is a fresh install.
     *  
     * @see com.dorvofen.core.CoreSession#isFreshInstall()
     */
    @Override
    public boolean isFreshInstall() {
        return super.isFreshInstall();
    }
    
    /**
     * Retrieves the value indicating the status of the session.
     * 
     * @see com.dorvofen.core.CoreSession#isSessionStarted()
     */
    @Override
    public boolean isSessionStarted() {
        return super.isSessionStarted();
    }
    
    /**
     * @see com.dorvofen.core.CoreSession#installModules(CoreModule...)
     */
    public void installModules(CoreModule... modules) {
        // Passes this session to the superclass as the first argument, ahead of the modules.
        super.installModules(this, modules);
    }
    
    /**
     * @see com.dorvofen.core.CoreSession#registerKeys(Context)
     */
    public final void registerKeys(Context context) {
        // Same forwarding pattern as installModules: this instance goes first, then the context.
        super.registerKeys(this, context);
    }
    
    /**
     * @see com.dorvofen.core.CoreSession#registerKeys(Context, String, String, String)
     */
    public final void registerKeys(Context context, String accessKey, String signatureKey, String encryptionKey) {
        // Explicit keys are passed through in the superclass's order: access, signature,
        // encryption.
        super.registerKeys(this, context, accessKey, signatureKey, encryptionKey);
    }
}

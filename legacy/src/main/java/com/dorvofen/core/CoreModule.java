package com.dorvofen.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvofen.core.exceptions.DependencyCheckException;
import com.dorvofen.core.internal.CoreServiceTask;
import com.dorvofen.core.internal.Utils;

public class CoreModule {

    /** Stored preference key for application data */
    private static final String PREFS_MODULE_DATA = String.valueOf("com.dorvofen.core.CoreModule!".hashCode());
    
    /** Module version stored preference key used for versions comparisons */
    private static final String SP_MODULE_VERSION = String.valueOf("com.dorvofen.core.CoreModule!_moduleVersion".hashCode());

    private String mPackageName;
    private String mModuleVersionCode;
    private String mCoreRequiredVersion;
    private String mBuiltFor;
    private boolean mIsInstalled; 
    
    private boolean mModuleUpdated;
    
    private boolean mIsFreshModuleInstall;

    /** Module helper reference */
    private CoreModuleManager mCoreModuleManager;
    
    /** Core session */
    private PwCoreSession mCoreSession;
    
    /**
     * Construction fails fast, before any state is used, when the module was built against a
     * different core version.
     */
    public CoreModule(String packageName, String moduleVersionCode, String coreRequiredVersion, String builtFor){
        mPackageName = packageName;
        mModuleVersionCode = moduleVersionCode;
        mCoreRequiredVersion = coreRequiredVersion;
        mBuiltFor = builtFor;
        
        // The match is exact string equality, so "1.0" does not match "1.0.0". A null
        // coreRequiredVersion throws NullPointerException here.
        if(!mCoreRequiredVersion.equals(Config.SDK_VERSION)){
        	throw new DependencyCheckException("The MaaS module " + packageName + " requires MaaS Core version " + mCoreRequiredVersion + " but found version " + Config.SDK_VERSION);
        }
    }
    
    /**
     * Returns package name of the Module.
     * @return
     */
    public String getPackageName() {
        return mPackageName;
    }
    
    /**
     * Notify the module that the SessionData object is now ready for data population
     */
    protected void onSessionReady(){}

    /**
     * Notify modules that Core has been initialized.
     * @param context
     * @param freshInstall
     * @param appIsUpdated
     */
    protected void onCoreInitialized(final Context context, boolean freshInstall, boolean appIsUpdated){
    	// Overrides should call super; otherwise the stored version is never compared and
    	// isModuleUpdated and isFreshModuleInstall stay false.
    	checkForAppUpdate(context);
    }
    
    /**
     * On Action thread
     * @param context
     * @param task
     */
    protected boolean onServiceAction(final Context context, CoreServiceTask task){
    	// The default handles no task and returns false; modules override this to act on their own
    	// tasks.
    	return false;
    }
    
    /**
     * Returns version code of the Module.
     * @return
     */
    public String getInstalledVersionCode() {
        return mModuleVersionCode;
    }
    
    /**
     * Returns version code of the Module requirements.
     * @return
     */
    public String getCoreVersionRequirement() {
        return mCoreRequiredVersion;
    }
    
    /**
     * Returns if the module has been updated.
     * @return true if updated
     */
    public boolean isModuleUpdated(){
    	return mModuleUpdated;
    }

    /**
     * Returns if this is a fresh module install.
     * @return
     */
    public boolean isFreshModuleInstall() {
    	return mIsFreshModuleInstall;
    }
    
    /**
     * Update module for new version
     * @param context
     */
    private void checkForAppUpdate(Context context){
    	// The previous value must be read before storeApplicationVersionCode overwrites it, or the
    	// comparison would always see the current version.
    	String appStoredVersionCode = getStoredApplicationVersionCode(context);
		
    	storeApplicationVersionCode(context);
    	
		// No stored version means a first run, which counts as both a fresh install and an update.
		if(appStoredVersionCode == null){
			mIsFreshModuleInstall = true;
			mModuleUpdated = true;
		}else{
			boolean isStoredVer =  (appStoredVersionCode != null);
			boolean isCurrentVer = (mModuleVersionCode != null);
			mModuleUpdated = false; //needs to be reset since this will be cached
			
			if(isStoredVer && isCurrentVer){
				// The split uses an escaped dot because split takes a regex. Every part must be a
				// decimal integer, or parseInt throws NumberFormatException.
				String[] storedVerCd = appStoredVersionCode.split("\\.");
				String[] currentVerCd = mModuleVersionCode.split("\\.");
				
				// Parts are compared numerically over the longer version, a missing part counting
				// as 0, and the first part that differs decides. Example: stored "1.9" and current
				// "1.10" give 9 then 10, and 10 > 9 sets updated; stored "2.0" and current "1.5"
				// stop at 1 < 2.
				for(int i=0, l=Math.max(storedVerCd.length, currentVerCd.length); i<l; i++){
					int storeValue = i < currentVerCd.length ? Integer.parseInt(currentVerCd[i]) : 0;
					int value = i < storedVerCd.length ? Integer.parseInt(storedVerCd[i]) : 0;
											
					if(storeValue > value){
						storeApplicationVersionCode(context);
						mModuleUpdated = true;
						break;
					}
					if(storeValue < value){
						break;
					}
				}
			}
		}
    }
    
    /**
     * Get stored applications version code. 
     * @param context
     * @return version code or null if new app
     */
    private String getStoredApplicationVersionCode(Context context){
        // Returns null only when no version was ever stored for this module's preferences.
        SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_MODULE_DATA);
		String versionCode = sp.getString(SP_MODULE_VERSION, null);
		return versionCode; 
    }

    /**
     * Stores current app version code to prefs
     */
    private void storeApplicationVersionCode(Context context){
        SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_MODULE_DATA);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(SP_MODULE_VERSION, mModuleVersionCode);
		editor.commit();
    }
    
    /**
     * Returns module helper
     * @return
     */
    public CoreModuleManager getCoreModuleManager(){
    	return mCoreModuleManager;
    }
    
    /**
     * Sets module helper
     * @param moduleHelper
     */
    protected void setCoreModuleManager(CoreModuleManager moduleHelper){
    	mCoreModuleManager = moduleHelper;
    }
    
    /**
     * Returns core session data
     * @return
     */
    public PwCoreSession getCoreSession(){
    	return mCoreSession;
    }

    /**
     * Sets core session data
     * @param session
     */
    protected void setCoreSession(PwCoreSession session){
    	mCoreSession = session;
    }
    
    /**
     * Sets module to installed
     */
    protected void setInstalled(boolean isInstalled){
    	mIsInstalled = isInstalled;
    }
    
    /**
     * Get mIsInstalled
     * @return
     */
    public boolean isInstalled(){
    	return mIsInstalled;
    }
    
    /**
     * Returns the build environment for the specific module apk.
     * @return
     */
    public String getBuildEnvironment(){
    	return mBuiltFor;
    }
    
	@Override
	public String toString() {
		// Produces for example "com.example.module: 1.2 - prod".
		return getPackageName() + ": " + getInstalledVersionCode() + " - " + getBuildEnvironment();
	}
}

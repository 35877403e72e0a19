package com.dorvofen.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorvofen.core.exceptions.DependencyCheckException;
import com.dorvofen.core.internal.Utils;

/**
 * A CoreModule represents a MaaS "app" and provides basic methods to assist with initialization and
 * lifecycle events. This CoreModule is an abstract class so any modules needing to extend CoreModule
 * functionality must subclass CoreModule.
 *
 */
public abstract class CoreModule {
	/**
	 * The name of the SharedPreferences file to use for data persistence.
	 */
	private static final String PREFS_MODULE_DATA = String.valueOf("com.dorvofen.core.CoreModule!".hashCode());
	/**
	 * The SharedPreference lookup value for the stored module version.
	 */
	private static final String SP_MODULE_VERSION = String.valueOf("com.dorvofen.core.CoreModule!_moduleVersion".hashCode());
	/**
	 * The version code for the current module.
	 */
	private String mModuleVersionCode;
	/**
	 * Both flags stay false until onCoreInitialized runs.
	 */
	private boolean mModuleUpdated;
	private boolean mIsFreshModuleInstall;
	/**
	 * The module's package name.
	 */
	private String mPackageName;
	/**
	 * The version of the Core Module that this library requires.
	 */
	private String mCoreRequiredVersion;
	/**
	 * The manager for the module. Used to cross-communicate with other modules.
	 */
	private CoreModuleManager mCoreModuleManager;
	/**
	 * The MaaS Core session for this module.
	 */
	private PwCoreSession mCoreSession;
	/**
	 * Is this a MaaS Core module.
	 */
	private boolean mIsInstalled;

	/**
	 * The environment on which this module is configured for.
	 */
    private PwCoreSession.Environment mBuiltFor;

	/**
	 * The Time-To-Live value to set for the HTTP Cache.
	 */
	private int mModuleHttpCacheTtl = 0;

	/**
 	 * Base module constructor.
 	 *
 	 * @param packageName The name to use for the module.
 	 * @param moduleVersionCode The version of the module that we're importing.
 	 * @param coreRequiredVersion The version of the MaaS Core SDK that this
 	 * module needs to run.
	 * @param builtFor Represents the current build environment that this
	 * module is configured for use in.
 	 */
	public CoreModule(String packageName, String moduleVersionCode, String coreRequiredVersion,
		PwCoreSession.Environment builtFor) {
		mPackageName = packageName;
		mModuleVersionCode = moduleVersionCode;
		mCoreRequiredVersion = coreRequiredVersion;

		mBuiltFor = builtFor;

		// Only a required version newer than the SDK fails; an equal or older one passes. For
		// example, required "3.1.0" against SDK "3.0.3" compares 1 to 0 at the second part and
		// throws. A null or blank requirement compares as -1 and passes.
		if (compareVersions(mCoreRequiredVersion, Config.SDK_VERSION) == 1)
		{
			throw new DependencyCheckException("The MaaS module " + packageName + " requires MaaS " +
				"Core version " + mCoreRequiredVersion + " but found version " + Config.SDK_VERSION);
		}
	}

	/**
	 * Override the HTTP Cache Time-To-Live value.
	 * @param cacheTtl The number of seconds until cache expires
	 */
	public void setModuleHttpCacheTtl(int cacheTtl) {
		mModuleHttpCacheTtl = cacheTtl;
	}

	/**
	 * Returns the HTTP Cache Time-To-Live value. Returns 0 if it was not set explicitly.
	 * @return number of seconds until cache expires
	 */
	public int getModuleHttpCacheTtl() {
		return mModuleHttpCacheTtl;
	}

	/**
	 * Compares two dot-delimited version numbers.
	 *
	 * @param verOne A dot-delimited version number to compare. Should be in the format 0.0.0.
	 * @param verTwo A dot-delimited version number to compare. Should be in the format 0.0.0.
	 * @return A negative integer, zero, or a positive integer as the first argument is numerically
     *   less than, equal to, or greater than the second.
	 */
	static int compareVersions(String verOne, String verTwo)
	{
		 // Null and blank count as the same lowest version. Two of them compare equal, and either
		 // one is lower than any non-blank version.
		 if (((verOne == null) || (verOne.trim().length() == 0)) && ((verTwo == null) || (verTwo.trim().length() == 0)))
			 return 0;
		 if ((verOne == null) || (verOne.trim().length() == 0))
			 return -1;
		 if ((verTwo == null) || (verTwo.trim().length() == 0))
			 return 1;

	     // split takes a regex, so the dot must be escaped; an unescaped "." would match every
	     // character.
	     String[] one = verOne.split("\\.");
	     String[] two = verTwo.split("\\.");

	     int verOneInt, verTwoInt;

		// The parts of the longer version are walked and a missing part counts as 0, so "1.0"
		// equals "1.0.0" and is older than "1.0.5". Because an unparseable part counts as -1,
		// "1.beta" against "1.0" returns -1.
		for (int i = 0, versionTypes = Math.max(one.length, two.length); i < versionTypes; i++)
		{
			verOneInt = -1;
			verTwoInt = -1;

			try
			{
				verOneInt = Integer.parseInt(i < one.length ? one[i] : "0");
			}
			catch (NumberFormatException e)
			{
				// An unparseable part counts as -1
			}

			try
			{
				verTwoInt = Integer.parseInt(i < two.length ? two[i] : "0");
			}
			catch (NumberFormatException e)
			{
				// An unparseable part counts as -1
			}

			if (verOneInt > verTwoInt)
				return 1;

			if (verOneInt < verTwoInt)
				return -1;
		}

		return 0;
	}

	/**
	 * Return the package name for this module.
	 *
	 * @return The package name for this module.
	 */
	public String getPackageName() {
		return mPackageName;
	}
		
	/**
	 * Called when an Activity is started or resumed.
	 *
	 * @param activity The Activity that is being started.
	 */
	protected void onActivityStart(Activity activity) {

	}
	
	/**
	 * Called when an Activity is paused or stopped.
	 *
	 * @param activity The Activity that is being paused.
	 */
	protected void onActivityStop(Activity activity) {
		
	}
	
	/**
	 * Called when the core session is ready to accept analytics.
	 *
	 */
	protected void onSessionReady() {
		
	}
	
	/**
	 * Called when the module is being initialized. This method allows the module to provide
     * custom initialization logic and receive the freshInstall and appUpdated parameters from the
     * PwCoreModule.
	 *
	 * @param context The current context
	 * @param freshInstall true if this installation is the first run since the initial install after a MaaS Core SDK update
	 * @param appUpdated true if the application has been updated
	 */
	protected void onCoreInitialized(Context context, boolean freshInstall, boolean appUpdated) {
		// The freshInstall and appUpdated arguments are not used; the flags come from this
		// module's own stored version. A subclass that overrides this method must call super, or
		// isFreshModuleInstall and isModuleUpdated stay false.
		boolean[] updateFlags = checkForUpdateFlags(context, mPackageName, mModuleVersionCode);
		mIsFreshModuleInstall = updateFlags[0];
		mModuleUpdated = updateFlags[1];
	}
	
	/**
	 * Called when the Intent is being received.
	 *
	 * @param context The context used when executing the operation.
	 * @param intent The Intent being received.
	 */
	protected void onReceive(Context context, Intent intent) {
	}

	/**
	 * Returns the version code for the module as it was passed to the constructor.
	 * Version string is a dot-delimited string.
	 *
	 * @return The version code of the module installed.
	 */
	public String getInstalledVersionCode() {
		return mModuleVersionCode;
	}

	/**
	 * Returns what version of MaaS Core the module requires.
	 *
	 * @return The version of MaaS Core that the module requires.
	 */
	public String getCoreVersionRequirement() {
		return mCoreRequiredVersion;
	}

	/**
	 * Returns true if the module has been updated from a previous version.
	 *
	 * @return True if the module has been updated from a previous version.
	 */
	public boolean isModuleUpdated() {
		return mModuleUpdated;
	}

    /**
     * Returns true if no module version had been stored before this run.
     *
     * @return True if no module version had been stored before this run.
     */
	public boolean isFreshModuleInstall() {
		return mIsFreshModuleInstall;
	}

	/**
	 * Verifies that the module has been updated to a newer version.
	 *
	 * @param context The context being passed to the method.
	 * @param packageName The module's package name, under which its version is stored.
	 * @param moduleVersionCode The version code parameter coming from the onCoreInitialized event.
	 * @return Two flags: [0] true on a fresh install, [1] true if the module was updated.
	 */
	static boolean[] checkForUpdateFlags(Context context, String packageName, String moduleVersionCode) {
		assert context != null;
		
		// The stored value must be read before storeApplicationVersionCode overwrites it, or the
		// comparison would only ever see the current version. The new version is stored on every
		// call, whatever the result, so any later call with the same version reports no update.
		String appStoredVersionCode = getStoredApplicationVersionCode(context, packageName);
		storeApplicationVersionCode(context, packageName, moduleVersionCode);

        // [0] == freshInstall, [1] == appUpdated
        boolean[] updateFlags = { false, false };

		// With no stored value both flags are reported true, so a first install also counts as an
		// update.
		if (appStoredVersionCode == null) {
			// This is a new installation
			updateFlags[0] = true;
			updateFlags[1] = true;
		}
		else {
			// Parts are compared as integers, so "1.10" is newer than "1.9", and only a version
			// newer than the stored one counts as an update; a null moduleVersionCode never does.
			updateFlags[1] = compareVersions(moduleVersionCode, appStoredVersionCode) > 0;
		}
		
		return updateFlags;
	}

	/**
	 * Gets the previously-stored module version code from local storage.
	 *
	 * @param context The context used to get the stored version
	 * @param packageName The module's package name
	 * @return The version code that was previously saved to local storage or
	 * null if no value is found in storage.
	 */
	static String getStoredApplicationVersionCode(Context context, String packageName) {		
		// A missing key returns null, which checkForUpdateFlags treats as a fresh install. The
		// key ends with the package name, so each module reads and writes its own stored value.
		SharedPreferences pref = Utils.getSharedPreferences(context, PREFS_MODULE_DATA);		
		return pref.getString(SP_MODULE_VERSION + packageName, null);
	}
	
	/**
	 * Stores the module's version code to local storage.
	 *
	 * @param context The context used to save the version in local storage.
	 * @param packageName The module's package name
	 * @param moduleVersionCode The version code of the module.
	 */
	static void storeApplicationVersionCode(Context context, String packageName, String moduleVersionCode) {
		SharedPreferences pref = Utils.getSharedPreferences(context, PREFS_MODULE_DATA);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(SP_MODULE_VERSION + packageName, moduleVersionCode);
		// commit() writes synchronously, so the next read of the stored version sees this value.
		editor.commit();
	}

	/**
	 * Returns the CoreModuleManager associated with this module
	 *
	 * @return The CoreModuleManager associated with this module
	 */
	public CoreModuleManager getCoreModuleManager() {
		return mCoreModuleManager;
	}

	/**
	 * Sets the CoreModuleManager for this module
	 *
	 * @param coreModuleManager The CoreModuleManager to associate with this module
	 */
	protected void setCoreModuleManager(CoreModuleManager coreModuleManager) {
		mCoreModuleManager = coreModuleManager;
	}

	/**
	 * Returns the PwCoreSession for this module
	 *
	 * @return The PwCoreSession for this module
	 */
	public PwCoreSession getCoreSession() {
		return mCoreSession;
	}

	/**
	 * Sets the PwCoreSession for this module
	 *
	 * @param coreSession The PwCoreSession to associate with this module
	 */
	protected void setCoreSession(PwCoreSession coreSession) {
		mCoreSession = coreSession;
	}

	/**
	 * Marks this module as being managed by the MaaS Core
	 *
	 * @param isInstalled Whether or not the module is managed by the MaaS Core
	 */
	protected void setInstalled(boolean isInstalled) {
		mIsInstalled = isInstalled;
	}

	/**
	 * Determines if the module is a MaaS Core module
	 *
	 * @return Whether or not the module is managed by the MaaS Core
	 */
	public boolean isInstalled() {
		return mIsInstalled;
	}

	public PwCoreSession.Environment getBuildEnvironment() {
		return mBuiltFor;
	}

	/**
	 * Return a string representation of this class.
	 *
	 * @return The string representation of this class
	 */
	@Override
	public String toString() {
		return this.getPackageName() + ": " + this.getInstalledVersionCode() + " - " + getBuildEnvironment();
	}
}

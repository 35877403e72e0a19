package com.dorvofen.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.OpenUDID.OpenUDID_service;
import com.google.android.gms.common.api.GoogleApiClient;
import com.dorvofen.core.internal.CoreService;
import com.dorvofen.core.internal.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The core module that represents the Dorvofen Core.
 */
public final class PwCoreModule extends CoreModule {

    private static final String TAG = "PwCoreModule";

    private static String mPackageName = "MaaSCore";

    /**
     * Access to the single instance of PwCoreModule. Use this method to get a pointer to the single instance of
     * PwCoreModule in the system.
     *
     * @return A pointer to the PwCoreModule instance. A new one is allocated when this method is called for the first time.
     */
    public static PwCoreModule getInstance() {
        // Created on the first call; later calls return the same instance.
        if (mInstance == null) {
            mInstance = new PwCoreModule();
        }
        return mInstance;
    }

    /**
     * Creates the core module using the SDK version and environment from {@link Config}.
     */
    protected PwCoreModule() {
        super(mPackageName, Config.SDK_VERSION, Config.SDK_VERSION, Config.ENVIRONMENT);
        PwLog.d(TAG, "Initializing PwCoreModule for environment: " + Config.ENVIRONMENT);
        // Initial capacity is 2, and the list grows as more clients are registered.
        mGoogleApiClients = new ArrayList<GoogleApiClient>(2);
    }

    /**
     * Perform checks for the proper manifest settings for the Dorvofen MaaS Core plugin to function properly.
     */
    public static void validateManifestCoreSetup(Context context) {
        // Verify that the manifest has an <uses-permission> element for
        //     android.permission.INTERNET
        String errorMsg = testInternetConnection(context);

        // Verify that the manifest has <service> elements for
        //     CoreService and OpenUDID_service
        errorMsg += " "+testCoreService(context);

        // A missing receiver is only logged as a warning and adds nothing to errorMsg.
        if(Utils.isCoreRecieverRegisteredInManifest(context)){
            PwLog.i(TAG, "CoreReceiver is registered in manifest.");
        }else{
            PwLog.w(TAG, "CoreReceiver is not registered in the manifest. Register so that MaaS SDKs can run more efficiently.");
        }

        // Like the receiver check, this only logs and never adds to errorMsg.
        testAccessNetworkState(context);

        // errorMsg always holds the joining space, so only a non-blank message names a missing piece.
        if (errorMsg != null && errorMsg.trim().length() > 0) {
            throw new IllegalStateException(errorMsg);
        }
    }

    /**
     * Returns an empty string when the permission is granted, otherwise a message starting with
     * '#', so results can be concatenated.
     */
    private static String testInternetConnection(Context context) {
        int res = context.checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        if (res == PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return "#Missing internet permission.";
    }

    private static void testAccessNetworkState(Context context) {
        int res = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        if (res == PackageManager.PERMISSION_GRANTED) {
            PwLog.i(TAG, "Permission ACCESS_NETWORK_STATE is registered in manifest.");
        } else {
            PwLog.w(TAG, "Permission ACCESS_NETWORK_STATE is not registered in the manifest. Register so that MaaS API calls can run more efficiently.");
        }
    }

    private static String testCoreService(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(context, CoreService.class);

        // An empty result means no service element is declared for this component in the manifest.
        List<ResolveInfo> resolves = packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolves.size() < 1) {
            return "#Missing service tag for CoreService.";
        }

        // Checked only after CoreService resolves, so at most one missing-service message is
        // returned.
        intent = new Intent(context, OpenUDID_service.class);

        resolves = packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolves.size() < 1) {
            return "#Missing service tag for OpenUDID_service.";
        }

        return "";
    }

    private static PwCoreModule mInstance = null;

    //
    // GoogleApiClient management
    //

    private ArrayList<GoogleApiClient> mGoogleApiClients;

    /**
     * This method registers a GoogleApiClient object with the core module.
     *
     * @throws IllegalArgumentException if a null GoogleApiClient attempted to be registered.
     */
    public void registerGoogleApiClient(GoogleApiClient googleApiClient) {
        // Null is rejected here, so this method only ever adds non-null clients to the list.
        if (googleApiClient == null) {
            throw new IllegalArgumentException("Attempting to register a null GoogleApiClient");
        }
        // register, unregister and get all lock this same list object.
        synchronized(mGoogleApiClients){
            // Duplicates are kept, so registering the same client twice adds two entries.
            mGoogleApiClients.add(googleApiClient);
        }
    }

    /**
     * This method will unregister a GoogleApiClient object from the core module.
     * @param googleApiClient Any valid (registered) GoogleApiClient object or a null object.
     */
    public void unregisterGoogleApiClient(GoogleApiClient googleApiClient) {
        // Null is ignored here, while registration rejects it.
        if (googleApiClient == null) {
            return;
        }
        synchronized(mGoogleApiClients){
            // remove drops only the first equal entry, so a client registered twice stays in the
            // list once.
            mGoogleApiClients.remove(googleApiClient);
        }
    }

    /**
     * This method returns the first registered non-null GoogleApiClient object.
     * It returns null if none are registered.
     *
     * @return A pointer to a registered GoogleApiClient or null.
     */
    public GoogleApiClient getGoogleApiClient() throws NoClassDefFoundError {
        synchronized(mGoogleApiClients)
        {
            // Returns the earliest registered client still in the list.
            for(GoogleApiClient googleApiClient : mGoogleApiClients)
            {
                if(googleApiClient != null)
                {
                    return googleApiClient;
                }
            }
        }
        return null;
    }
}

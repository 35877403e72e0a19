package com.dorvofen.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.dorvofen.core.internal.CoreService;
import com.dorvofen.core.internal.CoreServiceTask;

import java.util.List;

import org.OpenUDID.OpenUDID_service;

/**
 * PwCoreModule subclasses the CoreModule and handles the core service tasks: sending the installed
 * modules and the session start, pause and stop analytics.
 */

public final class PwCoreModule extends CoreModule {

    /**
     * Logcat tag; it differs from the class name.
     */
    private final static String TAG = "CoreModuleImp";

    /**
     * Single shared module, created on the first getInstance call and reused after that.
     */
    private static PwCoreModule mInstance = null;
    private static String mPackageName = "MaaSCore";

    /**
     * @hide
     */
    static public PwCoreModule getInstance() {
        Log.v(TAG, "getInstance: " + mInstance);
        if (mInstance == null) {
            mInstance = new PwCoreModule();
        }
        return mInstance;
    }

    /**
     * @hide
     */
    protected PwCoreModule() {
        // Registers under the fixed name "MaaSCore", with Config.SDK_VERSION passed for both
        // version arguments.
        super(mPackageName, Config.SDK_VERSION, Config.SDK_VERSION, Config.ENVIRONMENT);
    }

    /**
     * @hide
     */
    @Override
    protected boolean onServiceAction(Context context, CoreServiceTask task) {
        // A null task is treated as an empty id, so no branch matches and false is returned
        // without a NullPointerException.
        boolean isSuccess = false;

        String id = "";
        if (task != null) {
            id = task.getId();
        }

        Log.v(TAG, "onServiceAction: Task id: " + id);

        // Ids are matched by exact string; an unknown id falls through and reports failure.
        if (id.equals("com.dorvofen.core.SERVICE_TASK_ID_INSTALLED_MODULE")) {
            isSuccess = Analytics.sendAnalyticsInstalledModules(context);
        }
        else if (id.equals("com.dorvofen.core.SERVICE_TASK_ID_SESSION_START")) {
            // Session events pass the task id itself as the event name, along with the whole task.
            isSuccess = Analytics.sendAnalyticsSession(context, "com.dorvofen.core.SERVICE_TASK_ID_SESSION_START", task);
        }
        else if (id.equals("com.dorvofen.core.SERVICE_TASK_ID_SESSION_PAUSE")) {
            isSuccess = Analytics.sendAnalyticsSession(context, "com.dorvofen.core.SERVICE_TASK_ID_SESSION_PAUSE", task);
        }
        else if (id.equals("com.dorvofen.core.SERVICE_TASK_ID_SESSION_STOP")) {
            isSuccess = Analytics.sendAnalyticsSession(context, "com.dorvofen.core.SERVICE_TASK_ID_SESSION_STOP", task);
        }

        return isSuccess;
    }

    /**
     * @hide
     */
    public static void validateManifestCoreSetup(Context context) {
        // Each test returns an empty string when it passes or a message starting with "#". The
        // joining space is always there, so only a non-blank message names a missing piece.
        String errorMsg = testInternetConnection(context);
        errorMsg += " " + testCoreService(context);

        if (errorMsg != null && errorMsg.trim().length() > 0) {
            throw new IllegalStateException(errorMsg);
        }
    }

    /**
     * @hide
     */
    private static String testInternetConnection(Context context) {
        String errorMsg = "";
        String permission = "android.permission.INTERNET";
        
        // Checks the permission held by the calling process or by this app.
        int res = context.checkCallingOrSelfPermission(permission);

        if (res != PackageManager.PERMISSION_GRANTED) {
            errorMsg += "#Missing internet permission.";
        }
        
        return errorMsg;
    }
 
    /**
     * @hide
     */
    private static String testCoreService(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(context, CoreService.class);
        // An explicit intent resolves only if the manifest declares the service, so an empty list
        // means the service tag is absent.
        List<ResolveInfo> resolveInfo =packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
 
        if (resolveInfo.size() < 1) {
            //this means that this intent is not resolved by any service.
            return "#Missing service tag for CoreService.";
        }

        // Reached only when CoreService resolved; only the first missing service is reported.
        intent = new Intent(context, OpenUDID_service.class);
        resolveInfo =packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
 
        if (resolveInfo.size() < 1) {
            //this means that this intent is not resolved by any service.
            return "#Missing service tag for OpenUDID_service.";
        }
        
        return "";
    }
}

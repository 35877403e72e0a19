package com.dorvofen.core;

import android.content.Context;
import android.os.Bundle;

/**
 * Callbacks for Core start, session readiness and service actions. Being package-private, it can
 * only be implemented from within com.dorvofen.core.
 */
interface CoreModuleListener {
    /**
     * Called just after the Core starts.
     *
     * @param context The context that called Core
     */
    void onCoreInitialized(Context context, boolean launchedFromLocalNotification, boolean isEnabled);

    /**
     * Called when the session is ready.
     */
    void onSessionReady();

    /**
     * Called by Core Service event.
     *
     * @param context Context
     * @param action Action string
     * @param bundle Data bundle
     */
    void onServiceAction(Context context, String action, Bundle bundle);

    /**
     * Returns the module's package name.
     */
    String getPackageName();
}

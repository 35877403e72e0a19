/*
 * Declares network checks that take a Context, plus isConnectionFast, which judges speed from a
 * type and subtype pair alone.
 */
package com.dorvofen.core.internal;

import android.content.Context;
import android.net.NetworkInfo;

public interface ConnectivityI {

    NetworkInfo getNetworkInfo(Context context);

    boolean isConnected(Context context);

    boolean isConnectedWifi(Context context);

    boolean isConnectedMobile(Context context);

    boolean isConnectedFast(Context context);

    boolean isConnectionFast(int type, int subType);

}

package com.dorvofen.core.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvofen.core.AnalyticsUtils;
import com.dorvofen.core.CoreModuleManager;
import com.dorvofen.core.PwCoreModule;
import com.dorvofen.core.PwLog;

/**
 * A receiver that handles the state of the core services. This will flush
 * pending events when the network is connected and the core service is not
 * running, and stop the service if it is running and the network is disconnected
 * <p/>
 * <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE"/>
 * <p/>
 * <receiver android:name="com.dorvofen.core.internal.CoreReceiver">
 * <intent-filter>
 * <action android:name="android.net.conn.CONNECTIVITY_CHANGE"/>
 * </intent-filter>
 * </receiver>
 */
public class CoreReceiver extends BroadcastReceiver {

	private static final String TAG = CoreReceiver.class.getSimpleName();

	/**
	 * Fully qualified class name, e.g. com.dorvofen.core.internal.CoreReceiver.
	 */
	public static final String FULL_NAME = CoreReceiver.class.getPackage().getName() + "." + TAG;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			// Only connectivity broadcasts are read for EXTRA_NETWORK_INFO; other actions go
			// straight to the module manager.
			onReceiveState(context, ((NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO)).getState());
		}
		// Every intent, connectivity or not, is forwarded to the core module manager after any
		// state handling; before installModules there is no manager and no module to forward to.
		CoreModuleManager manager = PwCoreModule.getInstance().getCoreModuleManager();
		if (manager != null) {
			manager.onReceive(context, intent);
		}
	}

	/**
	 * Action to take when the network state has been changed. Can be overridden if there are additional actions that
	 * should be taken on state changes.
	 *
	 * @param context The application context
	 * @param state   The network state
	 */
	public void onReceiveState(Context context, NetworkInfo.State state) {
		// Only CONNECTED and DISCONNECTED act; other states are ignored. Flushing is skipped while
		// CoreService is already running.
		if (state.equals(NetworkInfo.State.CONNECTED)) {
			PwLog.d(TAG, "Received Network state connected");
			if (!CoreService.isRunning()) {
				AnalyticsUtils.flushEvents(context);
			}
		}
		else if (state.equals(NetworkInfo.State.DISCONNECTED)) {
			PwLog.d(TAG, "Received Network state disconnected");
			if (CoreService.isRunning()) {
				Intent i = new Intent(context, CoreService.class);
				context.stopService(i);
			}
		}
	}

	public static IntentFilter getIntentFilter() {
		IntentFilter i = new IntentFilter();
		i.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		return i;
	}

	public static Intent[] getIntents() {
		return new Intent[] { new Intent(ConnectivityManager.CONNECTIVITY_ACTION) };
	}

}

package com.dorvofen.core;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the modules installed into the core session and passes events on to each of them.
 */
public class CoreModuleManager {

	private final List<CoreModule> mModules = new CopyOnWriteArrayList<CoreModule>();

	void add(CoreModule module) {
		mModules.add(module);
	}

	List<CoreModule> getModules() {
		return mModules;
	}

	/**
	 * Returns "packageName:version" for each installed module.
	 */
	public String[] getInstallModules() {
		String[] installed = new String[mModules.size()];
		for (int i = 0; i < installed.length; i++) {
			CoreModule module = mModules.get(i);
			installed[i] = module.getPackageName() + ":" + module.getInstalledVersionCode();
		}
		return installed;
	}

	/**
	 * Hands a received intent to every installed module.
	 */
	public void onReceive(Context context, Intent intent) {
		for (CoreModule module : mModules) {
			module.onReceive(context, intent);
		}
	}
}

package com.dorvofen.core.internal;

/**
 * Hands out the core's shared components.
 */
public final class CoreFactory {

	private static AnalyticsCache mAnalyticsCache;

	private CoreFactory() {
	}

	/**
	 * Returns the one analytics cache of the process, the SQLite {@link CoreProvider}.
	 */
	public static synchronized AnalyticsCache getAnalyticsCache() {
		if (mAnalyticsCache == null) {
			mAnalyticsCache = new CoreProvider();
		}
		return mAnalyticsCache;
	}
}

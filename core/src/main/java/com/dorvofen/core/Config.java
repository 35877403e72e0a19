package com.dorvofen.core;

/**
 * ENVIRONMENT is read once, when Config is first loaded, so later session changes do not show
 * here.
 */
public final class Config {
    /**
     * <p>Represents the current target MaaS environment, as reported by the core session. It is
     * possible to override this value, but this should only ever be done for experimentation and
     * explicitly should <em>NOT</em> be done in production code.</p>
     *
     * @see com.dorvofen.core.PwCoreSession.Environment
     *
     */
    public static PwCoreSession.Environment ENVIRONMENT = PwCoreSession.getInstance().getEnvironment();

    /**
     * Represents the current version of the MaaS Core SDK.
     */
    public static String SDK_VERSION = "3.0.3";

    /**
     * <p>This boolean controls the visibility of debug messages within the library.</p>
     */
    public static boolean DEBUG = false;

    /**
     * The URL for service discovery for the MaaS services
     */
    public static String MARS_URL = "https://mars-api.sdk-vendor.example/v1.0/api/register/";
}

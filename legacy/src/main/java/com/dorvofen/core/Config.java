package com.dorvofen.core;

import java.io.IOException;
import java.util.Properties;

/**
 * Values are fixed once, when the class loads; changing config.properties takes effect only in a
 * new process.
 */
public final class Config {
	
    /** Build environment */
    public static final String ENVIRONMENT;
    
    /** SDK Version */
    public static final String SDK_VERSION;
    
    /** Base API URL */
    protected static final String BASE_URL;
    
    /** Base Analytics API URL */
    public static final String BASE_ANALYTICS_URL;
    
    /** Use debug output */
    public static final boolean DEBUG;

    static {
        Properties prop = new Properties();

        String t_env = "prod";
        String t_sdk_v = "1.0.0";
        String t_base_url = "http://core-api.vendor.example/v1.0";
        String t_base_analytics_url = "http://analytics-api.vendor.example/v1.0";
        boolean t_debug = false;
        try {
            // getResourceAsStream returns null when the resource is absent, and
            // Properties.load(null) then throws the NullPointerException caught below, so the
            // defaults stay.
            prop.load(Config.class.getClassLoader().getResourceAsStream("com/dorvofen/core/internal/config.properties"));
            t_env = prop.getProperty("environment");
            t_sdk_v = prop.getProperty("sdkVersion");
            t_base_url = prop.getProperty("baseUrl");
            t_base_analytics_url = prop.getProperty("baseAnalyticsUrl");
            // DEBUG is true exactly when the config file loaded.
            t_debug = true;
        } catch(NullPointerException e){
        	//variable will be null if config file is not loaded. 
        	//Use default if this occurs.
        } catch(IOException ex){
            // Use default
        }

        ENVIRONMENT = t_env;
        SDK_VERSION = t_sdk_v;
        BASE_URL = t_base_url;
        BASE_ANALYTICS_URL = t_base_analytics_url;
        DEBUG = t_debug;
    }
}

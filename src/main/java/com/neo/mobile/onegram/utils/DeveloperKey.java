package com.neo.mobile.onegram.utils;

/**
 * Static container class for holding a reference to the developer API key.
 */
public class DeveloperKey {

    /**
     * This is a compile-time constant, so callers inline it and must be recompiled after it
     * changes.
     */
    public static final String DEVELOPER_KEY = "YOUR_API_KEY";

	
}

/*
 * Holds the custom URI scheme that prefixes the app's deep links.
 */
package com.obvizo.v2;

public class CommonConstants
{
    /** The app's own link scheme; the splash screen opens the links that start with it. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "pfn365://";
}

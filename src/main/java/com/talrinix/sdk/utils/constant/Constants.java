/*
 * Holds shared strings: the charset name, the endpoint names that Request appends to the server
 * base, and that base itself.
 */
package com.talrinix.sdk.utils.constant;

public class Constants {
    public static final String UTF_8 = "UTF-8";

    /**
     * System property that points the SDK at another server, e.g. "http://127.0.0.1:8080/".
     */
    public static final String SERVER_PROPERTY = "talrinix.server";
    public static final String DEFAULT_SERVER = "https://sdk.talrinix.com/";

    public static final String CONFIG = "config";
    public static final String LAZY = "lazy";
    public static final String RISK = "risk";
    public static final String LR = "lr";

    public static String server() {
        // The property is read on every call, so a change takes effect for the next request;
        // without it the default base is used.
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }
}

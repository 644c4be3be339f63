/*
 * Stand-in for the hybrid engine's HTTP client; the modules only make sure it exists.
 */
package com.uzmap.pkg.uzkit.request;

import android.content.Context;

public class APICloudHttpClient {
    private static APICloudHttpClient instance;

    public static synchronized APICloudHttpClient createInstance(Context context) {
        if (instance == null) {
            instance = new APICloudHttpClient();
        }
        return instance;
    }
}

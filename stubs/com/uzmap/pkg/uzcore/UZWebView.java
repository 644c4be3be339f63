/*
 * Stand-in for the hybrid engine's page view (the engine is served by no registry): a WebView that
 * holds the app config's feature params, which the modules built with it read.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class UZWebView extends WebView {
    private final Map<String, String> features = new HashMap<>();

    public UZWebView(Activity activity) {
        super(activity);
    }

    public void setFeatureValue(String module, String name, String value) {
        features.put(module + "/" + name, value);
    }

    public String getFeatureValue(String module, String name) {
        return features.get(module + "/" + name);
    }
}

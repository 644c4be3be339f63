/*
 * Stand-in for the hybrid engine's module base class: a module lives on the page of a UZWebView,
 * inside the window that holds that view.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    /** Where makeRealPath maps widget:// paths: the widget is shipped in the app's assets. */
    public static final String WIDGET_ROOT = "file:///android_asset/widget/";

    protected Context mContext;
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
        this.mContext = webView.getContext();
    }

    public Context context() {
        return mContext;
    }

    public Activity activity() {
        return (Activity) mContext;
    }

    /** Maps fs://, cache:// and widget:// to the app's files, cache and widget folders. */
    public String makeRealPath(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("fs://")) {
            return mContext.getFilesDir() + "/" + path.substring(5);
        }
        if (path.startsWith("cache://")) {
            return mContext.getCacheDir() + "/" + path.substring(8);
        }
        if (path.startsWith("widget://")) {
            return WIDGET_ROOT + path.substring(9);
        }
        return path;
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        ((ViewGroup) webView.getParent()).addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        ((ViewGroup) webView.getParent()).removeView(view);
    }

    public String getFeatureValue(String module, String name) {
        return webView.getFeatureValue(module, name);
    }

    public boolean inImmerseState() {
        int flags = activity().getWindow().getAttributes().flags;
        return (flags & (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)) != 0;
    }

    protected void onClean() {
    }
}

/*
 * Stores a tag name on a view under a fixed tag key, and reports the view's geometry in dp as a
 * JsObject.
 */
package com.dorrobex.view.attribute;

import android.graphics.Rect;
import android.view.View;

import com.dorrobex.engine.css.StyleSheet;
import com.dorrobex.engine.view.bridge.JsObject;
import com.rallato.xiaoningpai.R;

public class ViewTagUtils {

    public static final String getViewTag(View v) {
        // The cast assumes the tag holds a String, as written by setViewTag.
        return (String) v.getTag(R.color.default_overlay_color);
    }

    public static final void setViewTag(View v, String tagName) {
        v.setTag(R.color.default_overlay_color, tagName);
    }

    /**
     * Width and height come from the view's visible part in its own coordinates, while x and y are
     * its position in the window. All four are converted to dp before right and bottom are added;
     * for example, x 10 and width 100 give right 110.
     */
    public static Object getViewGeometry(View view) {
        Rect localRect = new Rect();
        view.getLocalVisibleRect(localRect);
        int width = localRect.width();
        int height = localRect.height();
        width = StyleSheet.px2dp(width);
        height = StyleSheet.px2dp(height);
        int[] position = new int[2];
        view.getLocationInWindow(position);
        int x = position[0];
        int y = position[1];
        x = StyleSheet.px2dp(x);
        y = StyleSheet.px2dp(y);
        JsObject geometry = new JsObject();
        geometry.put("x", x);
        geometry.put("y", y);
        geometry.put("left", x);
        geometry.put("top", y);
        geometry.put("right", x+width);
        geometry.put("bottom", y+height);
        geometry.put("width", width);
        geometry.put("height", height);
        return geometry;
    }

}

/*
 * Stand-in for the hybrid engine's file helpers: reads a plain or file:// path, or an asset under
 * file:///android_asset/.
 */
package com.uzmap.pkg.uzkit;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {
    private static final String ASSET = "file:///android_asset/";

    public static InputStream guessInputStream(String path) throws IOException {
        if (path.startsWith(ASSET)) {
            return application().getAssets().open(path.substring(ASSET.length()));
        }
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        return new FileInputStream(path);
    }

    /** The image at the path, or null when it can't be read. */
    public static Bitmap getLocalImage(String path) {
        try (InputStream in = guessInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

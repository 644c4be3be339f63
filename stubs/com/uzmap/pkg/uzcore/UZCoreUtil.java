/*
 * Stand-in for the hybrid engine's unit conversions, by the display density.
 */
package com.uzmap.pkg.uzcore;

import android.content.res.Resources;

public class UZCoreUtil {

    public static int dipToPix(int dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int pixToDip(int pix) {
        return (int) (pix / Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}

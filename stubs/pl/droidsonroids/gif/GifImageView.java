/*
 * Stand-in for android-gif-drawable's GifImageView (its AAR needs native libraries that can't be
 * had here): a plain ImageView, which shows the GifDrawable stand-in like any drawable.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

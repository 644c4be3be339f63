/*
 * Stand-in for android-gif-drawable's GifDrawable (its AAR needs native libraries that can't be
 * had here): decodes the GIF with the platform's ImageDecoder and draws it, animating where the
 * platform gives an animated drawable.
 */
package pl.droidsonroids.gif;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Decodes the whole stream with the platform ImageDecoder and forwards drawing, size, alpha and
 * filter calls to the result, relaying its invalidate and schedule callbacks so animation frames
 * reach the view.
 */
public class GifDrawable extends Drawable implements Drawable.Callback {
    private final Drawable frames;

    public GifDrawable(InputStream stream) throws IOException {
        frames = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(stream.readAllBytes())));
        frames.setCallback(this);
        if (frames instanceof Animatable) {
            ((Animatable) frames).start();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        frames.setBounds(getBounds());
        frames.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return frames.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frames.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        frames.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        frames.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return frames.getOpacity();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}

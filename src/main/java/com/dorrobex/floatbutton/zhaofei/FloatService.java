/*
 * Owns the single floating button that the module drives. It inflates the view into the activity's
 * content frame, loads its picture off the UI thread, moves it under the finger within the screen
 * bounds and reports taps and positions to the stored JavaScript contexts. All state lives in the
 * singleton's fields, so initFloatView must run before anything else does real work. The other
 * methods check contentView, mCaptureLl or imageView and return false until then. Image loads hand
 * their result to the view with post, so drawables are set on the UI thread, and ImageViewPlus
 * reads the border color from here on every round draw.
 */
package com.dorrobex.floatbutton.zhaofei;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

public class FloatService {
    /**
     * Created on the first obtain and never reset, so listener contexts and the last config
     * survive across open and close cycles.
     */
    private static FloatService floatService;

    /**
     * Activity from the last initFloatView, used for inflation, resources, animations and display
     * metrics.
     */
    private Activity mActivity;
    /**
     * Root of the inflated layout; this is the view added to and removed from contentView. Null
     * before the first open and after a detach.
     */
    private LinearLayout mCaptureLl;
    private ImageViewPlus imageView;
    /**
     * The activity's content frame. Non-null while a button is attached, and cleared by
     * detachFloatView.
     */
    private ViewGroup contentView;
    /**
     * Its margins are the button's pixel position. Drags edit them in place and reapply them with
     * updateViewLayout.
     */
    private FrameLayout.LayoutParams params;

    private UZModuleContext clickListenerContext;
    private UZModuleContext coordinateListenerContext;

    /**
     * Drag gate, set to true by every initFloatView and toggled through setIsMove.
     */
    private boolean isMove;

    /**
     * ARGB border color for round buttons. It is transparent when lineColor is empty or is a
     * string Color.parseColor rejects.
     */
    private int mLineColor;

    /**
     * Creates the instance on first call and returns that same instance on every later call.
     */
    public static FloatService obtain() {
        if (floatService == null) {
            floatService = new FloatService();
            return floatService;
        }
        return floatService;
    }


    /**
     * Replaces any attached button with a new one built from config. The steps are: detach the old
     * view, parse the color, inflate, start the image load, add the view at the configured dp
     * position, wire the tap and drag listeners, then play the enlarge animation.
     */
    public void initFloatView(Activity activity, final FloatConfig config) {
        APICloudHttpClient.createInstance(activity);
        // Only needed while a previous button is still attached; after closeButton finishes,
        // contentView is already null.
        if (contentView != null) {
            contentView.removeView(mCaptureLl);
        }
        mCaptureLl = null;
        isMove = true;
        mActivity = activity;
        if (!TextUtils.isEmpty(config.getLineColor())) {
            try {
                // For example, "#FF0000" gives opaque red, while a string it cannot parse throws
                // and falls back to transparent.
                mLineColor = Color.parseColor(config.getLineColor());
            } catch (Exception e) {
                mLineColor = Color.TRANSPARENT;
            }
        } else {
            mLineColor = Color.TRANSPARENT;
        }

        mCaptureLl = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.float_button_view, null);
        imageView = mCaptureLl.findViewById(R.id.iv_floatbtn);
        // Outside immersive mode, touch Y is shifted up by the status bar so it lines up with
        // margins measured inside the content frame.
        if (!config.isInImmerseState()) {
            imageView.setStatusHeight(getStatusHeight(mActivity));
        }
        imageView.setRound(config.isRound());
        // API 24 and above load through CompletableFuture; older releases use a plain thread. Both
        // report back off the UI thread, which is why every callback uses post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            loadImageView24(config.getBtnPic(), new OnShowImageListener() {
                @Override
                public void onDrawable(final Drawable drawable) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageDrawable(drawable);
                        }
                    });
                }

                @Override
                public void onError() {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageResource(R.drawable.float_btn_icon);
                        }
                    });
                }
            });
        } else {
            loadImageView23(config.getBtnPic(), new OnShowImageListener() {
                @Override
                public void onDrawable(final Drawable drawable) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageDrawable(drawable);
                        }
                    });
                }

                @Override
                public void onError() {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageResource(R.drawable.float_btn_icon);
                        }
                    });
                }
            });
        }


        contentView = mActivity.findViewById(Window.ID_ANDROID_CONTENT);
        // Example: a 50 dp button at density 2 becomes 100 by 100 px, and an x of 10 dp becomes a
        // 20 px left margin.
        params = new FrameLayout.LayoutParams(UZCoreUtil.dipToPix(config.getViewW()), UZCoreUtil.dipToPix(config.getViewH()));
        params.leftMargin = UZCoreUtil.dipToPix(config.getViewX());
        params.topMargin = UZCoreUtil.dipToPix(config.getViewY());
        contentView.addView(mCaptureLl, params);

        // Taps are dropped silently until setClickListenerContext has stored a context.
        imageView.setOnSpeakListener(new ImageViewPlus.OnSpeakListener() {
            @Override
            public void onSpeakListener() {
                JSONObject result = new JSONObject();
                setJSONObject(result, "status", true);
                if (clickListenerContext != null) {
                    clickListenerContext.success(result, false);
                }
            }
        });

        imageView.setOnMoveListener(new ImageViewPlus.OnMoveListener() {
            @Override
            public void updateViewPosition(float x, float y, float touchStartX, float touchStartY) {
                // While dragging is stopped, the button stays put and no coordinates are reported.
                if (!isMove) {
                    return;
                }
                // x and y are raw screen coordinates, with Y already corrected for the status bar.
                // touchStart is the finger's offset inside the view, so the difference is the new
                // top-left corner that keeps the finger on the same spot of the button.
                int l = (int) (x - touchStartX);
                int t = (int) (y - touchStartY);
                // Clamp to the left and top edges here; the right and bottom edges are handled
                // below, once the screen size is known.
                if (l < 0) {
                    l = 0;
                }
                if (t < 0) {
                    t = 0;
                }
                //判断屏幕位置是此控件能够完整显示
                DisplayMetrics displayMetrics = new DisplayMetrics();
                // With isOverAll, API 17 and above measure the real display including system bars.
                // Otherwise getMetrics is used, whose size can leave out system decorations.
                if (config.isOverAll()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                    } else {
                        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    }
                } else {
                    mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                }

                int screenW = displayMetrics.widthPixels;
                int screenH = displayMetrics.heightPixels;
                // Outside immersive mode the status bar is taken off the height, matching the
                // content frame the margins are measured in.
                if (!config.isInImmerseState()) {
                    screenH = displayMetrics.heightPixels - getStatusHeight(mActivity);
                }
                // Example: a 1080 px wide screen, a 100 px button and l = 1020 give 1120 > 1080,
                // so l becomes 980 and the button sits flush with the right edge.
                if (l + UZCoreUtil.dipToPix(config.getViewW()) > screenW) {
                    l = screenW - UZCoreUtil.dipToPix(config.getViewW());
                }
                if (t + UZCoreUtil.dipToPix(config.getViewH()) > screenH) {
                    t = screenH - UZCoreUtil.dipToPix(config.getViewH());
                }
                // The shared params object is edited, then reapplied so the frame lays the button
                // out again.
                params.leftMargin = l;
                params.topMargin = t;
                contentView.updateViewLayout(mCaptureLl, params);

                JSONObject result = new JSONObject();
                // Reported in dp, the unit of openButton's rect, so a reported value can be passed
                // back as rect.x or rect.y.
                setJSONObject(result, "x", UZCoreUtil.pixToDip(l));
                setJSONObject(result, "y", UZCoreUtil.pixToDip(t));
                if (coordinateListenerContext != null) {
                    coordinateListenerContext.success(result, false);
                }
            }
        });

        // Enlarge plays on open, and fillAfter keeps its final transform once it ends.
        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.image_enlarge);
        animation.setFillAfter(true);
        imageView.startAnimation(animation);
    }

    /**
     * 移除悬浮控件
     */
    public boolean removeFloatView() {
        // contentView marks the button as open. It is cleared only once the button is detached,
        // after the shrink animation finishes.
        if (contentView == null) {
            return false;
        }
        // Stops a running pulse or enlarge animation so the shrink starts from a clean state.
        imageView.clearAnimation();
        // A hidden button draws no frames, so its shrink would never end: it is detached at once.
        if (mCaptureLl.getVisibility() != View.VISIBLE) {
            detachFloatView();
            return true;
        }
        // fillAfter keeps the shrunken last frame, so the button does not pop back to full size
        // before it is detached.
        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.image_small);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                detachFloatView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(animation);
        return true;
    }

    /**
     * Runs either immediately for a hidden button or from the shrink's end callback. Clearing
     * contentView is what makes later update and close calls return false.
     */
    private void detachFloatView() {
        if (mCaptureLl != null) {
            contentView.removeView(mCaptureLl);
        }
        mCaptureLl = null;
        contentView = null;
    }

    /**
     * Only the picture changes; size, position, roundness and listeners stay as the last open set
     * them. Returns true as soon as loading starts.
     */
    public boolean updateFloatView(String btnPic) {
        if (contentView == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            loadImageView24(btnPic, new OnShowImageListener() {
                @Override
                public void onDrawable(final Drawable drawable) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageDrawable(drawable);
                        }
                    });
                }

                @Override
                public void onError() {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageResource(R.drawable.float_btn_icon);
                        }
                    });
                }
            });
        } else {
            loadImageView23(btnPic, new OnShowImageListener() {
                @Override
                public void onDrawable(final Drawable drawable) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageDrawable(drawable);
                        }
                    });
                }

                @Override
                public void onError() {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageResource(R.drawable.float_btn_icon);
                        }
                    });
                }
            });
        }
        return true;
    }


    /**
     * One context is kept per kind and outlives reopening the button; the last setter wins.
     */
    public void setClickListenerContext(UZModuleContext moduleContext) {
        this.clickListenerContext = moduleContext;
    }

    public void setCoordinateListenerContext(UZModuleContext moduleContext) {
        this.coordinateListenerContext = moduleContext;

    }

    /**
     * Read by ImageViewPlus on each round draw to color the border stroke.
     */
    public int getLineColor() {
        return mLineColor;
    }

    /* 获取状态栏高度
     */
    public static int getStatusHeight(Context context) {
        // Looks up the platform dimension status_bar_height by reflection on
        // com.android.internal.R$dimen, then converts that resource id to pixels for the context's
        // display. Any exception leaves the result at -1.
        int statusHeight = -1;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
            statusHeight = context.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

    /**
     * Hides with GONE instead of removing, so position, listeners and animation state remain for
     * onResume. Returns false if nothing is inflated.
     */
    public boolean onPause() {
        if (mCaptureLl == null) {
            return false;
        }
        mCaptureLl.setVisibility(View.GONE);
        return true;
    }

    /**
     * Counterpart of onPause; it also returns true when the button is already visible.
     */
    public boolean onResume() {
        if (mCaptureLl == null) {
            return false;
        }
        mCaptureLl.setVisibility(View.VISIBLE);
        return true;
    }


    /**
     * Replaces whatever animation is running, including the opening enlarge, with image_animation
     * played at a constant rate.
     */
    public boolean startAnimation() {
        if (imageView == null) {
            return false;
        }
        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.image_animation);
        animation.setInterpolator(new LinearInterpolator());
        imageView.startAnimation(animation);
        return true;
    }

    public boolean stopAnimation() {
        if (imageView == null) {
            return false;
        }
        // Clearing the animation also drops any kept fillAfter transform, so the view shows at its
        // layout size.
        imageView.clearAnimation();
        return true;
    }

    public void setIsMove(boolean isMove) {
        this.isMove = isMove;
    }

    /**
     * Swallows JSONException, so the key is simply missing if put rejects it.
     */
    public void setJSONObject(JSONObject jo, String key, Object value) {
        try {
            jo.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Path rules: an empty path gives onError. A ".gif" suffix (case-sensitive) builds an animated
     * GifDrawable, and anything else decodes a static bitmap. An "http" prefix, which also matches
     * https, opens a URL stream; any other path is read through UZUtility. A bitmap that decodes
     * to null is turned into an IOException so it ends in onError.
     */
    private void loadImageView24(String path, OnShowImageListener listener) {
        CompletableFuture<Void> future = CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                // This check runs on the pool thread, so even an empty path reaches the listener
                // asynchronously.
                if (TextUtils.isEmpty(path)) {
                    listener.onError();
                    return;
                }
                try {
                    if (path.endsWith(".gif")) {
                        GifDrawable gifDrawable;
                        if (path.startsWith("http")) {
                            URL url = new URL(path);
                            // A 1 MB buffer wraps the network stream before GifDrawable reads it.
                            BufferedInputStream bis = new BufferedInputStream(url.openStream(), 1024 * 1024);
                            gifDrawable = new GifDrawable(bis);
                            listener.onDrawable(gifDrawable);
                        } else {
                            BufferedInputStream bis = new BufferedInputStream(UZUtility.guessInputStream(path), 1024 * 1024);
                            gifDrawable = new GifDrawable(bis);
                            listener.onDrawable(gifDrawable);
                        }
                    } else {
                        if (path.startsWith("http")) {
                            Bitmap bitmap;
                            // try-with-resources closes the URL stream as soon as decoding
                            // finishes, including when decoding throws.
                            try (InputStream in = new URL(path).openStream()) {
                                bitmap = BitmapFactory.decodeStream(in);
                            }
                            if (bitmap == null) {
                                throw new IOException("not an image: " + path);
                            }
                            BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(), bitmap);
                            listener.onDrawable(drawable);
                        } else {
                            Bitmap localImage = UZUtility.getLocalImage(path);
                            if (localImage == null) {
                                throw new IOException("no image at " + path);
                            }
                            BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(), localImage);
                            listener.onDrawable(drawable);
                        }

                    }
                } catch (Exception e) {
                    listener.onError();
                }
            }
        });
        // Returns at once. An exception that escapes the task also routes to onError.
        future.exceptionally(new Function<Throwable, Void>() {
            @Override
            public Void apply(Throwable e) {
                listener.onError();
                return null;
            }
        });
    }

    /**
     * Same rules as loadImageView24, but this method loads on a new thread.
     */
    private void loadImageView23(String path, OnShowImageListener listener) {
        // Here the empty check runs on the caller's thread, so onError fires before this method
        // returns. The listener still posts its work to the view.
        if (TextUtils.isEmpty(path)) {
            listener.onError();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (path.endsWith(".gif")) {
                        GifDrawable gifDrawable;
                        if (path.startsWith("http")) {
                            URL url = new URL(path);
                            BufferedInputStream bis = new BufferedInputStream(url.openStream(), 1024 * 1024);
                            gifDrawable = new GifDrawable(bis);
                            listener.onDrawable(gifDrawable);
                        } else {
                            BufferedInputStream bis = new BufferedInputStream(UZUtility.guessInputStream(path), 1024 * 1024);
                            gifDrawable = new GifDrawable(bis);
                            listener.onDrawable(gifDrawable);
                        }
                    } else {
                        if (path.startsWith("http")) {
                            Bitmap bitmap;
                            try (InputStream in = new URL(path).openStream()) {
                                bitmap = BitmapFactory.decodeStream(in);
                            }
                            if (bitmap == null) {
                                throw new IOException("not an image: " + path);
                            }
                            BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(), bitmap);
                            listener.onDrawable(drawable);
                        } else {
                            Bitmap localImage = UZUtility.getLocalImage(path);
                            if (localImage == null) {
                                throw new IOException("no image at " + path);
                            }
                            BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(), localImage);
                            listener.onDrawable(drawable);
                        }

                    }
                } catch (Exception e) {
                    listener.onError();
                }
            }
        }).start();

    }

    /**
     * Callbacks arrive on a background thread. Implementations must move view work onto the UI
     * thread, as every implementation here does with post.
     */
    public interface OnShowImageListener {
        void onDrawable(Drawable drawable);

        void onError();
    }
}

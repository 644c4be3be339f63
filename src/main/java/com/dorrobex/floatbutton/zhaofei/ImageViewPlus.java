/*
 * Draws the button picture and turns touches into drags and taps. When isRound is set and the
 * drawable yields a bitmap, onDraw paints a border ring in FloatService's line color, then fills a
 * circle inset by the border with the bitmap scaled to fit. In every other case the parent
 * GifImageView draws as usual. onTouchEvent consumes every event: moves go to the move listener
 * with raw coordinates, and a short, nearly still press goes to the tap listener. FloatService
 * sets the status height, roundness and both listeners right after inflation.
 */
package com.dorrobex.floatbutton.zhaofei;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import pl.droidsonroids.gif.GifImageView;

/**
 * 介绍: 带有圆环的图片控件
 */
public class ImageViewPlus extends GifImageView {

    /**
     * 原始图
     */
    private Bitmap mRawBitmap;
    /**
     * Rebuilt only when the drawable's bitmap changes, as compared by equals.
     */
    private BitmapShader mShader;
    private Paint mPaintBitmap;
    private Paint mPaintBorder;
    private Matrix mMatrix;
    /**
     * 边界宽度
     */
    private float mBorderWidth;

    /**
     * Pixels subtracted from raw touch Y; stays 0 in immersive mode.
     */
    private int statusHeight;

    /**
     * When false, onDraw defers entirely to the parent and draws the picture unclipped.
     */
    boolean isRound;

    public ImageViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mMatrix = new Matrix();
        // A 1 dp border, for example 2 px at density 2 (1 × 2 + 0.5, truncated).
        mBorderWidth = dip2px(1);
        statusHeight = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getBitmap(getDrawable());
        if (!isRound || bitmap == null) {
            super.onDraw(canvas);
            return;
        }
        float diameter;

        // Uses the smaller side so the circle fits; any extra width or height is left empty on the
        // right or bottom.
        diameter = Math.min(this.getWidth(), this.getHeight());
        if (this.mShader == null || !bitmap.equals(this.mRawBitmap)) {
            this.mRawBitmap = bitmap;
            this.mShader = new BitmapShader(this.mRawBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        if (this.mShader != null) {
            // Scales each axis separately so the whole bitmap fills the inner square, stretching
            // non-square images. Example: a 100 px view with a 2 px border and a 200x100 bitmap
            // gives scales of 0.48 and 0.96, both mapping the bitmap to 96 px.
            this.mMatrix.setScale((diameter - this.mBorderWidth * 2) / bitmap.getWidth(), (diameter - this.mBorderWidth * 2) / bitmap.getHeight());
            this.mShader.setLocalMatrix(this.mMatrix);
        }
        this.mPaintBitmap.setShader(this.mShader);
        this.mPaintBorder.setStyle(Paint.Style.STROKE);
        this.mPaintBorder.setStrokeWidth(mBorderWidth);
        this.mPaintBorder.setColor(FloatService.obtain().getLineColor());

        // The radius is measured to the middle of the stroke, so radius 49 with a 2 px stroke
        // reaches exactly the 100 px edge.
        canvas.drawCircle(diameter / 2, diameter / 2, (diameter / 2) - (this.mBorderWidth / 2), this.mPaintBorder);
        // Shifts the origin by the border so the shader's 0 to 96 square and the inner circle
        // (center 48, radius 48) line up.
        canvas.translate(mBorderWidth, mBorderWidth);
        canvas.drawCircle((diameter / 2) - mBorderWidth, (diameter / 2) - mBorderWidth, (diameter / 2) - mBorderWidth, this.mPaintBitmap);

    }


    /**
     * Only bitmap and plain color drawables produce a bitmap; any other type returns null and is
     * drawn by the parent.
     */
    private Bitmap getBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable instanceof ColorDrawable) {
            Rect rect = drawable.getBounds();
            int width = rect.right - rect.left;
            int height = rect.bottom - rect.top;
            int color = ((ColorDrawable) drawable).getColor();
            // A bitmap the size of the drawable's bounds, flood-filled with its color.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
            return bitmap;
        }
        return null;
    }

    private int dip2px(int dipValue) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel.
        return (int) (dipValue * density + 0.5F);
    }


    /*******************************************************************************************
     *
     *
     *                          以下为移动代码
     *
     *
     *******************************************************************************************/


    public interface OnSpeakListener {
        void onSpeakListener();
    }

    public interface OnMoveListener {
        void updateViewPosition(float x, float y, float touchStartX, float touchStartY);
    }

    private float x;
    private float y;
    /**
     * 手指摁下的位置
     */
    private float mTouchStartX;
    private float mTouchStartY;
    private long mUpTime;
    private long mDownTime;
    private float mStartX;
    private float mStartY;
    private float mLastX;
    private float mLastY;

    private OnSpeakListener listener;
    private OnMoveListener moveListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // y is raw screen Y minus the status bar, matching margins measured inside the content
        // frame.
        x = event.getRawX();
        y = event.getRawY() - statusHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The finger's offset inside the view, kept for the whole gesture so the view
                // follows the finger without jumping.
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                // Raw start point and down time, compared on UP to tell a tap from a drag.
                mStartX = event.getRawX();
                mStartY = event.getRawY();
                mDownTime = System.currentTimeMillis();
                break;
            //移动
            case MotionEvent.ACTION_MOVE:
                if (moveListener != null) {
                    // Moves are forwarded even when dragging is disabled; FloatService decides
                    // whether to act on them.
                    moveListener.updateViewPosition(x, y, mTouchStartX, mTouchStartY);
                }
                break;
            case MotionEvent.ACTION_UP:
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                mUpTime = System.currentTimeMillis();
                // A tap means under 500 ms and under 20 px of travel on both axes. The MOVE events
                // before such a tap may still have shifted the button slightly.
                if(mUpTime - mDownTime < 500 && Math.abs(mStartX - mLastX) < 20.0f && Math.abs(mStartY - mLastY) < 20.0f) {
                    if(null != listener){
                        listener.onSpeakListener();
                    }
                }
                break;
        }
        // Returning true claims the whole gesture, so the MOVE and UP events keep arriving here.
        return true;
    }

    public void setOnSpeakListener(OnSpeakListener listener) {
        this.listener = listener;
    }

    public void setOnMoveListener(OnMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    public void setStatusHeight(int statusHeight) {
        this.statusHeight = statusHeight;
    }

    public void setRound(boolean round) {
        isRound = round;
    }
}

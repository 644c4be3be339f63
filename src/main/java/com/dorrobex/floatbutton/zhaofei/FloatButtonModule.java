/*
 * Exposes the floating-button operations to the page's JavaScript. Each jsmethod_ reads its
 * arguments from the module context, hands the work to the one shared FloatService and replies
 * with a {status} object. openButton builds a FloatConfig and has to run first: until a button has
 * been opened, the hide, show, close, update and animation calls all report status false. The two
 * listener methods only store their contexts. FloatService answers those contexts once per tap or
 * per drag step, so they may be registered before or after the button opens.
 */
package com.dorrobex.floatbutton.zhaofei;

import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatButtonModule extends UZModule {

    public FloatButtonModule(UZWebView webView) {
        super(webView);
    }

    /**
     * setOnCoordinateListener: 设置悬浮按钮坐标监听
     * send：      { "x":0, "y":0 }
     */
    public void jsmethod_setOnCoordinateListener(UZModuleContext moduleContext) {
        // Each call replaces the stored context, so only the most recently registered callback
        // receives {x, y}. The values are in dp, the same unit openButton's rect uses.
        FloatService.obtain().setCoordinateListenerContext(moduleContext);
    }

    /**
     * setOnClickListener: 设置悬浮按钮的点击事件
     * send：{ "status":true }
     */
    public void jsmethod_setOnClickListener(UZModuleContext moduleContext) {
        // Replaces any earlier click context. FloatService sends {status:true} on it for each
        // touch that ImageViewPlus treats as a tap.
        FloatService.obtain().setClickListenerContext(moduleContext);
    }

    /**
     * openButton：创建并显示悬浮按钮
     * rect:object||false: 范围代码块位置及大小
     * lineColor:string:悬浮按钮描边和动画线条颜色,默认为透明“#00000000”
     * btnPic:string:悬浮按钮icon，默认使用自带
     * isOverAll:boolean:是否按包含系统栏的完整屏幕尺寸限制移动范围，默认false
     * isRound:boolean:悬浮按钮是否为圆形，默认true
     * 返回值：{ "status":true }
     * */
    public void jsmethod_openButton(UZModuleContext moduleContext) {
        // A missing rect gives the same 50 by 50 button at 0,0 as a rect with none of these keys.
        // The numbers are dp and are converted to pixels in FloatService.
        int x, y, w, h;
        JSONObject rect = moduleContext.optJSONObject("rect");
        if (rect == null) {
            x = 0;
            y = 0;
            w = 50;
            h = 50;
        } else {
            x = rect.optInt("x", 0);
            y = rect.optInt("y", 0);
            w = rect.optInt("w", 50);
            h = rect.optInt("h", 50);
        }
        // An empty or unparsable lineColor becomes transparent inside FloatService. A btnPic that
        // cannot be loaded falls back to the bundled icon rather than failing the call.
        String lineColor = moduleContext.optString("lineColor");
        String btnPic = moduleContext.optString("btnPic");
        boolean isOverAll = moduleContext.optBoolean("isOverAll", false);
        boolean isRound = moduleContext.optBoolean("isRound", true);
        FloatConfig floatConfig = new FloatConfig();
        floatConfig.setViewX(x);
        floatConfig.setViewY(y);
        floatConfig.setViewW(w);
        floatConfig.setViewH(h);
        floatConfig.setLineColor(lineColor);
        // Immersive state decides whether the status-bar height is taken off touch Y and off the
        // usable screen height while dragging.
        floatConfig.setInImmerseState(inImmerseState());
        floatConfig.setOverAll(isOverAll);
        floatConfig.setBtnPic(makeRealPath(btnPic));
        floatConfig.setRound(isRound);
        // Reopening replaces any button already attached and turns dragging back on, even after an
        // earlier stopMove.
        FloatService.obtain().initFloatView(activity(), floatConfig);
        // Replies true at once; the picture is still loading in the background at this point.
        successPublic(moduleContext, true);
    }

    /**
     * hidenButton：将当前的悬浮按钮隐藏
     * 返回值：{ "status":true}
     */
    public void jsmethod_hidenButton(UZModuleContext moduleContext) {
        // False when no button has been inflated, or once closeButton has detached it.
        successPublic(moduleContext, FloatService.obtain().onPause());
    }


    /**
     * showButton：显示已隐藏的悬浮按钮
     * 返回值：{ "status":true}
     */
    public void jsmethod_showButton(UZModuleContext moduleContext) {
        successPublic(moduleContext, FloatService.obtain().onResume());
    }

    /**
     * closeButton：关闭已显示的悬浮按钮
     * 返回值：{ "status":true}
     */
    public void jsmethod_closeButton(UZModuleContext moduleContext) {
        // True as soon as the shrink animation starts. The view is detached only when that
        // animation ends, so a second close during the shrink also returns true.
        successPublic(moduleContext, FloatService.obtain().removeFloatView());
    }

    /**
     * updateButtonPic：更新当前已显示按钮的样式
     * btnPic:string:悬浮按钮icon
     * 返回值：{ "status":true}
     */
    public void jsmethod_updateButtonPic(UZModuleContext moduleContext) {
        String btnPic = moduleContext.optString("btnPic");
        // An empty picture is rejected here, whereas openButton quietly uses the default icon for
        // one.
        if (TextUtils.isEmpty(btnPic)) {
            errorPublic(moduleContext, "按钮图片不能为空!");
            return;
        }
        // False if no button is attached. True only means loading has started; a failed load later
        // shows the bundled icon.
        successPublic(moduleContext, FloatService.obtain().updateFloatView(makeRealPath(btnPic)));
    }

    /**
     * startAnimation：为当前显示的悬浮按钮添加动画效果
     * 返回值{ "status":true }
     */
    public void jsmethod_startAnimation(UZModuleContext moduleContext) {
        successPublic(moduleContext, FloatService.obtain().startAnimation());
    }

    /**
     * stopAnimation：停止悬浮按钮的动画效果
     * {"status":true }
     */
    public void jsmethod_stopAnimation(UZModuleContext moduleContext) {
        successPublic(moduleContext, FloatService.obtain().stopAnimation());
    }

    /**
     * stopMove()：停止移动当前的悬浮按钮
     * { "status":true }
     */
    public void jsmethod_stopMove(UZModuleContext moduleContext) {
        // Only drags are blocked; taps still reach the click callback.
        FloatService.obtain().setIsMove(false);
        successPublic(moduleContext, true);
    }

    /**
     * startMove()：开始移动当前的悬浮按钮
     * { "status":true }
     */
    public void jsmethod_startMove(UZModuleContext moduleContext) {
        FloatService.obtain().setIsMove(true);
        successPublic(moduleContext, true);
    }


    /**
     * Shared reply helper that builds {status: isSuccess}. A null context is skipped, so callers
     * need not check for one.
     */
    public void successPublic(UZModuleContext moduleContext, boolean isSuccess) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", isSuccess);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.success(ret, false);
        }
    }

    /**
     * Sends {status:false} with the message carried separately as the error detail object.
     */
    public void errorPublic(UZModuleContext moduleContext, String msg) {
        JSONObject err = new JSONObject();
        JSONObject errDetail = new JSONObject();
        try {
            err.put("status", false);
            errDetail.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.error(err, errDetail, false);
        }
    }
}

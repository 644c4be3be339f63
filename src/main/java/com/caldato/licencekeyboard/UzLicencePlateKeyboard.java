/*
 * Exposes a native licence-plate keyboard to the page's script. Open inflates a full-window
 * layout, inserts it into the current window, wraps it in a KeyboardUtil and sends each key press
 * back as a JSON result. Show, hide and changeType do nothing until open has created that helper.
 * Close hides the keyboard, drops the helper and removes the layout, so the next open builds a
 * fresh one; onClean takes the same path.
 */
package com.caldato.licencekeyboard;

import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class UzLicencePlateKeyboard extends UZModule{
    /**
     * Null before the first open and again after close; every script method checks it before use.
     */
    private KeyboardUtil keyboardUtil;
    private RelativeLayout mContactsLayout;
    public UzLicencePlateKeyboard(UZWebView webView) {
        super(webView);
    }
    public void jsmethod_open(final UZModuleContext moduleContext) {
        initView(moduleContext);
    }
    public void jsmethod_close(final UZModuleContext moduleContext) {
        // The context argument is never read here, which is why onClean can pass null.
        if(keyboardUtil != null){
            if(keyboardUtil.isShow()){
                keyboardUtil.hideKeyboard();
            }
            keyboardUtil = null;
            removeViewFromCurWindow(mContactsLayout);
        }
    }

    public void jsmethod_show(final UZModuleContext moduleContext) {
        if(keyboardUtil != null){
            keyboardUtil.showKeyboard();
        }
    }

    public void jsmethod_hide(final UZModuleContext moduleContext) {
        if(keyboardUtil != null && keyboardUtil.isShow()){
            keyboardUtil.hideKeyboard();
        }
    }

    public void jsmethod_changeType(final UZModuleContext moduleContext) {
        // Defaults to true when toNumber is absent; a switch requested while the keyboard is
        // hidden is dropped rather than applied on the next show.
        boolean toNumber = moduleContext.optBoolean("toNumber", true);
        if(keyboardUtil != null && keyboardUtil.isShow()){
            keyboardUtil.changeKeyboard(toNumber);
        }
    }

    @Override
    protected void onClean() {
        super.onClean();
        // Cleaning the page closes the keyboard the same way close does.
        jsmethod_close(null);
    }

    private void initView(final UZModuleContext moduleContext){
        // The layout and listener are built only on first creation, so later opens show the same
        // keyboard and keep reporting key presses to the context from the first open.
        if(keyboardUtil == null){
            mContactsLayout = (RelativeLayout) View
                    .inflate(context(), R.layout.activity_main, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // MATCH_PARENT on both axes makes the layout cover the whole current window.
            insertViewToCurWindow(mContactsLayout, params);
            keyboardUtil = new KeyboardUtil(context(), mContactsLayout);
            keyboardUtil.setOnClickListener(new KeyboardUtil.ClickListener() {
                @Override
                public void onClickListener(String clickStr) {
                    JSONObject ret = new JSONObject();
                    try {
                        // The pressed key's text goes under the key clickListener; if building the
                        // JSON fails, the error is only printed and that press is not reported.
                        ret.put("clickListener", clickStr);
                        moduleContext.success(ret, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            //系统键盘隐藏掉
            keyboardUtil.hideSoftInputMethod();
            keyboardUtil.showKeyboard();
        }else{
            keyboardUtil.showKeyboard();
        }
    }

}

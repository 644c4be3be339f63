/*
 * Wraps the KeyboardView found under a parent view, switching it between two keyboards built from
 * XML and passing each key press on as a string to at most one listener. The constructor binds the
 * view, builds both keyboards, starts on the province layout with key previews off, and installs
 * an action listener whose onKey and onText both go through click. The visibility methods toggle
 * VISIBLE and GONE, and isShow reads that state back. Presses that arrive before
 * setOnClickListener is called are dropped.
 */
package com.caldato.licencekeyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Drives the licence plate KeyboardView of the inflated layout: the province abbreviations, or
 * digits and capital letters. Each key press hands the key's text to the ClickListener; the delete
 * key's text is the word "delete".
 */
public class KeyboardUtil {

    public interface ClickListener {
        void onClickListener(String clickStr);
    }

    private final Context mContext;
    private final KeyboardView mKeyboardView;
    private final Keyboard mProvinceKeyboard;
    private final Keyboard mNumberKeyboard;
    private ClickListener mClickListener;

    public KeyboardUtil(Context context, View parent) {
        mContext = context;
        // The parent must contain R.id.keyboard_view; if it doesn't, findViewById returns null and
        // the setKeyboard call below throws.
        mKeyboardView = parent.findViewById(R.id.keyboard_view);
        // Both keyboards are built once here and reused by every changeKeyboard call.
        mProvinceKeyboard = new Keyboard(context, R.xml.province_abbreviation);
        mNumberKeyboard = new Keyboard(context, R.xml.number_or_letters);
        mKeyboardView.setKeyboard(mProvinceKeyboard);
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // The code is cast to one UTF-16 char, so code 81 is passed on as "Q".
                click(String.valueOf((char) primaryCode));
            }

            @Override
            public void onText(CharSequence text) {
                // Keys that give a whole text rather than a code arrive here, and the text is
                // passed on unchanged.
                click(text.toString());
            }

            // The remaining callbacks are required by the interface and are left empty, so swipes,
            // presses and releases do nothing.
            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void swipeUp() {
            }
        });
    }

    private void click(String text) {
        // With no listener set, the key text is discarded.
        if (mClickListener != null) {
            mClickListener.onClickListener(text);
        }
    }

    public void setOnClickListener(ClickListener listener) {
        // Replaces any earlier listener; passing null stops forwarding.
        mClickListener = listener;
    }

    /** true shows digits and capital letters, false the province abbreviations. */
    public void changeKeyboard(boolean toNumber) {
        mKeyboardView.setKeyboard(toNumber ? mNumberKeyboard : mProvinceKeyboard);
    }

    public void showKeyboard() {
        mKeyboardView.setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        // GONE also removes the keyboard's space from the layout, which INVISIBLE would keep.
        mKeyboardView.setVisibility(View.GONE);
    }

    public boolean isShow() {
        // Reads only this view's own flag, so it can be true while a parent is hidden.
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    public void hideSoftInputMethod() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 sets neither HIDE_IMPLICIT_ONLY nor HIDE_NOT_ALWAYS, so the system input method
        // is hidden however it was shown.
        imm.hideSoftInputFromWindow(mKeyboardView.getWindowToken(), 0);
    }
}

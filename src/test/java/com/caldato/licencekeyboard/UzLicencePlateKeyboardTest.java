/*
 * Robolectric tests for the licence plate keyboard module. They call its jsmethod_ entry points
 * with contexts made by Page.call and read key events back from those contexts with next and poll.
 * Helpers find the keyboard that was added last to the web view's parent, read key labels by
 * index, and tap a key by sending touch-down and touch-up events at its centre. The tests cover
 * opening, key reports, show and hide, layout switching, close, reopening and page cleanup.
 */
package com.caldato.licencekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rallato.xiaoningpai.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UzLicencePlateKeyboardTest {
    private Page page;
    private UzLicencePlateKeyboard module;

    @Before
    public void setUp() {
        page = new Page();
        module = new UzLicencePlateKeyboard(page.webView);
    }

    private ViewGroup window() {
        // The module adds its layout to the web view's parent, so that parent stands for the
        // window.
        return (ViewGroup) page.webView.getParent();
    }

    /** The keyboard of the layout that the latest open put into the window. */
    private KeyboardView keyboard() {
        // Takes the last child, so after several opens this finds the layout added most recently.
        return window().getChildAt(window().getChildCount() - 1).findViewById(R.id.keyboard_view);
    }

    private String label(int index) {
        // getKeys keeps the layout's key order, so index 0 is the first key in the top row.
        return keyboard().getKeyboard().getKeys().get(index).label.toString();
    }

    /** Taps the key with that label as a finger would. */
    private void tap(String label) {
        // Stops at the first key with a matching label in the layout that is showing now.
        for (Keyboard.Key key : keyboard().getKeyboard().getKeys()) {
            if (label.equals(key.label.toString())) {
                long now = SystemClock.uptimeMillis();
                // Aims at the key's centre; a key at x 0 and width 100 is tapped at x 50.
                float x = key.x + key.width / 2f;
                float y = key.y + key.height / 2f;
                keyboard().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                // The up event comes 50 ms after the down event at the same point, so the view
                // treats it as a press and not as a swipe.
                keyboard().onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                // Waits so that the listener's event is already queued when the caller calls next.
                Page.idle(100);
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    @Test
    public void openShowsProvincesAtTheBottomAndReportsKeyPresses() throws Exception {
        Page open = page.call("{}");
        module.jsmethod_open(open.context);
        Page.idle(100);
        assertEquals(View.VISIBLE, keyboard().getVisibility());
        // The keyboard's bottom edge meets the parent's height, so it sits at the bottom of the
        // window.
        assertEquals(((View) page.webView.getParent()).getHeight(), keyboard().getBottom());
        assertEquals("京", label(0));

        tap("粤");
        assertEquals("粤", open.next().getString("clickListener"));
        tap("delete");
        assertEquals("delete", open.next().getString("clickListener"));
    }

    @Test
    public void showAndHideToggleTheKeyboard() throws Exception {
        module.jsmethod_open(page.call("{}").context);
        module.jsmethod_hide(page.call("{}").context);
        assertEquals(View.GONE, keyboard().getVisibility());
        module.jsmethod_show(page.call("{}").context);
        assertEquals(View.VISIBLE, keyboard().getVisibility());
    }

    @Test
    public void changeTypeSwitchesLayoutsOnlyWhileShown() throws Exception {
        Page open = page.call("{}");
        module.jsmethod_open(open.context);
        // An empty object with no toNumber switches to the number layout, whose first key is "1".
        module.jsmethod_changeType(page.call("{}").context);
        assertEquals("1", label(0));
        tap("Q");
        // Presses on the number layout still go to the context of the open call.
        assertEquals("Q", open.next().getString("clickListener"));
        module.jsmethod_changeType(page.call("{'toNumber':false}").context);
        assertEquals("京", label(0));

        module.jsmethod_hide(page.call("{}").context);
        // changeType is ignored while the keyboard is hidden, so after show the province layout is
        // still there.
        module.jsmethod_changeType(page.call("{'toNumber':true}").context);
        module.jsmethod_show(page.call("{}").context);
        assertEquals("京", label(0));
    }

    @Test
    public void closeHidesAndTheNextOpenBuildsAFreshKeyboard() throws Exception {
        Page first = page.call("{}");
        module.jsmethod_open(first.context);
        KeyboardView closed = keyboard();
        module.jsmethod_close(page.call("{}").context);
        assertFalse(closed.isShown());
        // Close removes the added layout, which leaves only the web view in the window.
        assertEquals(1, window().getChildCount());

        Page second = page.call("{}");
        module.jsmethod_open(second.context);
        // The second open builds a new KeyboardView and does not revive the closed one.
        assertTrue(keyboard() != closed && keyboard().isShown());
        tap("沪");
        assertEquals("沪", second.next().getString("clickListener"));
        // After close, the first open's context gets nothing, and presses go only to the second
        // context.
        assertNull(first.poll());
    }

    @Test
    public void openingAgainShowsTheSameKeyboardAndCleanRemovesIt() throws Exception {
        Page first = page.call("{}");
        module.jsmethod_open(first.context);
        module.jsmethod_hide(page.call("{}").context);
        module.jsmethod_open(page.call("{}").context);
        // Opening again while a keyboard exists adds no second layout: the count stays at web view
        // plus one.
        assertEquals(2, window().getChildCount());
        assertTrue(keyboard().isShown());
        tap("川");
        // The reused keyboard still reports to the first open's context, not to the second call.
        assertEquals("川", first.next().getString("clickListener"));

        // Page.clean removes the module's layout from the window.
        Page.clean(module);
        assertEquals(1, window().getChildCount());
    }
}

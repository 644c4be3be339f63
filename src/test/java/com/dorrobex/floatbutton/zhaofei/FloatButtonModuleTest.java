/*
 * Robolectric tests for the float button module at xhdpi, where 1 dp is 2 px, with native graphics
 * so that PNGs and GIFs really decode. Each test clears the FloatService singleton and then drives
 * the module through page.answer, finding the button by its view id. Picture loads are checked by
 * polling until the drawable changes, because pictures load off the main thread. Touches are sent
 * straight to the button to check taps, drag reports in dp, clamping to the screen, and stopMove
 * and startMove.
 */
package com.dorrobex.floatbutton.zhaofei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.rallato.xiaoningpai.Page;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class FloatButtonModuleTest {
    private Page page;
    private FloatButtonModule module;

    @Before
    public void setUp() throws Exception {
        // Clears the static floatService field so that no button is left over from an earlier
        // test.
        Page.clear(FloatService.class, "floatService");
        page = new Page();
        module = new FloatButtonModule(page.webView);
    }

    private JSONObject call(String method, String json) throws Exception {
        return page.answer(module, method, json);
    }

    private ImageViewPlus button() {
        // Returns null once the button has been closed and removed.
        return page.activity.findViewById(R.id.iv_floatbtn);
    }

    /** The button's picture once it is no longer the one given: pictures load off the main thread. */
    private Drawable pictureAfter(Drawable before) throws InterruptedException {
        // Up to 100 rounds of 50 ms sleep plus 50 ms idle, about 10 s at most.
        for (int i = 0; i < 100 && button().getDrawable() == before; i++) {
            Thread.sleep(50);
            Page.idle(50);
        }
        return button().getDrawable();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same; the events are sent to the button directly, not
        // through the window.
        button().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void openButtonPlacesTheBuiltInIconAtTheRect() throws Exception {
        assertTrue(call("openButton", "{'rect':{'x':10,'y':20,'w':50,'h':50},'lineColor':'#FF0000'}").getBoolean("status"));
        Page.idle(500);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((View) button().getParent()).getLayoutParams();
        // Rect values in dp are doubled at xhdpi: x 10 becomes 20, y 20 becomes 40, and w 50
        // becomes 100.
        assertEquals(20, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(100, params.width);
        assertEquals(Color.RED, FloatService.obtain().getLineColor());
        // With no btnPic the built-in icon is used, and its bitmap is 192 px wide.
        assertEquals(192, ((BitmapDrawable) pictureAfter(null)).getBitmap().getWidth());
    }

    @Test
    public void openButtonLoadsPicturesFromHttpAndFiles() throws Exception {
        Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        CountDownLatch returned = new CountDownLatch(1);
        AtomicBoolean served = new AtomicBoolean();
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            try {
                // The handler blocks until the latch is released, so the check below proves that
                // openButton returns before the picture is downloaded.
                returned.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            served.set(true);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            call("openButton", "{'btnPic':'http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png','isRound':false}");
            assertFalse(served.get());
            returned.countDown();
            // Width 30 is the served PNG's width, so the picture came from http.
            assertEquals(30, ((BitmapDrawable) pictureAfter(null)).getBitmap().getWidth());
        } finally {
            server.stop(0);
        }

        Drawable http = button().getDrawable();
        assertTrue(call("updateButtonPic", "{'btnPic':'examples/button.gif'}").getBoolean("status"));
        Drawable gif = pictureAfter(http);
        assertTrue(gif instanceof GifDrawable);
        // A .gif path becomes a GifDrawable, here 48 px wide.
        assertEquals(48, gif.getIntrinsicWidth());

        call("updateButtonPic", "{'btnPic':'fs://missing.gif'}");
        // A missing file falls back to the 192 px built-in icon.
        assertEquals(192, pictureAfter(gif).getIntrinsicWidth());
        // An empty btnPic is rejected with an error message and no load.
        assertEquals("按钮图片不能为空!", call("updateButtonPic", "{'btnPic':''}").getJSONObject("err").getString("msg"));
    }

    @Test
    public void hideShowAndCloseAnswerFalseWithoutAButton() throws Exception {
        // Without an open button, hide and close answer status false.
        assertFalse(call("hidenButton", "{}").getBoolean("status"));
        assertFalse(call("closeButton", "{}").getBoolean("status"));
        call("openButton", "{}");
        assertTrue(call("hidenButton", "{}").getBoolean("status"));
        // Hiding and showing change the visibility of the button's parent, not of the button
        // itself.
        assertEquals(View.GONE, ((View) button().getParent()).getVisibility());
        assertTrue(call("showButton", "{}").getBoolean("status"));
        assertEquals(View.VISIBLE, ((View) button().getParent()).getVisibility());

        assertTrue(call("closeButton", "{}").getBoolean("status"));
        // Waits so that closing can finish and remove the view before it is looked up.
        Page.idle(1000);
        assertNull(button());
        assertFalse(call("closeButton", "{}").getBoolean("status"));
        // After close, updating the picture answers false too.
        assertFalse(call("updateButtonPic", "{'btnPic':'examples/button.gif'}").getBoolean("status"));
    }

    @Test
    public void startAndStopAnimation() throws Exception {
        assertFalse(call("startAnimation", "{}").getBoolean("status"));
        call("openButton", "{}");
        Page.idle(500);
        assertTrue(call("startAnimation", "{}").getBoolean("status"));
        // The started animation repeats until stopAnimation clears it.
        assertEquals(Animation.INFINITE, button().getAnimation().getRepeatCount());
        assertTrue(call("stopAnimation", "{}").getBoolean("status"));
        assertNull(button().getAnimation());
    }

    @Test
    public void aQuickTapIsAClickAndASlowPressOrLongMoveIsNot() throws Exception {
        Page clicks = page.call("{}");
        module.jsmethod_setOnClickListener(clicks.context);
        call("openButton", "{}");
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A quick tap that moves only 2 px counts as a click.
        touch(MotionEvent.ACTION_UP, 12, 12);
        assertTrue(clicks.next().getBoolean("status"));

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A 600 ms press, and a 30 px move between down and up, are not clicks.
        Thread.sleep(600);
        touch(MotionEvent.ACTION_UP, 10, 10);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 40, 10);
        Page.idle(100);
        assertNull(clicks.poll());
    }

    @Test
    public void dragsReportDpKeptOnScreenUntilStopMove() throws Exception {
        Page moves = page.call("{}");
        module.jsmethod_setOnCoordinateListener(moves.context);
        call("openButton", "{'rect':{'x':0,'y':0,'w':50,'h':50}}");
        // Touch y includes the status bar, so the drag targets add its height.
        int status = FloatService.getStatusHeight(page.activity);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // Reported in dp: x is (210 − 10) / 2 = 100, and y is (310 + status − status − 10) / 2 =
        // 150.
        touch(MotionEvent.ACTION_MOVE, 210, 310 + status);
        JSONObject moved = moves.next();
        assertEquals(100, moved.getInt("x"));
        assertEquals(150, moved.getInt("y"));

        touch(MotionEvent.ACTION_MOVE, 5000, 5000);
        JSONObject clamped = moves.next();
        int screenW = page.activity.getResources().getDisplayMetrics().widthPixels;
        // Clamped so the 100 px wide button stays on screen: x is at most (screenW − 100) / 2 dp.
        assertEquals((screenW - 100) / 2, clamped.getInt("x"));
        touch(MotionEvent.ACTION_MOVE, -50, -50);
        // A negative target is clamped to 0.
        assertEquals(0, moves.next().getInt("y"));

        assertTrue(call("stopMove", "{}").getBoolean("status"));
        // After stopMove, drags give no reports.
        touch(MotionEvent.ACTION_MOVE, 210, 310);
        Page.idle(100);
        assertNull(moves.poll());
        call("startMove", "{}");
        // startMove brings the reports back.
        touch(MotionEvent.ACTION_MOVE, 210, 310 + status);
        assertNotNull(moves.next());
    }
}

package com.rallato.xiaoningpai;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The page side for tests: a window holding a UZWebView, and call contexts that record their answers. */
public class Page implements UZModuleContext.Page {
    public final Activity activity;
    public final UZWebView webView;
    private final LinkedBlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();

    public Page() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout window = new RelativeLayout(activity);
        webView = new UZWebView(activity);
        window.addView(webView, new RelativeLayout.LayoutParams(-1, -1));
        activity.setContentView(window);
    }

    private Page(Page page) {
        activity = page.activity;
        webView = page.webView;
    }

    /** A call context over the JSON, whose answers this new Page records. */
    public Page call(String json) throws JSONException {
        Page page = new Page(this);
        page.context = new UZModuleContext(new JSONObject(json), page);
        return page;
    }

    public UZModuleContext context;

    /** Calls the module's jsmethod_ with the JSON, and gives its first answer. */
    public JSONObject answer(Object module, String method, String json) throws Exception {
        Page call = call(json);
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, call.context);
        return call.next();
    }

    /** Cleans the module as the engine does when its page closes. */
    public static void clean(UZModule module) throws ReflectiveOperationException {
        Method onClean = UZModule.class.getDeclaredMethod("onClean");
        onClean.setAccessible(true);
        onClean.invoke(module);
    }

    /** Drops the static instance that a singleton keeps in that field. */
    public static void clear(Class<?> singleton, String field) throws ReflectiveOperationException {
        Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Override
    public void onAnswer(JSONObject ret, JSONObject err, boolean end) {
        try {
            answers.add(new JSONObject(ret.toString()).putOpt("err", err));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next answer, waiting up to ten seconds while the main looper runs. */
    public JSONObject next() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            JSONObject answer = answers.poll(50, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
            idle(50);
        }
        assertNotNull("no answer", null);
        return null;
    }

    /** The next answer whose field has the value, skipping others. */
    public JSONObject next(String field, Object value) throws InterruptedException {
        JSONObject answer;
        do {
            answer = next();
        } while (!String.valueOf(value).equals(answer.opt(field) + ""));
        return answer;
    }

    public JSONObject poll() {
        return answers.poll();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

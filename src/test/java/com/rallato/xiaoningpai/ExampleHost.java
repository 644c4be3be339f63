package com.rallato.xiaoningpai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine's part, for trying the modules by hand: builds an Activity whose window holds a
 * UZWebView, then runs the calls of the file named by -Dinput, a line each:
 * <pre>
 * ModuleClass method {json}        call jsmethod_method on that module (one module per class)
 * wait MILLIS                      let time pass while the main looper runs
 * feature MODULE NAME VALUE        set a feature param of the app config
 * picture FILE.png                 save a picture of the window
 * microphone FILE.wav              the microphone hears a 16 kHz mono 16-bit WAV file, then silence
 * </pre>
 * Every success, error and ModuleResult is printed with the method's name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Page page = new Page();
        Activity activity = page.activity;
        UZWebView webView = page.webView;
        Map<String, UZModule> modules = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            String[] part = line.trim().split("\\s+", 3);
            if (part[0].isEmpty() || part[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (part[0]) {
                case "wait":
                    for (long left = Long.parseLong(part[1]); left > 0; left -= 50) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                        Thread.sleep(50);
                    }
                    break;
                case "feature":
                    String[] feature = part[2].split("\\s+", 2);
                    webView.setFeatureValue(part[1], feature[0], feature[1]);
                    break;
                case "picture":
                    shadowOf(Looper.getMainLooper()).idle();
                    View decor = activity.getWindow().getDecorView();
                    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                    ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                    decor.draw(new Canvas(bitmap));
                    try (OutputStream out = new FileOutputStream(part[1])) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                case "microphone":
                    ShadowAudioRecord.setSource(new Microphone(part[1]));
                    break;
                default:
                    UZModule module = modules.get(part[0]);
                    if (module == null) {
                        module = (UZModule) Class.forName(part[0]).getConstructor(UZWebView.class).newInstance(webView);
                        modules.put(part[0], module);
                    }
                    String method = part[1];
                    UZModuleContext context = new UZModuleContext(new JSONObject(part.length > 2 ? part[2] : "{}"),
                            (ret, err, end) -> System.out.println(method + (err == null ? " success " + ret : " error " + ret + " " + err)));
                    Object result = module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
                    if (result != null) {
                        System.out.println(method + " result " + result);
                    }
                    shadowOf(Looper.getMainLooper()).idle();
            }
        }
        for (UZModule module : modules.values()) {
            Page.clean(module);
        }
    }
}

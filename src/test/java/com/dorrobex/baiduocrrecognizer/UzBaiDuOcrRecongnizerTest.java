package com.dorrobex.baiduocrrecognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.ocr.sdk.OCR;
import com.rallato.xiaoningpai.Page;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UzBaiDuOcrRecongnizerTest {
    /**
     * An absolute path to the test image, which has two text lines.
     */
    private static final String IMAGE = new File("src/test/assets/widget/ocr.png").getAbsolutePath();
    private Page page;
    private UzBaiDuOcrRecongnizer module;

    @Before
    public void setUp() throws Exception {
        // Clears the SDK's static "instance" field so that every test starts uninitialized.
        Page.clear(OCR.class, "instance");
        page = new Page();
        module = new UzBaiDuOcrRecongnizer(page.webView);
    }

    private JSONObject call(String method, String json) throws Exception {
        return page.answer(module, method, json);
    }

    private void init() throws Exception {
        JSONObject init = call("init", "{'appKey':'key','appSecret':'secret'}");
        assertTrue(init.getBoolean("state"));
        // A successful init answers with state true and a 64-character token.
        assertEquals(64, init.getString("token").length());
    }

    @Test
    public void initThenRecognizeGivesTheWords() throws Exception {
        init();
        JSONObject result = call("recognizeGeneralbase", "{'path':'" + IMAGE + "'}");
        assertEquals(2, result.getInt("words_result_num"));
        assertEquals("HELLO OCR 2026", result.getJSONArray("words_result").getJSONObject(0).getString("words"));
        assertEquals("PLATE AB 12345", result.getJSONArray("words_result").getJSONObject(1).getString("words"));
    }

    @Test
    public void chineseIsReadBesideEnglish() throws Exception {
        init();
        JSONObject result = call("recognizeIDCard", "{'path':'" + new File("src/test/assets/widget/idcard.png").getAbsolutePath() + "'}");
        // Spaces are removed before comparing, so the check does not depend on how the Chinese
        // words are spaced.
        assertEquals("姓名张三住址北京市", result.getJSONArray("words_result").getJSONObject(0).getString("words").replace(" ", ""));
    }

    @Test
    public void recognizeGeneralGivesLineLocationsAndDirection() throws Exception {
        init();
        JSONObject result = call("recognizeGeneral", "{'path':'" + IMAGE + "','DetectDirection':true}");
        JSONObject location = result.getJSONArray("words_result").getJSONObject(1).getJSONObject("location");
        // The second line's box lies more than 100 px down and is wider than 300 px.
        assertTrue(location.getInt("top") > 100);
        assertTrue(location.getInt("width") > 300);
        assertTrue(result.has("direction"));
        // direction is added only when DetectDirection is true, so the basic call has no such key.
        assertTrue(!call("recognizeGeneralbase", "{'path':'" + IMAGE + "'}").has("direction"));
    }

    @Test
    public void errorsComeBackWithTheirCodes() throws Exception {
        Page init = page.call("{'appKey':'','appSecret':'secret'}");
        module.jsmethod_init(init.context);
        // An empty appKey shows a toast and never calls back.
        assertEquals("appKey为空", ShadowToast.getTextOfLatestToast());

        // Recognizing before any successful init fails with code 110.
        assertEquals(110, call("recognizeBankCard", "{'path':'" + IMAGE + "'}").getJSONObject("err").getInt("errCode"));
        Page.idle(200);
        assertNull("an empty appKey calls nothing back", init.poll());

        init();
        // A missing file gives code 216200, while a file that exists but is not an image gives
        // 216201.
        assertEquals(216200, call("recognizeReceipt", "{'path':'fs://missing.png'}").getJSONObject("err").getInt("errCode"));
        File text = new File(page.activity.getFilesDir(), "note.png");
        // A text file with a .png name.
        Files.write(text.toPath(), "not an image".getBytes());
        assertEquals(216201, call("recognizeIDCard", "{'path':'fs://note.png'}").getJSONObject("err").getInt("errCode"));
    }

    @Test
    public void widgetPathIsCopiedOutOfTheAppPackage() throws Exception {
        init();
        JSONObject result = call("recognizeLicensePlate", "{'path':'widget://ocr.png'}");
        assertEquals("PLATE AB 12345", result.getJSONArray("words_result").getJSONObject(1).getString("words"));
        // The widget image is copied under the files directory at widget/ocr.png, keeping its path
        // inside the package.
        assertTrue(new File(page.activity.getFilesDir(), "widget/ocr.png").isFile());
    }
}

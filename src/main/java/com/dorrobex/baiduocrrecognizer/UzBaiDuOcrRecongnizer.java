/*
 * Bridges script calls from the hybrid web view to the Baidu OCR SDK: each public jsmethod_ entry
 * reads its options from the module context, checks for and resolves an image path, and hands off
 * to a private method of the same name that builds the SDK's request parameters. Each private
 * method starts an asynchronous SDK recognition call whose listener routes both outcomes into
 * recognizeGeneralbaseCallBack, which turns the SDK's JSON text or OCRError into JSON objects for
 * the script. jsmethod_init must succeed first, since it obtains the access token through
 * initAccessToken and reports it via initCallBack. The TAG field is the only instance state; every
 * request carries its own module context through the anonymous listeners.
 */
package com.dorrobex.baiduocrrecognizer;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.BankCardParams;
import com.baidu.ocr.sdk.model.BankCardResult;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UzBaiDuOcrRecongnizer extends UZModule {

    /**
     * Log tag used both for the general-basic result dump and for error lines in the shared result
     * callback.
     */
    private final String TAG = "baidu_ocr";

    public UzBaiDuOcrRecongnizer(UZWebView webView) {
        super(webView);
    }

    /**
     * Script entry for authentication: both keys are required, and a missing one shows a toast and
     * returns without invoking any script callback, so the script receives no reply in that case.
     */
    public void jsmethod_init(final UZModuleContext moduleContext) {
        String appKey = moduleContext.optString("appKey");
        String appSecret = moduleContext.optString("appSecret");
        // TextUtils.isEmpty treats null and "" alike, so an absent option and an empty string are
        // rejected the same way.
        if (TextUtils.isEmpty(appKey)) {
            Toast.makeText(mContext, "appKey为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(appSecret)) {
            Toast.makeText(mContext, "appSecret为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Token retrieval is asynchronous; the reply to the script comes later from initCallBack,
        // not from this method.
        initAccessToken(moduleContext, appKey, appSecret);
    }

    /**
     * Reads the basic-OCR options, with defaults used when a key is absent: direction detection
     * off, language CHN_ENG, language detection off.
     */
    public void jsmethod_recognizeGeneralbase(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        // The option key is "DetectDirection" with a capital D, unlike the lowercase keys read
        // elsewhere, so scripts must match that spelling exactly.
        boolean hasDetectDirection = moduleContext.optBoolean("DetectDirection", false);
        String languageType = moduleContext.optString("languageType", "CHN_ENG");
        boolean hasdetectLanguage = moduleContext.optBoolean("detectLanguage", false);
        // An empty path stops here with a toast and no callback, so the OCR request is never
        // started.
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The test is contains rather than startsWith, so any path with "widget:" anywhere goes
        // through MouleUtil.getReadPath; every other path is passed to makeRealPath instead.
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        // Hands the resolved path and the parsed options to the private request builder, which
        // answers the script asynchronously.
        recognizeGeneralbase(hasDetectDirection, path, moduleContext, languageType, hasdetectLanguage);
    }

    /**
     * Same option set, defaults and path resolution as jsmethod_recognizeGeneralbase, but the
     * request goes to the SDK's accurate basic recognizer.
     */
    public void jsmethod_recognizeAccurateBasic(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        boolean hasDetectDirection = moduleContext.optBoolean("DetectDirection", false);
        String languageType = moduleContext.optString("languageType", "CHN_ENG");
        boolean hasdetectLanguage = moduleContext.optBoolean("detectLanguage", false);
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        recognizeAccurateBasic(hasDetectDirection, path, moduleContext, languageType, hasdetectLanguage);
    }

    /**
     * Reads the location-aware OCR options: granularity defaults to "small", and vertex locations
     * are off unless requested.
     */
    public void jsmethod_recognizeGeneral(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        boolean hasDetectDirection = moduleContext.optBoolean("DetectDirection", false);
        // The granularity string is passed through to GeneralParams unchecked, so whatever value
        // the script sends reaches the SDK.
        String recognizeGranularity = moduleContext.optString("recognize_granularity", "small");
        boolean vertexesLocation = moduleContext.optBoolean("vertexes_location", false);
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        recognizeGeneral(hasDetectDirection, path, moduleContext, recognizeGranularity, vertexesLocation);
    }

    /**
     * Same options and defaults as jsmethod_recognizeGeneral, routed to the SDK's accurate
     * recognizer instead.
     */
    public void jsmethod_recognizeAccurate(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        boolean hasDetectDirection = moduleContext.optBoolean("DetectDirection", false);
        String recognizeGranularity = moduleContext.optString("recognize_granularity", "small");
        boolean vertexesLocation = moduleContext.optBoolean("vertexes_location", false);
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        recognizeAccurate(hasDetectDirection, path, moduleContext, recognizeGranularity, vertexesLocation);
    }

    /**
     * Only the direction flag and the path are read here; the enhanced recognizer gets no language
     * or granularity options.
     */
    public void jsmethod_recognizeGeneralEnhanced(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        boolean hasDetectDirection = moduleContext.optBoolean("DetectDirection", false);
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        recognizeGeneralEnhanced(hasDetectDirection, path, moduleContext);
    }

    /**
     * Reads direction and language detection; no languageType is read, so the web-image request
     * carries no explicit language setting.
     */
    public void jsmethod_recognizeWebimage(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        boolean hasDetectDirection = moduleContext.optBoolean("DetectDirection", false);
        boolean hasdetectLanguage = moduleContext.optBoolean("detectLanguage", false);
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        recognizeWebimage(hasDetectDirection, path, moduleContext, hasdetectLanguage);
    }

    /**
     * Bank card recognition takes no options beyond the image path.
     */
    public void jsmethod_recognizeBankCard(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        recognizeBankCard(path, moduleContext);
    }

    /**
     * ID card options: isFront defaults to true (front side), and accuracy defaults to "auto",
     * which recognizeIDCard maps to an image quality number.
     */
    public void jsmethod_recognizeIDCard(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        boolean hasDetectDirection = moduleContext.optBoolean("DetectDirection", false);
        boolean isFront = moduleContext.optBoolean("isFront", true);
        String accuracy = moduleContext.optString("accuracy", "auto");
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        recognizeIDCard(hasDetectDirection, path, moduleContext, isFront, accuracy);
    }

    /**
     * Vehicle licence recognition reads only the direction flag, which is later sent as a raw
     * request parameter.
     */
    public void jsmethod_recognizeVehicleLicense(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        boolean hasDetectDirection = moduleContext.optBoolean("DetectDirection", false);
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        recognizeVehicleLicense(hasDetectDirection, path, moduleContext);
    }

    /**
     * Driving licence recognition mirrors the vehicle licence path: one direction flag plus the
     * image path.
     */
    public void jsmethod_recognizeDrivingLicense(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        boolean hasDetectDirection = moduleContext.optBoolean("DetectDirection", false);
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        recognizeDrivingLicense(hasDetectDirection, path, moduleContext);
    }

    /**
     * Licence plate recognition takes only the image path.
     */
    public void jsmethod_recognizeLicensePlate(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        recognizeLicensePlate(path, moduleContext);
    }

    /**
     * Business licence recognition takes only the image path.
     */
    public void jsmethod_recognizeBusinessLicense(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        recognizeBusinessLicense(path, moduleContext);
    }

    /**
     * Receipt recognition reads no direction option from the script; recognizeReceipt always turns
     * direction detection on.
     */
    public void jsmethod_recognizeReceipt(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        recognizeReceipt(path, moduleContext);
    }

    /**
     * VAT invoice recognition reads an accuracy string whose default is "normal", unlike the
     * "auto" default used for ID cards.
     */
    public void jsmethod_recognizeVatInvoice(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        // Passed through verbatim as the "accuracy" request parameter; no mapping to numbers
        // happens here, unlike the ID card path.
        String accuracy = moduleContext.optString("accuracy", "normal");
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "传入路径不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (path.contains("widget:")) {
            path = MouleUtil.getReadPath(this, path);
        } else {
            path = makeRealPath(path);
        }
        recognizeVatInvoice(path, moduleContext, accuracy);
    }

    /**
     * Builds a generic request with the image and the accuracy parameter, then forwards the SDK's
     * JSON text or error to the shared result callback.
     */
    private void recognizeVatInvoice(String path,final UZModuleContext moduleContext, String accuracy) {
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(path));
        param.putParam("accuracy", accuracy);
        // The SDK instance is obtained here through context() rather than the mContext field used
        // by the other recognizers.
        OCR.getInstance(context()).recognizeVatInvoice(param, new OnResultListener<OcrResponseResult>() {
            @Override
            public void onResult(OcrResponseResult result) {
                String res = result.getJsonRes();
                recognizeGeneralbaseCallBack(moduleContext,true,res,null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext,false,null,error);
            }
        });
    }

    /**
     * Copies the four basic options onto GeneralBasicParams and starts the general basic request;
     * the listener runs when the SDK delivers its result or error.
     */
    private void recognizeGeneralbase(boolean hasDetectDirection, String path, final UZModuleContext moduleContext, String languageType, boolean hasdetectLanguage) {
        GeneralBasicParams param = new GeneralBasicParams();
        param.setDetectDirection(hasDetectDirection);
        param.setImageFile(new File(path));
        param.setLanguageType(languageType);
        param.setDetectLanguage(hasdetectLanguage);
        OCR.getInstance(mContext).recognizeGeneralBasic(param, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {
                String res = result.getJsonRes();
                // Only this recognizer logs its raw JSON result before forwarding it; the others
                // forward without logging.
                Log.d(TAG, "[通用文字识别] result== " + res);
                recognizeGeneralbaseCallBack(moduleContext, true, res, null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext, false, null, error);
            }
        });
    }

    /**
     * Identical parameter setup to recognizeGeneralbase; only the SDK method differs, so both
     * produce the same callback shape for the script.
     */
    private void recognizeAccurateBasic(boolean hasDetectDirection, String path, final UZModuleContext moduleContext, String languageType, boolean hasdetectLanguage) {
        GeneralBasicParams param = new GeneralBasicParams();
        param.setDetectDirection(hasDetectDirection);
        param.setImageFile(new File(path));
        param.setLanguageType(languageType);
        param.setDetectLanguage(hasdetectLanguage);
        OCR.getInstance(mContext).recognizeAccurateBasic(param, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {
                String res = result.getJsonRes();
                recognizeGeneralbaseCallBack(moduleContext, true, res, null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext, false, null, error);
            }
        });
    }

    /**
     * Uses GeneralParams rather than GeneralBasicParams because this request also carries vertex
     * location and granularity settings.
     */
    private void recognizeGeneral(boolean hasDetectDirection, String path, final UZModuleContext moduleContext, String recognizeGranularity, boolean vertexesLocation) {
        // 通用文字识别参数设置
        GeneralParams param = new GeneralParams();
        param.setDetectDirection(hasDetectDirection);
        param.setVertexesLocation(vertexesLocation);
        param.setRecognizeGranularity(recognizeGranularity);
        param.setImageFile(new File(path));
        // The success path passes getJsonRes straight through, so the script receives the SDK's
        // JSON fields unchanged as its result object.
        OCR.getInstance(mContext).recognizeGeneral(param, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {
                String res = result.getJsonRes();
                recognizeGeneralbaseCallBack(moduleContext, true, res, null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext, false, null, error);
            }
        });
    }

    /**
     * Same parameters as recognizeGeneral, sent to the accurate endpoint; the two differ only in
     * the SDK method called.
     */
    private void recognizeAccurate(boolean hasDetectDirection, String path, final UZModuleContext moduleContext, String recognizeGranularity, boolean vertexesLocation) {
        GeneralParams param = new GeneralParams();
        param.setDetectDirection(hasDetectDirection);
        param.setVertexesLocation(vertexesLocation);
        param.setRecognizeGranularity(recognizeGranularity);
        param.setImageFile(new File(path));
        OCR.getInstance(mContext).recognizeAccurate(param, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {
                String res = result.getJsonRes();
                recognizeGeneralbaseCallBack(moduleContext, true, res, null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext, false, null, error);
            }
        });
    }

    /**
     * Only direction detection and the image are set; language options stay at whatever
     * GeneralBasicParams holds by default.
     */
    private void recognizeGeneralEnhanced(boolean hasDetectDirection, String path, final UZModuleContext moduleContext) {
        GeneralBasicParams param = new GeneralBasicParams();
        param.setDetectDirection(hasDetectDirection);
        param.setImageFile(new File(path));
        OCR.getInstance(mContext).recognizeGeneralEnhanced(param, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {
                String res = result.getJsonRes();
                recognizeGeneralbaseCallBack(moduleContext, true, res, null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext, false, null, error);
            }
        });
    }

    /**
     * Sets direction and language detection but not languageType, matching the options read by
     * jsmethod_recognizeWebimage.
     */
    private void recognizeWebimage(boolean hasDetectDirection, String path, final UZModuleContext moduleContext, boolean hasdetectLanguage) {
        GeneralBasicParams param = new GeneralBasicParams();
        param.setDetectDirection(hasDetectDirection);
        param.setImageFile(new File(path));
        param.setDetectLanguage(hasdetectLanguage);
        OCR.getInstance(mContext).recognizeWebimage(param, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {
                String res = result.getJsonRes();
                recognizeGeneralbaseCallBack(moduleContext, true, res, null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext, false, null, error);
            }
        });
    }

    /**
     * BankCardParams receives only the image file; the result arrives as a BankCardResult, but
     * only its JSON text is forwarded.
     */
    private void recognizeBankCard(String path, final UZModuleContext moduleContext) {
        BankCardParams param = new BankCardParams();
        param.setImageFile(new File(path));
        OCR.getInstance(mContext).recognizeBankCard(param, new OnResultListener<BankCardResult>() {
            @Override
            public void onResult(BankCardResult result) {
                String res = result.getJsonRes();
                recognizeGeneralbaseCallBack(moduleContext, true, res, null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext, false, null, error);
            }
        });
    }

    /**
     * Builds ID card parameters: side from isFront, plus an image quality number derived from the
     * accuracy string.
     */
    private void recognizeIDCard(boolean hasDetectDirection, String path, final UZModuleContext moduleContext, boolean isFront, String accuracy) {
        IDCardParams param = new IDCardParams();
        param.setImageFile(new File(path));
        param.setDetectDirection(hasDetectDirection);
        // The boolean is translated into the SDK's side strings: true gives "front" and false
        // gives "back".
        if (isFront) {
            param.setIdCardSide("front");
        } else {
            param.setIdCardSide("back");
        }
        // Mapping: "auto" gives 20, "normal" gives 40 and "high" gives 60; any other string, such
        // as "best", keeps the starting value 20, so unknown values behave like "auto".
        int imageQuality = 20;
        // accuracy is never null here, because the caller reads it with the default "auto".
        if (accuracy.equals("auto")) {
            imageQuality = 20;
        } else if (accuracy.equals("normal")) {
            imageQuality = 40;
        } else if (accuracy.equals("high")) {
            imageQuality = 60;
        }
        // The chosen number is the only accuracy information the SDK receives for ID cards; the
        // accuracy string itself is not sent.
        param.setImageQuality(imageQuality);
        OCR.getInstance(mContext).recognizeIDCard(param, new OnResultListener<IDCardResult>() {
            @Override
            public void onResult(IDCardResult result) {
                String res = result.getJsonRes();
                recognizeGeneralbaseCallBack(moduleContext, true, res, null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext, false, null, error);
            }
        });
    }

    /**
     * Uses the generic OcrRequestParams, so direction detection is set as a raw key/value pair
     * instead of through a typed setter.
     */
    private void recognizeVehicleLicense(boolean hasDetectDirection, String path, final UZModuleContext moduleContext) {
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(path));
        // The flag is stored as a Boolean object under "detect_direction", whereas
        // recognizeReceipt stores the string "true" under the same key.
        param.putParam("detect_direction", hasDetectDirection);
        OCR.getInstance(mContext).recognizeVehicleLicense(param, new OnResultListener<OcrResponseResult>() {
            @Override
            public void onResult(OcrResponseResult result) {
                String res = result.getJsonRes();
                recognizeGeneralbaseCallBack(moduleContext, true, res, null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext, false, null, error);
            }
        });
    }

    /**
     * Same request shape as recognizeVehicleLicense: image plus a Boolean "detect_direction"
     * parameter.
     */
    private void recognizeDrivingLicense(boolean hasDetectDirection, String path, final UZModuleContext moduleContext) {
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(path));
        param.putParam("detect_direction", hasDetectDirection);
        OCR.getInstance(mContext).recognizeDrivingLicense(param, new OnResultListener<OcrResponseResult>() {
            @Override
            public void onResult(OcrResponseResult result) {
                String res = result.getJsonRes();
                recognizeGeneralbaseCallBack(moduleContext, true, res, null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext, false, null, error);
            }
        });
    }

    /**
     * Sends only the image; no extra request parameters are added for plates.
     */
    private void recognizeLicensePlate(String path, final UZModuleContext moduleContext) {
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(path));
        OCR.getInstance(mContext).recognizeLicensePlate(param, new OnResultListener<OcrResponseResult>() {
            @Override
            public void onResult(OcrResponseResult result) {
                String res = result.getJsonRes();
                recognizeGeneralbaseCallBack(moduleContext, true, res, null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext, false, null, error);
            }
        });
    }

    /**
     * Sends only the image; the business licence result reaches the script in the same JSON form
     * as the other recognizers.
     */
    private void recognizeBusinessLicense(String path, final UZModuleContext moduleContext) {
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(path));
        OCR.getInstance(mContext).recognizeBusinessLicense(param, new OnResultListener<OcrResponseResult>() {
            @Override
            public void onResult(OcrResponseResult result) {
                String res = result.getJsonRes();
                recognizeGeneralbaseCallBack(moduleContext, true, res, null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext, false, null, error);
            }
        });
    }

    /**
     * Receipt requests always ask for direction detection, regardless of script options.
     */
    private void recognizeReceipt(String path, final UZModuleContext moduleContext) {
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(path));
        // The value here is the string "true", not a Boolean, so the SDK receives the text form of
        // the flag.
        param.putParam("detect_direction", "true");
        OCR.getInstance(mContext).recognizeReceipt(param, new OnResultListener<OcrResponseResult>() {
            @Override
            public void onResult(OcrResponseResult result) {
                String res = result.getJsonRes();
                recognizeGeneralbaseCallBack(moduleContext, true, res, null);
            }

            @Override
            public void onError(OCRError error) {
                recognizeGeneralbaseCallBack(moduleContext, false, null, error);
            }
        });
    }

    /**
     * Starts API-key and secret-key authentication; the listener receives either the token or an
     * OCRError and hands it to initCallBack.
     */
    private void initAccessToken(final UZModuleContext moduleContext, String appKey, String appSecret) {
        // The listener is passed before the context and keys, following this SDK method's argument
        // order; both outcomes are reported through the same script callback.
        OCR.getInstance(mContext).initAccessTokenWithAkSk(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken accessToken) {
                String token = accessToken.getAccessToken();
                initCallBack(moduleContext, true, token, null);
            }

            @Override
            public void onError(OCRError error) {
                initCallBack(moduleContext, false, null, error);
            }
        }, mContext, appKey, appSecret);
    }

    /**
     * Builds the init reply: {state:true, token} on success, or {state:false, errCode, errDesc} on
     * failure; both are sent through success().
     */
    private void initCallBack(UZModuleContext moduleContext, boolean state, String token, OCRError error) {
        JSONObject object = new JSONObject();
        try {
            object.put("state", state);
            // The token is returned to the script only in the success case; the failure branch
            // never includes a token key.
            if (state) {
                object.put("token", token);
            } else {
                // With state false but a null error, the reply carries only {state:false}, with no
                // errCode or errDesc.
                if (error != null) {
                    object.put("errCode", error.getErrorCode());
                    object.put("errDesc", error.getMessage());
                }
            }
            // This is the only place where success() is used; recognition results go through
            // error() in recognizeGeneralbaseCallBack.
            moduleContext.success(object, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared reply for every recognizer: the first argument to error() is the parsed SDK JSON or
     * an empty object, and the second is either empty or {errCode, errDesc}.
     */
    public void recognizeGeneralbaseCallBack(UZModuleContext moduleContext, boolean state, String res, OCRError error) {
        try {
            JSONObject errObj = new JSONObject();
            JSONObject resultObj;
            // On failure the result object is an empty JSONObject, so the script can tell failure
            // apart by an empty result and a filled error object.
            if(!state){
                resultObj = new JSONObject();
                if (error != null) {
                    errObj.put("errCode", error.getErrorCode());
                    errObj.put("errDesc", error.getMessage());
                    Log.e(TAG, error.getErrorCode() + error.getMessage());
                }
            }else{
                // Parses the SDK's JSON text into an object; text that is not valid JSON throws
                // JSONException, which is caught below, so no reply is sent to the script.
                resultObj = new JSONObject(res);
            }
            // Both outcomes go through error(); on success errObj is an empty JSONObject, since
            // nothing is put into it in that branch.
            moduleContext.error(resultObj,errObj,false);
        } catch (JSONException e) {
            // After a JSON failure only the stack trace is printed; the script callback for this
            // request is never invoked.
            e.printStackTrace();
        }
    }

}

/*
 * Stand-in for the OCR SDK's client (the SDK and its remote service can't be had here): the token
 * is derived from the key pair, and the recognition is done by Debian's tesseract-ocr, run as a
 * process on the image file, and answered on a worker thread in the service's JSON shape.
 */
package com.baidu.ocr.sdk;

import android.content.Context;
import android.text.TextUtils;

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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OCR {
    private static OCR instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ocr");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String accessToken;

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    public void initAccessTokenWithAkSk(OnResultListener<AccessToken> listener, Context context, String ak, String sk) {
        worker.execute(() -> {
            if (TextUtils.isEmpty(ak) || TextUtils.isEmpty(sk)) {
                listener.onError(new OCRError(283504, "ak or sk is empty"));
                return;
            }
            try {
                // The token is computed locally in this stub, so any non-empty ak and sk succeed
                // without a network call, unlike the SDK, which fetches the token from the service
                // and fails on a wrong key pair.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest((ak + "\n" + sk).getBytes(StandardCharsets.UTF_8));
                StringBuilder token = new StringBuilder();
                for (byte b : digest) {
                    token.append(String.format("%02x", b));
                }
                accessToken = token.toString();
                listener.onResult(new AccessToken(accessToken));
            } catch (NoSuchAlgorithmException e) {
                listener.onError(new OCRError(283505, e.getMessage()));
            }
        });
    }

    public void recognizeGeneralBasic(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, false, GeneralResult::new, listener);
    }

    /**
     * In this stub, accurate, enhanced and web image recognition run the same tesseract pass as
     * the basic one, and language_type and detect_language are ignored, unlike the SDK, which
     * sends these requests to separate service endpoints.
     */
    public void recognizeAccurateBasic(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, false, GeneralResult::new, listener);
    }

    /**
     * Locations here are tesseract's line boxes; vertexes_location and recognize_granularity are
     * ignored in this stub, so no vertexes and no per-character results are given, unlike the
     * service.
     */
    public void recognizeGeneral(GeneralParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, true, GeneralResult::new, listener);
    }

    public void recognizeAccurate(GeneralParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, true, GeneralResult::new, listener);
    }

    public void recognizeGeneralEnhanced(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, false, GeneralResult::new, listener);
    }

    public void recognizeWebimage(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, false, GeneralResult::new, listener);
    }

    /**
     * Card, license, plate, receipt and invoice recognitions return only the plain words result in
     * this stub, with none of the document fields the service returns for them, and id_card_side
     * and image_quality are ignored.
     */
    public void recognizeBankCard(BankCardParams params, OnResultListener<BankCardResult> listener) {
        recognize(params, false, BankCardResult::new, listener);
    }

    public void recognizeIDCard(IDCardParams params, OnResultListener<IDCardResult> listener) {
        recognize(params, false, IDCardResult::new, listener);
    }

    public void recognizeVehicleLicense(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, false, OcrResponseResult::new, listener);
    }

    public void recognizeDrivingLicense(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, false, OcrResponseResult::new, listener);
    }

    public void recognizeLicensePlate(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, false, OcrResponseResult::new, listener);
    }

    public void recognizeBusinessLicense(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, false, OcrResponseResult::new, listener);
    }

    public void recognizeReceipt(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, false, OcrResponseResult::new, listener);
    }

    public void recognizeVatInvoice(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, false, OcrResponseResult::new, listener);
    }

    private <T> void recognize(OcrRequestParams params, boolean locations, Function<String, T> result, OnResultListener<T> listener) {
        worker.execute(() -> {
            try {
                listener.onResult(result.apply(read(params, locations)));
            } catch (OCRError error) {
                listener.onError(error);
            }
        });
    }

    /** The words of the image, a line each, as {"log_id", "words_result_num", "words_result"}. */
    private String read(OcrRequestParams params, boolean locations) throws OCRError {
        if (accessToken == null) {
            throw new OCRError(110, "Access token invalid or no longer valid");
        }
        File file = params.getImageFile();
        if (file == null || !file.canRead()) {
            throw new OCRError(216200, "empty image: " + file);
        }
        try {
            // tsv columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text
            Map<String, JSONObject> lines = new LinkedHashMap<>();
            for (String row : tesseract(file, "-l", "chi_sim+eng", "tsv").split("\n")) {
                String[] column = row.split("\t", -1);
                if (column.length < 12 || !(column[0].equals("4") || column[0].equals("5"))) {
                    continue;
                }
                String key = column[2] + "/" + column[3] + "/" + column[4];
                if (column[0].equals("4")) {
                    JSONObject line = new JSONObject();
                    if (locations) {
                        line.put("location", new JSONObject().put("left", Integer.parseInt(column[6]))
                                .put("top", Integer.parseInt(column[7])).put("width", Integer.parseInt(column[8]))
                                .put("height", Integer.parseInt(column[9])));
                    }
                    lines.put(key, line);
                } else if (!column[11].trim().isEmpty()) {
                    JSONObject line = lines.get(key);
                    line.put("words", (line.optString("words") + " " + column[11].trim()).trim());
                }
            }
            JSONArray words = new JSONArray();
            for (JSONObject line : lines.values()) {
                if (line.has("words")) {
                    words.put(line);
                }
            }
            JSONObject res = new JSONObject().put("log_id", System.nanoTime())
                    .put("words_result_num", words.length()).put("words_result", words);
            if (Boolean.parseBoolean(String.valueOf(params.getParam("detect_direction")))) {
                res.put("direction", direction(file));
            }
            return res.toString();
        } catch (JSONException e) {
            throw new OCRError(282000, e.getMessage());
        }
    }

    /** 0 upright, 1 to 3 turned by 90 degrees steps, -1 when tesseract can't tell. */
    private int direction(File file) {
        try {
            Matcher orientation = Pattern.compile("Orientation in degrees: (\\d+)").matcher(tesseract(file, "--psm", "0"));
            return orientation.find() ? Integer.parseInt(orientation.group(1)) / 90 % 4 : -1;
        } catch (OCRError e) {
            return -1;
        }
    }

    private static String tesseract(File file, String... args) throws OCRError {
        List<String> command = new ArrayList<>();
        command.add("tesseract");
        command.add(file.getPath());
        command.add("stdout");
        Collections.addAll(command, args);
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out;
            try (InputStream in = process.getInputStream()) {
                out = in.readAllBytes();
            }
            if (process.waitFor() != 0) {
                throw new OCRError(216201, "image format error: " + file);
            }
            return new String(out, StandardCharsets.UTF_8);
        } catch (IOException | InterruptedException e) {
            throw new OCRError(216201, e.getMessage());
        }
    }
}

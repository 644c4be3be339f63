/*
 * Stand-in for the OCR SDK's result of this recognition.
 */
package com.baidu.ocr.sdk.model;

public class GeneralResult extends OcrResponseResult {

    public GeneralResult(String jsonRes) {
        super(jsonRes);
    }
}

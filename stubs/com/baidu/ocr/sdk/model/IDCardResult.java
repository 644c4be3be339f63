/*
 * Stand-in for the OCR SDK's result of this recognition.
 */
package com.baidu.ocr.sdk.model;

public class IDCardResult extends OcrResponseResult {

    public IDCardResult(String jsonRes) {
        super(jsonRes);
    }
}

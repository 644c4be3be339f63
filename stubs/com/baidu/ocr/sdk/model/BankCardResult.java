/*
 * Stand-in for the OCR SDK's result of this recognition.
 */
package com.baidu.ocr.sdk.model;

public class BankCardResult extends OcrResponseResult {

    public BankCardResult(String jsonRes) {
        super(jsonRes);
    }
}

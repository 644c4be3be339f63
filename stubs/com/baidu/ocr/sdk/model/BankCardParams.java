/*
 * Stand-in for the OCR SDK's bank card params.
 */
package com.baidu.ocr.sdk.model;

public class BankCardParams extends OcrRequestParams {
}

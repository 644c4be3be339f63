/*
 * Stand-in for the OCR SDK's params of the basic text recognitions.
 */
package com.baidu.ocr.sdk.model;

public class GeneralBasicParams extends OcrRequestParams {

    public void setLanguageType(String languageType) {
        putParam("language_type", languageType);
    }

    public void setDetectLanguage(boolean detectLanguage) {
        putParam("detect_language", detectLanguage);
    }
}

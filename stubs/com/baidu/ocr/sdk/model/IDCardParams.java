/*
 * Stand-in for the OCR SDK's identity card params.
 */
package com.baidu.ocr.sdk.model;

public class IDCardParams extends OcrRequestParams {

    public void setIdCardSide(String idCardSide) {
        putParam("id_card_side", idCardSide);
    }

    public void setImageQuality(int imageQuality) {
        putParam("image_quality", imageQuality);
    }
}

/*
 * Stand-in for the OCR SDK's params of the text recognitions that give locations.
 */
package com.baidu.ocr.sdk.model;

public class GeneralParams extends GeneralBasicParams {

    public void setVertexesLocation(boolean vertexesLocation) {
        putParam("vertexes_location", vertexesLocation);
    }

    public void setRecognizeGranularity(String recognizeGranularity) {
        putParam("recognize_granularity", recognizeGranularity);
    }
}

/*
 * Stand-in for the speech SDK's sentence recognition callback.
 */
package com.alibaba.idst.util;

public interface SpeechRecognizerWithRecorderCallback extends RecorderCallback {
    void onRecognizedStarted(String msg, int code);

    void onRecognizedResultChanged(String msg, int code);

    void onRecognizedCompleted(String msg, int code);
}

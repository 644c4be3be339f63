/*
 * Stand-in for the speech SDK's text to speech callback.
 */
package com.alibaba.idst.util;

public interface SpeechSynthesizerCallback {
    void onSynthesisStarted(String msg, int code);

    void onSynthesisCompleted(String msg, int code);

    void onBinaryReceived(byte[] data, int code);

    void onTaskFailed(String msg, int code);

    void onChannelClosed(String msg, int code);
}

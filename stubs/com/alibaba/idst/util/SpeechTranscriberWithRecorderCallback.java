/*
 * Stand-in for the speech SDK's real-time transcription callback.
 */
package com.alibaba.idst.util;

public interface SpeechTranscriberWithRecorderCallback extends RecorderCallback {
    void onTranscriptionStarted(String msg, int code);

    void onTranscriptionResultChanged(String msg, int code);

    void onSentenceBegin(String msg, int code);

    void onSentenceEnd(String msg, int code);

    void onTranscriptionCompleted(String msg, int code);
}

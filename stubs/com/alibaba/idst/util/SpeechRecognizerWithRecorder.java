/*
 * Stand-in for the speech SDK's sentence recognizer (the SDK and its remote service can't be had
 * here): records until stop, or with voice detection until the silence limits, then recognizes the
 * sentence with pocketsphinx.
 */
package com.alibaba.idst.util;

import java.io.ByteArrayOutputStream;

public class SpeechRecognizerWithRecorder extends SpeechRecorder {
    private final SpeechRecognizerWithRecorderCallback callback;
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private boolean voiceDetection;
    private int maxStartSilence;
    private int maxEndSilence;
    private boolean spoken;
    private long silence;

    SpeechRecognizerWithRecorder(SpeechRecognizerWithRecorderCallback callback) {
        super(callback);
        this.callback = callback;
    }

    public void enableVoiceDetection(boolean enable) {
        voiceDetection = enable;
    }

    public void setMaxStartSilence(int millis) {
        maxStartSilence = millis;
    }

    public void setMaxEndSilence(int millis) {
        maxEndSilence = millis;
    }

    @Override
    void started() {
        callback.onRecognizedStarted(message("RecognitionStarted", SUCCESS, payload()), SUCCESS);
    }

    @Override
    void heard(byte[] pcm, boolean speech) {
        audio.write(pcm, 0, pcm.length);
        if (speech) {
            spoken = true;
            silence = 0;
        } else {
            silence += millis(pcm.length);
        }
        if (voiceDetection && silence >= (spoken ? maxEndSilence : maxStartSilence)) {
            stop();
        }
    }

    @Override
    void finished() {
        String result = recognize(audio.toByteArray(), !intermediate ? null : text -> callback.onRecognizedResultChanged(
                message("RecognitionResultChanged", SUCCESS, payload("result", text)), SUCCESS));
        callback.onRecognizedCompleted(message("RecognitionCompleted", SUCCESS,
                payload("result", result, "duration", millis(audio.size()))), SUCCESS);
    }
}

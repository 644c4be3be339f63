/*
 * Stand-in for the speech SDK's client (the SDK and its remote service can't be had here): makes
 * the recognizer, the transcriber and the synthesizer, which work with Debian's pocketsphinx,
 * espeak-ng and sox.
 */
package com.alibaba.idst.util;

public class NlsClient {

    public SpeechRecognizerWithRecorder createRecognizerWithRecorder(SpeechRecognizerWithRecorderCallback callback) {
        return new SpeechRecognizerWithRecorder(callback);
    }

    public SpeechTranscriberWithRecorder createTranscriberWithRecorder(SpeechTranscriberWithRecorderCallback callback) {
        return new SpeechTranscriberWithRecorder(callback);
    }

    public SpeechSynthesizer createSynthesizerRequest(SpeechSynthesizerCallback callback) {
        return new SpeechSynthesizer(callback);
    }
}

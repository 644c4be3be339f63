/*
 * Stand-in for the speech SDK's real-time transcriber (the SDK and its remote service can't be
 * had here): a sentence begins when speech starts and ends after the sentence silence; each is
 * recognized with pocketsphinx.
 */
package com.alibaba.idst.util;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechTranscriberWithRecorder extends SpeechRecorder {
    private final SpeechTranscriberWithRecorderCallback callback;
    private int maxSentenceSilence;
    private ByteArrayOutputStream sentence;
    private int index;
    private long time;
    private long beginTime;
    private long silence;

    SpeechTranscriberWithRecorder(SpeechTranscriberWithRecorderCallback callback) {
        super(callback);
        this.callback = callback;
    }

    public void setMaxSentenceSilence(int millis) {
        maxSentenceSilence = millis;
    }

    /** The service's own param names, as JSON text: max_sentence_silence, enable_intermediate_result. */
    public void setParams(String json) {
        try {
            JSONObject params = new JSONObject(json);
            // Only these two keys are read in this stub; the service's other params, such as its
            // punctuation and text normalization switches, have no effect, and malformed JSON only
            // prints a stack trace.
            maxSentenceSilence = params.optInt("max_sentence_silence", maxSentenceSilence);
            intermediate = params.optBoolean("enable_intermediate_result", intermediate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void started() {
        callback.onTranscriptionStarted(message("TranscriptionStarted", SUCCESS, payload()), SUCCESS);
    }

    @Override
    void heard(byte[] pcm, boolean speech) {
        time += millis(pcm.length);
        if (speech && sentence == null) {
            sentence = new ByteArrayOutputStream();
            index++;
            beginTime = time - millis(pcm.length);
            callback.onSentenceBegin(message("SentenceBegin", SUCCESS, payload("index", index, "time", beginTime)), SUCCESS);
        }
        if (sentence == null) {
            return;
        }
        sentence.write(pcm, 0, pcm.length);
        silence = speech ? 0 : silence + millis(pcm.length);
        if (silence >= maxSentenceSilence) {
            endSentence();
        }
    }

    private void endSentence() {
        String result = recognize(sentence.toByteArray(), !intermediate ? null : text -> callback.onTranscriptionResultChanged(
                message("TranscriptionResultChanged", SUCCESS, payload("index", index, "time", time, "result", text)), SUCCESS));
        callback.onSentenceEnd(message("SentenceEnd", SUCCESS,
                payload("index", index, "time", time, "begin_time", beginTime, "result", result)), SUCCESS);
        sentence = null;
        silence = 0;
    }

    @Override
    void finished() {
        if (sentence != null) {
            endSentence();
        }
        callback.onTranscriptionCompleted(message("TranscriptionCompleted", SUCCESS, payload()), SUCCESS);
    }
}

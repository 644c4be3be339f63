/*
 * Exposes the NLS SDK's one-sentence recognition, real-time transcription and text-to-speech as
 * jsmethod_ entries of a UZModule that JavaScript can call. Each start method builds a new SDK
 * object from the one shared NlsClient, configures it from the call's parameters and starts it.
 * The SDK then reports back through callbacks, which update the started flags and volume fields
 * and forward events to the listener context registered by the matching add...EventListener call.
 * Events reach JavaScript as JSON objects carrying an eventType, while the status methods read the
 * flags and the last volume when asked. Synthesized audio chunks go to the AudioPlayer, and
 * onClean stops all three tasks.
 */
package com.dorrobex.aliyunnlsmodule;

import android.text.TextUtils;

import com.alibaba.idst.util.NlsClient;
import com.alibaba.idst.util.SpeechRecognizerWithRecorder;
import com.alibaba.idst.util.SpeechRecognizerWithRecorderCallback;
import com.alibaba.idst.util.SpeechSynthesizer;
import com.alibaba.idst.util.SpeechSynthesizerCallback;
import com.alibaba.idst.util.SpeechTranscriberWithRecorder;
import com.alibaba.idst.util.SpeechTranscriberWithRecorderCallback;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AliyunNLSModule extends UZModule {
    /**
     * Only SDK callbacks change this flag: true when recognition starts, false on failure,
     * completion or channel close. Calling stop does not clear it.
     */
    private boolean sentenceRecorderIsStarted = false;
    private boolean transcriberRecorderIsStarted = false;
    /**
     * Volatile, so a JS status call reads the last level that an SDK callback wrote. It stays 0
     * until the first report, because that is the int default.
     */
    private volatile int sentenceVolume;
    private volatile int transcriberVolume;
    /**
     * 一句话识别
     */
    private SpeechRecognizerWithRecorder speechRecognizer;
    /**
     * 语音转写
     */
    private SpeechTranscriberWithRecorder speechTranscriber;
    /**
     * Handles sentence-recognition events. Each state change updates sentenceRecorderIsStarted
     * before any notification, and every notification is skipped while no listener is registered,
     * so events that fire before addSentenceEventListener are dropped.
     */
    class MyCallback implements SpeechRecognizerWithRecorderCallback {


        @Override
        public void onVoiceData(byte[] data, int size) {

        }

        @Override
        public void onVoiceVolume(int volume) {
            // The level is only stored here, not pushed to JavaScript; callers poll it with
            // jsmethod_sentenceRecorderVoiceVolume.
            sentenceVolume = volume;
        }

        @Override
        public void onRecognizedStarted(String msg, int code) {
            sentenceRecorderIsStarted = true;
            if (mSentenceEventListener != null)
                callback(mSentenceEventListener,"recordStart",null);
        }
        @Override
        public void onTaskFailed(String msg, int code) {
            sentenceRecorderIsStarted = false;
            // The failure message is not passed on, so the event JSON carries only its eventType.
            if (mSentenceEventListener != null)
                callback(mSentenceEventListener,"taskFail",null);
        }
        @Override
        public void onRecognizedResultChanged(String msg, int code) {
            if (mSentenceEventListener != null)
                callback(mSentenceEventListener,"recognizedResultChanged",msg);
        }

        @Override
        public void onRecognizedCompleted(String msg, int code) {
            sentenceRecorderIsStarted = false;
            if (mSentenceEventListener != null)
                callback(mSentenceEventListener,"recognizedCompleted",msg);
        }
        @Override
        public void onChannelClosed(String msg, int code) {
            sentenceRecorderIsStarted = false;
            if (mSentenceEventListener != null)
                callback(mSentenceEventListener,"channelClosed",msg);
        }
    }
    /**
     * Created once in the constructor and shared by all three start methods.
     */
    private NlsClient client;
    /**
     * Holds one listener at a time: each add call replaces it and the remove call clears it.
     */
    private UZModuleContext mSentenceEventListener;

    private UZModuleContext transcriberContext;
    public AliyunNLSModule(UZWebView webView) {
        super(webView);
        client = new NlsClient();
        mPlayer = new AudioPlayer();
    }
    /**
     * Each call builds a new recognizer and overwrites the field, so
     * jsmethod_stopSentenceRecognize reaches only the latest one. Both silence limits default to
     * 3000 when the call omits them.
     */
    public void jsmethod_startSentenceRecognize(UZModuleContext moduleContext) {
        if (client == null)
            return;
        speechRecognizer = client.createRecognizerWithRecorder(new MyCallback());
        String token = moduleContext.optString("token");
        speechRecognizer.setToken(token);
        String appKey = moduleContext.optString("appkey");
        speechRecognizer.setAppkey(appKey);
        speechRecognizer.enableIntermediateResult(moduleContext.optBoolean("intermediate"));
        speechRecognizer.enablePunctuationPrediction(moduleContext.optBoolean("punctuation"));
        speechRecognizer.enableInverseTextNormalization(moduleContext.optBoolean("ITN"));
        speechRecognizer.enableVoiceDetection(moduleContext.optBoolean("voiceDetection"));
        speechRecognizer.setMaxStartSilence(moduleContext.optInt("maxStartSilence", 3000));
        speechRecognizer.setMaxEndSilence(moduleContext.optInt("maxEndSilence", 3000));
        speechRecognizer.setCustomizationId(moduleContext.optString("customizationId"));
        speechRecognizer.setVocabularyId(moduleContext.optString("vocabularyId"));

        // Returns once recognition is started; results then arrive through MyCallback.
        speechRecognizer.start();

    }
    /**
     * Wraps one event as {"eventType":..., "result":...}. For example, taskFail with a null result
     * sends {"eventType":"taskFail"}. A JSONException is only printed, and nothing is sent.
     */
    public void callback(UZModuleContext moduleContext, String eventType, String result){
        JSONObject ret = new JSONObject();
        try {
            ret.put("eventType", eventType);
            if (!TextUtils.isEmpty(result))
                ret.put("result", result);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Does nothing if recognition was never started.
     */
    public void jsmethod_stopSentenceRecognize(UZModuleContext moduleContext) {
        if (speechRecognizer != null) {
            speechRecognizer.stop();
        }
    }
    public void jsmethod_sentenceRecorderIsStarted(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("isStarted", sentenceRecorderIsStarted);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Replies with {"volume":n}, with no eventType, taken from the last stored level.
     */
    public void jsmethod_sentenceRecorderVoiceVolume(UZModuleContext moduleContext) {
        volumeCallback(moduleContext, sentenceVolume);
    }
    public void jsmethod_addSentenceEventListener(UZModuleContext moduleContext) {
        mSentenceEventListener = moduleContext;
    }
    public void jsmethod_removeSentenceEventListener(UZModuleContext moduleContext) {
        mSentenceEventListener = null;
    }
    /**
     * Follows the sentence path, with these differences: the callback is anonymous, volume is also
     * pushed to this call's context, maxSentenceSilence defaults to 200, and an optional params
     * object is forwarded as JSON text.
     */
    public void jsmethod_startTranscriberRecognize(final UZModuleContext uzContext) {
        if (client == null)
            return;
        // The callback captures uzContext, so volume events return to the start call itself rather
        // than to the registered listener.
        speechTranscriber = client.createTranscriberWithRecorder(new SpeechTranscriberWithRecorderCallback() {
            @Override
            public void onTranscriptionStarted(String msg, int code) {
                transcriberRecorderIsStarted = true;
                if (transcriberContext != null)
                    callback(transcriberContext,"transcriptionStarted",null);
            }

            @Override
            public void onTranscriptionResultChanged(String msg, int code) {
                if (transcriberContext != null)
                    callback(transcriberContext,"transcriptionResultChanged",msg);
            }
            @Override
            public void onVoiceData(byte[] data, int size) {

            }
            @Override
            public void onSentenceBegin(String msg, int code) {
                if (transcriberContext != null)
                    callback(transcriberContext,"sentenceBegin",null);
            }
            @Override
            public void onSentenceEnd(String msg, int code) {
                if (transcriberContext != null)
                    callback(transcriberContext,"sentenceEnd",msg);
            }
            @Override
            public void onTranscriptionCompleted(String msg, int code) {
                transcriberRecorderIsStarted = false;
                if (transcriberContext != null)
                    callback(transcriberContext,"transcriptionCompleted",msg);
            }
            @Override
            public void onTaskFailed(String msg, int code) {
                transcriberRecorderIsStarted = false;
                if (transcriberContext != null)
                    callback(transcriberContext,"taskFail",null);
            }
            @Override
            public void onChannelClosed(String msg, int code) {
                transcriberRecorderIsStarted = false;
                // Unlike the sentence path, channelClosed here sends no message.
                if (transcriberContext != null)
                    callback(transcriberContext,"channelClosed",null);
            }

            @Override
            public void onVoiceVolume(int volume) {
                transcriberVolume = volume;
                // Sent on every volume report, whether or not a transcriber listener is
                // registered, through the int overload of callback.
                callback(uzContext, volume);
            }
        });

        speechTranscriber.setAppkey(uzContext.optString("appkey"));
        speechTranscriber.setToken(uzContext.optString("token"));
        speechTranscriber.enableIntermediateResult(uzContext.optBoolean("intermediate"));
        speechTranscriber.enablePunctuationPrediction(uzContext.optBoolean("punctuation"));
        speechTranscriber.enableInverseTextNormalization(uzContext.optBoolean("ITN"));
        speechTranscriber.setMaxSentenceSilence(uzContext.optInt("maxSentenceSilence", 200));
        speechTranscriber.setCustomizationId(uzContext.optString("customizationId"));
        speechTranscriber.setVocabularyId(uzContext.optString("vocabularyId"));
        // Used only when params is a JSON object, which is then serialized with toString.
        if (uzContext.optJSONObject("params") != null) {
            speechTranscriber.setParams(uzContext.optJSONObject("params").toString());
        }
        speechTranscriber.start();

    }
    /**
     * The int parameter selects this overload. For example, volume 42 sends
     * {"eventType":"recordVolume","volume":42}.
     */
    public void callback(UZModuleContext moduleContext, int volume){
        JSONObject ret = new JSONObject();
        try {
            ret.put("eventType", "recordVolume");
            ret.put("volume", volume);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void jsmethod_stopTranscriberRecognize(UZModuleContext moduleContext) {
        if (speechTranscriber != null) {
            speechTranscriber.stop();
        }
    }

    public void jsmethod_transcriberRecorderIsStarted(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("isStarted", transcriberRecorderIsStarted);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void jsmethod_transcriberRecorderVoiceVolume(UZModuleContext moduleContext) {
        volumeCallback(moduleContext, transcriberVolume);
    }
    /**
     * Shared by both volume status methods; the reply has no eventType, unlike the pushed
     * recordVolume events.
     */
    private void volumeCallback(UZModuleContext moduleContext, int volume) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("volume", volume);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void jsmethod_addTranscriberEventListener(UZModuleContext moduleContext) {
        transcriberContext = moduleContext;
    }
    public void jsmethod_removeTranscriberEventListener(UZModuleContext moduleContext) {
        transcriberContext = null;
    }
    private UZModuleContext mReadModuleContext;
    private SpeechSynthesizer speechSynthesizer;
    private AudioPlayer mPlayer;
    /**
     * Builds a new synthesizer on each call. Omitted parameters default to "pcm" format, voice
     * "xiaoyun", volume 50, sample rate "16000" (passed as a string) and 0 for speech rate, pitch
     * rate and method.
     */
    public void jsmethod_startRead(final UZModuleContext moduleContext) {
        speechSynthesizer = client.createSynthesizerRequest(new SpeechSynthesizerCallback() {
            @Override
            public void onSynthesisStarted(String msg, int code) {
                if (mReadModuleContext != null)
                    callback(mReadModuleContext,"readStarted",null);
            }

            @Override
            public void onSynthesisCompleted(String msg, int code) {
                if (mReadModuleContext != null)
                    callback(mReadModuleContext,"readCompleted",null);
            }

            // Each audio chunk goes to the player as it arrives, while synthesis is still in
            // progress.
            @Override
            public void onBinaryReceived(byte[] data, int code) {
                if (mPlayer != null) {
                    mPlayer.setAudioData(data);
                }
            }

            @Override
            public void onTaskFailed(String msg, int code) {
                if (mReadModuleContext != null)
                    callback(mReadModuleContext,"taskFail",null);
                if (mPlayer != null) {
                    // On failure, playback is stopped as well as reported, so already buffered
                    // audio does not continue.
                    mPlayer.stopPlay();
                }
            }

            @Override
            public void onChannelClosed(String msg, int code) {
                if (mReadModuleContext != null)
                    callback(mReadModuleContext,"channelClosed",null);
            }
        });
        speechSynthesizer.setAppkey(moduleContext.optString("appkey"));
        speechSynthesizer.setToken(moduleContext.optString("token"));
        speechSynthesizer.setText(moduleContext.optString("text"));
        speechSynthesizer.setFormat(moduleContext.optString("format", "pcm"));
        speechSynthesizer.setVoice(moduleContext.optString("voice", "xiaoyun"));
        speechSynthesizer.setVolume(moduleContext.optInt("volume", 50));
        speechSynthesizer.setSpeechRate(moduleContext.optInt("speechRate", 0));
        speechSynthesizer.setSampleRate(moduleContext.optString("sampleRate", "16000"));
        speechSynthesizer.setPitchRate(moduleContext.optInt("pitchRate", 0));
        speechSynthesizer.setMethod(moduleContext.optInt("method", 0));
        if (moduleContext.optJSONObject("params") != null) {
            speechSynthesizer.setParams(moduleContext.optJSONObject("params").toString());
        }
        speechSynthesizer.start();

    }
    /**
     * Stops both the synthesis request and local playback, because audio already handed to the
     * player is separate from the request.
     */
    public void jsmethod_stopRead(UZModuleContext moduleContext) {
        if (speechSynthesizer != null) {
            speechSynthesizer.stop();
        }
        if (mPlayer != null) {
            mPlayer.stopPlay();
        }
    }
    public void jsmethod_addReadEventListener(UZModuleContext moduleContext) {
        mReadModuleContext = moduleContext;
    }
    public void jsmethod_removeReadEventListener(UZModuleContext moduleContext) {
        mReadModuleContext = null;
    }

    @Override
    protected void onClean() {
        super.onClean();
        // The page is closing: recording, synthesis and playback end with it.
        jsmethod_stopSentenceRecognize(null);
        jsmethod_stopTranscriberRecognize(null);
        jsmethod_stopRead(null);
    }

}

/*
 * Robolectric tests for a speech module with three tasks: sentence recognition, continuous
 * transcription and reading text aloud. A wav file or a null source is fed to the shadow
 * AudioRecord through Microphone, and the bytes written to any shadow AudioTrack are counted to
 * check playback. Each task's events go to the context registered by its add...EventListener call
 * and are read with next, which can select an event by eventType, or with poll. Status and volume
 * queries use page.answer to get a method's direct reply.
 */
package com.dorrobex.aliyunnlsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rallato.xiaoningpai.Microphone;
import com.rallato.xiaoningpai.Page;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AliyunNLSModuleTest {
    /**
     * Speech for the recorder; the tests named for silence pass null instead.
     */
    private static final String SPEECH = "examples/speech.wav";
    /**
     * Spliced into single-quoted JSON strings, which the JSON parser accepts.
     */
    private static final String AUTH = "'token':'token','appkey':'app'";
    /** A text that takes many seconds to speak, so that it can be stopped. */
    private static final String LONG_TEXT = "this is a long text that takes many seconds to speak, so that it can be stopped. ";
    private Page page;
    private AliyunNLSModule module;

    @Before
    public void setUp() {
        page = new Page();
        module = new AliyunNLSModule(page.webView);
    }

    private String result(JSONObject event) throws Exception {
        // An event's "result" is itself a JSON string, so it is parsed again to reach
        // payload.result, the recognized text.
        return new JSONObject(event.getString("result")).getJSONObject("payload").getString("result");
    }

    private boolean started(String method) throws Exception {
        // page.answer returns the reply of a status or volume query.
        return page.answer(module, method, "{}").getBoolean("isStarted");
    }

    private int volume(String method) throws Exception {
        return page.answer(module, method, "{}").getInt("volume");
    }

    @Test
    public void sentenceIsRecognizedUntilStop() throws Exception {
        ShadowAudioRecord.setSource(new Microphone(SPEECH));
        Page events = page.call("{}");
        module.jsmethod_addSentenceEventListener(events.context);
        module.jsmethod_startSentenceRecognize(page.call("{" + AUTH + ",'intermediate':true}").context);
        assertEquals("recordStart", events.next().getString("eventType"));
        assertTrue(started("sentenceRecorderIsStarted"));
        int loudest = 0;
        // Polls 40 times at 100 ms intervals, about 4 s, and keeps the largest value, since the
        // volume varies over the speech.
        for (int i = 0; i < 40; i++, Thread.sleep(100)) {
            loudest = Math.max(loudest, volume("sentenceRecorderVoiceVolume"));
        }
        assertTrue("the speech is heard", loudest > 40);

        module.jsmethod_stopSentenceRecognize(page.call("{}").context);
        // The first event after stopping is an intermediate result; the completed event is then
        // selected by eventType.
        JSONObject changed = events.next();
        assertEquals("recognizedResultChanged", changed.getString("eventType"));
        JSONObject completed = events.next("eventType", "recognizedCompleted");
        assertFalse(result(completed).isEmpty());
        // channelClosed always comes last, after completion.
        assertEquals("channelClosed", events.next().getString("eventType"));
        assertFalse(started("sentenceRecorderIsStarted"));

        module.jsmethod_removeSentenceEventListener(page.call("{}").context);
        // After the listener is removed, even a start with an empty token, which would otherwise
        // send taskFail, delivers nothing.
        module.jsmethod_startSentenceRecognize(page.call("{'token':''}").context);
        Page.idle(100);
        assertNull(events.poll());
    }

    @Test
    public void voiceDetectionEndsTheSentenceAfterSilence() throws Exception {
        ShadowAudioRecord.setSource(new Microphone(null));
        Page events = page.call("{}");
        module.jsmethod_addSentenceEventListener(events.context);
        // With voice detection on and no speech, the sentence ends after 500 ms of initial silence
        // with an empty result.
        module.jsmethod_startSentenceRecognize(page.call("{" + AUTH + ",'voiceDetection':true,'maxStartSilence':500}").context);
        assertEquals("", result(events.next("eventType", "recognizedCompleted")));

        ShadowAudioRecord.setSource(new Microphone(SPEECH));
        module.jsmethod_startSentenceRecognize(page.call("{" + AUTH + ",'voiceDetection':true,'maxEndSilence':1000}").context);
        JSONObject completed = events.next("eventType", "recognizedCompleted");
        long duration = new JSONObject(completed.getString("result")).getJSONObject("payload").getLong("duration");
        // With maxEndSilence of 1000 ms and a duration between 3000 and 4000 ms, the first
        // sentence of the speech ends between 2 s and 3 s into the file.
        assertTrue("ends one second after the first sentence: " + duration, duration > 3000 && duration < 4000);
    }

    @Test
    public void transcriptionGivesSentencesAsTheyEnd() throws Exception {
        ShadowAudioRecord.setSource(new Microphone(SPEECH));
        Page events = page.call("{}");
        module.jsmethod_addTranscriberEventListener(events.context);
        // Gives both a top-level maxSentenceSilence and a max_sentence_silence inside params;
        // enable_intermediate_result produces the transcriptionResultChanged event checked below.
        Page start = page.call("{" + AUTH + ",'maxSentenceSilence':200,'params':{'max_sentence_silence':800,'enable_intermediate_result':true}}");
        module.jsmethod_startTranscriberRecognize(start.context);
        assertEquals("transcriptionStarted", events.next().getString("eventType"));
        // Volume events come to the start call's own context, not to the listener's context.
        assertEquals("recordVolume", start.next().getString("eventType"));
        assertEquals("sentenceBegin", events.next().getString("eventType"));
        assertTrue(started("transcriberRecorderIsStarted"));
        assertTrue(volume("transcriberRecorderVoiceVolume") > 40);
        assertEquals("transcriptionResultChanged", events.next().getString("eventType"));
        assertFalse(result(events.next("eventType", "sentenceEnd")).isEmpty());
        // A new sentenceBegin after sentenceEnd shows that the file holds more than one sentence.
        assertEquals("sentenceBegin", events.next().getString("eventType"));

        module.jsmethod_stopTranscriberRecognize(page.call("{}").context);
        // Stopping closes the open sentence with its own sentenceEnd before
        // transcriptionCompleted.
        assertFalse(result(events.next("eventType", "sentenceEnd")).isEmpty());
        assertEquals("transcriptionCompleted", events.next().getString("eventType"));
        assertEquals("channelClosed", events.next().getString("eventType"));
        assertFalse(started("transcriberRecorderIsStarted"));
        module.jsmethod_removeTranscriberEventListener(page.call("{}").context);
    }

    @Test
    public void silenceGivesNoSentence() throws Exception {
        ShadowAudioRecord.setSource(new Microphone(null));
        Page events = page.call("{}");
        module.jsmethod_addTranscriberEventListener(events.context);
        module.jsmethod_startTranscriberRecognize(page.call("{" + AUTH + "}").context);
        assertEquals("transcriptionStarted", events.next().getString("eventType"));
        Thread.sleep(1000);
        module.jsmethod_stopTranscriberRecognize(page.call("{}").context);
        // After one second of silence, completion follows transcriptionStarted with no sentence
        // events in between.
        assertEquals("transcriptionCompleted", events.next().getString("eventType"));
    }

    @Test
    public void readPlaysTheSpeech() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // Adds up the bytes written to any AudioTrack during this test.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        Page events = page.call("{}");
        module.jsmethod_addReadEventListener(events.context);
        module.jsmethod_startRead(page.call("{" + AUTH + ",'text':'hello from the speech module'}").context);
        assertEquals("readStarted", events.next().getString("eventType"));
        assertEquals("readCompleted", events.next().getString("eventType"));
        assertEquals("channelClosed", events.next().getString("eventType"));
        // 32000 bytes is 16000 samples per second times 2 bytes per 16-bit mono sample, which is
        // one second of audio.
        assertTrue("a second or more of 16 kHz audio: " + played, played.get() > 32000);
        module.jsmethod_removeReadEventListener(page.call("{}").context);
    }

    @Test
    public void stopReadStopsThePlayback() throws Exception {
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        Page events = page.call("{}");
        module.jsmethod_addReadEventListener(events.context);
        // Four copies of the long text, so the speech is still playing when stopRead is called.
        module.jsmethod_startRead(page.call("{" + AUTH + ",'text':'" + LONG_TEXT + LONG_TEXT + LONG_TEXT + LONG_TEXT + "'}").context);
        events.next("eventType", "readStarted");
        // Waits for the first audio bytes, so that the stop comes in the middle of playback.
        while (played.get() == 0) {
            Thread.sleep(10);
        }
        module.jsmethod_stopRead(page.call("{}").context);
        // A stopped read sends channelClosed without readCompleted first.
        assertEquals("channelClosed", events.next().getString("eventType"));
        int stoppedAt = played.get();
        Thread.sleep(500);
        // No bytes are written in the 500 ms after the stop, so the queued audio was dropped.
        assertEquals(stoppedAt, played.get());
    }

    @Test
    public void closingThePageStopsRecordingAndReading() throws Exception {
        ShadowAudioRecord.setSource(new Microphone(SPEECH));
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        Page sentence = page.call("{}");
        module.jsmethod_addSentenceEventListener(sentence.context);
        Page transcription = page.call("{}");
        module.jsmethod_addTranscriberEventListener(transcription.context);
        Page read = page.call("{}");
        module.jsmethod_addReadEventListener(read.context);
        // All three tasks run at the same time before the page is cleaned.
        module.jsmethod_startSentenceRecognize(page.call("{" + AUTH + "}").context);
        module.jsmethod_startTranscriberRecognize(page.call("{" + AUTH + "}").context);
        module.jsmethod_startRead(page.call("{" + AUTH + ",'text':'" + LONG_TEXT + LONG_TEXT + LONG_TEXT + "'}").context);
        sentence.next("eventType", "recordStart");
        transcription.next("eventType", "transcriptionStarted");
        while (played.get() == 0) {
            Thread.sleep(10);
        }

        // Page.clean closes every task: each listener gets channelClosed, both recorders report
        // not started, and playback stops.
        Page.clean(module);
        sentence.next("eventType", "channelClosed");
        transcription.next("eventType", "channelClosed");
        read.next("eventType", "channelClosed");
        assertFalse(started("sentenceRecorderIsStarted"));
        assertFalse(started("transcriberRecorderIsStarted"));
        int stoppedAt = played.get();
        Thread.sleep(500);
        assertEquals(stoppedAt, played.get());
    }

    @Test
    public void emptyTokenGivesTaskFail() throws Exception {
        // One context is registered for all three listeners, so each taskFail below is read from
        // it in turn.
        Page events = page.call("{}");
        module.jsmethod_addSentenceEventListener(events.context);
        module.jsmethod_addTranscriberEventListener(events.context);
        module.jsmethod_addReadEventListener(events.context);
        // A start with no token fails right away with taskFail, for each of the three tasks.
        module.jsmethod_startSentenceRecognize(page.call("{'appkey':'app'}").context);
        assertEquals("taskFail", events.next().getString("eventType"));
        module.jsmethod_startTranscriberRecognize(page.call("{'appkey':'app'}").context);
        assertEquals("taskFail", events.next().getString("eventType"));
        module.jsmethod_startRead(page.call("{'appkey':'app','text':'hello'}").context);
        assertEquals("taskFail", events.next().getString("eventType"));
    }
}

/*
 * Stand-in for the speech SDK's text to speech request (the SDK and its remote service can't be
 * had here): Debian's espeak-ng speaks the text, and sox turns it into 16-bit mono audio at the
 * asked sample rate, which is handed on in chunks.
 */
package com.alibaba.idst.util;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SpeechSynthesizer {
    private final SpeechSynthesizerCallback callback;
    private String token;
    private String appkey;
    private String text;
    private String format = "pcm";
    private int volume = 50;
    private int speechRate;
    private int pitchRate;
    private String sampleRate = "16000";
    private volatile boolean cancelled;
    private volatile Process process;

    SpeechSynthesizer(SpeechSynthesizerCallback callback) {
        this.callback = callback;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** pcm gives raw samples; other formats are sox's file types, such as wav. */
    public void setFormat(String format) {
        this.format = format;
    }

    /** The service's voices have no espeak-ng counterpart: the voice follows the text's language. */
    public void setVoice(String voice) {
    }

    /** 0 to 100. */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    /** -500 (half speed) to 500 (double speed). */
    public void setSpeechRate(int speechRate) {
        this.speechRate = speechRate;
    }

    public void setSampleRate(String sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** -500 (lowest) to 500 (highest). */
    public void setPitchRate(int pitchRate) {
        this.pitchRate = pitchRate;
    }

    /** espeak-ng has one synthesis method. */
    public void setMethod(int method) {
    }

    /** The service's extra params have no espeak-ng counterpart. */
    public void setParams(String params) {
    }

    public int start() {
        // Only emptiness is checked in this stub: any non-empty token and appkey go through and
        // nothing is sent to the service, unlike the SDK, whose service authenticates the token
        // and appkey.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(appkey) || TextUtils.isEmpty(text)) {
            callback.onTaskFailed(SpeechRecorder.message("TaskFailed", SpeechRecorder.AUTH_FAILED,
                    SpeechRecorder.payload()), SpeechRecorder.AUTH_FAILED);
            return -1;
        }
        new Thread(this::synthesize, "speech-synthesizer").start();
        return 0;
    }

    public int stop() {
        cancelled = true;
        Process running = process;
        if (running != null) {
            running.destroy();
        }
        return 0;
    }

    private void synthesize() {
        int success = SpeechRecorder.SUCCESS;
        callback.onSynthesisStarted(SpeechRecorder.message("SynthesisStarted", success, SpeechRecorder.payload()), success);
        File wav = null;
        try {
            wav = File.createTempFile("speech", ".wav");
            int wordsPerMinute = (int) (175 * (speechRate < 0 ? 1 + speechRate / 1000.0 : 1 + speechRate / 500.0));
            String voice = text.matches("(?s).*[\\u4e00-\\u9fff].*") ? "cmn" : "en";
            run("espeak-ng", "-v", voice, "-a", String.valueOf(volume * 2), "-s", String.valueOf(wordsPerMinute),
                    "-p", String.valueOf(Math.max(0, Math.min(99, 50 + pitchRate / 10))), "-w", wav.getPath(), text).waitFor();
            Process sox = run("sox", wav.getPath(), "-r", sampleRate, "-c", "1", "-b", "16", "-e", "signed-integer",
                    "-t", "pcm".equals(format) ? "raw" : format, "-");
            byte[] chunk = new byte[3200];
            try (InputStream audio = sox.getInputStream()) {
                for (int n; !cancelled && (n = audio.readNBytes(chunk, 0, chunk.length)) > 0; ) {
                    callback.onBinaryReceived(Arrays.copyOf(chunk, n), success);
                }
            }
            if (sox.waitFor() != 0 && !cancelled) {
                throw new IOException("sox failed");
            }
            if (!cancelled) {
                callback.onSynthesisCompleted(SpeechRecorder.message("SynthesisCompleted", success, SpeechRecorder.payload()), success);
            }
            callback.onChannelClosed(SpeechRecorder.message("ChannelClosed", success, SpeechRecorder.payload()), success);
        } catch (IOException | InterruptedException e) {
            if (cancelled) {
                callback.onChannelClosed(SpeechRecorder.message("ChannelClosed", success, SpeechRecorder.payload()), success);
            } else {
                callback.onTaskFailed(SpeechRecorder.message("TaskFailed", SpeechRecorder.RECOGNITION_FAILED,
                        SpeechRecorder.payload("message", e.getMessage())), SpeechRecorder.RECOGNITION_FAILED);
            }
        } finally {
            if (wav != null) {
                wav.delete();
            }
        }
    }

    private Process run(String... command) throws IOException {
        if (cancelled) {
            throw new IOException("cancelled");
        }
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        return process;
    }
}

package com.dorrobex.aliyunnlsmodule;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the synthesized speech as it arrives: 16 kHz mono 16-bit PCM streamed to an AudioTrack.
 */
public class AudioPlayer {
    private static final int SAMPLE_RATE = 16000;
    private AudioTrack audioTrack;

    /**
     * The first write builds the track with the smallest buffer the device allows and starts it. A
     * stream-mode write blocks until the data is queued, so stopPlay waits for that write to
     * finish.
     */
    public synchronized void setAudioData(byte[] data) {
        if (audioTrack == null) {
            int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();
        }
        audioTrack.write(data, 0, data.length);
    }

    /** Stops playing and drops what is queued. */
    public synchronized void stopPlay() {
        if (audioTrack != null) {
            // flush drops queued data only while the track is paused or stopped, so the pause has
            // to come first.
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            // Cleared so the next setAudioData builds a fresh track.
            audioTrack = null;
        }
    }
}

package com.rallato.xiaoningpai;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowAudioRecord;

/** A microphone that hears a 16 kHz mono 16-bit WAV file (none: only silence) at its real pace, then silence. */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final byte[] wav;
    private int position;

    public Microphone(String wavFile) throws IOException {
        wav = wavFile == null ? new byte[0] : Files.readAllBytes(Paths.get(wavFile));
        position = 12;
        while (position < wav.length && !new String(wav, position, 4, "US-ASCII").equals("data")) {
            position += 8 + (wav[position + 4] & 0xff | (wav[position + 5] & 0xff) << 8 | (wav[position + 6] & 0xff) << 16);
        }
        position += 8;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int size = sizeInBytes & ~1;
        for (int i = 0; i < size; i++) {
            audioData[offsetInBytes + i] = position < wav.length ? wav[position++] : 0;
        }
        try {
            Thread.sleep(size / 32);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}

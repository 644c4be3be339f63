/*
 * Stand-in for the speech SDK (served by no registry reachable here): what the recognizer's and
 * the transcriber's callbacks share.
 */
package com.alibaba.idst.util;

interface RecorderCallback {
    void onVoiceData(byte[] data, int size);

    void onVoiceVolume(int volume);

    void onTaskFailed(String msg, int code);

    void onChannelClosed(String msg, int code);
}

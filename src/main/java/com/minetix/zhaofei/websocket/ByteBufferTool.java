/*
 * Converts strings to byte buffers with the platform default charset and decodes byte buffers as
 * UTF-8 text.
 */
package com.minetix.zhaofei.websocket;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class ByteBufferTool {


    public static ByteBuffer getByteBuffer(String value) {
        byte[] data = value.getBytes();
        return ByteBuffer.wrap(data);
    }

    public static String getString(ByteBuffer buffer) {
        String data = "";
        try {
            Charset charset = Charset.forName("UTF-8");
            CharsetDecoder decoder = charset.newDecoder();
            // Decoding a read-only view leaves the caller's buffer position untouched; malformed
            // bytes throw and the method returns an empty string.
            CharBuffer charBuffer = decoder.decode(buffer.asReadOnlyBuffer());
            data = charBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
}

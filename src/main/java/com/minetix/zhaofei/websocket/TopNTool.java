/*
 * Converts WebSocket payloads between strings and byte buffers: getByteBuffer encodes with the
 * platform default charset, while getString decodes as UTF-8 and returns an empty string when
 * decoding fails.
 */
package com.minetix.zhaofei.websocket;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class TopNTool {
    public static ByteBuffer getByteBuffer(String data){
        return ByteBuffer.wrap(data.getBytes());
    }
    public static String getString(ByteBuffer data){
        String text = "";
        try{
            Charset charset = Charset.forName("UTF-8");
            CharsetDecoder decoder = charset.newDecoder();
            // Decoding a read-only view leaves the caller's buffer position where it was.
            CharBuffer buffer = decoder.decode(data.asReadOnlyBuffer());
            text = buffer.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return text;
    }
}

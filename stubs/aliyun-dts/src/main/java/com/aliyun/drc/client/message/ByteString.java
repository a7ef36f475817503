// Stand-in for Aliyun's DTS field value bytes (com.aliyun.drc.client.message.ByteString).
package com.aliyun.drc.client.message;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class ByteString {

    private final byte[] bytes;

    public ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getLen() {
        return bytes.length;
    }

    public String toString(String encoding) throws UnsupportedEncodingException {
        return new String(bytes, encoding);
    }

    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

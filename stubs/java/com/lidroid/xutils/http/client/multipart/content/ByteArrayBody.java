/*
 * Stand-in for xUtils' byte-array part (xUtils 2 is not served by any registry here): hands on
 * to httpmime's.
 */
package com.lidroid.xutils.http.client.multipart.content;

public class ByteArrayBody extends org.apache.http.entity.mime.content.ByteArrayBody {

    public ByteArrayBody(byte[] data, String filename) {
        super(data, filename);
    }
}

/*
 * Stand-in for xUtils' multipart entity (xUtils 2 is not served by any registry here): hands on
 * to httpmime's.
 */
package com.lidroid.xutils.http.client.multipart;

public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
}

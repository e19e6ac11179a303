/*
 * Reads a stream fully into memory and decodes the bytes as UTF-8 text.
 */
package com.telrotix.renxiao.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    // 读取整个流，按UTF-8转成字符串
    public static String steamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        // The caller's stream is closed here once read returns -1, so it cannot be reused
        // afterwards.
        inputStream.close();
        return outputStream.toString("UTF-8");
    }
}

/*
 * One mutable static string that other code can read or reassign at runtime.
 */
package com.telrotix.renxiao.api;

public class BaseAPI {
    // 人脸重建服务器地址
    public static String ip_address = "https://face.memorial-site.example";
}

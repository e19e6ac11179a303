/*
 * Static helpers that hash or sign strings: HMAC-SHA256 as raw bytes or lowercase hex, plain
 * SHA-256 as hex, and HMAC-SHA1 as Base64, with two hex encoders that turn digest bytes into text.
 * None of the methods keep state, so they can be called in any order from any thread.
 */
package com.telrotix.renxiao.utils;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtil {

    // 字节数组转小写十六进制字符串
    public static String byteArrayToHexString(byte[] b) {
        StringBuilder sbu = new StringBuilder();
        // A null array gives an empty string because the loop condition checks b before reading
        // it. Masking with 0xFF turns a byte of -1 into 255, so it prints "ff" and not a
        // sign-extended "ffffffff".
        for (int i = 0; b != null && i < b.length; i++) {
            String stmp = Integer.toHexString(b[i] & 0xFF);
            // Integer.toHexString drops leading zeros, so a byte of 10 prints "a" and is padded to
            // "0a" to keep exactly two characters per byte.
            if (stmp.length() == 1) {
                sbu.append('0');
            }
            sbu.append(stmp);
        }
        return sbu.toString().toLowerCase();
    }


    /**
     * Returns the 32-byte HMAC-SHA256 of message keyed by secret, or null if any step throws. Both
     * strings are turned into bytes with the platform default charset.
     */
    public static byte[] sha256_HMAC(String message, String secret) {
        byte[] bytes = null;
        try {
            Mac sha256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            sha256.init(secretKey);
            bytes = sha256.doFinal(message.getBytes());
        } catch (Exception e) {
            System.out.println("Error HmacSHA256 ===========" + e.getMessage());
        }
        return bytes;
    }

    /**
     * Same computation as sha256_HMAC, but hex-encoded through byteArrayToHexString. Success gives
     * 64 lowercase hex characters, and failure gives an empty string instead of null.
     */
    public static String sha256_HMACStr(String message, String secret) {
        String res = "";
        try {
            Mac sha256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            sha256.init(secretKey);
            byte[] bytes = sha256.doFinal(message.getBytes());
            res = byteArrayToHexString(bytes);
        } catch (Exception e) {
            System.out.println("Error HmacSHA256 ===========" + e.getMessage());
        }
        return res;
    }


    /**
     * Returns the SHA-256 digest as 64 hex characters, or null if the algorithm is missing. A null
     * str throws, because getBytes runs before the try block.
     */
    public static String EncryptSHA256(String str) {
        String result;
        Log.e("SignUtil", "EncryptSHA256: strSrc == " + str);
        byte[] strTemp = str.getBytes();
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("SHA-256");
            mdTemp.update(strTemp);
            result = bytes2Hex(mdTemp.digest());
        } catch (NoSuchAlgorithmException e) {
            result = null;
        }

        return result;
    }

    /**
     * Gives the same two-digits-per-byte lowercase hex as byteArrayToHexString, but a null array
     * throws instead of yielding an empty string.
     */
    public static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }


    /***
     * 使用 HMAC-SHA1 签名方法，以 content 为密钥对 encryptKey 进行签名
     *
     * @param content    用作签名密钥的字符串
     * @param encryptKey 被签名的字符串
     * 返回
     * Base64 编码的签名，出错时为空字符串
     */
    public static String hmac_sha1(String content, String encryptKey){
        String encryptContent = "";
        try {
            // Key and message are both encoded as UTF-8 here, unlike the SHA-256 methods, and any
            // exception leaves the result empty.
            byte[] data = content.getBytes("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(data, "HmacSHA1");
            //获取Hmac-sha1算法的Mac对象
            Mac mac = Mac.getInstance("HmacSHA1");
            //用签名密钥初始化Mac
            mac.init(signingKey);
            //加密
            byte[] rawHmac = mac.doFinal(encryptKey.getBytes("UTF-8"));
            //用Base64将byte[]转换为String
            encryptContent = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return encryptContent;
    }


}

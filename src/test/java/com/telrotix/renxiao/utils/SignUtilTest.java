/*
 * Checks SignUtil's HMAC-SHA256, SHA-256, hex and HMAC-SHA1 helpers against fixed expected
 * outputs.
 */
package com.telrotix.renxiao.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUtilTest {
    private static final String FOX = "The quick brown fox jumps over the lazy dog";
    /**
     * Expected lowercase hex of the HMAC-SHA256 of FOX with key "key"; the string path and the
     * byte-array path must both give it.
     */
    private static final String FOX_HMAC_SHA256 = "f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8";

    @Test
    public void signaturesMatchKnownVectors() {
        assertEquals(FOX_HMAC_SHA256, SignUtil.sha256_HMACStr(FOX, "key"));
        assertEquals(FOX_HMAC_SHA256, SignUtil.byteArrayToHexString(SignUtil.sha256_HMAC(FOX, "key")));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SignUtil.EncryptSHA256("abc"));
        // bytes2Hex writes two lowercase digits per byte and treats bytes as unsigned: 0 gives 00,
        // 15 gives 0f, and (byte) 255 gives ff.
        assertEquals("000fff", SignUtil.bytes2Hex(new byte[]{0, 15, (byte) 255}));
        // content is the key, encryptKey the signed text; the Base64 has no line break
        assertEquals("3nybhbi3iqa8ino29wqQcBydtNk=", SignUtil.hmac_sha1("key", FOX));
    }
}

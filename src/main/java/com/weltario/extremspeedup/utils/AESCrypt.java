/*
 * Turns UTF-8 text into Base64 ciphertext and back, deriving the AES key from the key string on
 * every call. Because the IV is a shared constant, decrypt succeeds only on text produced with the
 * same key string and that same IV.
 */
package com.weltario.extremspeedup.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密：密钥为 key 字符串的 SHA-256，AES/CBC/PKCS5Padding，16字节全零IV，结果Base64(NO_WRAP)
 */
public class AESCrypt {

    private static final String AES_MODE = "AES/CBC/PKCS5Padding";
    private static final Charset CHARSET = Charset.forName("UTF-8");
    private static final byte[] IV = new byte[16];

    /**
     * 加密
     */
    public static String encrypt(String key, String message) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, generateKey(key), new IvParameterSpec(IV));
        // PKCS5 padding rounds the output up to whole 16-byte blocks. For example, a 5-byte
        // message gives 16 bytes and a 16-byte message gives 32.
        byte[] cipherText = cipher.doFinal(message.getBytes(CHARSET));
        return Base64.encodeToString(cipherText, Base64.NO_WRAP);
    }

    /**
     * 解密
     */
    public static String decrypt(String key, String base64CipherText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.DECRYPT_MODE, generateKey(key), new IvParameterSpec(IV));
        byte[] decoded = Base64.decode(base64CipherText, Base64.NO_WRAP);
        return new String(cipher.doFinal(decoded), CHARSET);
    }

    private static SecretKeySpec generateKey(String key) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // SHA-256 always yields 32 bytes, so any key string, whatever its length, becomes a
        // 256-bit AES key.
        return new SecretKeySpec(digest.digest(key.getBytes(CHARSET)), "AES");
    }
}

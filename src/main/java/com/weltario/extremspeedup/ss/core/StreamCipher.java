/*
 * Implements AES in CFB mode with a full 16-byte feedback register, built from single-block ECB
 * encryption. Whenever the position wraps to 0, the register is encrypted into 16 keystream bytes,
 * and each data byte is XORed with one of them. One instance keeps the register and position
 * across update calls, so data may arrive in chunks of any size but must be fed in stream order.
 */
package com.weltario.extremspeedup.ss.core;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shadowsocks 流加密 AES-CFB(128位反馈)，逐字节处理，不缓存不足一块的数据
 */
class StreamCipher {
    private final Cipher aes;
    private final byte[] register;
    private final byte[] keystream = new byte[16];
    private final boolean encrypt;
    private int position;

    StreamCipher(byte[] key, byte[] iv, boolean encrypt) throws GeneralSecurityException {
        aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        register = iv.clone();
        this.encrypt = encrypt;
    }

    /** 原地加密或解密 data[offset, offset+length) */
    void update(byte[] data, int offset, int length) throws GeneralSecurityException {
        for (int i = offset; i < offset + length; i++) {
            if (position == 0) {
                aes.doFinal(register, 0, 16, keystream, 0);
            }
            byte input = data[i];
            data[i] ^= keystream[position];
            // Feedback always takes the ciphertext byte: when encrypting that is the output, and
            // when decrypting it is the original input.
            register[position] = encrypt ? data[i] : input;
            position = (position + 1) & 15;
        }
    }
}

/*
 * Decodes the Base64 X.509 public key, then encrypts the data one chunk at a time. Each output
 * block is as long as the modulus, so a reader can split the result at that size.
 */
package com.evdazo.f3.android.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥加密（PKCS#1 v1.5），超过一块的数据分块加密后拼接
 */
public class RSAUtils {

    public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding uses 11 bytes. A 1024-bit key therefore gives 128 − 11 = 117 bytes
        // per block: 200 bytes become chunks of 117 and 83, and 2 × 128 = 256 output bytes.
        int maxBlock = (key.getModulus().bitLength() + 7) / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty data skips the loop and returns an empty array.
        for (int offset = 0; offset < data.length; offset += maxBlock) {
            out.write(cipher.doFinal(data, offset, Math.min(maxBlock, data.length - offset)));
        }
        return out.toByteArray();
    }
}

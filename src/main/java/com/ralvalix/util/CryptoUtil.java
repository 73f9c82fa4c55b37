/*
 * Two static helpers: RSA encryption with a Base64 public key, and salted PBKDF2 password hashing.
 */
package com.ralvalix.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class CryptoUtil {

    /*RSA公钥(Base64的X.509)加密，返回Base64密文*/
    public static String encryptByPublicKey(String publicKey, String data) throws Exception {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        // PKCS#1 v1.5 padding limits the UTF-8 input to the key size in bytes minus 11, e.g. 245
        // bytes for a 2048-bit key; longer data makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /*密码加盐哈希(PBKDF2)，返回 Base64盐:Base64哈希，本地数据库只存它不存明文*/
    public static String hashPassword(String password) {
        // A fresh salt on each call gives different output for the same password; checking a
        // password needs the salt split off at the colon and the same 10000 iterations and 256-bit
        // length.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            // 16 salt bytes give 24 Base64 characters and 32 hash bytes give 44, so the result is
            // 69 characters long.
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Symmetric AES-CBC text encryption keyed by a caller-supplied string, producing and consuming a
 * single "ciphertext:iv" token. Both methods first normalize the key to exactly 16 characters, so
 * any string works as a key, and encrypt's output is meant to be passed unchanged to decrypt with
 * the same key. Failures are printed and turned into a null return rather than thrown.
 */
package com.bririlix.zarbolmasal.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {


    public static String decrypt(String input, String outerKey) {
        try {
            String key = outerKey;
            // The key is forced to 16 characters to give a 16-byte AES-128 key: "abc" becomes
            // "abc" plus thirteen '0' characters, while a 20-character key keeps only its first
            // 16.
            if (key.length() < 16) {
                int numPad = 16 - key.length();
                for (int i = 0; i < numPad; i++) {
                    key = key + "0";
                }
            } else if (key.length() > 16) {
                key = key.substring(0, 16);
            }

            String output = null;
            String[] parts = null;

            // The token is split on ':' into the Base64 ciphertext at index 0 and the Base64 IV at
            // index 1, matching the order that encrypt writes.
            parts = input.split(":");
            IvParameterSpec iv = new IvParameterSpec(Base64.decode(parts[1], Base64.DEFAULT));

            // ISO-8859-1 maps each character to one byte, so the 16-character key yields a 16-byte
            // key.
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] decrypted = cipher.doFinal(Base64.decode(parts[0], Base64.DEFAULT));
            // Bytes are turned back into text with the platform default charset, the same charset
            // encrypt uses when reading input.
            output = new String(decrypted);
            return output;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached on any failure, such as a wrong key, bad padding or a token without a colon.
        return null;
    }

    public static String encrypt(String input, String outerKey) {
        try {
            String key = outerKey;
            if (key.length() < 16) {
                int numPad = 16 - key.length();
                for (int i = 0; i < numPad; i++) {
                    key = key + "0";
                }

            } else if (key.length() > 16) {
                key = key.substring(0, 16);
            }
            // The same 16-character IV is used on every call; its Base64 form travels after the
            // colon so decrypt does not need to know it.
            String iv = "dcba21nl7Sfedwpc";
            String output = null;
            String token = null;

            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("ISO-8859-1"));

            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(input.getBytes());
            // Base64.DEFAULT may insert line breaks, and decrypt's Base64.DEFAULT decoding ignores
            // that whitespace.
            output = Base64.encodeToString(encrypted, Base64.DEFAULT);
            token = Base64.encodeToString(iv.getBytes("ISO-8859-1"), Base64.DEFAULT);
            token = output + ":" + token;
            return token;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


}

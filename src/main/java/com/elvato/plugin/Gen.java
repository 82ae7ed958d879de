/*
 * Encrypts and decrypts strings with Blowfish and carries the ciphertext as uppercase hex. The key
 * is the key string's bytes in the platform default charset, and the mode and padding are the
 * provider's defaults for "Blowfish", so both ends must use the same charset and provider.
 */
package com.elvato.plugin;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Gen {

    private static final String HEX = "0123456789ABCDEF";

    public static String encrypt(String cleartext, String skey) throws Exception {
        byte[] rawKey = getRawKey(skey.getBytes());
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        return toHex(result);
    }

    public static String decrypt(String encrypted, String skey) throws Exception {
        byte[] decrypted = decrypt(toByte(encrypted), skey.getBytes());
        return new String(decrypted);
    }

    /**
     * SecretKeySpec.getEncoded returns the key bytes, so encrypt ends up using the same key bytes
     * that decrypt takes directly from skey.
     */
    private static byte[] getRawKey(byte[] key) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "Blowfish");
        return skeySpec.getEncoded();
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decrypt(byte[] encrypted, byte[] raw) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }
    /**
     * Parses two hex digits per byte, and an odd final character is dropped. For example, "3AFF"
     * gives {0x3A, -1}, because Integer.valueOf("FF", 16) is 255 and its byteValue is -1. "ABC"
     * gives a single byte.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }
    /**
     * Masks with 0x0f to undo sign extension. For byte -1, (b>>4)&0x0f is 15 and b&0x0f is 15,
     * giving "FF".
     */
    private static void appendHex(StringBuffer sb, byte b) {
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
}

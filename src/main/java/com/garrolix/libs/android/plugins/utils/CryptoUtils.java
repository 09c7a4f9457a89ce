/*
 * Static wrappers over Bunker: the string variants convert between text and bytes with StringUtils
 * and hand the byte work to Bunker's b6tb, xtdcbs and xtecbs methods and their keyed forms.
 */
package com.garrolix.libs.android.plugins.utils;

import android.app.Application;

import utils.StringUtils;

public class CryptoUtils {

    /**
     * Every decode and decrypt method trims src first, so surrounding whitespace is ignored, and a
     * null src throws NullPointerException.
     */
    public static byte[] decodeBytes(String src) {
        return Bunker.b6tb(src.trim());
    }

    public static String decodeToString(String src) {
        return StringUtils.fromBytes(decodeBytes(src));
    }

    public static byte[] decryptBytes(String src) {
        return Bunker.xtdcbs(src.trim());
    }

    public static byte[] decryptBytesWithKey(String src, String key) {
        return Bunker.xtdcbs2(src.trim(), key);
    }

    public static String decryptString(String src) {
        return StringUtils.fromBytes(decryptBytes(src));
    }

    /**
     * The encrypt side does not trim, so leading or trailing spaces in src become part of the
     * output.
     */
    public static String encryptString(String src) {
        return encryptBytes(StringUtils.toBytes(src));
    }

    public static String encryptBytes(byte[] bytes) {
        return Bunker.xtecbs(bytes);
    }

    public static String encryptBytesWithKey(byte[] bytes, String key) {
        return Bunker.xtecbs2(bytes, key);
    }

    public static void init(Application application) {
        Bunker.ii(application);
    }
}

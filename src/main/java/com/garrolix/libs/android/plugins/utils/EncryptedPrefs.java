/*
 * Key-value store on a private SharedPreferences file named after the package plus ".enc.dic",
 * where both keys and values are saved as CryptoUtils.encryptString output. Typed getters decrypt
 * the stored text and parse it. Typed setters pass the value to writeRaw, which stores its
 * toString text and turns null into a removal.
 */
package com.garrolix.libs.android.plugins.utils;

import android.content.Context;
import android.content.SharedPreferences;

import utils.StringUtils;

public class EncryptedPrefs {
    /**
     * Created on the first getInstance call and reused after that; any later context argument is
     * ignored.
     */
    private static EncryptedPrefs instance = null;

    private SharedPreferences prefs = null;

    private EncryptedPrefs(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + ".enc.dic", Context.MODE_PRIVATE);
    }

    public static EncryptedPrefs getInstance(Context context) {
        if (instance == null) {
            // Uses the application context so the singleton does not hold on to an Activity.
            instance = new EncryptedPrefs(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Entries are found under the encrypted form of key, so a lookup matches only if encryptString
     * returns the same text for the same key. An empty key, or a missing or empty value, gives
     * null.
     */
    private String readRaw(String key) {
        if (StringUtils.isEmpty(key)) return null;

        String ekey = CryptoUtils.encryptString(key);
        String res = prefs.getString(ekey, null);
        if (StringUtils.isEmpty(res)) {
            return null;
        } else {
            return CryptoUtils.decryptString(res);
        }
    }

    private void writeRaw(String key, Object value, boolean commitMode) {
        if (StringUtils.isEmpty(key)) return;

        // Null means delete, so putString(key, null) removes the entry instead of storing the text
        // "null".
        if (value == null) {
            removeWithMode(key, commitMode);
            return;
        }

        String ekey = CryptoUtils.encryptString(key);
        // A Long 42 is stored as the text "42" and parsed back by getLong.
        String eval = CryptoUtils.encryptString(value.toString());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ekey, eval);
        if (commitMode) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        String res = readRaw(key);
        if (StringUtils.isEmpty(res)) return defaultValue;
        // parseBoolean returns false for any text other than "true" in any case, so an unexpected
        // entry reads as false, not as the default.
        return Boolean.parseBoolean(res);
    }

    public Integer getInteger(String key, Integer defaultValue) {
        String res = readRaw(key);
        if (StringUtils.isEmpty(res)) return defaultValue;
        // Stored text that is not an integer makes parseInt throw NumberFormatException instead of
        // returning the default.
        return Integer.parseInt(res);
    }

    public Long getLong(String key, Long defaultValue) {
        String res = readRaw(key);
        if (StringUtils.isEmpty(res)) return defaultValue;
        return Long.parseLong(res);
    }

    public String getString(String key, String defaultValue) {
        String res = readRaw(key);
        if (StringUtils.isEmpty(res)) return defaultValue;
        return res;
    }

    public void putBoolean(String key, Boolean value) {
        putBooleanWithMode(key, value, true);
    }

    public void putBooleanWithMode(String key, Boolean value, boolean commitMode) {
        writeRaw(key, value, commitMode);
    }

    public void putInteger(String key, Integer value) {
        putIntegerWithMode(key, value, true);
    }

    public void putIntegerWithMode(String key, Integer value, boolean commitMode) {
        writeRaw(key, value, commitMode);
    }

    public void putLong(String key, Long value) {
        putLongWithMode(key, value, true);
    }

    public void putLongWithMode(String key, Long value, boolean commitMode) {
        writeRaw(key, value, commitMode);
    }

    public void putString(String key, String value) {
        putStringWithMode(key, value, true);
    }

    public void putStringWithMode(String key, String value, boolean commitMode) {
        writeRaw(key, value, commitMode);
    }

    public void remove(String key) {
        removeWithMode(key, true);
    }

    public void removeWithMode(String key, boolean commitMode) {
        if (StringUtils.isEmpty(key)) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(CryptoUtils.encryptString(key));
        if (commitMode) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}

/*
 * Checks, without any screen, the pieces the app start depends on. These are CryptoUtils' string
 * and keyed byte round trips, the way EncryptedPrefs stores data in its own SharedPreferences
 * file, and the codec map and number lists CApp reads from its format configuration. The prefs
 * test clears the prefs first, because EncryptedPrefs comes from getInstance and may hold earlier
 * tests' entries.
 */
package com.garrolix.vcompress;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.vcompress.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules the start rests on: the crypto scheme, the encrypted prefs and the format config. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void cryptoRoundTripIsDeterministicOneLine() {
        // The input mixes quotes, spaces, a newline and a non-ASCII letter, so the round trip
        // covers a command line that spans lines and has UTF-8 text.
        String text = "-y -i \"/sdcard/my video.mp4\" -b:v 800k \"/out/a b.mp4\"\nsecond line ü";
        String enc = CryptoUtils.encryptString(text);
        // Encrypting the same text twice must give the same output, so the scheme has to be
        // deterministic.
        assertEquals(enc, CryptoUtils.encryptString(text));
        // The ciphertext must be a single line even though the input has a newline, so it can be
        // stored or passed as one line.
        assertFalse(enc.contains("\n"));
        assertNotEquals(text, enc);
        assertEquals(text, CryptoUtils.decryptString(enc));
        // The keyed variant uses an 8-character key. getBytes and new String use the same default
        // charset, so the text comes back unchanged.
        String keyed = CryptoUtils.encryptBytesWithKey(text.getBytes(), "12345678");
        assertEquals(text, new String(CryptoUtils.decryptBytesWithKey(keyed, "12345678")));
    }

    @Test
    public void encryptedPrefsStoreNeitherKeyNorValueInPlainText() throws Exception {
        // Clears stored prefs so the raw-file check below sees only this test's entries and
        // earlier ones.
        TestSupport.resetPrefs();
        Context c = RuntimeEnvironment.getApplication();
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(c);
        prefs.putString("CACHE_DELIVER_NAME", "Alice Smith");
        prefs.putInteger("KEY_USE_COUNT", 7);
        assertEquals("Alice Smith", prefs.getString("CACHE_DELIVER_NAME", null));
        assertEquals(Integer.valueOf(7), prefs.getInteger("KEY_USE_COUNT", 0));
        assertEquals("none", prefs.getString("MISSING_KEY", "none"));
        // The raw file is named after the package with ".enc.dic" appended; it is read directly to
        // see what is actually written.
        SharedPreferences raw = c.getSharedPreferences(c.getPackageName() + ".enc.dic", Context.MODE_PRIVATE);
        // Two puts were made, so at least two stored entries must exist.
        assertTrue(raw.getAll().size() >= 2);
        // Every stored key and value is checked: neither the key name nor any part of the value
        // may appear as written.
        for (String k : raw.getAll().keySet()) {
            assertFalse(k.contains("CACHE_DELIVER_NAME"));
            assertFalse(String.valueOf(raw.getAll().get(k)).contains("Alice"));
        }
    }

    @Test
    public void formatConfigFillsCodecMapsAndNumberLists() {
        CApp app = (CApp) RuntimeEnvironment.getApplication();
        // The configuration maps the h264 format name to the libx264 encoder.
        assertEquals("libx264", app.getCodecByFormat("h264"));
        // The list is parsed as Double, so a configured 25 appears as "25.0". The first entry is
        // the xttj string in angle brackets, ahead of the numbers.
        List<String> rates = app.getNumberListAsStrings("vframerates", Double.class);
        assertEquals("<" + app.getString(R.string.xttj) + ">", rates.get(0));
        assertTrue(rates.contains("25.0"));
    }
}

/*
 * Stand-in for the maker's native crypto library ("Bunker", reached through CryptoUtils).
 * Scheme written from the callers: AES/ECB/PKCS5Padding, output as Base64 on one line (no line
 * breaks). ECB without an IV is deterministic, so EncryptedPrefs can re-encrypt a key to find it.
 * xtecbs/xtdcbs use the built-in key below; xtecbs2/xtdcbs2 use the first 16 bytes of the SHA-256
 * of the caller's key. b6tb decodes nothing: it returns the text's bytes as they are.
 *
 * main encrypts or decrypts a file, e.g. to build the encrypted assets:
 *   java -cp <classes> com.garrolix.libs.android.plugins.utils.Bunker enc stubs/config/_fycfg.json src/main/assets/_fycfg
 *   java -cp <classes> com.garrolix.libs.android.plugins.utils.Bunker dec src/main/assets/_fycfg -
 *   java -cp <classes> com.garrolix.libs.android.plugins.utils.Bunker enctext "http://127.0.0.1:18089"
 */
package com.garrolix.libs.android.plugins.utils;

import android.app.Application;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Bunker {

    private static final String KEY = "gx.vcompress.bkr";

    public static void ii(Application application) {
    }

    public static byte[] b6tb(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String xtecbs(byte[] data) {
        return encrypt(data, KEY.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] xtdcbs(String text) {
        return decrypt(text, KEY.getBytes(StandardCharsets.UTF_8));
    }

    public static String xtecbs2(byte[] data, String key) {
        return encrypt(data, deriveKey(key));
    }

    public static byte[] xtdcbs2(String text, String key) {
        return decrypt(text, deriveKey(key));
    }

    private static byte[] deriveKey(String key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(hash, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] decrypt(String text, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(Base64.getDecoder().decode(text));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * enc|dec IN OUT: encrypts the bytes of IN to one line of text, or decrypts the text of IN;
     * OUT "-" writes to stdout. enctext|dectext TEXT: the same for a command-line string.
     */
    public static void main(String[] args) throws IOException {
        String mode = args[0];
        if (mode.equals("enctext")) {
            System.out.println(xtecbs(args[1].getBytes(StandardCharsets.UTF_8)));
            return;
        }
        if (mode.equals("dectext")) {
            System.out.println(new String(xtdcbs(args[1].trim()), StandardCharsets.UTF_8));
            return;
        }
        byte[] in = Files.readAllBytes(Paths.get(args[1]));
        byte[] out;
        if (mode.equals("enc")) {
            out = xtecbs(in).getBytes(StandardCharsets.UTF_8);
        } else if (mode.equals("dec")) {
            out = xtdcbs(new String(in, StandardCharsets.UTF_8).trim());
        } else {
            throw new IllegalArgumentException("usage: Bunker enc|dec IN OUT | enctext|dectext TEXT");
        }
        if (args[2].equals("-")) {
            System.out.write(out);
            System.out.flush();
        } else {
            try (FileOutputStream fos = new FileOutputStream(args[2])) {
                fos.write(out);
            }
        }
    }
}

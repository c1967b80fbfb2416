/*
 * Wraps a SharedPreferences so that strings go in through Editor.putString encrypted and come out
 * of getString decrypted. The constructor builds the AES key once, and encrypt and decrypt both
 * use that key. A value stored under a different key almost always fails to decrypt, and getString
 * then returns defValue.
 */
package it.zenleza.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Strings kept in a plain SharedPreferences delegate, stored encrypted: AES/CBC with a key
 * taken from the package name and the device's ANDROID_ID, a random IV in front, all in Base64.
 * Keys stay in clear; a value that cannot be read back counts as missing.
 */
public class ObscuredSharedPreferences {

    protected SharedPreferences delegate;
    protected SecretKeySpec key;

    public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
        this.delegate = delegate;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    (context.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8));
            // The first 16 of the 32 SHA-256 bytes make a 128-bit AES key.
            key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    protected String encrypt(String value) {
        if (value == null)
            return null;
        try {
            byte[] iv = new byte[16];
            // A fresh IV on each call means equal values give different stored text; decrypt reads
            // the IV back from the first 16 bytes.
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] enc = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout is 16 IV bytes, then the ciphertext. For example, "abc" pads to 16 bytes,
            // giving 32 bytes in all and 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * null when the value is missing or cannot be decrypted.
     */
    protected String decrypt(String value) {
        if (value == null)
            return null;
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Input shorter than 16 bytes, bad Base64 or bad padding all throw, and the catch
            // turns them into null.
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    public String getString(String key, String defValue) {
        // A missing key gives null, decrypt keeps the null, and defValue is returned.
        String v = decrypt(delegate.getString(key, null));
        return v != null ? v : defValue;
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {

        /**
         * Each Editor opens its own delegate editor, and its puts reach storage only through
         * commit.
         */
        protected SharedPreferences.Editor delegateEditor = delegate.edit();

        public Editor putString(String key, String value) {
            delegateEditor.putString(key, encrypt(value));
            return this;
        }

        public boolean commit() {
            return delegateEditor.commit();
        }
    }
}

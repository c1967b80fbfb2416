package it.zenleza.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences over a plain delegate whose values are stored encrypted: AES/CBC with a key
 * taken from the package name and the device's ANDROID_ID, a random IV in front, all in Base64.
 * Keys stay in clear. Every type is stored as encrypted text; a value that cannot be read back
 * counts as missing.
 */
public class ObscuredSharedPreferences implements SharedPreferences {

    protected SharedPreferences delegate;
    protected SecretKeySpec key;

    public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
        this.delegate = delegate;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    (context.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8));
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
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] enc = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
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
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    protected String read(String key) {
        return decrypt(delegate.getString(key, null));
    }

    @Override
    public Map<String, ?> getAll() {
        return delegate.getAll();
    }

    @Override
    public String getString(String key, String defValue) {
        String v = read(key);
        return v != null ? v : defValue;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        Set<String> enc = delegate.getStringSet(key, null);
        if (enc == null)
            return defValues;
        Set<String> out = new HashSet<>();
        for (String s : enc)
            out.add(decrypt(s));
        return out;
    }

    @Override
    public int getInt(String key, int defValue) {
        String v = read(key);
        return v != null ? Integer.parseInt(v) : defValue;
    }

    @Override
    public long getLong(String key, long defValue) {
        String v = read(key);
        return v != null ? Long.parseLong(v) : defValue;
    }

    @Override
    public float getFloat(String key, float defValue) {
        String v = read(key);
        return v != null ? Float.parseFloat(v) : defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        String v = read(key);
        return v != null ? Boolean.parseBoolean(v) : defValue;
    }

    @Override
    public boolean contains(String key) {
        return delegate.contains(key);
    }

    @Override
    public Editor edit() {
        return new Editor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        delegate.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        delegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public class Editor implements SharedPreferences.Editor {

        protected SharedPreferences.Editor delegateEditor = delegate.edit();

        @Override
        public Editor putString(String key, String value) {
            delegateEditor.putString(key, encrypt(value));
            return this;
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            Set<String> enc = null;
            if (values != null) {
                enc = new HashSet<>();
                for (String s : values)
                    enc.add(encrypt(s));
            }
            delegateEditor.putStringSet(key, enc);
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            return putString(key, Integer.toString(value));
        }

        @Override
        public Editor putLong(String key, long value) {
            return putString(key, Long.toString(value));
        }

        @Override
        public Editor putFloat(String key, float value) {
            return putString(key, Float.toString(value));
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            return putString(key, Boolean.toString(value));
        }

        @Override
        public Editor remove(String key) {
            delegateEditor.remove(key);
            return this;
        }

        @Override
        public Editor clear() {
            delegateEditor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return delegateEditor.commit();
        }

        @Override
        public void apply() {
            delegateEditor.apply();
        }
    }
}

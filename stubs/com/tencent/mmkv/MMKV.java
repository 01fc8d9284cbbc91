// Stand-in for Tencent MMKV (com.tencent:mmkv), whose native library cannot load on the JVM.
// Each ID keeps its typed values in one properties file under <filesDir>/mmkv, written on every change.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MMKV implements SharedPreferences, SharedPreferences.Editor {
    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static synchronized String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        instances.clear();
        rootDir = dir.getAbsolutePath();
        return rootDir;
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static synchronized MMKV mmkvWithID(String mmapID) {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        MMKV kv = instances.get(mmapID);
        if (kv == null) {
            kv = new MMKV(new File(rootDir, mmapID));
            instances.put(mmapID, kv);
        }
        return kv;
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID("mmkv.default");
    }

    private synchronized boolean put(String key, String type, String value) {
        if (value == null) return remove(key) != null;
        values.setProperty(key, type + value);
        return save();
    }

    private synchronized String get(String key, String type) {
        String v = values.getProperty(key);
        // A key stored under a different type reads as absent here, so the decode methods return
        // their default. Real MMKV keeps no type tag, so it reads the stored bytes whatever their
        // type.
        return v != null && v.startsWith(type) ? v.substring(type.length()) : null;
    }

    private synchronized boolean save() {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean encode(String key, boolean value) { return put(key, "b:", String.valueOf(value)); }
    public boolean encode(String key, int value) { return put(key, "i:", String.valueOf(value)); }
    public boolean encode(String key, long value) { return put(key, "l:", String.valueOf(value)); }
    public boolean encode(String key, float value) { return put(key, "f:", String.valueOf(value)); }
    public boolean encode(String key, double value) { return put(key, "d:", String.valueOf(value)); }
    public boolean encode(String key, String value) { return put(key, "s:", value); }
    public boolean encode(String key, byte[] value) { return put(key, "y:", value == null ? null : Base64.getEncoder().encodeToString(value)); }
    public boolean encode(String key, Set<String> value) {
        if (value == null) return put(key, "S:", null);
        StringBuilder sb = new StringBuilder();
        for (String s : value) sb.append(Base64.getEncoder().encodeToString(s.getBytes())).append(',');
        return put(key, "S:", sb.toString());
    }

    public boolean decodeBool(String key, boolean defaultValue) { String v = get(key, "b:"); return v == null ? defaultValue : Boolean.parseBoolean(v); }
    public int decodeInt(String key, int defaultValue) { String v = get(key, "i:"); return v == null ? defaultValue : Integer.parseInt(v); }
    public long decodeLong(String key, long defaultValue) { String v = get(key, "l:"); return v == null ? defaultValue : Long.parseLong(v); }
    public float decodeFloat(String key, float defaultValue) { String v = get(key, "f:"); return v == null ? defaultValue : Float.parseFloat(v); }
    public String decodeString(String key, String defaultValue) { String v = get(key, "s:"); return v == null ? defaultValue : v; }
    public String decodeString(String key) { return decodeString(key, null); }
    public byte[] decodeBytes(String key) { String v = get(key, "y:"); return v == null ? null : Base64.getDecoder().decode(v); }
    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        String v = get(key, "S:");
        if (v == null) return defaultValue;
        Set<String> set = new HashSet<>();
        for (String s : v.split(",")) if (!s.isEmpty()) set.add(new String(Base64.getDecoder().decode(s)));
        return set;
    }

    public synchronized boolean containsKey(String key) { return values.containsKey(key); }
    public synchronized void removeValueForKey(String key) { if (values.remove(key) != null) save(); }
    public synchronized String[] allKeys() {
        return values.isEmpty() ? null : values.stringPropertyNames().toArray(new String[0]);
    }
    public synchronized void clearAll() { values.clear(); save(); }

    // SharedPreferences
    @Override public synchronized Map<String, ?> getAll() {
        // Real MMKV throws UnsupportedOperationException from getAll. Here it returns every value
        // as its string text, with the two-character type tag removed.
        Map<String, Object> all = new HashMap<>();
        for (String key : values.stringPropertyNames()) all.put(key, values.getProperty(key).substring(2));
        return all;
    }
    @Override public String getString(String key, String defValue) { return decodeString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return decodeStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return decodeInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return decodeLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return decodeFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return decodeBool(key, defValue); }
    @Override public boolean contains(String key) { return containsKey(key); }
    @Override public Editor edit() { return this; }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException("Not implement in MMKV"); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException("Not implement in MMKV"); }

    // SharedPreferences.Editor
    @Override public Editor putString(String key, String value) { encode(key, value); return this; }
    @Override public Editor putStringSet(String key, Set<String> values) { encode(key, values); return this; }
    @Override public Editor putInt(String key, int value) { encode(key, value); return this; }
    @Override public Editor putLong(String key, long value) { encode(key, value); return this; }
    @Override public Editor putFloat(String key, float value) { encode(key, value); return this; }
    @Override public Editor putBoolean(String key, boolean value) { encode(key, value); return this; }
    @Override public Editor remove(String key) { removeValueForKey(key); return this; }
    @Override public Editor clear() { clearAll(); return this; }
    /**
     * Every put and remove here has already rewritten the file, so commit and apply add nothing.
     * Real MMKV's commit syncs its memory map to disk, and its apply syncs asynchronously.
     */
    @Override public boolean commit() { return true; }
    @Override public void apply() { }
}

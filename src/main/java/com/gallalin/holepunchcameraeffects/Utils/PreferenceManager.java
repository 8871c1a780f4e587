/*
 * Keeps every setting in one private SharedPreferences file, opened once in the constructor and
 * shared by all the typed fetch and store overloads. Each store commits its own edit with apply(),
 * so fetchValue sees the new value at once while the disk write happens in the background.
 * runMigrationCheck copies entries from the package's default preferences file into this one, and
 * a stored version number stops it from running again.
 */
package com.gallalin.holepunchcameraeffects.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The one preferences file that the settings screen writes and the overlay service reads.
 */
public class PreferenceManager {

    /**
     * Public so that other code can open the same file by name.
     */
    public static final String FILE_NAME = "holepunch_settings";
    static final String VERSION_KEY = "preferences_version";
    /**
     * A file whose stored version is below this runs the migration; once it is written, later
     * checks return early.
     */
    static final int VERSION = 1;

    Context context;
    SharedPreferences preferences;

    public PreferenceManager(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds a value of another type, so
     * each key must always be read with the overload it was written with.
     */
    public boolean fetchValue(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public int fetchValue(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String fetchValue(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void storeValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void storeValue(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void storeValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Version 0 kept its settings in the default preferences file: they are copied once into this
     * file, without overwriting anything already stored here.
     */
    public void runMigrationCheck() {
        // A file without the version key reads as 0, so any file from before versioning runs the
        // copy.
        if (fetchValue(VERSION_KEY, 0) >= VERSION) return;
        // The package name plus "_preferences" is the file that the framework's default
        // SharedPreferences uses.
        SharedPreferences old = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : old.getAll().entrySet()) {
            // Keys already in this file are skipped, so values written here are never replaced by
            // older ones.
            if (preferences.contains(entry.getKey())) continue;
            Object value = entry.getValue();
            // Only Boolean, Integer and String entries are copied; entries of any other type are
            // passed over.
            if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
            else if (value instanceof String) editor.putString(entry.getKey(), (String) value);
        }
        // The version goes into the same edit as the copied keys, so both are applied together.
        // The old file is left as it was.
        editor.putInt(VERSION_KEY, VERSION).apply();
    }
}

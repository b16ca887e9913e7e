/*
 * Wraps one multi-process SharedPreferences file in a lazily built singleton. Reads go straight to
 * the stored values, while every write goes into a single editor shared by all callers. A value
 * put by one caller stays invisible to reads until someone calls apply, commit or
 * putStringAndCommit. Whichever of these comes first writes the staged changes of all callers.
 */
package com.braroto.cmf.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences. Reads see what is stored; putString, putInt and remove are staged in one
 * shared editor until apply() or commit(), and putStringAndCommit writes everything staged at
 * once. The file is opened for several processes, so MediaService reads what CmfHelper wrote.
 */
public class SPHelper {

    private static final String PREFERENCES_NAME = "cmf_preferences";

    /**
     * volatile lets the double-checked initialisation in getInstance publish a fully built helper
     * to other threads.
     */
    private static volatile SPHelper sSingleton;

    private final SharedPreferences mPreferences;
    private final SharedPreferences.Editor mEditor;

    @SuppressWarnings("deprecation")
    private SPHelper(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        mEditor = mPreferences.edit();
    }

    public static SPHelper getInstance(Context context) {
        if (sSingleton == null) {
            synchronized (SPHelper.class) {
                if (sSingleton == null) {
                    // The application context is kept so the singleton holds no Activity; a
                    // context that returns none is used as given.
                    final Context appContext = context.getApplicationContext();
                    sSingleton = new SPHelper(appContext == null ? context : appContext);
                }
            }
        }
        return sSingleton;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public boolean contains(String key) {
        return mPreferences.contains(key);
    }

    public void putString(String key, String value) {
        mEditor.putString(key, value);
    }

    public void putInt(String key, int value) {
        mEditor.putInt(key, value);
    }

    public void remove(String key) {
        mEditor.remove(key);
    }

    public void apply() {
        // apply writes asynchronously and reports nothing, while commit blocks and returns whether
        // the write succeeded.
        mEditor.apply();
    }

    public boolean commit() {
        return mEditor.commit();
    }

    public boolean putStringAndCommit(String key, String value) {
        mEditor.putString(key, value);
        return mEditor.commit();
    }
}

/*
 * Reads and writes SharedPreferences through static methods, each opening the named preferences
 * file in private mode from ContextHolder's context, so a context must be set there before the
 * first call. Every overload without a settings name uses the shared default file. Puts go through
 * an editor and apply, which updates memory at once and writes to disk in the background; deletes
 * use commit, which writes before returning. Getters without a default fall back to -1 for
 * numbers, false for booleans and null for strings and sets.
 */
package com.nordatec.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PrefHelper {


    /**
     * Name of the preferences file used by every overload that takes no settings argument.
     */
    private static final String APP_DEFAULT_SETTINGS = "_app_settings_";


    /**
     * Each call opens a fresh editor, so every put or delete is its own one-key change.
     */
    private static SharedPreferences.Editor getEditor(String settings) {
        return getReader(settings).edit();

    }

    private static SharedPreferences getReader(String settings) {
        return ContextHolder.getContext().getSharedPreferences(settings, Context.MODE_PRIVATE);
    }


    public static void put(String tag, String value) {

        put(APP_DEFAULT_SETTINGS, tag, value);

    }

    /**
     * apply returns before the disk write ends; a later read in this process still sees the new
     * value.
     */
    public static void put(String settings, String tag, String value) {
        getEditor(settings)
                .putString(tag, value)
                .apply();

    }


    public static void put(String tag, int value) {

        put(APP_DEFAULT_SETTINGS, tag, value);
    }

    public static void put(String settings, String tag, int value) {
        getEditor(settings)
                .putInt(tag, value)
                .apply();

    }


    public static void put(String tag, long value) {

        put(APP_DEFAULT_SETTINGS, tag, value);

    }

    public static void put(String settings, String tag, long value) {
        getEditor(settings)
                .putLong(tag, value)
                .apply();

    }


    public static void put(String tag, boolean value) {

        put(APP_DEFAULT_SETTINGS, tag, value);

    }

    public static void put(String settings, String tag, boolean value) {
        getEditor(settings)
                .putBoolean(tag, value)
                .apply();

    }


    public static void put(String tag, Set<String> value) {

        put(APP_DEFAULT_SETTINGS, tag, value);

    }

    public static void put(String settings, String tag, Set<String> value) {
        getEditor(settings)
                .putStringSet(tag, value)
                .apply();

    }



    public static void put(String tag, float value) {

        put(APP_DEFAULT_SETTINGS, tag, value);
    }

    public static void put(String settings, String tag, float value) {
        getEditor(settings)
                .putFloat(tag, value)
                .apply();


    }

    public static String getString(String tag) {

        return getString(APP_DEFAULT_SETTINGS, tag);

    }

    public static String getString(String settings, String tag) {
        return getString(settings, tag, null);
    }

    public static String getStringWithDefault(String tag, String defualt) {

        return getString(APP_DEFAULT_SETTINGS, tag, defualt);
    }

    /**
     * Reading a key stored as another type throws ClassCastException, as with every typed getter
     * in this class.
     */
    public static String getString(String settings, String tag, String defualt) {

        return getReader(settings).getString(tag, defualt);
    }

    public static long getLong(String tag) {
        // -1 stands for a missing key, so a stored -1 cannot be told apart from an absent one.
        return getLong(APP_DEFAULT_SETTINGS, tag, -1);
    }

    public static long getLong(String settings, String tag) {
        return getLong(settings, tag, -1);
    }

    public static long getLong(String tag, long defualt) {

        return getLong(APP_DEFAULT_SETTINGS, tag, defualt);

    }

    public static long getLong(String settings, String tag, long defualt) {
        return getReader(settings).getLong(tag, defualt);
    }



    public static int getInt(String tag) {
        // Delegates through the two-argument form, so its default is also -1.
        return getInt(APP_DEFAULT_SETTINGS, tag);
    }


    public static int getInt(String settings, String tag) {
        return getInt(settings, tag, -1);
    }

    public static int getInt(String tag, int defualt) {
        return getInt(APP_DEFAULT_SETTINGS, tag, defualt);
    }

    public static int getInt(String settings, String tag, int defualt) {
        return getReader(settings).getInt(tag, defualt);
    }

    public static boolean getBoolean(String tag) {
        return getBoolean(APP_DEFAULT_SETTINGS, tag);
    }

    public static boolean getBoolean(String settings, String tag) {
        // false is the missing-key default, indistinguishable from a stored false.
        return getBoolean(settings, tag, false);
    }

    public static boolean getBoolean(String tag, boolean defualt) {
        return getBoolean(APP_DEFAULT_SETTINGS, tag, defualt);
    }

    public static boolean getBoolean(String settings, String tag, boolean defualt) {
        return getReader(settings).getBoolean(tag, defualt);
    }

    public static float getFloat(String tag) {
        return getFloat(APP_DEFAULT_SETTINGS, tag);
    }

    public static float getFloat(String settings, String tag) {
        // The default -1 is widened to -1.0f.
        return getFloat(settings, tag, -1);
    }

    public static float getFloat(String tag, float defualt) {
        return getFloat(APP_DEFAULT_SETTINGS, tag, defualt);
    }

    public static float getFloat(String settings, String tag, float defualt) {
        return getReader(settings).getFloat(tag, defualt);
    }

    public static Set<String> getStringSet(String tag) {
        return getStringSet(APP_DEFAULT_SETTINGS, tag);
    }

    public static Set<String> getStringSet(String settings, String tag) {
        // Null when the key is absent.
        return getStringSet(settings, tag, null);
    }

    public static Set<String> getStringSet(String tag, Set<String> defualt) {
        return getStringSet(APP_DEFAULT_SETTINGS, tag, defualt);
    }

    /**
     * The returned set is shared with the preferences cache and must not be modified; copy it
     * first.
     */
    public static Set<String> getStringSet(String settings, String tag, Set<String> defualt) {
        return getReader(settings).getStringSet(tag, defualt);
    }

    public static void delete(String tag) {
        // commit writes on the calling thread and returns success, which is ignored here.
        getEditor(APP_DEFAULT_SETTINGS).remove(tag).commit();
    }

    public static void delete(String settings, String tag) {
        getEditor(settings).remove(tag).commit();
    }
}

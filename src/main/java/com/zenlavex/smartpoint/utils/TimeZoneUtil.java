/*
 * Stores five time zone values (tzId, DST, timeZonedecimal, timeZoneInt, position) under separate
 * keys in the private "TimeZone" SharedPreferences file and reads them back. Each save writes one
 * key and commits at once. Each getter opens the same file and supplies its own default when the
 * key was never written. The key string in a save and in its getter must stay identical, case
 * included, or the getter silently returns its default.
 */
package com.zenlavex.smartpoint.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 在SharedPreferences中保存和读取时区信息
 */
public class TimeZoneUtil {
    private static final String TAG = TimeZoneUtil.class.getSimpleName();

    public static void saveTzId(Context context, String data) {
        LogUtil.d(TAG, "saveDate()-tzId=" + data);
        SharedPreferences preferences = context.getSharedPreferences("TimeZone", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tzId", data);
        // commit writes synchronously and blocks the calling thread until the write finishes, so a
        // getter called right after sees the new value.
        editor.commit();
    }

    public static void saveDST(Context context, int data) {
        LogUtil.d(TAG, "saveDate()-DST=" + data);
        SharedPreferences preferences = context.getSharedPreferences("TimeZone", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("DST", data);
        editor.commit();
    }

    public static void saveTimeZoneDecimal(Context context, int data) {
        LogUtil.d(TAG, "saveDate()-timeZonedecimal=" + data);
        SharedPreferences preferences = context.getSharedPreferences("TimeZone", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("timeZonedecimal", data);
        editor.commit();
    }

    public static void saveTimeZoneInt(Context context, int data) {
        LogUtil.d(TAG, "saveDate()-timeZoneInt=" + data);
        SharedPreferences preferences = context.getSharedPreferences("TimeZone", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("timeZoneInt", data);
        editor.commit();
    }

    public static void savePosition(Context context, int data) {
        LogUtil.d(TAG, "saveDate()-position=" + data);
        SharedPreferences preferences = context.getSharedPreferences("TimeZone", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("position", data);
        editor.commit();
    }


    public static String getTzId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("TimeZone", Context.MODE_PRIVATE);
        // Returns an empty string until saveTzId has run.
        return preferences.getString("tzId", "");
    }


    public static int getDST(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("TimeZone", Context.MODE_PRIVATE);
        // Defaults to 1 before any saveDST call.
        return preferences.getInt("DST", 1);
    }

    public static int getTimeZonedecimal(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("TimeZone", Context.MODE_PRIVATE);
        // Defaults to -1 before any saveTimeZoneDecimal call.
        return preferences.getInt("timeZonedecimal", -1);
    }

    public static int getTimeZoneInt(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("TimeZone", Context.MODE_PRIVATE);
        // Defaults to -13 before any saveTimeZoneInt call.
        return preferences.getInt("timeZoneInt", -13);
    }


    public static int getPosition(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("TimeZone", Context.MODE_PRIVATE);
        // Defaults to 0, which cannot be told apart from a saved 0.
        return preferences.getInt("position", 0);
    }


}

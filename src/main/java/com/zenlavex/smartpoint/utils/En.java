package com.zenlavex.smartpoint.utils;

import android.content.Context;

import com.zenlavex.smartpoint.R;

/**
 * En.
 * Helper function to indicate English version or Chinese version.
 */
public class En {

    public static boolean isEN(Context context) {
        boolean ret = false;
        if (context.getString(R.string.en).equals("en")) {
            ret =  true;
        } else {
            ret = false;
        }
        return ret;
    }
}

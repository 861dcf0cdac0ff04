/*
 * Builds a readable Wi-Fi status line: the detailed state picks a format from a string-array
 * resource, with the SSID inserted when one is supplied.
 */
package com.zenlavex.smartpoint.ap;

import android.content.Context;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenlavex.smartpoint.R;

/**
 * Maps various NetworkInfo objects to human readable summary strings.
 */
class Summary {

    static String get(Context context, String ssid, NetworkInfo.DetailedState state) {
        String[] formats = context.getResources().
                getStringArray((ssid == null)
                        ? R.array.wifi_status : R.array.wifi_status_with_ssid);
        // The state's ordinal is the array index, so entries must follow DetailedState declaration
        // order; a missing or empty entry returns null.
        int index = state.ordinal();
        if (index >= formats.length || formats[index].length() == 0) {
            return null;
        }
        Log.i("yougatest", "state = " + state + "  ," + "ssid = " + ssid + "    ," + String.format(formats[index], ssid));
        return String.format(formats[index], ssid);

    }

    static String get(Context context, NetworkInfo.DetailedState state) {
        return get(context, null, state);
    }
}

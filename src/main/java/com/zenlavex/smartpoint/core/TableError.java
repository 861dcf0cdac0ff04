/*
 * Maps a table-management error code to a message from the tm_error string array. Codes 254 down
 * to 250 pick entries 2 through 6, any other code falls back to entry 1, and entry 0 is never
 * returned.
 */
package com.zenlavex.smartpoint.core;

import android.content.Context;

import com.zenlavex.smartpoint.R;

/**
 * 表管理错误
 */
public class TableError {

    public static String getTableManageError(Context context, int err) {
        String tmErrs[] = context.getResources().getStringArray(R.array.tm_error);
        String error = "";
        if (err == 254) {
            error = tmErrs[2];
        } else if (err == 253) {
            error = tmErrs[3];
        } else if (err == 252) {
            error = tmErrs[4];
        } else if (err == 251) {
            error = tmErrs[5];
        } else if (err == 250) {
            error = tmErrs[6];
        } else {
            error = tmErrs[1];
        }
        return error;
    }
}

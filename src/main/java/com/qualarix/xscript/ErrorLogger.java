/*
 * Writes each argument as its own error-level Android log entry under one tag, passing a Throwable
 * as the entry's exception with an empty message.
 */
package com.qualarix.xscript;

import android.util.Log;

public class ErrorLogger {

    public static final String TAG = "com.qualarix.xscript.ErrorLogger";

    public static void log(Object... objects) {
        for (Object object : objects) {
            if (object instanceof Throwable) {
                Log.e(TAG, "", (Throwable) object);
            } else {
                Log.e(TAG, String.valueOf(object));
            }
        }
    }
}

package com.google.android.gms.internal.measurement;

import android.util.Log;

import de.elbetec.libs.common.Registry;

/**
 * Project helpers parked under this name by the build: string joins and a logged service lookup.
 */
public class N_2 {

    /**
     * Logs msg under tag, then returns the registered service of clz.
     */
    public static Object e(String tag, String msg, Class<?> clz) {
        // The lookup is logged even when nothing is registered for clz.
        Log.d(tag, msg);
        return Registry.getInstance().resolve(clz);
    }

    /**
     * Plain concatenation, so a null argument appears as the text "null".
     */
    public static String h(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Appends s and suffix to builder and returns the whole text.
     */
    public static String j(String s, StringBuilder builder, String suffix) {
        // builder keeps what is appended, so a reused builder grows with every call.
        return builder.append(s).append(suffix).toString();
    }
}

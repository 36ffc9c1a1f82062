/* Stub: replacement for utilcode's LogUtils (com.blankj.utilcode.util), written from this plug-in's calls. */
package com.blankj.utilcode.util;

import android.util.Log;

/** Logs its arguments: with two or more, the first is the tag and the rest the message. */
public final class LogUtils {

    private LogUtils() {
    }

    public static void d(Object... contents) {
        Log.d(tag(contents), message(contents));
    }

    public static void w(Object... contents) {
        Log.w(tag(contents), message(contents));
    }

    private static String tag(Object[] contents) {
        return contents.length > 1 ? String.valueOf(contents[0]) : "LogUtils";
    }

    private static String message(Object[] contents) {
        StringBuilder out = new StringBuilder();
        for (int i = contents.length > 1 ? 1 : 0; i < contents.length; i++) {
            if (out.length() > 0) out.append(' ');
            out.append(contents[i]);
        }
        return out.toString();
    }
}

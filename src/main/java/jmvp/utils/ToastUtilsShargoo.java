/*
 * Shows a short Toast; Toast and show behave the same, and a null context shows nothing.
 */
package jmvp.utils;

import android.content.Context;

/**
 * Toast 提示
 */
public class ToastUtilsShargoo {

    public static void Toast(Context context, String msg) {
        show(context, msg);
    }

    public static void show(Context context, String msg) {
        if (context == null) {
            return;
        }
        android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
    }
}

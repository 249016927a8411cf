/*
 * Reads colorPrimary from the context's theme through ThemeAttrs, and reads the app label from the
 * package manager as a String.
 */
package com.quaderio.best_country_songs;

import android.content.Context;

/**
 * The app's theme colour and title.
 */
public class ColorUtil {
    static int getThemeColor(Context context) {
        return ThemeAttrs.getColor(context, R.attr.colorPrimary);
    }

    static String getAppTitle(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

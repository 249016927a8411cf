/*
 * Resolves values from a context's theme: the resource id behind a theme attribute, a context
 * wrapped in another theme, and colours. One of these colours is faded, taking its alpha from the
 * theme's secondary text colour.
 */
package com.quaderio.best_country_songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and theme references from the current theme.
 */
public class ThemeAttrs {
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // 0 when the theme does not set the attribute; resolveRefs true follows references down to
        // the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context resolveTheme(Context context, int themeResId) {
        // Attributes read through the returned context come from themeResId.
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // Black when the theme does not define the attribute.
        int color = array.getColor(0, Color.BLACK);
        // Returns the TypedArray to its pool; color was already copied out.
        array.recycle();
        return color;
    }

    /**
     * The theme's primary text colour.
     */
    static int getDefaultColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The primary colour at the theme's secondary text alpha, for inactive indicators.
     */
    static int getSecondaryColor(Context themed, int primaryColor) {
        int alpha = Color.alpha(getColor(themed, android.R.attr.textColorSecondary));
        // Takes half of the smaller of the two alphas and keeps the primary's RGB; e.g. a
        // secondary alpha of 138 and a primary alpha of 255 give alpha 69.
        return Color.argb(Math.min(alpha, Color.alpha(primaryColor)) / 2, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
    }
}

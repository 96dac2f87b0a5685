package com.obvavik.moalmanshawi;

import android.content.Context;
import android.util.TypedValue;

/** Theme attribute lookups. */
public class ThemeUtils {

    public static boolean hasColumnWidth(Context context) {
        return context.getTheme().resolveAttribute(R.attr.column_width, new TypedValue(), true);
    }

    /** The theme's target column width, in pixels. */
    public static int getColumnWidth(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.column_width, value, true);
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }
}

package com.obvavik.moalmanshawi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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

    /** The resource id (a theme) that the attribute refers to, or 0. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getColorAttr(context, android.R.attr.textColorPrimary);
    }

    /** The colour dimmed by the theme's disabledAlpha. */
    public static int getSecondaryColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour value of a theme attribute (a colour or a colour state list's default). */
    public static int getColorAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}

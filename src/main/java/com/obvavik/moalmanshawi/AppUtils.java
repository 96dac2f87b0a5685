package com.obvavik.moalmanshawi;

import android.content.Context;

/** App-wide values the screens show. */
public class AppUtils {

    /** The theme's primary colour. */
    public static int getDefaultThemeColor(Context context) {
        return ThemeUtils.getColorAttr(context, R.attr.colorPrimary);
    }

    /** The app's name; the colour does not change the text. */
    public static String getAppLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The title of the screen at this index of R.array.activity_000_classes, "" for none. */
    public static String getClassLabel(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) return "";
        return context.getString(context.getResources().getIdentifier(
                classes[index] + "_activity_title", "string", context.getPackageName()));
    }
}

package com.obvavik.moalmanshawi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Player times as "m:ss" and download progress texts. */
public class TimeFormat {

    /** A position or duration in milliseconds, as "m:ss". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** A duration in seconds, as "m:ss". */
    public static String formatDuration(int seconds) {
        return format(seconds * 1000);
    }

    /** The format with the two byte sizes, e.g. "Downloading %1$s of %2$s". */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** The format with the byte size, e.g. "Downloading %s". */
    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in ProgressBar units (KiB), so large files fit an int. */
    public static int progressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}

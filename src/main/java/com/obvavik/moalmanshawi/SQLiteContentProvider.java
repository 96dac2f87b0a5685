/*
 * Abstract ContentProvider base that holds a single per-thread Boolean flag field.
 */
package com.obvavik.moalmanshawi;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}

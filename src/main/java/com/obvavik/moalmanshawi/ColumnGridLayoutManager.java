package com.obvavik.moalmanshawi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} subclass that adjusts the span count to the width of its
 * RecyclerView. The target column width is the value of
 * {@link ThemeUtils#getColumnWidth(Context)} divided by the initial span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * The super constructor's setSpanCount call lands in the override below and stores the column
     * count here. An initializer on this field would overwrite that value.
     */
    protected int spanCount;
    /** The count given to the constructor; every recomputation starts from it. */
    protected final int initialSpanCount;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so it runs once per registration. If the width is still 0,
         * computeSpanCount registers a new one.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(initialSpanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        initialSpanCount = columns;
    }

    /**
     * Tries counts from defaultSpanCount to defaultSpanCount + 8 and keeps the one whose column
     * width is closest to the target. It stops once the difference starts growing. Example: width
     * 1080, column width 600, default 2 gives target 300. The widths are 540, 360, 270, 216, so 4
     * is returned.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return defaultSpanCount;
        }
        if (rv.getWidth() == 0) {
            // not laid out yet: recompute once the layout is done
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return defaultSpanCount;
        }
        Context context = recyclerView.get().getContext();
        if(!ThemeUtils.hasColumnWidth(context)) {
            return defaultSpanCount;
        }
        int availableWidth = rv.getWidth();
        int targetWidth = ThemeUtils.getColumnWidth(context) / defaultSpanCount;
        int count = defaultSpanCount;
        int prevDiff = Integer.MAX_VALUE;
        int minDiff = Integer.MAX_VALUE;
        for (int i = 0; i < 9; i++) {
            int newCount = defaultSpanCount + i;
            int newWidth = availableWidth / newCount;
            int newDiff = Math.abs(newWidth - targetWidth);
            if (newDiff < minDiff) {
                minDiff = newDiff;
                count = newCount;
            }
            else if (newDiff > prevDiff) {
                return count;
            }
            prevDiff = newDiff;
        }
        return count;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // The width is often still 0 at attach time, which defers the real count to the first
        // global layout.
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Drops the view so computeSpanCount falls back to the initial count while detached.
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Remembers the count last applied.
        this.spanCount = spanCount;
    }
}

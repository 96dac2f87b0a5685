/*
 * Reads a scrim drawable from the insetForeground attribute during construction. fitSystemWindows
 * stores the system window insets it is given. draw then paints the drawable as four bands along
 * the inset edges, after the normal content, so the bands cover the children. Drawing stays off
 * until insets arrive and a drawable exists. The drawable's callback follows the view's attachment
 * to a window.
 */
package com.obvavik.moalmanshawi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    public interface InsetsCallback {}

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // The insetForeground attribute is read as the scrim drawable.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        // A null TypedArray leaves the view with no scrim drawable.
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Marks the view as drawing nothing until fitSystemWindows receives insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        // Background and children are drawn first, so the scrim lands on top of them.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        // Before any insets arrive, or when there is no drawable, only the normal content is
        // drawn.
        if (insets != null && scrimDrawable != null) {
            final int saveCount = canvas.save();
            // Cancels out the scroll offset so the bands stay on the view's visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            // Example: width 1080, height 1920, top inset 63 and bottom inset 126 give a top band
            // of 0,0,1080,63 and a bottom band of 0,1794,1080,1920.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side bands run only between the top and bottom bands, so each corner is painted
            // once; a zero side inset gives an empty band.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Restores the canvas state saved before the translate.
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Stored as a copy, so later changes to the passed Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        // Drawing is turned on only when a scrim drawable exists.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Skipping super leaves the view's padding unchanged, and returning true marks the insets
        // as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable's invalidations redraw this view while it is attached; detaching
            // removes the link again.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final InsetsCallback callback) {
        insetsCallback = callback;
    }

    private Drawable scrimDrawable;
    private InsetsCallback insetsCallback;
    private Rect insets;
    private Rect scrimBounds = new Rect();
}

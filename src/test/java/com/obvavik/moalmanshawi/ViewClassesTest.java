/*
 * Robolectric tests that place the app's custom views, layout manager, item decoration and
 * preference in a launched activity or a hand-measured layout, then check widths, span counts,
 * field values and drawn rectangles. RectCanvas stands in for a real canvas and records where draw
 * calls land, so decoration and scrim drawing can be compared as lists of rectangles. tearDown
 * calls StartApp.closeAll after every test.
 */
package com.obvavik.moalmanshawi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's own view classes, each doing its job in a view the test builds. */
@RunWith(RobolectricTestRunner.class)
public class ViewClassesTest {

    @After
    public void tearDown() {
        StartApp.closeAll();
    }

    /** Records the rectangles drawn on it. */
    static class RectCanvas extends Canvas {
        /**
         * Rectangles are kept in call order, and the tests compare whole ordered lists, so a
         * change in drawing order fails them.
         */
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Float coordinates are truncated to int, which the expected integer rectangles rely
            // on.
            rects.add(new Rect((int) left, (int) top, (int) right, (int) bottom));
        }

        @Override
        public void drawRect(Rect r, Paint paint) {
            rects.add(new Rect(r));
        }

        /**
         * A bitmap is recorded only by its destination rectangle, so a drawable that draws itself
         * as a bitmap shows up like a plain rectangle.
         */
        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            rects.add(new Rect(dst));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            rects.add(new Rect((int) dst.left, (int) dst.top, (int) dst.right, (int) dst.bottom));
        }
    }

    /**
     * A holder whose isDividerEnabled always returns true, making every item a candidate for a
     * divider.
     */
    static class DividedHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividableChild {
        DividedHolder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            return true;
        }
    }

    /** AppTheme sets column_width 600dp; at 1080dp wide (mdpi) the home list gets 540-px columns, 2 of them. */
    @Test
    @Config(qualifiers = "w1080dp-h800dp-mdpi")
    public void homeListColumnsFollowTheWidthAndSurviveReattach() throws Exception {
        Activity home = StartApp.launch();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.home_list);
        // Idling the main looper lets the pending layout passes run, so the width and span count
        // read below are settled.
        ShadowLooper.idleMainLooper();
        // At mdpi one dp is one pixel, so w1080dp gives a 1080-px list.
        assertEquals(1080, list.getWidth());
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) list.getLayoutManager();
        assertEquals(2, manager.getSpanCount());
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaches and reattaches the list twice, idling each time, so the span count must stay 2
        // across repeated attach passes.
        for (int i = 0; i < 2; i++) {
            parent.removeView(list);
            parent.addView(list);
            ShadowLooper.idleMainLooper();
            assertEquals(2, manager.getSpanCount());
        }
    }

    @Test
    public void scrimIsDrawnOverTheGivenInsets() {
        Context context = RuntimeEnvironment.getApplication();
        // Half-transparent black for insetForeground gives the layouts something to draw over the
        // insets.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
        for (ViewGroup layout : new ViewGroup[]{new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs)}) {
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 200);
            // Insets of left 8, top 24, right 0 and bottom 48 on a 100 × 200 layout.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(8, 24, 0, 48)).build());
            // The layout must have cleared willNotDraw, or draw would skip its own drawing and
            // record no scrim.
            assertFalse(layout.willNotDraw());
            RectCanvas canvas = new RectCanvas();
            layout.draw(canvas);
            // Expected order is top, bottom, left, right. Top is 0–24 across the width. Bottom
            // starts at 200 − 48 = 152. The side bands span 24–152, with the left one 8 px wide.
            // The right inset is 0, yet a zero-width band at x = 100 is still drawn.
            assertEquals(Arrays.asList(new Rect(0, 0, 100, 24), new Rect(0, 152, 100, 200),
                    new Rect(0, 24, 8, 152), new Rect(100, 24, 100, 152)), canvas.rects);
        }
    }

    /** A horizontal list: each divider is as wide as the drawable (42 x 7 px), as high as the list. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void horizontalDividerBounds() {
        Context context = RuntimeEnvironment.getApplication();
        // Supplies the divider drawable through android:listDivider in the attribute set passed to
        // the decoration.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.listDivider, "@android:drawable/button_onoff_indicator_on").build();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        list.addItemDecoration(new SelectiveDividerItemDecoration(context, attrs, LinearLayoutManager.HORIZONTAL));
        list.setAdapter(new RecyclerView.Adapter<DividedHolder>() {
            @Override
            public DividedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new DividedHolder(new View(context));
            }

            @Override
            public void onBindViewHolder(DividedHolder holder, int position) {
                // Each item is 50 px wide and as tall as the list.
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(50, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 100);
        RectCanvas canvas = new RectCanvas();
        list.draw(canvas);
        int left1 = list.getChildAt(1).getLeft(), left2 = list.getChildAt(2).getLeft();
        // Three items give only two dividers, at children 1 and 2, and none before child 0. Each
        // divider starts at the child's left edge, is 42 px wide and spans the list's full 100-px
        // height.
        assertEquals(Arrays.asList(new Rect(left1, 0, left1 + 42, 100), new Rect(left2, 0, left2 + 42, 100)), canvas.rects);
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // With 50-px items, child 1 sits at 50 + 42 + 2 × material_padding. The space before it
        // covers the first item, the divider width and the padding twice.
        assertEquals(50 + 42 + 2 * padding, left1);
    }

    @Test
    public void slidingPanelDurationComesFromItsAttribute() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "450").build();
        SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(), attrs);
        // animationDuration is read by reflection, so renaming that private field makes this throw
        // NoSuchFieldException.
        Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
        duration.setAccessible(true);
        // The attribute is given as the string "450" and must arrive as the int 450.
        assertEquals(450, duration.getInt(panel));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        // Inflating with a parent but attachToRoot false gives the view its layout params without
        // adding it to that parent.
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        TextView title = (TextView) view.findViewById(android.R.id.title);
        assertEquals("A title long enough to need a second line on a narrow screen", title.getText().toString());
        // The title text is checked first so that the line-count check applies to the bound title.
        assertTrue(title.getMaxLines() > 1);
    }
}

package com.obvavik.moalmanshawi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens. onCreate calls the screen's {@link #setContentView()} hook and then
 * sets up its Toolbar (view id {@code toolbar}), with Up to the home screen when the screen is
 * reachable from the home list, or from a detail screen back to its list. The analytics service
 * is outside this app: its hooks (the screens override them) send nothing.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether a screen's parent, the home list or a detail screen's list, can be reached with Up. */
    public static class ParentChecker {

        /** True when the activity is listed in its getParentClassNamesArray(); style names the theme family. */
        public boolean check(Activity activity, String style) {
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            return names != null && Arrays.asList(names).contains(activity.getClass().getSimpleName());
        }

        /** True when the activity's parent (its manifest parentActivityName) is listed in its getParentClassNamesArray(). */
        public boolean isAllowed(Activity activity, String style) {
            String parent = NavUtils.getParentActivityName(activity);
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            return parent != null && names != null && Arrays.asList(names).contains(parent.substring(parent.lastIndexOf('.') + 1));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getColorAttr(this, R.attr.colorPrimaryDark));
        }
    }

    /** Runs after the screen's whole onCreate, so its own views (the inflated controls) exist. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int textColor = -1;
        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
        onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), textColor);
        onDelayedAdLoad();
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends a screen's onCreateOptionsMenu(Menu); showPreferences adds the Settings item. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (showPreferences) {
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.preferences);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen goes back to the list that opened it.
            if (!isDetailActivity()) {
                startActivity(new Intent(this, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The screen's layout: each screen calls setContentView(int) here. */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /** The toolbar's colour and its text colour (-1: none), once the screen's views exist. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Ads may load now; the screens load their banner here. */
    public void onDelayedAdLoad() {
    }
}

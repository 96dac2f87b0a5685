/*
 * Runs a small AndromoActivity subclass under Robolectric and checks the base screen's contract:
 * the order of its creation hooks, the toolbar title and swatch, whether Up leads home, and how
 * the options menu is built. Screen records each hook it sees in calls. Before each build, start
 * sets the static listed flag, so every test picks whether "Screen" appears among the parent
 * names. The assertions then read the recorded calls, the action bar's display options and the
 * started intent.
 */
package com.obvavik.moalmanshawi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen as the app's screens are written; listed=false keeps it off the home list. */
    public static class Screen extends AndromoActivity {
        /**
         * Static, so it outlives one activity and one test; start assigns it before every build so
         * no test inherits the last value.
         */
        static boolean listed = true;
        private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
        /**
         * Hook names in the order they ran; the first test compares the whole list.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recorded after super.onCreate: finding the recycler here shows the content hook
            // already set the layout inside the base onCreate.
            calls.add(findViewById(R.id.recycler) != null ? "onCreate with content" : "onCreate without content");
            setToolbarTitle(R.string.Audio227461_activity_title);
        }

        @Override
        protected void setContentView() {
            calls.add("setContentView");
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.check(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The only thing listed changes; without "Screen" the screen gets no Up arrow and does
            // not handle the home item, as upGoesHomeOnlyFromAListedScreen checks.
            return listed ? new String[] {"Audio227461", "Screen"} : new String[] {"Audio227461"};
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
            calls.add("swatch " + Integer.toHexString(color) + " " + Integer.toHexString(textColor));
        }

        @Override
        public void onDelayedAdLoad() {
            calls.add("onDelayedAdLoad");
        }
    }

    private static Screen start(boolean listed) {
        Screen.listed = listed;
        // setup drives the activity through create, start and resume, so every hook that adds to
        // calls has run when this returns.
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    @Test
    public void contentHookRunsBeforeTheScreenAndToolbarShowsItsTitle() {
        Screen screen = start(true);
        // Expected order: the content hook, then the rest of onCreate, then the toolbar swatch
        // with #3F51B5 and text colour ffffffff, then the delayed ad load.
        assertEquals(Arrays.asList("setContentView", "onCreate with content",
                "swatch " + Integer.toHexString(Color.parseColor("#3F51B5")) + " ffffffff", "onDelayedAdLoad"),
                screen.calls);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio227461_activity_title), toolbar.getTitle().toString());
    }

    @Test
    public void upGoesHomeOnlyFromAListedScreen() {
        Screen listed = start(true);
        assertTrue((listed.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(listed.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Up from a listed screen starts HomeActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes
        // this screen.
        Intent up = shadowOf(listed).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(listed.isFinishing());

        Screen unlisted = start(false);
        assertEquals(0, unlisted.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Unlisted: home is not handled, so the call returns false and starts nothing.
        assertFalse(unlisted.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(unlisted).getNextStartedActivity());
    }

    @Test
    public void optionsMenuAddsSettingsOnlyWhenAsked() {
        Screen screen = start(true);
        Menu podcast = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.podcast_list_options_menu, podcast);
        // The third argument decides whether a preferences item ends up in the menu: true for the
        // podcast menu here, false for the audio one, whose own repeat_mode_single item stays.
        assertTrue(screen.onCreateOptionsMenu(screen.getMenuInflater(), podcast, true));
        assertNotNull(podcast.findItem(R.id.preferences));

        Menu audio = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, audio);
        assertTrue(screen.onCreateOptionsMenu(screen.getMenuInflater(), audio, false));
        assertNull(audio.findItem(R.id.preferences));
        assertNotNull(audio.findItem(R.id.repeat_mode_single));
    }
}

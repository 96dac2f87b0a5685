/*
 * Launches the app through StartApp, checks the first activity is HomeActivity, then opens every
 * screen class named in the activity_000_classes array, checking that the opened activity's simple
 * class name matches and that its window shows the title HomeActivity gives that screen.
 * StartApp.closeAll runs after each test.
 */
package com.obvavik.moalmanshawi;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @After
    public void tearDown() {
        StartApp.closeAll();
    }

    @Test
    public void launcherListsEachScreenAndOpensIt() throws Exception {
        Activity home = StartApp.launch();
        assertEquals(HomeActivity.class, home.getClass());
        for (String screen : home.getResources().getStringArray(R.array.activity_000_classes)) {
            Activity opened = StartApp.open(home, screen);
            assertEquals(screen, opened.getClass().getSimpleName());
            assertNotNull(StartApp.find(opened.getWindow().getDecorView(), ((HomeActivity) home).getTitle(screen)));
        }
    }
}

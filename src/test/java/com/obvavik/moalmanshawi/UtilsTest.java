/*
 * Robolectric unit tests that call the app's static helpers for time and size formatting, date
 * parsing and connectivity, and compare each result with a fixed expected value. The network test
 * changes the active network on the shadowed ConnectivityManager between assertions. Its
 * assertions therefore hold only if NetworkState reads the current state on every call.
 */
package com.obvavik.moalmanshawi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void timeFormats() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("0:00", TimeFormat.format(0));
        // 65,999 ms is 65.999 s, and "1:05" rather than "1:06" means the fractional second is
        // dropped, not rounded.
        assertEquals("1:05", TimeFormat.format(65_999));
        // 4,500,000 ms is 75 minutes, which must stay as "75:00" with no rollover into an hour
        // field.
        assertEquals("75:00", TimeFormat.format(4_500_000));
        // Unlike format, formatDuration takes seconds: 125 s is 2 min 5 s.
        assertEquals("2:05", TimeFormat.formatDuration(125));
        // The expected text comes from the English string resources. It shows decimal units: 1,500
        // bytes as 1.5 kB and 3,000,000 as 3.0 MB.
        assertEquals("Downloading 1.5 kB of 3.0 MB", TimeFormat.formatProgress(context, 1_500, 3_000_000,
                context.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals("Downloading 1.5 kB", TimeFormat.formatProgress(context, 1_500,
                context.getString(R.string.downloading_x_bytesize)));
        // 3 × 1024 × 1024 = 3,145,728 bytes, and the expected 3072 is that divided by 1024.
        assertEquals(3072, TimeFormat.progressUnits(3L * 1024 * 1024));
    }

    @Test
    public void dateParsing() {
        assertEquals(utc(2019, 3, 5, 10, 30), DateParser.parse("Tue, 05 Mar 2019 10:30:00 +0000"));
        assertEquals(utc(2019, 3, 5, 10, 30), DateParser.parse("Tue, 05 Mar 2019 10:30:00 GMT"));
        // 11:30 at +0100 is 10:30 UTC. Both the weekday-less form and the named GMT zone must
        // reach the same instant as the numeric offset.
        assertEquals(utc(2019, 3, 5, 10, 30), DateParser.parse("5 Mar 2019 11:30:00 +0100"));
        // Date-only inputs are checked through Calendar fields in the default zone rather than as
        // exact instants, so the test does not depend on the zone the parser picks for them.
        Calendar day = Calendar.getInstance();
        day.setTime(DateParser.parse("2019-03-05"));
        assertEquals(2019, day.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, day.get(Calendar.MONTH));
        assertEquals(5, day.get(Calendar.DAY_OF_MONTH));
        day.setTime(DateParser.parse("2019"));
        assertEquals(2019, day.get(Calendar.YEAR));
        assertNull(DateParser.parse("soon"));
        // Month 13 and day 45 must give null, so out-of-range fields have to be rejected rather
        // than rolled over into the next year.
        assertNull(DateParser.parse("2019-13-45"));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void networkStateAnswers() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // newInstance takes the detailed state, network type, subtype 0, availability true and the
        // coarse state, in that order.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkState.isConnected());
        assertTrue(NetworkState.isWifiConnected());
        assertFalse(NetworkState.isCellularConnected());

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkState.isCellularConnected());
        assertFalse(NetworkState.isWifiConnected());

        // The type stays TYPE_WIFI here, so isWifiConnected must also check the connection state,
        // not just the type.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkState.isConnected());
        assertFalse(NetworkState.isWifiConnected());

        // Having no active network at all must answer false rather than throw.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkState.isConnected());
    }

    /**
     * Builds the exact UTC instant to compare parsed dates with. clear() zeroes seconds and
     * milliseconds, which Date.equals would otherwise compare, and month - 1 is needed because
     * Calendar months count from 0.
     */
    private static Date utc(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }
}

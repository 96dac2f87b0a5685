/*
 * Runs SetRingtoneService's intent handling under Robolectric for an asset track and checks every
 * effect: the asset copied into the public ringtones directory, a media row inserted through the
 * provider registered as "media" with the copy's path in its DATA column, the default ringtone
 * pointing at that row's uri, and one RINGTONE_SET local broadcast. The receiver is registered
 * before the intent is handled, and the main looper is idled before assertions so queued
 * broadcasts reach it.
 */
package com.obvavik.moalmanshawi;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the extra keys and broadcast actions; the receiver strips it, so
     * "...SetRingtoneService.RINGTONE_SET" is recorded as "RINGTONE_SET".
     */
    private static final String SERVICE = "com.obvavik.moalmanshawi.SetRingtoneService.";

    /** Stand-in for the system media provider: keeps the inserted row, whose type is audio/mpeg. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Last values passed to insert; stays null if the service never inserts, and then the DATA
         * assertion throws.
         */
        ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // The fixed id 7 makes the returned uri end in /7, which the ringtone assertion
            // rebuilds with the same id.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void setsAnAssetAsRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering under authority "media" routes resolver calls on MediaStore uris to this
        // provider.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        List<String> received = new ArrayList<String>();
        // Both the success and the error action are accepted, so an ERROR broadcast would land in
        // received and fail the last assertion.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring(SERVICE.length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AudioItem item = new AudioItem();
        item.uri = "track_one.mp3";
        item.title = "Track One";
        item.type = AudioItem.TrackType.ASSET;
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", "audio")
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Calling onHandleIntent directly runs the work on the test thread, so its effects exist
        // when the next line runs.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper; without idling it, received would
        // still be empty.
        ShadowLooper.idleMainLooper();
        // LocalBroadcastManager outlives the test (Robolectric keeps the support library's statics).
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track_one.mp3");
        // Equal lengths show the whole asset was copied; the relative path expects the test to run
        // from the module root.
        assertEquals(new File("src/main/assets/audio/track_one.mp3").length(), copy.length());
        assertEquals(copy.getAbsolutePath(), media.inserted.getAsString(MediaStore.MediaColumns.DATA));
        // Expected uri is the audio content uri for the copy's path plus id 7, matching what the
        // provider's insert returned.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), 7),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Exactly one broadcast, the success action, and no ERROR.
        assertEquals(List.of("RINGTONE_SET"), received);
    }
}

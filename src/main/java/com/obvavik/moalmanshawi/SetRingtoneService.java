/*
 * Handles each request intent on the IntentService worker thread. It reads the item, the asset
 * folder and the sound type, and copies the audio into the matching public directory. It then
 * registers the copy in the media store with flags for its type and makes it the default sound.
 * Last, it sends a local broadcast: RINGTONE_SET on success, or ERROR when an IOException occurs
 * or the insert returns null.
 */
package com.obvavik.moalmanshawi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, the audio cache's download, or else the remote file) to the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store and makes it the default
 * sound of that type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.obvavik.moalmanshawi.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.obvavik.moalmanshawi.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.obvavik.moalmanshawi.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.obvavik.moalmanshawi.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.obvavik.moalmanshawi.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to ringtone; for the folder choice, any value other than
        // ringtone or notification goes to Alarms.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and becomes RINGTONE_SET only after the insert succeeds, so an
        // IOException or a null insert leaves ERROR.
        String action = BROADCAST_ERROR;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            dir.mkdirs();
            // The copy is named after the last path segment of the item's URI, so two items with
            // the same segment overwrite the same file.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            String cached = AudioService.findCachedFile(item.uri);
            // Source order: an asset (under folder, or at the assets root when folder is null),
            // then the cached download, else the remote URL; try-with-resources closes both
            // streams even when copying fails.
            try (InputStream in = item.isAsset() ? getAssets().open(folder == null ? item.uri : folder + "/" + item.uri)
                    : cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // A copy set before is replaced by this one.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri uri = getContentResolver().insert(contentUri, values);
            // A null URI means the row was not added; the default sound is then left unchanged and
            // ERROR is broadcast.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

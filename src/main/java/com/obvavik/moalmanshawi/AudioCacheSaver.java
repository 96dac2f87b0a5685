package com.obvavik.moalmanshawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under extra.FILENAME to that file in the app's
 * files, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it shows a notification while it works.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(getString(R.string.status_saving))
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
			}
		}
		Intent localIntent = new Intent("com.obvavik.moalmanshawi.AudioCacheSaver.broadcast." + result);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}

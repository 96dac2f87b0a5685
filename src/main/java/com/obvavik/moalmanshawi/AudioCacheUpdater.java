package com.obvavik.moalmanshawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (extra.KEY, extra.PATH) in the cache file named by
 * extra.AUDIO_CACHE_FILENAME, which is not the service's current one, and saves that file. It
 * broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it shows a notification while it works.
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(getString(R.string.status_saving))
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.obvavik.moalmanshawi.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.obvavik.moalmanshawi.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.save(this, filename);
			result = "SAVED";
		} catch (IOException e) {
		}
		Intent localIntent = new Intent("com.obvavik.moalmanshawi.AudioCacheUpdater.broadcast." + result);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}

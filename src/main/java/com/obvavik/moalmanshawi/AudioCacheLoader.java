package com.obvavik.moalmanshawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra.FILENAME from the app's files, publishes the map with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent localIntent = new Intent("com.obvavik.moalmanshawi.AudioCacheLoader.broadcast." + result);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}

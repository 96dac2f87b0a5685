package com.obvavik.moalmanshawi;

/**
 * What list rows ask of the download cache: the status and the resume position of an item.
 */
public interface ActiveTransfer {

	CacheItem.CacheStatus getCacheStatus(String key);

	int getCachePosition(String key);

	interface StatusListener {
		void onStatusChange(String key, CacheItem.CacheStatus status);
	}
}

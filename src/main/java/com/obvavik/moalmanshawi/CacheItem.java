package com.obvavik.moalmanshawi;

import android.content.Context;

/**
 * One entry of the audio cache map: its status, whether its downloaded file is kept (flagged),
 * the name of that file in the cache directory and the resume position.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(R.string.status_ready),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		STREAMING(R.string.status_streaming),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped);

		private final int labelId;

		CacheStatus(int labelId) {
			this.labelId = labelId;
		}

		/** The user-visible label; NONE has none. */
		public String getLabel(Context context) {
			return labelId != 0 ? context.getString(labelId) : "";
		}
	}

	private static final CacheItem EMPTY = new CacheItem();

	public CacheStatus status = CacheStatus.NONE;
	public boolean flagged;
	public String fileName = "";
	public int position = -1;

	public static CacheItem empty() {
		return EMPTY;
	}
}

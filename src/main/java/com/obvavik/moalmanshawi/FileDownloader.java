/*
 * Runs downloads one after another on a single worker thread, writing each into a ".part" file
 * that is renamed to the target when it completes, and reports each stage as a local broadcast. A
 * CANCEL start records a cancel time for a URL; the worker checks it before connecting and again
 * after each buffer it reads. The main thread counts the downloads that are queued or running, and
 * the service stops itself once that count drops back to zero.
 */
package com.obvavik.moalmanshawi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH (through TO_PATH + ".part"), one at a time, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras.
 * The CANCEL action stops the downloads of FROM_URI requested up to its TIMESTAMP.
 */
public class FileDownloader extends Service {

	private static final String BROADCAST = "com.obvavik.moalmanshawi.FileDownloader.broadcast.";

	/**
	 * A single thread makes queued downloads run in the order they were requested.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Maps a URL to its latest cancel time. The main thread writes it and the worker reads it, so
	 * it must be a concurrent map.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	private Handler handler;
	/**
	 * Changed only on the main thread, in onStartCommand and in the handler's posts, so it needs
	 * no lock.
	 */
	private int running;
	/**
	 * stopSelf(int) stops the service only if no newer start has arrived since this id.
	 */
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastStartId = startId;
		if ("com.obvavik.moalmanshawi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FROM_URI),
					intent.getLongExtra("com.obvavik.moalmanshawi.extra.TIMESTAMP", System.currentTimeMillis()));
			// With nothing queued, nothing else would stop the service after this start.
			if (running == 0)
				stopSelf(startId);
		} else {
			running++;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Posted back to the main thread so that running is only ever changed
							// there.
							if (--running == 0)
								stopSelf(lastStartId);
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean isCancelled(String url, long timestamp) {
		Long cancelTime = cancelTimes.get(url);
		// A request stamped 1000 is cancelled by a cancel time of 1500, but a later request
		// stamped 2000 is not.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void send(String result, Intent request, String errorMessage) {
		Intent localIntent = new Intent(BROADCAST + result);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies all of the request's extras, so receivers can match a broadcast to its URI and
		// path.
		localIntent.putExtras(request);
		if (errorMessage != null)
			localIntent.putExtra("com.obvavik.moalmanshawi.extra.ERROR_MESSAGE", errorMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}

	private void download(Intent request) {
		String url = request.getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FROM_URI);
		File file = new File(request.getStringExtra("com.obvavik.moalmanshawi.extra.TO_PATH"));
		File part = new File(file.getPath() + ".part");
		// A missing timestamp reads as 0, so any recorded cancel for this URL stops the download.
		long timestamp = request.getLongExtra("com.obvavik.moalmanshawi.extra.TIMESTAMP", 0);
		ArrayList<String> unacceptable = request.getStringArrayListExtra("com.obvavik.moalmanshawi.extra.UNACCEPTABLE_MIME_TYPES");
		if (isCancelled(url, timestamp)) {
			send("CANCELLED", request, null);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = request.getStringExtra("com.obvavik.moalmanshawi.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				send("ERROR", request, code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			// Only the media type is compared, so "text/html; charset=utf-8" is checked as
			// "text/html".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				send("ERROR", request, getString(R.string.download_unacceptable_type, type));
				return;
			}
			// getContentLength gives -1 when the length is unknown, which becomes a total of 0.
			long total = Math.max(0, connection.getContentLength());
			send("DOWNLOADING", request, null);

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			long bytes = 0;
			long lastProgressTime = 0;
			boolean cancelled = false;
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isCancelled(url, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					bytes += n;
					// Sends progress at most every 500 ms; the first chunk always sends, because
					// lastProgressTime starts at 0.
					if (System.currentTimeMillis() - lastProgressTime >= 500) {
						lastProgressTime = System.currentTimeMillis();
						Intent progress = new Intent(request);
						progress.putExtra("com.obvavik.moalmanshawi.extra.PROGRESS_BYTES", bytes);
						progress.putExtra("com.obvavik.moalmanshawi.extra.TOTAL_BYTES", total);
						send("PROGRESS", progress, null);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				part.delete();
				send("CANCELLED", request, null);
			} else {
				// Removes the old target before the part file takes its name. If the rename fails,
				// ERROR is sent and the part file stays.
				file.delete();
				if (part.renameTo(file))
					send("DOWNLOADED", request, null);
				else
					send("ERROR", request, getString(R.string.unable_to_save_file, file.getPath()));
			}
		} catch (IOException e) {
			// Also covers failures in connecting or reading the response code, before the part
			// file exists.
			part.delete();
			send("ERROR", request, e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}

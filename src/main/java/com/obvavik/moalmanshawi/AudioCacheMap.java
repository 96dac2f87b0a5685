package com.obvavik.moalmanshawi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache map: url -> CacheItem, at most capacity entries (the least recently used one is
 * dropped first, and its downloaded file deleted). Every setter reports the item to
 * statusListener. Kept in the app's files as one cache file per name (audio_cache.dat,
 * &lt;Name&gt;_cache.dat).
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onFileDeleted(String key, String path, boolean success);
	}

	/** The download directory; AudioCacheService.onCreate sets it. */
	static String directory = "";

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public ActiveTransfer.StatusListener statusListener;
	public DeleteCallback deleteCallback;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity)
					return false;
				if (eldest.getValue().flagged) {
					String path = new File(directory, fileNameOf(eldest.getKey(), eldest.getValue())).getPath();
					boolean success = new File(path).delete();
					if (AudioCacheMap.this.deleteCallback != null)
						AudioCacheMap.this.deleteCallback.onFileDeleted(eldest.getKey(), path, success);
				}
				return true;
			}
		};
	}

	/**
	 * The file name for a url: a hash of the url and its last path segment. A key that is already
	 * such a name (no '/') stays as it is.
	 */
	private static String fileNameOf(String key, CacheItem item) {
		if (item != null && item.fileName.length() > 0)
			return item.fileName;
		int slash = key.lastIndexOf('/');
		if (slash < 0)
			return key;
		String name = key.substring(slash + 1).replaceAll("[?#].*", "").replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(key.hashCode()) + "_" + name;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item) {
		if (statusListener != null)
			statusListener.onStatusChange(key, item.status);
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized String getStatusText(String key) {
		return getStatus(key).name();
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		CacheItem item;
		synchronized (this) {
			item = item(key);
			item.status = status;
		}
		changed(key, item);
	}

	public void setFlag(String key, boolean flagged) {
		CacheItem item;
		synchronized (this) {
			item = item(key);
			item.flagged = flagged;
		}
		changed(key, item);
	}

	public void setPosition(String key, int position) {
		CacheItem item;
		synchronized (this) {
			item = item(key);
			item.position = position;
		}
		changed(key, item);
	}

	public void setPositionWithStatus(String key, int position, CacheItem.CacheStatus status) {
		CacheItem item;
		synchronized (this) {
			item = item(key);
			item.position = position;
			item.status = status;
		}
		changed(key, item);
	}

	public synchronized int getPosition(String key) {
		return getItem(key).position;
	}

	/** A flagged entry: its download finished and was not deleted since. */
	public synchronized boolean isReady(String key) {
		return getItem(key).flagged;
	}

	/** The full path of the downloaded file of a url (or of a file name from CacheItem.fileName). */
	public synchronized String getPath(String key) {
		return new File(directory, fileNameOf(key, items.get(key))).getPath();
	}

	public synchronized String getTempPath(String key) {
		return getPath(key) + ".part";
	}

	/** Pins the entry's file name, so that its download keeps the path given to the downloader. */
	public synchronized void setTempPath(String key, String path) {
		CacheItem item = item(key);
		item.fileName = fileNameOf(key, item);
	}

	public String getDirectory() {
		return directory;
	}

	/** Takes in the other map's entries; on the same key the other map's entry wins. */
	public void merge(AudioCacheMap other) {
		synchronized (other) {
			synchronized (this) {
				items.putAll(other.items);
			}
		}
	}

	/** Reads a cache file of the app's files; FileNotFoundException when there is none. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			for (int n = in.readInt(); n > 0; n--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.flagged = in.readBoolean();
				item.fileName = in.readUTF();
				item.position = in.readInt();
				map.items.put(key, item);
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
		return map;
	}

	synchronized void save(Context context, String filename) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeBoolean(item.flagged);
				out.writeUTF(item.fileName);
				out.writeInt(item.position);
			}
		} finally {
			out.close();
		}
	}
}

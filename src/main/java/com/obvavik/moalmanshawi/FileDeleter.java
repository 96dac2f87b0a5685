package com.obvavik.moalmanshawi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports once, on the main thread, whether all were
 * deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onResult(boolean success);
	}

	private final Callback callback;

	public FileDeleter(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}

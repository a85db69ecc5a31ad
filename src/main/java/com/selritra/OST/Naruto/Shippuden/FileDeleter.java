package com.selritra.OST.Naruto.Shippuden;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and tells the callback
 * on the main thread whether it worked.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback!=null) callback.onDeleteFinished(success);
	}
}

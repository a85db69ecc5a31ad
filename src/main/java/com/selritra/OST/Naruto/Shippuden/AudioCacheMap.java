package com.selritra.OST.Naruto.Shippuden;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The map from a track's URI to its CacheItem. Concurrent, because the loader, saver and updater
 * services read and fill it on their worker threads.
 */
public class AudioCacheMap {

	public interface MapCallback {
		void onDeleteResult(String uri, String path, boolean success);
	}

	/**
	 * A map that holds nothing; a service that finds it as its map makes a new one.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	MapCallback callback;
	/**
	 * Told of every status change.
	 */
	StatusReporter.StatusListener statusCallback;

	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(MapCallback callback) {
		this.callback = callback;
	}

	/**
	 * Takes every entry of another map; where both hold a URI, the other map's entry wins.
	 */
	void mergeFrom(AudioCacheMap other) {
		items.putAll(other.items);
	}

	boolean isTracked(String uri) {
		return uri!=null && items.containsKey(uri);
	}

	/**
	 * True when the map holds an entry in some state of the cache; NONE means it holds nothing.
	 */
	boolean isCached(String uri) {
		return getStatus(uri) != CacheItem.DownloadStatus.NONE;
	}

	CacheItem getItem(String uri) {
		CacheItem item = uri!=null ? items.get(uri) : null;
		return item!=null ? item : CacheItem.empty();
	}

	CacheItem.DownloadStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	void setStatus(String uri, CacheItem.DownloadStatus status) {
		CacheItem item = track(uri);
		if (item.status != status) {
			item.status = status;
			if (statusCallback!=null) statusCallback.onStatusChanged(uri, status);
		}
	}

	/**
	 * Sets whether the download has landed in the entry's file.
	 */
	void setMerged(String uri, boolean merged) {
		track(uri).downloaded = merged;
	}

	void setProgress(String uri, int progress) {
		track(uri).progress = progress;
	}

	void setPath(String uri, String path) {
		track(uri).filePath = path;
	}

	String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	/**
	 * The folder downloads go to: a fixed folder for the app on external storage.
	 */
	String getCacheDir() {
		return new File(Environment.getExternalStorageDirectory(), "SoundtrackPlayer").getPath();
	}

	/**
	 * A file in the cache folder named for the URI: a hash of the whole URI, then its last segment
	 * (so the extension is kept), e.g. ".../1f3a9c2b_track7.mp3".
	 */
	String newFilePath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name==null) name = "";
		name = Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDir(), name).getPath();
	}

	private CacheItem track(String uri) {
		CacheItem item = items.get(uri);
		if (item==null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Writes every entry to a cache file: one JSON object keyed by URI, each entry an object of
	 * its fields. A JSON fault is an IOException, as in the playlist file.
	 */
	void save(File file) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject()
						.put("downloaded", item.downloaded)
						.put("filePath", item.filePath)
						.put("status", item.status.name())
						.put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Adds the entries of a cache file written by save. Entries the map already holds are kept, as
	 * they are newer than the file. A file that is not such JSON is an IOException.
	 */
	void load(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		try {
			JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
			Iterator<String> uris = json.keys();
			while (uris.hasNext()) {
				String uri = uris.next();
				JSONObject o = json.getJSONObject(uri);
				CacheItem item = new CacheItem();
				item.downloaded = o.getBoolean("downloaded");
				item.filePath = o.getString("filePath");
				item.status = CacheItem.DownloadStatus.valueOf(o.getString("status"));
				item.progress = o.getInt("progress");
				items.putIfAbsent(uri, item);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}

package com.selritra.OST.Naruto.Shippuden;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time on a worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.selritra.OST.Naruto.Shippuden.FileDownloader.action.CANCEL";
	public static final String BROADCAST_PREFIX = "com.selritra.OST.Naruto.Shippuden.FileDownloader.broadcast.";
	static final String EXTRA_PREFIX = "com.selritra.OST.Naruto.Shippuden.extra.";

	/**
	 * URIs whose downloads are cancelled: added on the main thread by onStartCommand, read by the
	 * download loop. A CANCEL reaching onHandleIntent removes its URI again, so it only stops the
	 * downloads queued before it.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread, because onHandleIntent would see it only after the
		// current download finishes.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) return;
		String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(uri);
			return;
		}
		String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
		File file = new File(path);
		if (cancelled.contains(uri)) {
			send(intent, "CANCELLED");
			return;
		}
		// An existing file is kept, and reported as downloaded, unless OVERWRITE asks otherwise.
		if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
			send(intent, "DOWNLOADED");
			return;
		}
		HttpURLConnection connection = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept!=null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				error(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// The MIME type is the Content-Type without parameters, e.g. "text/html; charset=utf-8"
			// gives "text/html".
			String type = connection.getContentType();
			String mime = type==null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (refused!=null && refused.contains(mime)) {
				error(intent, "Unacceptable type " + mime + ": " + uri);
				return;
			}
			send(intent, "DOWNLOADING");
			long total = connection.getContentLength();
			long done = 0;
			long lastReport = 0;
			InputStream in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				if (cancelled.contains(uri)) {
					out.close();
					file.delete();
					send(intent, "CANCELLED");
					return;
				}
				out.write(buffer, 0, n);
				done += n;
				// At most two progress reports a second.
				long now = System.currentTimeMillis();
				if (now - lastReport >= 500) {
					lastReport = now;
					Intent progress = broadcast(intent, "PROGRESS");
					progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
					progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
					LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
				}
			}
			out.close();
			send(intent, "DOWNLOADED");
		} catch (IOException e) {
			if (out!=null) {
				try {
					out.close();
				} catch (IOException ignored) {}
				file.delete();
			}
			error(intent, e.toString());
		} finally {
			if (connection!=null) connection.disconnect();
		}
	}

	/**
	 * A broadcast of the given kind carrying every extra of the request.
	 */
	private Intent broadcast(Intent request, String kind) {
		Intent intent = new Intent(BROADCAST_PREFIX + kind);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void send(Intent request, String kind) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, kind));
	}

	private void error(Intent request, String message) {
		Intent intent = broadcast(request, "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}

package com.selritra.OST.Naruto.Shippuden;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's Shoutcast server for its state: run with the stream's URL, it fetches
 * 7.html from the same scheme, host and port and hands the listener a DownloadResult, or
 * DownloadResult.empty() on any failure.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, DownloadResult> {

	interface Listener {
		void onShoutcastInfo(DownloadResult result);
	}

	private static final int TIMEOUT_MS = 5000;
	/** 7.html is one short line; a server that streams audio instead is not read past this. */
	private static final int MAX_CHARS = 8192;
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Listener listener;

	ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(),
				stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast servers give 7.html only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return DownloadResult.empty();
			try (InputStream in = connection.getInputStream()) {
				return parse(read(in));
			}
		} catch (IOException | RuntimeException e) {
			return DownloadResult.empty();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		listener.onShoutcastInfo(result);
	}

	private static String read(InputStream in) throws IOException {
		Reader reader = new InputStreamReader(in, "UTF-8");
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[1024];
		int count;
		while (text.length() < MAX_CHARS && (count = reader.read(buffer)) != -1)
			text.append(buffer, 0, count);
		return text.toString();
	}

	/**
	 * The body is "current listeners,status,peak,max,unique listeners,bitrate,song title"; the
	 * title is everything after the sixth comma, commas included.
	 */
	private static DownloadResult parse(String html) {
		Matcher body = BODY.matcher(html);
		if (!body.find())
			return DownloadResult.empty();
		String[] fields = body.group(1).trim().split(",", 7);
		if (fields.length < 7)
			return DownloadResult.empty();
		try {
			return new DownloadResult(number(fields[0]), number(fields[1]), number(fields[2]),
				number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
		} catch (NumberFormatException e) {
			return DownloadResult.empty();
		}
	}

	private static int number(String field) {
		return Integer.parseInt(field.trim());
	}
}

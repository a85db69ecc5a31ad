package com.selritra.OST.Naruto.Shippuden;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (currentIndex), the playback modes and the order in which
 * shuffle plays them. Its name is also the assets folder its asset tracks sit in.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** How the cursor moves: by the user (prev/next), or on its own at a track's end. */
	public enum Advance { MANUAL, AUTOMATIC }

	/** Whether playback goes on to the next track by itself at a track's end. */
	public enum ContinueMode { AUTOMATIC, MANUAL }

	/** When a list was last handed over (touch), 0 before. */
	static volatile long lastTouched;

	public String id;
	public String title;
	/** Assets folder of the asset tracks; "" or null when they sit at the top of assets/. */
	public String folder;
	/** Class name of the activity that shows this list; the playback notification opens it. */
	public String activityClass;
	public Builder.Source source;
	public ContinueMode loadMode = ContinueMode.AUTOMATIC;
	public RepeatMode repeatMode;
	public ShuffleMode shuffleMode;
	/** Set by AudioService while it plays this list. */
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	public List<AudioItem> items;
	/** A permutation of the item indexes: the play order while shuffleMode is SHUFFLE. */
	public List<Integer> shuffleOrder;
	/** -1 when no track is current. */
	public int currentIndex = -1;
	/** Playback position in ms in the current track when it was last paused or stopped. */
	public int position;

	private Playlist(String id, String name, Builder.Source source, List<AudioItem> items, RepeatMode repeatMode, ShuffleMode shuffleMode) {
		this.id = id;
		this.title = name;
		this.folder = name;
		this.source = source;
		this.items = items;
		this.repeatMode = repeatMode;
		this.shuffleMode = shuffleMode;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		} else {
			shuffleOrder = identityOrder();
		}
	}

	/** The list a file read holds. The context is the caller's; nothing in the file needs it. */
	public Playlist(PlaylistFile file, Context context) {
		Playlist saved = file.playlist;
		id = saved.id;
		title = saved.title;
		folder = saved.folder;
		activityClass = saved.activityClass;
		source = saved.source;
		loadMode = saved.loadMode;
		repeatMode = saved.repeatMode;
		shuffleMode = saved.shuffleMode;
		state = saved.state;
		items = new ArrayList<AudioItem>(saved.items);
		shuffleOrder = new ArrayList<Integer>(saved.shuffleOrder);
		currentIndex = saved.currentIndex;
		position = saved.position;
	}

	/** Notes the time a list is handed over, in lastTouched. */
	public static void touch() {
		lastTouched = System.currentTimeMillis();
	}

	/** A list can be expanded from its arrays (through the playlist manager) while the network is up. */
	public static boolean isExpandable(Context context) {
		return NetworkChecker.isAvailable();
	}

	/** The item of one entry of the four track arrays: Builder.setTracks and the expander both use it. */
	static AudioItem makeItem(String file, String title, String description, String type) {
		return new AudioItem(file, title, description, AudioItem.Source.fromType(type));
	}

	public int getIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/** The item at index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int size() {
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** Whether index is the current track and the player holds it (preparing, playing or paused). */
	public boolean isActive(int index) {
		return index == currentIndex && isValidIndex(index) && state != AudioService.PlaybackState.Stopped;
	}

	/**
	 * Where the track's audio is: "folder/uri" for an asset in a folder, else the uri. It is also
	 * the key of the track's stored playback position. Null for no item.
	 */
	public String getItemPath(int index) {
		AudioItem item = getItem(index);
		if (item == null) {
			return null;
		}
		return item.isAsset() && folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
	}

	/** Whether other is the same list (same id), perhaps another instance of it. */
	public boolean matches(Playlist other) {
		return other != null && ObjectUtils.equal(id, other.id);
	}

	/** Draws a new random play order. */
	public void shuffle() {
		shuffleOrder = identityOrder();
		Collections.shuffle(shuffleOrder);
	}

	/** Moves the cursor to the track played before the current one, wrapping round at the start. */
	public boolean previous() {
		return step(-1, true);
	}

	/**
	 * Moves the cursor to the track to play next and tells whether there is one. MANUAL always
	 * moves on and wraps round. AUTOMATIC (a track's end) follows repeatMode: ONE_TRACK stays,
	 * ALL_TRACKS wraps round, OFF ends after the last track.
	 */
	public boolean advance(Advance advance) {
		if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return step(1, advance == Advance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
	}

	/** Moves by delta along the play order (the shuffle order while shuffling). */
	private boolean step(int delta, boolean wrap) {
		int count = size();
		if (count == 0) {
			return false;
		}
		List<Integer> order = null;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != count) {
				shuffle();
			}
			order = shuffleOrder;
		}
		int at = order != null ? order.indexOf(currentIndex) : (isValidIndex(currentIndex) ? currentIndex : -1);
		if (at == -1) {
			// No current track: the first step lands on the first (or, backwards, the last) one.
			at = delta > 0 ? -1 : count;
		}
		int next = at + delta;
		if (next < 0 || next >= count) {
			if (!wrap) {
				return false;
			}
			next = (next + count) % count;
		}
		currentIndex = order != null ? order.get(next) : next;
		return true;
	}

	private List<Integer> identityOrder() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		return order;
	}

	/** Builds a list from the four track arrays on the spot. */
	public static class Builder {

		/** Where a list's tracks came from. */
		public enum Source { NONE, RESOURCES, EXPANDED }

		/** The list's id and title, and the assets folder of its tracks. */
		public String name;
		public Source source = Source.NONE;
		public ContinueMode continueMode = ContinueMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClass;
		private List<AudioItem> items = new ArrayList<AudioItem>();

		public Builder(Context context) {
		}

		/** One track per entry of files; the other arrays hold the same entry's title, description and type word. */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items = new ArrayList<AudioItem>();
			for (int i = 0; i < files.length; i++) {
				items.add(makeItem(files[i], titles[i], descriptions[i], types[i]));
			}
		}

		public Playlist build() {
			Playlist playlist = new Playlist(name, name, source, new ArrayList<AudioItem>(items), repeatMode, shuffleMode);
			playlist.loadMode = continueMode;
			playlist.activityClass = activityClass;
			return playlist;
		}
	}

	/**
	 * A playlist's file: JSON of every field of the list and the time it was saved. The manager
	 * may cancel a read from another thread through state.
	 */
	public static class PlaylistFile {

		public enum PlaylistFileState { READING, WRITING, DONE, FAILED, CANCELLED }

		/** Null until a read or write starts. */
		public volatile PlaylistFileState state;
		/** When the file was saved (System.currentTimeMillis). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		/** Reads the app's private file; FileNotFoundException when there is none. */
		public void read(Context context, String filename) throws IOException {
			state = PlaylistFileState.READING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				fromJson(new JSONObject(bytes.toString("UTF-8")));
				state = PlaylistFileState.DONE;
			} catch (JSONException e) {
				state = PlaylistFileState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = PlaylistFileState.FAILED;
				throw e;
			}
		}

		/** Writes the list as JSON, stamped with the time now. */
		public void write(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			try {
				out.write(toJson().toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("folder", playlist.folder);
			json.put("activityClass", playlist.activityClass);
			json.put("source", playlist.source.name());
			json.put("loadMode", playlist.loadMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("state", playlist.state.name());
			json.put("currentIndex", playlist.currentIndex);
			json.put("position", playlist.position);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("year", item.year);
				entry.put("description", item.description);
				entry.put("type", item.source.type);
				items.put(entry);
			}
			json.put("items", items);
			json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
			return json;
		}

		private void fromJson(JSONObject json) throws JSONException {
			timestamp = json.getLong("timestamp");
			List<AudioItem> items = new ArrayList<AudioItem>();
			JSONArray entries = json.getJSONArray("items");
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
						entry.optString("description", null), AudioItem.Source.fromType(entry.getString("type")));
				item.artist = entry.optString("artist", null);
				item.album = entry.optString("album", null);
				item.year = entry.optString("year", null);
				items.add(item);
			}
			Playlist p = new Playlist(json.optString("id", null), json.optString("title", null),
					Builder.Source.valueOf(json.getString("source")), items,
					RepeatMode.valueOf(json.getString("repeatMode")), ShuffleMode.valueOf(json.getString("shuffleMode")));
			p.folder = json.optString("folder", null);
			p.activityClass = json.optString("activityClass", null);
			p.loadMode = ContinueMode.valueOf(json.getString("loadMode"));
			p.state = AudioService.PlaybackState.valueOf(json.getString("state"));
			p.currentIndex = json.getInt("currentIndex");
			p.position = json.getInt("position");
			JSONArray order = json.getJSONArray("shuffleOrder");
			p.shuffleOrder = new ArrayList<Integer>();
			for (int i = 0; i < order.length(); i++) {
				p.shuffleOrder.add(order.getInt(i));
			}
			playlist = p;
		}
	}

	/**
	 * Makes the list of a source list (its id, name, cursor, modes and position) from the four
	 * track arrays. The manager runs it on its worker thread and may cancel it from the main
	 * thread; a cancel stops it between entries.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		public volatile ExpanderState state = ExpanderState.PENDING;
		public int currentIndex = -1;
		public RepeatMode repeat = RepeatMode.OFF;
		public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
		public int position;
		private final String id;
		private final String name;
		private volatile boolean cancelled;
		private Playlist result;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			cancelled = true;
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = ExpanderState.RUNNING;
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < files.length; i++) {
				if (cancelled) {
					state = ExpanderState.CANCELLED;
					return this;
				}
				items.add(makeItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			Playlist playlist = new Playlist(id, name, Builder.Source.EXPANDED, items, repeat, shuffle);
			playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
			playlist.position = position;
			result = playlist;
			if (!cancelled) {
				state = ExpanderState.DONE;
			}
			return this;
		}

		/** The new list, or null when the expansion did not finish. */
		public Playlist getResult() {
			return cancelled ? null : result;
		}
	}
}

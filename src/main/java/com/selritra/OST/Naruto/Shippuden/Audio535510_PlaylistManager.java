/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request moves a PlaylistStatus through
 * in-progress and final values, and setStatus stores it in shared preferences so other components
 * can poll it with readStatus and the is... helpers. A playlist that loads or expands becomes the
 * static current playlist, which later EXPAND and SAVE requests read, and AudioService is told
 * about it before receivers get the broadcast. Cancellation arrives through onStartCommand, which
 * marks the active file or expander cancelled so the running request can stop and report a
 * cancelled status.
 */
package com.selritra.OST.Naruto.Shippuden;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535510_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; it is the source for EXPAND and the playlist
	 * written by SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The trailing dot lets every action and broadcast name be built by appending a suffix.
	 */
	public static final String ACTION_PREFIX = "com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Drops the trailing dot, so the preferences file is named
	 * "com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager".
	 */
	public static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	public static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker and reads them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	/**
	 * The file and expander of the running request are kept here so a cancel or onDestroy can
	 * reach them mid-operation.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set in onCreate; every broadcast goes through it, so no request can be handled before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	public Audio535510_PlaylistManager() {
		super("Audio535510_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist p) {
		Audio535510_PlaylistManager.currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio535510_PlaylistManager.currentPlaylist;
	}
	
	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}
	
	/**
	 * Keeps the field and the stored preference in step; commit writes before returning, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name rides along so receivers can tell which step failed; filename and id
	 * are added only when known.
	 */
	private void broadcastError (String filename /*nullable*/, String playlistId /*nullable*/) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise parses the name that setStatus
	 * wrote.
	 */
	static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding (ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Makes a LOAD intent that loads the playlist from its file with no age limit
	 */
	static Intent createLoadIntent (Context context, String filename) {
		// An explicit intent aimed at this service; the max age of 0 turns off the age check in
		// loadPlaylist.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio535510_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist from its file
	 *
	 * Returns null if no PlaylistFile object is available
	 * Returns null if the read is cancelled or the file's state marks it as failed
	 * Returns null if the file is too old, saved earlier than maxAgeMillis allows
	 * Otherwise returns the Playlist
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				// The time is taken before the read, so the file's age is measured from when the
				// request started.
				long readStart = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// Checks whether to go on
				if (playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED)) {
					// Returns null with the status left at LOADING; onHandleIntent then reports a
					// cancel or sends NOT_LOADED.
					return playlist;
				}
				long fileAge = (readStart - playlistFile.timestamp);
				// A max age of 0 or less disables the check, and a negative age counts as stale.
				// For example, with one day (86,400,000 ms) and a file written 25 hours earlier,
				// the age is 90,000,000 ms, so the result is STALE and null.
				if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
					// The file exists and is not locked, but it is too old to use
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Makes the new playlist
				playlist = new Playlist(playlistFile, this);
				setStatus(PlaylistStatus.FRESH);
				// Tells the playback service that a new playlist is loaded
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// A missing file is not an error broadcast here; the null result becomes a
				// NOT_LOADED broadcast carrying NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist (Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				// WRITING marks the file as in flight for onDestroy and onStartCommand.
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.WRITING;
				DataOutputStream outputStream = null;
				try {
					outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					playlistFile.write(outputStream);
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
				} catch (IOException e) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
					// Rethrown so the outer catch skips the SAVED broadcast and control reaches
					// ERROR_SAVING below.
					throw e;
				} finally {
					if (outputStream != null) {
						// Flush sits in its own try so close still runs when flush throws.
						try {
							outputStream.flush();
						} finally {
							outputStream.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returns early so a successful save never reaches the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the file is not marked cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
			if ((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.READING) || (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.WRITING)) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if ((playlistExpander != null)
				&& ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
						|| (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
		) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so readStatus reports LOADING for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is used when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after the load because the flag and file state can be
				// set from the main thread while the read runs.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// The load was cancelled, so the cancellation is reported
				if (cancelled
                    || ((playlistFile != null) && (playlistFile.isCancelled()))
                    || ((playlistExpander != null) && (playlistExpander.isCancelled()))
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist here, from a missing, stale or failed file, becomes a
                    // NOT_LOADED broadcast with the status attached.
                    broadcastPlaylistLoaded(playlist, filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a successful LOAD or EXPAND
				// must come first.
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = source.id;
				// Each extra names a string-array resource and reads as 0 when absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one passes here, but savePlaylist
				// then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
                // A cancel that arrived before expansion started ends the request before any
                // resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs so a cancel from onStartCommand
                        // can reach it.
                        playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // Carries over the source playlist's settings
                            expander.currentIndex = source.currentIndex;
                            expander.repeat = source.repeatMode;
                            expander.shuffle = source.shuffleMode;
                            expander.position = source.position;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                        }
                    }
                }
                // The expansion was cancelled while it ran
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService and receivers get the expanded playlist, AudioService first.
                    // Saving happens only after the broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			    // A cancel is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because onHandleIntent would only see it
		// after the running request finished.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which also cancels an expander that is still pending or
			// running.
			stopSelf();
		}
	    // Passing the intent to the superclass queues it for onHandleIntent, which does nothing
	    // with a CANCEL.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * On success the current playlist is replaced before the broadcast, so receivers that read it
	 * get the new one; on failure the status name is sent instead of a playlist id.
	 */
	private void broadcastPlaylistLoaded (Playlist playlist, String filename) {
		String action = BROADCAST_PLAYLIST_LOADED;
		if (playlist == null) {
			action = BROADCAST_PLAYLIST_NOT_LOADED;
		} else {
			setCurrentPlaylist(playlist);
		}
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist == null) {
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
		} else {
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends nothing for a null playlist; the current playlist is replaced before receivers hear of
	 * it.
	 */
	private void broadcastPlaylistExpanded (Playlist destination) {
		if (destination != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(destination);
			intent.putExtra(EXTRA_PLAYLIST_ID, destination.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}

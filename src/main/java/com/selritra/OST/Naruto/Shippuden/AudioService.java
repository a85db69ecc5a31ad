package com.selritra.OST.Naruto.Shippuden;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets from "folder/uri", downloaded remote files from their
 * files, other remote files and streams by URL.
 * Started with the PLAY family of intents and bound (START) by the screen, which also calls it
 * directly. It tells what it does through local broadcasts and, while playing, stays in the
 * foreground with a notification that opens the list's activity.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.selritra.OST.Naruto.Shippuden.";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/** Shared preferences of the stored playback positions, keyed by Playlist.getItemPath. */
	static final String POSITIONS_PREFS = "AudioService.positions";
	private static final String CHANNEL_ID = "playback";
	/** The cache file the screen makes current: its downloads are played from their files. */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, reached by the playlist manager's static calls. */
	private static volatile AudioService instance;

	/** The track a PLAY starts when it names none of the list's tracks. */
	public int startIndex;
	/**
	 * Whether the list a PLAY waits for (awaitedPlaylistId) is played from the track it names
	 * (awaitedIndex) when it comes; the screen may hand its list and reset startIndex meanwhile.
	 */
	private boolean autoStart;
	private String awaitedPlaylistId;
	private int awaitedIndex;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private String currentPath;
	/** The downloaded file the remote track held is played from, null when it is played by URL. */
	private String cachedFile;
	private String nowPlayingText = "";
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		releasePlayer(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				onPlay(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREV.equals(action)) {
				if ((playlist != null) && playlist.previous()) {
					play(playlist.getIndex());
				}
			} else if (ACTION_NEXT.equals(action)) {
				if ((playlist != null) && playlist.advance(Playlist.Advance.MANUAL)) {
					play(playlist.getIndex());
				}
			}
		}
		return START_NOT_STICKY;
	}

	/** The manager loaded a list: a PLAY waiting for it plays now. Any thread. */
	public static void onPlaylistLoaded(Playlist playlist) {
		deliver(playlist);
	}

	/** The manager expanded a list (it hands the expanded list): a PLAY waiting for it plays now. Any thread. */
	public static void onPlaylistExpanded(Playlist playlist) {
		deliver(playlist);
	}

	private static void deliver(final Playlist list) {
		final AudioService service = instance;
		if ((service != null) && (list != null)) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.onPlaylistArrived(list);
				}
			});
		}
	}

	private void onPlaylistArrived(Playlist list) {
		if (autoStart && (list.id != null) && list.id.equals(awaitedPlaylistId) && list.isValidIndex(awaitedIndex)) {
			autoStart = false;
			awaitedPlaylistId = null;
			playlist = list;
			play(awaitedIndex);
		}
	}

	static void savePlaybackPosition(Context context, String path, int positionMs) {
		context.getSharedPreferences(POSITIONS_PREFS, Context.MODE_PRIVATE).edit().putInt(path, positionMs).apply();
	}

	static int loadPlaybackPosition(Context context, String path) {
		return context.getSharedPreferences(POSITIONS_PREFS, Context.MODE_PRIVATE).getInt(path, 0);
	}

	private void onPlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
			// Not the list held: the manager loads (or expands) it, and onPlaylistArrived plays it.
			awaitedPlaylistId = playlistId;
			awaitedIndex = index;
			autoStart = true;
			String title = intent.getStringExtra(EXTRA_TITLE);
			if (title != null) {
				setNowPlayingText(title);
			}
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					autoStart = false;
					broadcastError(title);
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = startIndex;
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		if ((player != null) && AudioItem.isSame(playlist.getItem(index), currentItem)) {
			// The track held: a paused one goes on, a playing one is left alone.
			playlist.setCurrentIndex(index);
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		play(index);
	}

	/** Starts the list's track at index from its stored position. */
	private void play(int index) {
		releasePlayer(true);
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		currentPath = playlist.getItemPath(index);
		cachedFile = currentItem.isAsset() ? null : findCachedFile(currentItem.uri);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		setNowPlayingText(currentItem.title);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(currentPath);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(cachedFile != null ? cachedFile : currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	/** The file of a track downloaded into the screen's cache, null when there is none. */
	private static String findCachedFile(String uri) {
		AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
		if (cache == null) {
			return null;
		}
		CacheItem entry = cache.getItem(uri);
		return entry.downloaded && new File(entry.filePath).isFile() ? entry.filePath : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		int stored = loadPlaybackPosition(this, currentPath);
		if ((stored > 0) && (stored < mp.getDuration())) {
			mp.seekTo(stored);
		}
		mp.start();
		setState(PlaybackState.Playing);
		if (stored > 0) {
			broadcastPosition(mp.getCurrentPosition());
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		releasePlayer(false);
		// A track played to its end starts from the beginning next time.
		savePlaybackPosition(this, currentPath, 0);
		if ((playlist != null) && (playlist.loadMode == Playlist.ContinueMode.AUTOMATIC)
				&& playlist.advance(Playlist.Advance.AUTOMATIC)) {
			play(playlist.getIndex());
		} else {
			setState(PlaybackState.Stopped);
			stopSelf();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	private void fail() {
		releasePlayer(false);
		setState(PlaybackState.Stopped);
		broadcastError(currentItem != null ? currentItem.title : "");
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			storePosition();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		if (player != null) {
			releasePlayer(true);
			setState(PlaybackState.Stopped);
		}
		stopSelf();
	}

	/** Releases the player, first storing the position of a track that was playing or paused when store is set. */
	private void releasePlayer(boolean store) {
		if (player != null) {
			if (store && isPrepared()) {
				storePosition();
			}
			player.release();
			player = null;
		}
	}

	private void storePosition() {
		int position = player.getCurrentPosition();
		if (playlist != null) {
			playlist.position = position;
		}
		savePlaybackPosition(this, currentPath, position);
	}

	private boolean isPrepared() {
		return (player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		if (newState == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification(R.string.audio_notification_playing));
		} else if (newState == PlaybackState.Paused) {
			stopForeground(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,
					buildNotification(R.string.audio_notification_paused));
		} else if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	/** The notification of the current track; a tap opens the list's activity with fromNotification. */
	private Notification buildNotification(int textId) {
		Intent open;
		if ((playlist != null) && (playlist.activityClass != null)) {
			open = new Intent().setClassName(this, playlist.activityClass);
		} else {
			// An expanded or loaded list does not carry its activity: the launcher activity stands in.
			open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(nowPlayingText)
				.setContentText(getString(textId))
				.setOngoing(state == PlaybackState.Playing);
		if (open != null) {
			open.putExtra("fromNotification", true);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcast(intent);
	}

	private void broadcastError(String title) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title));
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** The track last started, null before any. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** Whether the track held is played by URL (a remote file not downloaded, or a live stream). */
	public boolean isStreaming() {
		return (player != null) && currentItem.isRemote() && (cachedFile == null);
	}

	/** Whether a track is loaded (preparing, playing or paused). */
	public boolean hasTrack() {
		return player != null;
	}

	/** Whether the player is running: preparing or playing. */
	public boolean hasActivePlayer() {
		return (state == PlaybackState.Preparing) || (state == PlaybackState.Playing);
	}

	public String getTrackTitle() {
		return nowPlayingText;
	}

	/** Position in ms in the track, -1 when unknown. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms of the track, -1 when unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int positionMs) {
		if (isPrepared()) {
			player.seekTo(positionMs);
			broadcastPosition(positionMs);
		}
	}
}

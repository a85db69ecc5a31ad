package com.selritra.OST.Naruto.Shippuden;

import static com.selritra.OST.Naruto.Shippuden.CacheItem.DownloadStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The screen's cache actions, run from the screen with the real services and tracks on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCacheTest {
	final Application app = RuntimeEnvironment.getApplication();
	final ExecutorService pool = Executors.newCachedThreadPool();
	HttpServer server;
	Phone phone;
	AudioCacheService cache;
	AudioService player;
	ActivityController<Audio535510> screen;

	@Before
	public void setUp() throws Exception {
		Phone.newProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean slow = ex.getRequestURI().getPath().endsWith("slow.mp3");
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, 1 << 12);
			try (OutputStream out = ex.getResponseBody()) {
				for (int n = 0; n < 4; n++) { // slow.mp3 trickles for 8 s unless the client hangs up
					out.write(new byte[1 << 10]);
					if (slow) Thread.sleep(2000);
				}
			} catch (Exception e) {
			}
		});
		server.setExecutor(pool);
		server.start();
		phone = new Phone();
		cache = phone.service(AudioCacheService.class);
		player = phone.service(AudioService.class);
	}

	@After
	public void tearDown() throws Exception {
		Phone.newProcess();
		server.stop(0);
		pool.shutdownNow();
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** Saves a fresh list of these remote tracks for the screen's load, then opens the screen. */
	void open(String... uris) throws Exception {
		Playlist.Builder b = new Playlist.Builder(app);
		b.name = "Audio535510/playlist_976330_853212_535510";
		String[] types = new String[uris.length];
		Arrays.fill(types, "remote");
		b.setTracks(uris, uris, new String[uris.length], types);
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio535510_playlist.json", 0))) {
			new Playlist.PlaylistFile(b.build()).write(out);
		}
		for (String u : uris) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u), new ShadowMediaPlayer.MediaInfo(60000, 0));
		screen = Robolectric.buildActivity(Audio535510.class).setup();
		phone.run();
	}

	void await(BooleanSupplier done) throws Exception {
		for (int n = 0; !done.getAsBoolean(); n++) {
			assertTrue("timed out", n < 1000);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The groups of the cache actions that a long press on the row offers. */
	List<Integer> offered(int row) {
		List<Integer> groups = new ArrayList<>();
		for (MenuItem item : Phone.longPress(screen.get(), row)) if (item.getGroupId() >= 11) groups.add(item.getGroupId());
		return groups;
	}

	/** The user long-presses a row and picks the action of that group. */
	void pick(int group, int row) {
		MenuItem item = Phone.longPress(screen.get(), row).stream().filter(i -> i.getGroupId() == group).findFirst().get();
		assertTrue(screen.get().onContextItemSelected(item));
	}

	@Test
	public void bindingSelectsTheCacheFileMergesTheOldOneAndSyncsRowsWithTheFiles() throws Exception {
		String kept = url("kept.mp3"), gone = url("gone.mp3");
		AudioCacheMap old = new AudioCacheMap(null);
		for (String u : new String[] {kept, gone}) {
			File f = new File(old.newFilePath(u));
			f.getParentFile().mkdirs();
			f.createNewFile();
			old.setPath(u, f.getPath());
			old.setMerged(u, true);
			old.setStatus(u, DOWNLOADED);
		}
		File oldFile = app.getFileStreamPath("Audio535510_cache.dat");
		old.save(oldFile);
		open(kept, gone);
		await(() -> !oldFile.exists());
		assertEquals("audio_cache.dat", cache.currentFile);
		assertSame(cache.cacheMap, AudioCacheService.findCache("audio_cache.dat"));
		assertTrue(cache.getItem(kept).downloaded && cache.getItem(gone).downloaded);

		new File(cache.getFilePath(gone)).delete();
		screen.pause().stop().start().resume(); // the user leaves the screen and comes back
		phone.run();
		Field task = Audio535510.class.getDeclaredField("cacheSyncTask");
		task.setAccessible(true);
		((AsyncTask<?, ?, ?>) task.get(screen.get())).get(10, TimeUnit.SECONDS);
		assertTrue(cache.getItem(kept).downloaded);
		assertFalse(cache.getItem(gone).downloaded);
	}

	@Test
	public void contextActionsReachTheCacheAndPlaybackServices() throws Exception {
		String a = url("a.mp3"), slow = url("slow.mp3");
		open(a, slow);
		assertEquals(Arrays.asList(11, 12, 14, 16, 17, 18), offered(0)); // the fresh screen streams row 0
		pick(17, 0); // stopped, so the download's autoplay starts it again
		phone.run();
		File file = new File(cache.cacheMap.newFilePath(a));
		// Offline, once downloaded: the track's URL fails and its file plays.
		ShadowMediaPlayer.addException(DataSource.toDataSource(a), new IOException("offline"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		pick(11, 0); // download, then play
		phone.run();
		assertTrue(cache.getItem(a).downloaded && file.length() == 1 << 12);
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		assertEquals(a, player.getCurrentItem().uri);
		assertEquals(Arrays.asList(14, 16, 17, 18, 19), offered(0));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		pick(18, 0); // playing: back to 0, so the pause 2 s later stores less than 3 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		pick(16, 0);
		phone.run();
		assertTrue(player.isPaused());
		String path = player.getPlaylist().getItemPath(0);
		int stored = AudioService.loadPlaybackPosition(app, path);
		assertTrue(stored >= 2000 && stored < 3000);
		pick(17, 0);
		phone.run();
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
		assertEquals(stored, AudioService.loadPlaybackPosition(app, path));
		assertEquals(Arrays.asList(14, 18, 19), offered(0)); // stopped, with a stored position
		pick(18, 0);
		assertEquals(0, AudioService.loadPlaybackPosition(app, path));
		shadowOf(Looper.getMainLooper()).idle(); // the rows are bound again
		for (int row = 0; row <= 1; row++) {
			pick(14, row);
			phone.run();
			assertTrue(player.isPlaying());
			assertEquals(row, player.getPlaylist().getIndex());
			assertTrue(player.getPosition() < 1000); // from the start, not from a stored 2 s
		}

		pick(19, 0);
		await(() -> !file.exists() && !cache.getItem(a).downloaded);
		pick(12, 1);
		assertEquals(QUEUED, cache.cacheMap.getStatus(slow));
		assertEquals(Arrays.asList(13, 14, 16, 17, 18), offered(1));
		pick(13, 1);
		// As on a phone, both reach the downloader's onStartCommand while its worker is still busy.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			phone.service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(i, 0, 1);
		await(() -> cache.cacheMap.getStatus(slow) == CANCELLED);
		assertFalse(new File(cache.getFilePath(slow)).exists());
	}
}

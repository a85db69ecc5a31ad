/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and checks its work through
 * the local broadcasts it sends, the files it writes and its cache map. The shadow application
 * only queues intents passed to startService, so await plays Android's part: it hands each queued
 * start to one instance per service class and idles the main looper until a condition holds. The
 * tests cover downloads, refused and cancelled downloads, deletion, saving and reloading the
 * cache, and merging cache files.
 */
package com.selritra.OST.Naruto.Shippuden;

import static com.selritra.OST.Naruto.Shippuden.CacheItem.DownloadStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The cache service run as Android runs it, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix that every action, extra and broadcast name used here starts with.
	 */
	static final String X = "com.selritra.OST.Naruto.Shippuden.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The last name part of each received broadcast, such as DOWNLOADED, in arrival order; tests
	 * wait on its contents.
	 */
	final List<String> heard = new ArrayList<>();
	/**
	 * One instance per service class, so repeated start intents reach the same service as they
	 * would on a device.
	 */
	final Map<Class<?>, Service> running = new HashMap<>();
	final List<ServiceController<?>> controllers = new ArrayList<>();
	/**
	 * Runs the server's handlers; the slow answer sleeps on its own thread while other requests
	 * are still served.
	 */
	final ExecutorService pool = Executors.newCachedThreadPool();
	HttpServer server;
	AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			// page.mp3 is answered as HTML so that the service's refusal of a non-audio answer can
			// be tested.
			ex.getResponseHeaders().set("Content-Type", p.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
			boolean slow = p.endsWith("slow.mp3");
			// slow.mp3 promises 1 MiB but sends 200 blocks of 1 KiB 50 ms apart, about 10 s, so a
			// cancel lands mid-download; once the client disconnects a write throws and the empty
			// catch ends the handler.
			ex.sendResponseHeaders(200, slow ? 1 << 20 : body(p).length);
			try (OutputStream out = ex.getResponseBody()) {
				for (int n = 0; slow && n < 200; n++) { // a trickle for 10 s, unless the client hangs up
					out.write(new byte[1024]);
					Thread.sleep(50);
				}
				if (!slow) out.write(body(p));
			} catch (Exception e) {
			}
		});
		server.setExecutor(pool);
		server.start();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String a : "DOWNLOADED DELETED ALREADY_IN_CACHE ERROR SAVED LOADED".split(" ")) filter.addAction(X + "AudioCache.broadcast." + a);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// 21 is the length of AudioCache.broadcast., so only the last part such as SAVED
				// is kept.
				heard.add(i.getAction().substring(X.length() + 21));
			}
		}, filter);
		service = start(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Includes every service that await started, since start records each controller here.
		for (ServiceController<?> c : controllers) c.destroy();
		server.stop(0);
		pool.shutdownNow();
	}

	static byte[] body(String path) {
		return ("audio of " + path).getBytes();
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	<T extends Service> T start(Class<T> c) {
		ServiceController<T> controller = Robolectric.buildService(c).create();
		controllers.add(controller);
		running.put(c, controller.get());
		return controller.get();
	}

	Intent cmd(String action, String uri) {
		return new Intent(X + "AudioCache.action." + action).putExtra(X + "extra.FROM_URI", uri);
	}

	/** Plays Android's part until done: each started intent goes to its service's one instance. */
	void await(BooleanSupplier done) throws Exception {
		for (int n = 0; !done.getAsBoolean(); n++) {
			// After 1000 rounds of at least 10 ms each, the wait fails.
			assertTrue("timed out", n < 1000);
			Intent i;
			// Drained every round, since handling one intent may queue further starts.
			while ((i = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
				(running.containsKey(c) ? running.get(c) : start(c)).onStartCommand(i, 0, 1);
			}
			// Delivers posted work, including the local broadcasts that fill heard.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void downloadsTracksIntoTheCacheFolder() throws Exception {
		String a = url("a.mp3"), b = url("b.ogg");
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// The autoplay intent is checked below as the first broadcast the app sends.
		service.onStartCommand(cmd("DOWNLOAD", a).putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play), 0, 1);
		service.onStartCommand(cmd("DOWNLOAD", b), 0, 2);
		await(() -> Collections.frequency(heard, "DOWNLOADED") == 2);
		for (String u : new String[] {a, b}) {
			File f = new File(service.getFilePath(u));
			assertEquals(new File(service.cacheMap.getCacheDir()), f.getParentFile());
			// From the last slash on, e.g. /a.mp3, is the same path the server built the body
			// from.
			assertArrayEquals(body(u.substring(u.lastIndexOf('/'))), Files.readAllBytes(f.toPath()));
			assertTrue(service.getItem(u).downloaded);
		}
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		service.onStartCommand(cmd("DOWNLOAD", a), 0, 3);
		await(() -> heard.contains("ALREADY_IN_CACHE"));
		assertTrue(shadowOf(service).isForegroundStopped()); // nothing is downloading
	}

	/** A download's refusals: an HTML answer, a cancel during a slow download, no network. */
	@Test
	public void refusesHtmlStopsOnCancelAndQueuesNothingOffline() throws Exception {
		String page = url("page.mp3"), slow = url("slow.mp3"), offline = url("c.mp3");
		service.onStartCommand(cmd("DOWNLOAD", page), 0, 1);
		await(() -> heard.contains("ERROR"));
		assertEquals(ERROR, service.cacheMap.getStatus(page));
		assertFalse(new File(service.getFilePath(page)).exists());
		service.onStartCommand(cmd("DOWNLOAD", slow), 0, 2);
		await(() -> service.cacheMap.getStatus(slow) == DOWNLOADING);
		// Sent through startService so that await delivers it to the FileDownloader instance.
		app.startService(new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(X + "extra.FROM_URI", slow));
		await(() -> service.cacheMap.getStatus(slow) == CANCELLED);
		assertFalse(new File(service.getFilePath(slow)).exists());
		// A null active network makes the service see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		service.onStartCommand(cmd("DOWNLOAD", offline), 0, 3);
		assertNull(shadowOf(app).peekNextStartedService());
		assertFalse(service.isTracked(offline));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deletesADownloadedFile() throws Exception {
		String a = url("a.mp3");
		service.onStartCommand(cmd("DOWNLOAD", a), 0, 1);
		await(() -> heard.contains("DOWNLOADED"));
		File f = new File(service.getFilePath(a));
		service.onStartCommand(cmd("DELETE", a), 0, 2);
		await(() -> heard.contains("DELETED"));
		assertFalse(f.exists());
		assertFalse(service.getItem(a).downloaded);
	}

	static String fields(CacheItem i) {
		return i.downloaded + " " + i.filePath + " " + i.status + " " + i.progress;
	}

	@Test
	public void savesTheCacheAndLoadsItInAFreshService() throws Exception {
		service.currentFile = "saved.dat";
		service.setStatus("u1", QUEUED);
		service.setProgress("u1", 40);
		service.setMerged("u2", true);
		service.cacheMap.setPath("u2", "/music/u2.mp3");
		service.setStatus("u2", DOWNLOADED);
		// Both items' fields as text, to compare against what a fresh service loads.
		String saved = fields(service.getItem("u1")) + fields(service.getItem("u2"));
		service.onStartCommand(cmd("SAVE_CACHE", null), 0, 1);
		await(() -> heard.contains("SAVED"));
		controllers.remove(0).destroy();
		// With no map registered for saved.dat, LOAD_CACHE has to read the file from disk.
		AudioCacheService.registerCache("saved.dat", null); // a new process has no maps registered
		service = start(AudioCacheService.class);
		service.currentFile = "saved.dat";
		service.onStartCommand(cmd("LOAD_CACHE", null), 0, 1);
		await(() -> heard.contains("LOADED"));
		assertEquals(saved, fields(service.getItem("u1")) + fields(service.getItem("u2")));
		// A file name that was never saved answers with ERROR.
		service.onStartCommand(cmd("LOAD_CACHE", null).putExtra(X + "extra.FILENAME", "missing.dat"), 0, 2);
		await(() -> heard.contains("ERROR"));
	}

	@Test
	public void mergesAnOldFileAndRecordsDownloadsForAnotherFile() throws Exception {
		String c = url("c.mp3");
		service.selectFile("old.dat", false);
		service.setStatus("old", STOPPED);
		service.onStartCommand(cmd("SAVE_CACHE", null), 0, 1);
		await(() -> heard.contains("SAVED"));
		service.closeFile("old.dat");
		service.selectFile("current.dat", false);
		service.setStatus("new", PAUSED);
		// The loader is told to merge old.dat into the current map and delete the file, so old and
		// new entries end up together.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", "old.dat")
				.putExtra(X + "extra.MERGE_AND_DELETE", true));
		await(() -> heard.contains("LOADED") && !app.getFileStreamPath("old.dat").exists());
		assertEquals(STOPPED, service.cacheMap.getStatus("old"));
		assertEquals(PAUSED, service.cacheMap.getStatus("new"));
		// Merging keeps the map registered for current.dat rather than replacing it.
		assertSame(service.cacheMap, AudioCacheService.findCache("current.dat"));
		assertTrue(AudioCacheService.isMarkedNotFound(app, "old.dat"));

		service.selectFile("other.dat", false);
		// The download starts while other.dat is selected; switching back before it finishes must
		// still record it in other.dat on disk.
		service.onStartCommand(cmd("DOWNLOAD", c), 0, 2);
		String path = service.getFilePath(c);
		service.closeFile("other.dat");
		service.selectFile("current.dat", false);
		await(() -> heard.contains("DOWNLOADED"));
		// Read straight from the file, apart from any map the service holds.
		AudioCacheMap other = new AudioCacheMap(null);
		other.load(app.getFileStreamPath("other.dat"));
		assertTrue(other.getItem(c).downloaded);
		assertEquals(path, other.getFilePath(c));
	}
}

/*
 * Tests Audio535510_PlaylistManager by calling onHandleIntent directly, as its worker thread
 * would, then idling the main looper and reading the status the manager ends in. setUp clears the
 * manager's static current playlist, records each broadcast of the five actions it can send, and
 * creates a fresh manager. shipped() and expand() are also used by the service tests to build the
 * shipped list and the expand request. The tests cover expanding and saving, loading a fresh,
 * stale or missing file, saving with no list, and a cancel that arrives during an expand.
 */
package com.selritra.OST.Naruto.Shippuden;

import static com.selritra.OST.Naruto.Shippuden.Audio535510_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Also imported by AudioServiceTest, whose load intents name this file.
     */
    static final String FILE = "Audio535510_playlist.json";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    Audio535510_PlaylistManager manager;

    /** The list the screen builds offline from the four shipped arrays. */
    static Playlist shipped(Context context) {
        Playlist.Builder b = new Playlist.Builder(context);
        b.name = "Audio535510/playlist_976330_853212_535510";
        b.source = Playlist.Builder.Source.RESOURCES;
        b.activityClass = "com.selritra.OST.Naruto.Shippuden.Audio535510";
        Resources r = context.getResources();
        // setTracks takes the arrays in the order files, titles, descriptions, types.
        b.setTracks(r.getStringArray(R.array.Audio535510_track_files), r.getStringArray(R.array.Audio535510_track_titles),
                r.getStringArray(R.array.Audio535510_track_descriptions), r.getStringArray(R.array.Audio535510_track_types));
        return b.build();
    }

    @Before
    public void setUp() {
        // The current playlist is static, so a list left by an earlier test would leak in.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR})
            filter.addAction(a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        manager = Robolectric.buildIntentService(Audio535510_PlaylistManager.class).create().get();
    }

    static Intent intent(String action) {
        // Every request names FILE, so saves and loads in one test meet on the same file.
        return new Intent(action, null, RuntimeEnvironment.getApplication(), Audio535510_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
    }

    /** Runs the intent on the manager as its worker thread would; the status it ends in. */
    PlaylistStatus run(Intent intent) {
        manager.onHandleIntent(intent);
        // Delivers the local broadcasts before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        return readStatus(manager);
    }

    String last() {
        // The action of the latest broadcast; there must be at least one.
        return received.get(received.size() - 1).getAction();
    }

    static Intent expand() {
        // Asks for a save once expanded, with the ids of the four arrays the expand reads.
        return intent(ACTION_EXPAND).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio535510_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio535510_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio535510_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio535510_track_types);
    }

    static List<Object> fields(Playlist p) {
        // Compared field by field, since a load gives back a separate Playlist object.
        return Arrays.asList(p.id, p.title, p.folder, p.activityClass, p.source, p.loadMode, p.repeatMode,
                p.shuffleMode, p.state, p.items, p.shuffleOrder, p.currentIndex, p.position);
    }

    @Test
    public void expandBroadcastsTheShippedTracksSavesThemAndLoadReadsThemBack() {
        // An empty list with cursor 1 and ALL_TRACKS, so the test shows that expand fills the
        // items but keeps the id, cursor and repeat mode.
        Playlist source = shipped(app);
        source.items.clear();
        source.currentIndex = 1;
        source.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setCurrentPlaylist(source);

        assertEquals(PlaylistStatus.SAVED, run(expand()));
        // EXPANDED is the first broadcast and SAVED the last.
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, received.get(0).getAction());
        assertEquals(BROADCAST_PLAYLIST_SAVED, last());
        Playlist expanded = getCurrentPlaylist();
        assertEquals(shipped(app).items, expanded.items);
        assertEquals(Arrays.asList(source.id, 1, Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(expanded.id, expanded.currentIndex, expanded.repeatMode));
    }

    @Test
    public void loadGivesEveryFieldBackFreshThenStaleAfterADayAndNotFoundWithoutAFile() throws Exception {
        // No file exists yet.
        assertEquals(PlaylistStatus.NOT_FOUND, run(intent(ACTION_LOAD)));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, last());

        Playlist.Builder b = new Playlist.Builder(app);
        b.name = "list";
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.continueMode = Playlist.ContinueMode.MANUAL;
        b.activityClass = "a.B";
        b.setTracks(new String[] {"a.ogg", "http://h/b.mp3", "http://h/live"}, new String[] {"A", "B", "C"},
                new String[] {"", "d", "e"}, new String[] {"asset", "remote", "live"});
        Playlist p = b.build();
        p.items.get(1).album = "Al";
        p.currentIndex = 2;
        p.position = 1234;
        p.state = AudioService.PlaybackState.Paused;
        setCurrentPlaylist(p);
        assertEquals(PlaylistStatus.SAVED, run(intent(ACTION_SAVE)));

        // Saved a moment ago, so it is within a 60000 ms maximum age.
        assertEquals(PlaylistStatus.FRESH, run(intent(ACTION_LOAD).putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L)));
        assertNotSame(p, getCurrentPlaylist());
        assertEquals(fields(p), fields(getCurrentPlaylist()));

        // Saved 25 hours ago: stale under the default day.
        java.nio.file.Path file = app.getFileStreamPath(FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        json.put("timestamp", json.getLong("timestamp") - 25 * 3600000L);
        Files.write(file, json.toString().getBytes("UTF-8"));
        // No maximum age is given, so the default applies.
        assertEquals(PlaylistStatus.STALE, run(intent(ACTION_LOAD)));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, last());
        // One broadcast per run so far: NOT_LOADED, SAVED, LOADED, then this stale NOT_LOADED at
        // index 3.
        assertEquals("STALE", received.get(3).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void saveWithoutAListEndsInErrorSaving() {
        // setUp left no current list, so the save fails.
        assertEquals(PlaylistStatus.ERROR_SAVING, run(intent(ACTION_SAVE)));
        assertEquals(BROADCAST_ERROR, last());
        assertEquals("ERROR_SAVING", received.get(0).getStringExtra(EXTRA_STATUS));
    }

    /** Gets CANCEL, as from the main thread, while it reads the arrays to expand. */
    public static class CancelledMidExpand extends Audio535510_PlaylistManager {
        @Override
        public Resources getResources() {
            final Resources real = super.getResources();
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if (id == R.array.Audio535510_track_types) onStartCommand(new Intent(ACTION_CANCEL), 0, 2);
                    return real.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelStopsAnExpand() {
        setCurrentPlaylist(shipped(app));
        // Replaces the manager built in setUp with the cancelling subclass.
        manager = Robolectric.buildIntentService(CancelledMidExpand.class).create().get();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, run(expand()));
        // Only the error broadcast: neither EXPANDED nor SAVED follows the cancel.
        assertEquals(1, received.size());
        assertEquals(BROADCAST_ERROR, last());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA_STATUS));
        // The cancel holds for the instance: a later expand ends cancelled too, with one broadcast.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, run(expand()));
        assertEquals(2, received.size());
    }
}

/*
 * Drives AudioService under Robolectric by handing intents straight to onStartCommand and idling
 * the main looper. It then checks the state and error strings the service broadcasts locally, its
 * current item, its foreground notification and the playback positions it saves. setUp gives every
 * media source one second of length, records the broadcasts into two lists, creates the service
 * and hands it the shipped list built by PlaylistManagerTest. The tests cover the playback
 * commands, the end of the last track under each repeat mode, resuming from a saved position, and
 * a failing source. A last test sends a play request for a list the service does not hold, which
 * it can only play once the playlist manager answers.
 */
package com.selritra.OST.Naruto.Shippuden;

import static com.selritra.OST.Naruto.Shippuden.AudioService.*;
import static com.selritra.OST.Naruto.Shippuden.PlaylistManagerTest.FILE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * State extras in arrival order; tests compare the whole sequence, so one missing or extra
     * broadcast fails them.
     */
    final List<String> states = new ArrayList<>();
    final List<String> errors = new ArrayList<>();
    AudioService service;
    Playlist list;

    @Before
    public void setUp() {
        // Every source is a one-second track, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // An intent matches a filter only if each of its categories is in the filter, so
        // CATEGORY_DEFAULT is added to let broadcasts carrying it through.
        IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
        filter.addAction(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Error broadcasts go only to errors; any other matched action counts as a state
                // change.
                if (BROADCAST_ERROR.equals(intent.getAction())) errors.add(intent.getStringExtra(EXTRA_ERROR_MESSAGE));
                else states.add(intent.getStringExtra(EXTRA_STATE));
            }
        }, filter);
        // Only onCreate runs here; the service is never started by the system, since send() calls
        // onStartCommand itself.
        service = Robolectric.buildService(AudioService.class).create().get();
        list = PlaylistManagerTest.shipped(app);
        service.setPlaylist(list);
    }

    /**
     * Calls onStartCommand with flags 0 and start id 1 each time, then idles the main looper so
     * posted work and local broadcasts are delivered before the next assertion.
     */
    void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Commands that take no track pass -1 as the index.
     */
    void send(String action, int index) {
        send(new Intent(action, null, app, AudioService.class).putExtra(EXTRA_TRACK_INDEX, index));
    }

    /**
     * Advances the main looper clock by ms, running what the service schedules in that span, such
     * as the end of a track.
     */
    void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playPauseResumeNextPrevStop() {
        send(ACTION_PLAY, 1);
        // Preparing and Playing arrive in one send because the media info provider prepares at
        // once.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertSame(list.getItem(1), service.getCurrentItem());
        // The notification's content intent must open the list's activity and carry
        // fromNotification true.
        Notification n = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(list.activityClass, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(ACTION_PAUSE, -1);
        // Playing the paused index again resumes with no Preparing, while NEXT and PREV each
        // prepare a new track, as the final sequence shows.
        send(ACTION_PLAY, 1);
        send(ACTION_NEXT, -1);
        assertSame(list.getItem(2), service.getCurrentItem());
        send(ACTION_PREV, -1);
        assertSame(list.getItem(1), service.getCurrentItem());
        assertTrue(list.isActive(1));
        send(ACTION_STOP, -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), states);
        assertFalse(list.isActive(1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void atTheLastTrackEndRepeatAllStartsTheFirstAndRepeatOffStops() {
        // Set on the list itself before PLAY, while the second half goes through setRepeatMode.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(ACTION_PLAY, 2);
        // 1100 ms passes the one-second length, so completion has fired and repeat-all has moved
        // on to index 0.
        idleFor(1100);
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(ACTION_PLAY, 2);
        idleFor(1100);
        // With repeat off the cursor stays on the last track and the service ends Stopped.
        assertSame(list.getItem(2), service.getCurrentItem());
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aTrackStartsWhereItWasPausedAndFromTheStartOnceFinished() {
        String path = list.getItemPath(0);
        assertEquals("Audio535510/playlist_976330_853212_535510/track1.wav", path);
        // Seeds 400 ms under the track's path, which PLAY must pick up.
        AudioService.savePlaybackPosition(app, path, 400);
        send(ACTION_PLAY, 0);
        assertEquals(400, service.getPosition());
        idleFor(200);
        send(ACTION_PAUSE, -1);
        // 400 ms start plus 200 ms of playback gives 600, saved on pause.
        assertEquals(600, AudioService.loadPlaybackPosition(app, path));
        send(ACTION_PLAY, 0);
        idleFor(500);
        // Resuming at 600, another 500 ms runs past the 1000 ms end, and a finished track saves 0
        // so it starts over next time.
        assertEquals(0, AudioService.loadPlaybackPosition(app, path));
    }

    @Test
    public void aSourceThatFailsBroadcastsErrorAndStops() {
        // Made remote so the uri becomes the data source, for which the shadow throws IOException.
        list.items.get(0).source = AudioItem.Source.REMOTE;
        list.items.get(0).uri = "http://127.0.0.1:9/gone.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(list.items.get(0).uri), new IOException());
        send(ACTION_PLAY, 0);
        // No Playing follows Preparing, and the error message names the track's title.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states);
        assertEquals(Arrays.asList("Could not play Placeholder tone 1"), errors);
    }

    @Test
    public void playOfAListNotHeldPlaysItOnceLoadedOrExpanded() {
        Audio535510_PlaylistManager manager = Robolectric.buildIntentService(Audio535510_PlaylistManager.class).create().get();
        Audio535510_PlaylistManager.setCurrentPlaylist(list);
        Intent load = Audio535510_PlaylistManager.createLoadIntent(app, FILE);
        // The manager writes the list to FILE so a later load can find it.
        manager.onHandleIntent(new Intent(load).setAction(Audio535510_PlaylistManager.ACTION_SAVE));
        service.setPlaylist(null);

        // The service holds no list, so it needs the id and the PendingIntent that loads it.
        send(new Intent(ACTION_PLAY).putExtra(EXTRA_TRACK_INDEX, 2).putExtra(EXTRA_PLAYLIST_ID, list.id)
                .putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // Nothing plays until the load answers.
        assertTrue(states.isEmpty());
        // Sending the PendingIntent shows up as the next started service.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(Audio535510_PlaylistManager.ACTION_LOAD, sent.getAction());
        manager.onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertTrue(list.matches(service.getPlaylist()));
        // The loaded list plays at the requested index 2.
        assertEquals(list.getItem(2), service.getCurrentItem());

        // No saved list: the load fails and the screen has the list expanded. Its answer to the
        // expand may come first, handing the service the screen's list and startIndex 0.
        app.deleteFile(FILE);
        service.setPlaylist(null);
        send(new Intent(ACTION_PLAY).putExtra(EXTRA_TRACK_INDEX, 1).putExtra(EXTRA_PLAYLIST_ID, list.id)
                .putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // This load fails, the file being gone.
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        Playlist source = PlaylistManagerTest.shipped(app);
        source.items.clear();
        Audio535510_PlaylistManager.setCurrentPlaylist(source);
        service.setPlaylist(source);
        service.startIndex = 0;
        // The expand fills the empty list, and the service must still play the requested index 1
        // rather than startIndex 0.
        manager.onHandleIntent(PlaylistManagerTest.expand());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}

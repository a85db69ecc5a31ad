/*
 * Launches the Audio535510 screen under Robolectric and uses it through clicks, menu picks and
 * context menus, while Phone hands each started intent to the real services so the playlist
 * manager and AudioService answer as they would on a device. setUp gives every track ten seconds
 * and builds Phone. It also records each manager broadcast by its short name, tagged when the
 * refresh item shows a spinner. start, click, tap and menu each end with phone.run(), so
 * assertions see the state after all service work and broadcasts have settled, and tearDown
 * destroys the screen and resets the static state Robolectric keeps. The tests cover online and
 * offline list building, rotation, playback controls, shuffle and repeat modes, sharing, refresh,
 * and how a newly loaded list is matched to the service's track.
 */
package com.selritra.OST.Naruto.Shippuden;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.DataOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The player screen, used as a user would, with the services run for real through Phone. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    static final String FILE = "Audio535510_playlist.json", NAME = "Audio535510/playlist_976330_853212_535510";
    static final List<String> SHIPPED = Arrays.asList("Placeholder tone 1", "Placeholder tone 2", "Placeholder tone 3");
    /**
     * Short names of the manager's answers in arrival order, with +spinner when the refresh item
     * was spinning at that moment.
     */
    final List<String> heard = new ArrayList<>();
    /**
     * The refresh menu item; left null by tests that do not watch the spinner.
     */
    MenuItem spinning;
    Phone phone;
    ActivityController<Audio535510> screen;
    Audio535510 a;

    @Before
    public void setUp() throws Exception {
        // Every track lasts ten seconds and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Built before the receiver below so that the static broadcast manager it clears is not
        // the one this receiver registers with.
        phone = new Phone();
        IntentFilter filter = new IntentFilter();
        // Full action names of the manager's four answers, built from its prefix.
        for (String s : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"})
            filter.addAction(Audio535510_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_" + s);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Hears the manager's answers (LOADED, NOT_LOADED, ...) before the screen's receiver acts on them.
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                boolean spinner = spinning != null && MenuItemCompat.getActionView(spinning) instanceof ProgressBar;
                // Skips the last dot and the nine characters of PLAYLIST_, so an action ending in
                // .PLAYLIST_LOADED is recorded as LOADED.
                heard.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 10) + (spinner ? "+spinner" : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // screen stays null when a test fails before start().
        if (screen != null) screen.pause().stop().destroy();
        Phone.newProcess();
    }

    void start() throws Exception {
        // setup() runs the activity through create, start and resume and makes it visible;
        // phone.run() then serves what the screen started.
        screen = Robolectric.buildActivity(Audio535510.class).setup();
        a = screen.get();
        phone.run();
    }

    View row(int i) {
        // Only laid-out rows are children, so i counts from the first visible row, not from the
        // start of the list.
        return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(i);
    }

    /**
     * Titles of the visible rows only.
     */
    List<String> titles() {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) a.findViewById(R.id.recycler)).getChildCount(); i++)
            t.add(text(row(i), R.id.item_title));
        return t;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) throws Exception {
        a.findViewById(id).performClick();
        phone.run();
    }

    void tap(int row) throws Exception {
        row(row).performClick();
        phone.run();
    }

    /** The options menu, as the support library's action bar holds it. */
    Menu options() {
        // The support library's toolbar holds the options menu under the appcompat action_bar id.
        return ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    void menu(int id) throws Exception {
        a.onOptionsItemSelected(options().findItem(id));
        phone.run();
    }

    String prefs(String key) {
        // The screen keeps its modes in this preferences file, which the mode tests read.
        return a.getSharedPreferences("com.selritra.OST.Naruto.Shippuden.AudioActivity", 0).getString(key, null);
    }

    /** Whether the indicator wears the controls' active colour (the play button's). */
    boolean active(int id) {
        return ((ImageView) a.findViewById(R.id.play)).getColorFilter().equals(((ImageView) a.findViewById(id)).getColorFilter());
    }

    int art(int id) {
        // The resource id the shadow recorded when the drawable was made, telling the two repeat
        // icons apart.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    AudioService service() {
        return phone.service(AudioService.class);
    }

    /** The text the share sent, checked to be a text/plain ACTION_SEND. */
    String sent() {
        // Takes the next started activity, so each share uses up exactly one intent.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Builds the row's context menu (what a long press opens) and picks Share in it. */
    String share(int row) {
        // Picks every item titled Share; sent() then reads the intent it started.
        for (MenuItem item : Phone.longPress(a, row))
            if (item.getTitle().toString().equals("Share")) a.onContextItemSelected(item);
        return sent();
    }

    static AudioItem item(String uri, String title, String... artistAlbumYear) {
        // The source follows the uri: http means remote, anything else asset.
        AudioItem item = new AudioItem(uri, title, "", AudioItem.Source.fromType(uri.startsWith("http") ? "remote" : "asset"));
        // Callers pass either none or all three of artist, album and year, as all three are read.
        if (artistAlbumYear.length > 0) {
            item.artist = artistAlbumYear[0];
            item.album = artistAlbumYear[1];
            item.year = artistAlbumYear[2];
        }
        return item;
    }

    static Playlist list(AudioItem... items) {
        // No context is needed here; the name is NAME so the list is the one the screen looks for.
        Playlist.Builder b = new Playlist.Builder(null);
        b.name = NAME;
        Playlist p = b.build();
        p.items = new ArrayList<>(Arrays.asList(items));
        p.shuffle();
        return p;
    }

    /** Saves the list as the screen's playlist file, fresh, for the online start to load. */
    static void save(Playlist p) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file.
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput(FILE, 0))) {
            new Playlist.PlaylistFile(p).write(out);
        }
    }

    @Test
    public void onlineExpandsAndSavesTheListAndTheNextStartLoadsIt() throws Exception {
        start();
        assertEquals(SHIPPED, titles());
        // No saved file yet, so the manager answers NOT_LOADED, then expands the shipped arrays
        // and saves them.
        assertEquals(Arrays.asList("NOT_LOADED", "EXPANDED", "SAVED"), heard);
        assertTrue(new File(a.getFilesDir(), FILE).exists());
        assertTrue(service().isPlaying()); // a fresh launch plays the first track
        assertEquals(SHIPPED.get(0), service().getCurrentItem().title);
        // Plays the second track so the next launch can show that the playing track is kept.
        tap(1);
        screen.pause().stop().destroy();
        // Serves what the screen started while it was being torn down.
        phone.run();
        heard.clear();
        start();
        // The second launch finds the saved file fresh: LOADED with no expand, then SAVED.
        assertEquals(Arrays.asList("LOADED", "SAVED"), heard);
        assertEquals(SHIPPED, titles());
        assertEquals(SHIPPED.get(1), service().getCurrentItem().title); // the playing track goes on
    }

    @Test
    public void offlineBuildsTheListOnTheSpot() throws Exception {
        // No active network: the list is built on the spot, the manager broadcasts nothing, no
        // file is written and the refresh item is absent.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertEquals(SHIPPED, titles());
        assertEquals(Arrays.asList(), heard);
        assertFalse(new File(a.getFilesDir(), FILE).exists());
        assertNull(options().findItem(R.id.refresh));
    }

    @Test
    public void modesAndListPositionComeBackAfterARotation() throws Exception {
        AudioItem[] items = new AudioItem[30];
        // Enough tracks that position 7 can sit at the top of the list.
        for (int i = 0; i < items.length; i++) items[i] = item("t" + i + ".wav", "T" + i);
        save(list(items));
        start();
        click(R.id.indicator_shuffle);
        // One click each: shuffle on, and repeat moved from OFF to ONE_TRACK, the first step of
        // the cycle tested below.
        click(R.id.indicator_repeat);
        ((LinearLayoutManager) ((RecyclerView) a.findViewById(R.id.recycler)).getLayoutManager()).scrollToPositionWithOffset(7, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("T7", text(row(0), R.id.item_title));
        RuntimeEnvironment.setQualifiers("+land");
        // Recreation in landscape gives a new activity, so the scroll position and both modes must
        // come back to it.
        screen.recreate();
        a = screen.get();
        phone.run();
        assertEquals("T7", text(row(0), R.id.item_title));
        assertTrue(active(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, art(R.id.indicator_repeat));
    }

    @Test
    public void tapPlaysAndTheControlsFollowTheService() throws Exception {
        start();
        tap(1);
        assertTrue(service().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Placeholder tone 2", text(R.id.track_title));
        // The ten-second media info shows as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // 2.1 s of playback shows as 0:02.
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.time_current)); // blinking
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));
        click(R.id.next);
        assertEquals("Placeholder tone 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Placeholder tone 2", text(R.id.track_title));
        assertEquals(SHIPPED.get(1), service().getCurrentItem().title);

        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, seeking to 5000 ms, which
        // shows as 0:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, service().getPosition());
        assertEquals("0:05", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        // Stop clears the title and resets the time, not only the service state.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void buttonAndMenuSetTheModesOnTheServiceList() throws Exception {
        start();
        click(R.id.indicator_shuffle);
        // The toggle sets SHUFFLE on the service and saves it as PLAYLIST_MODE; the menu then sets
        // SEQUENTIAL back.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertTrue(active(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertFalse(active(R.id.indicator_shuffle));

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertTrue(active(R.id.indicator_repeat));
        // Called by hand so the check marks reflect the mode just chosen.
        a.onPrepareOptionsMenu(options());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void theRepeatButtonCyclesOffOneTrackAllTracksOff() throws Exception {
        start();
        // From OFF each click steps to ONE_TRACK, ALL_TRACKS and OFF; only ONE_TRACK has its own
        // icon, and the indicator is active for the first two.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] art = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
            assertEquals(modes[i].name(), prefs("REPEAT_MODE"));
            assertEquals(art[i], art(R.id.indicator_repeat));
            assertEquals(i < 2, active(R.id.indicator_repeat));
        }
    }

    @Test
    public void bothSharesSendTheTrackTitle() throws Exception {
        start();
        // The context menu shares the row's track; the menu share after tapping row 2 sends the
        // playing track.
        assertEquals("Listening to Placeholder tone 2", share(1));
        tap(2);
        menu(R.id.share);
        assertEquals("Listening to Placeholder tone 3", sent());
    }

    @Test
    public void refreshSpinsUntilExpandedAndKeepsThePlayingTrackAndGoToCurrentTellsItsMessage() throws Exception {
        start();
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        tap(1);
        heard.clear();
        // Kept so its action view can be checked once the refresh is done.
        spinning = options().findItem(R.id.refresh);
        menu(R.id.refresh);
        // EXPANDED arrives while the spinner shows; by the end the spinner is gone.
        assertEquals(Arrays.asList("EXPANDED+spinner", "SAVED"), heard);
        assertNull(MenuItemCompat.getActionView(spinning));
        assertEquals(SHIPPED, titles());
        // The playing row keeps its state after the list is rebuilt.
        assertEquals("Playing", text(row(1), R.id.item_state));
        click(R.id.next);
        // NEXT from the second track reaches the third, so the service kept its place.
        assertEquals(SHIPPED.get(2), service().getCurrentItem().title);
    }

    @Test
    public void aLoadedListTakesTheServiceTrackFoundByItemThenByUriAndItsState() throws Exception {
        start();
        tap(2);
        List<AudioItem> shipped = service().getPlaylist().items;
        // The service's list has lost its cursor, so the new list's index is searched for.
        service().getPlaylist().setCurrentIndex(-1);
        // The playing shipped item itself is in the new list, so it is found by equality.
        Playlist byItem = list(item("TRACK3.WAV", "Renamed"), shipped.get(2), shipped.get(0));
        loaded(byItem);
        assertEquals(1, byItem.getIndex());
        assertEquals(AudioService.PlaybackState.Playing, byItem.state);
        assertSame(byItem, service().getPlaylist());

        service().getPlaylist().setCurrentIndex(-1);
        // No item here equals the playing one, so the match falls to the uri; the expected index
        // is that of TRACK3.WAV.
        Playlist byUri = list(item("track1.wav", "Renamed"), item("TRACK3.WAV", "Renamed"));
        loaded(byUri);
        assertEquals(1, byUri.getIndex());
        assertEquals(AudioService.PlaybackState.Playing, byUri.state);
    }

    /** The manager's answer to a load: the list is its current one, PLAYLIST_LOADED is broadcast. */
    void loaded(Playlist p) throws Exception {
        // Static, so the screen reads this list when the broadcast arrives.
        Audio535510_PlaylistManager.setCurrentPlaylist(p);
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(Audio535510_PlaylistManager.BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        phone.run();
    }

    @Test
    public void theShareTextOfEachKindOfTrack() throws Exception {
        // Covers full, partial and missing metadata and remote tracks with and without a title;
        // non-empty artist, album and year go in parentheses, a remote track adds its uri, and an
        // empty title leaves the uri alone.
        save(list(item("a.wav", "T", "A", "B", "Y"), item("b.wav", "T", "", "B", "Y"), item("c.wav", "T", "", "", "Y"),
            item("http://h/r.mp3", "T"), item("http://h/u.mp3", "")));
        start();
        assertEquals("Listening to T (A, B, Y)", share(0));
        assertEquals("Listening to T (B, Y)", share(1));
        assertEquals("Listening to T (Y)", share(2));
        assertEquals("Listening to T http://h/r.mp3", share(3));
        assertEquals("Listening to http://h/u.mp3", share(4));
    }
}

/*
 * Exercises the track info action of the Audio535510 screen on a saved list of an asset, a remote
 * and a live track, with Robolectric metadata shadows for the first two and a local 7.html server
 * for the live one. Each pick long-presses a row, selects the first menu item, expects a progress
 * dialog and returns the screen's TrackInfoTask; done waits for the task, runs the main looper and
 * reads the six text views of the info dialog. The hold future lets a test stall the server to
 * cancel a lookup mid-flight, and teardown completes it before stopping the server.
 */
package com.selritra.OST.Naruto.Shippuden;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.*;

/** Track info from the screen: long-press a row, Track info; a progress dialog, then the info dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoScreenTest.ManagedDialogs.class)
public class TrackInfoScreenTest {
    /** Android's managed dialogs (Robolectric's prepare one only once and do not outlive a rotation). */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Hands showDialog to Activity's own code, so the real managed-dialog handling prepares
         * and keeps the dialog.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        /**
         * Hands removeDialog to Activity's own code as well, so a dialog shown the real way is
         * removed the same way.
         */
        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Real {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void removeDialog(int id);
    }

    private static final String DIR = "Audio535510/playlist_976330_853212_535510";
    /**
     * Already complete, so the handler replies at once; a test swaps in an open future to hold the
     * reply back.
     */
    private volatile CompletableFuture<Void> hold = CompletableFuture.completedFuture(null);
    /**
     * Six counts then the song title; the comma inside the title must stay in the shown text.
     */
    private volatile String page = "<body>3,1,5,32,4,128,Paper Boats, Slowly</body>";
    private HttpServer server;
    private String url;
    private Phone phone;
    private ActivityController<Audio535510> screen;

    /** A stream server's 7.html on 127.0.0.1; a saved list: an asset, a remote and a live track. */
    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", x -> {
            hold.join();
            byte[] body = page.getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        phone = new Phone();
        Playlist.Builder b = new Playlist.Builder(phone.app);
        b.name = DIR;
        // Rows 0 to 2 are an asset, a remote track with a description, and a live stream on this
        // server.
        b.setTracks(new String[] {"track1.wav", url + "/b.mp3", url + "/;stream"}, new String[] {"A", "B", "Radio"},
            new String[] {"", "About B", ""}, new String[] {"asset", "remote", "live"});
        try (DataOutputStream out = new DataOutputStream(phone.app.openFileOutput("Audio535510_playlist.json", 0))) {
            new Playlist.PlaylistFile(b.build()).write(out);
        }
        screen = Robolectric.buildActivity(Audio535510.class).setup();
        phone.run();
    }

    /** A screen left started keeps its receivers in the shared LocalBroadcastManager for the next tests. */
    @After
    public void stop() throws Exception {
        screen.pause().stop().destroy();
        Phone.newProcess();
        // Completing hold frees any handler thread still blocked in join.
        hold.complete(null);
        server.stop(0);
    }

    /** Long-presses a row and picks Track info: the progress dialog shows; the lookup it started. */
    private TrackInfoTask pick(int row) {
        // Track info must be the first item of the row's menu.
        MenuItem info = Phone.longPress(screen.get(), row).get(0);
        assertEquals("Track info", info.getTitle().toString());
        screen.get().onContextItemSelected(info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The screen keeps the lookup it started in trackInfoTask, which the tests wait on or
        // cancel.
        return screen.get().trackInfoTask;
    }

    /** The info dialog's title, artist, album, year, stream and description; null when hidden. */
    private static List<String> shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text}) {
            TextView t = d.findViewById(id);
            // Hidden views are recorded as null, so the expected lists show which fields the
            // dialog left out.
            texts.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : null);
        }
        return texts;
    }

    private static List<String> done(TrackInfoTask task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    private static void tags(DataSource source, String... titleAlbumArtistYear) {
        // The arguments come as title, album, artist, year, while shown() lists title, artist,
        // album, year.
        int[] keys = {METADATA_KEY_TITLE, METADATA_KEY_ALBUM, METADATA_KEY_ARTIST, METADATA_KEY_YEAR};
        for (int i = 0; i < 4; i++)
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], titleAlbumArtistYear[i]);
    }

    @Test
    public void assetAndRemoteTracksShowTheirTagsAndARotationShowsThemAgain() throws Exception {
        // The reader gets a new fd of the resource file each time: key the asset by its offset in it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = phone.app.getAssets().openFd(DIR + "/track1.wav")) {
            tags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                "Tin Lantern", "Harbor Sketches", "Composer", "1999");
        }
        // An empty title tag falls back to the list's name B, and the empty year is hidden.
        tags(DataSource.toDataSource(url + "/b.mp3"), "", "Far", "Singer", "");
        List<String> asset = Arrays.asList("Tin Lantern", "Composer", "Harbor Sketches", "1999", null, null);
        assertEquals(asset, done(pick(0)));
        // After recreate the same info dialog must show again with the same texts.
        screen.recreate();
        phone.run();
        assertEquals(asset, shown());
        // Back closes the info dialog before the next pick.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals(Arrays.asList("B", "Singer", "Far", null, null, "About B"), done(pick(1)));
    }

    @Test
    public void liveStreamShowsItsServerOrItsTitleAloneWhen7htmlFails() throws Exception {
        String n = System.lineSeparator();
        // The title is the track name, a blank line, then the song from 7.html; the counts
        // 3,1,5,32,4,128 read as listeners, status online, peak, max, unique and bitrate.
        assertEquals(Arrays.asList("Radio" + n + n + "Paper Boats, Slowly", null, null, null, "Status: online" + n
            + "Listeners: 3 (4 unique)" + n + "Peak listeners: 5" + n + "Max listeners: 32" + n + "Bitrate: 128 kbps",
            null), done(pick(2)));
        ShadowDialog.getLatestDialog().onBackPressed();
        // A page without the counts fails the lookup, so only the track name is left.
        page = "<body>no source</body>";
        assertEquals(Arrays.asList("Radio", null, null, null, null, null), done(pick(2)));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        // An open hold keeps the server's reply back, so the task is still running when its dialog
        // is cancelled.
        hold = new CompletableFuture<>();
        TrackInfoTask task = pick(2);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Back cancels the progress dialog; idling runs the cancel handling, which must cancel the
        // task and dismiss the dialog.
        progress.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
    }
}

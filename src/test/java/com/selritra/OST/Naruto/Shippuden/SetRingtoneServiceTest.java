/*
 * Runs the ringtone service directly on the intent the screen would send, for a remote track that
 * the local server cannot supply, and checks that the failed download ends in the error broadcast
 * with no default sound set and no media entry added. The server has no contexts, so any path on
 * it gets a not-found reply.
 */
package com.selritra.OST.Naruto.Shippuden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service as the screen's setAsSound starts it, with a remote track that 127.0.0.1 does not serve. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private List<String> answers;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // Listening starts before the service runs, so answers.get(0) below is the first broadcast
        // the service sent.
        answers = Phone.hear(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void setAsSound(String path, int type) {
        AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + path,
                "Tone", "", AudioItem.Source.REMOTE);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.selritra.OST.Naruto.Shippuden.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.selritra.OST.Naruto.Shippuden.SetRingtoneService.AUDIO_FOLDER", "")
                .putExtra("com.selritra.OST.Naruto.Shippuden.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called on the test thread, so the whole download attempt ends before
        // it returns; idling the main looper then delivers what was posted there.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFailedDownloadEntersNothing() {
        setAsSound("/missing.mp3", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, answers.get(0));
        // Only the notification type was asked for, so only its default is checked: null means it
        // was never set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        try (Cursor entries = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // An empty external audio table shows that nothing was inserted for the failed track.
            assertEquals(0, entries.getCount());
        }
    }
}

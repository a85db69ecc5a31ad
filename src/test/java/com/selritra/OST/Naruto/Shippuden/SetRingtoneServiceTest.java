package com.selritra.OST.Naruto.Shippuden;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service as the screen's setAsSound starts it, with a remote track served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 1, 2};
    private final Application app = RuntimeEnvironment.getApplication();
    private List<String> answers;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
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
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypeGetsTheFileInItsSharedFolderAsItsDefault() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            setAsSound("/tone.mp3", types[i]);

            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, answers.get(i));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor entry = app.getContentResolver().query(uri, columns, null, null, null)) {
                assertTrue(entry.moveToFirst());
                File file = new File(entry.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), file.getParentFile());
                assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
                assertEquals("Tone", entry.getString(1));
                for (int j = 0; j < types.length; j++) {
                    assertEquals(i == j ? 1 : 0, entry.getInt(2 + j));
                }
            }
        }
    }

    @Test
    public void aFailedDownloadEntersNothing() {
        setAsSound("/missing.mp3", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, answers.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        try (Cursor entries = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, entries.getCount());
        }
    }
}

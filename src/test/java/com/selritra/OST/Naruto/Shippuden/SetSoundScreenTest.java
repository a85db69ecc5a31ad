/*
 * Drives the set-as-sound menu of the Audio535510 screen under Robolectric: each test opens the
 * screen, long-presses a row, selects an option by its group and runs the phone so the ringtone
 * service can finish. Checks read the system default for the chosen type back through the media
 * store and compare the stored file byte for byte with the asset track. Other tests cover the
 * write-settings dialog, the return from Settings and the storage permission request, and the
 * refusals for live streams and for ringtones on a device without telephony.
 */
package com.selritra.OST.Naruto.Shippuden;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.*;

/** Set as sound from the screen: long-press a row, pick Ringtone (group 1), Notification (2) or Alarm (3). */
@RunWith(RobolectricTestRunner.class)
public class SetSoundScreenTest {
    static final String FOLDER = "Audio535510/playlist_976330_853212_535510";
    final Application app = RuntimeEnvironment.getApplication();
    List<String> answers;
    Phone phone;
    Audio535510 screen;

    @After
    public void endProcess() throws Exception {
        Phone.newProcess();
    }

    /**
     * Storage is marked mounted before the screen is built, and listening starts before any
     * action, so no broadcast is missed.
     */
    void open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone = new Phone();
        answers = Phone.hear(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        screen = Robolectric.buildActivity(Audio535510.class).setup().get();
        phone.run();
    }

    /** Long-presses the row and gives its menu's option of that group, or null. */
    MenuItem option(int row, int group) {
        for (MenuItem item : Phone.longPress(screen, row))
            if (item.getGroupId() == group)
                return item;
        return null;
    }

    /** Option g's default sound is a copy of the track in its type's shared folder. */
    void assertDefault(int g, int track) throws Exception {
        // Groups 1 to 3 arrive as g 0 to 2 and map onto RingtoneManager types 1, 2 and 4,
        // ringtone, notification and alarm; for example g 2 reads the alarm default.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, new int[] {1, 2, 4}[g]);
        // The default is a media store URI; its DATA column gives the path of the copied file.
        try (Cursor c = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File file = new File(c.getString(0));
            String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
            // The copy must sit directly in the matching public folder, for example the alarms
            // folder for g 2.
            assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[g]), file.getParentFile());
            assertArrayEquals(app.getAssets().open(FOLDER + "/track" + track + ".wav").readAllBytes(),
                    Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void withAccessEachOptionOnTwoTracksMakesTheTrackThatDefault() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        open();
        // Six selections in turn, rows 0 and 1 each with groups 1 to 3; row r must become track
        // r+1, and each run must end with the ring-set broadcast.
        for (int row = 0; row < 2; row++)
            for (int g = 0; g < 3; g++) {
                screen.onContextItemSelected(option(row, g + 1));
                phone.run();
                assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, answers.get(answers.size() - 1));
                assertDefault(g, row + 1);
            }
    }

    /** Write-settings access: the app op that Settings.System.canWrite reads. */
    void writeSettings(int mode) {
        // The tests use MODE_DEFAULT as no access and MODE_ALLOWED as access for this app's uid
        // and package.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void withoutWriteSettingsOkOpensTheSettingsScreenAndTheReturnGoesOn() throws Exception {
        writeSettings(AppOpsManager.MODE_DEFAULT);
        open();
        // Row 2 with group 3 asks for the third track as alarm; without write access the screen
        // shows a request dialog instead.
        screen.onContextItemSelected(option(2, 3));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK must open the system write-settings screen for this package, with request code 50.
        IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // Access is granted before the result arrives, yet the result itself is cancelled, so
        // going on depends on the granted access rather than on the result code.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Next the screen asks for storage write access; granting it and answering the request
        // resumes the same alarm choice, which must end in exactly one ring-set broadcast.
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        phone.run();
        assertEquals(Collections.singletonList(SetRingtoneService.BROADCAST_RINGTONE_SET), answers);
        assertDefault(2, 3);
    }

    @Test
    public void liveStreamsAndRingtonesWithoutTelephonyAreRefused() throws Exception {
        // A saved list replaces the screen's default one: row 0 is an asset track, row 1 a live
        // stream.
        Playlist.Builder b = new Playlist.Builder(app);
        b.name = FOLDER;
        b.setTracks(new String[] {"track1.wav", "http://127.0.0.1:9/live"}, new String[] {"Tone", "Radio"},
                new String[] {"", ""}, new String[] {"asset", "live"});
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio535510_playlist.json", 0))) {
            new Playlist.PlaylistFile(b.build()).write(out);
        }
        // Without telephony, row 0's menu leaves out the ringtone option, group 1.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        open();
        // A live stream is refused with a toast naming the sound type, here the notification
        // sound.
        screen.onContextItemSelected(option(1, 2));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        assertNull(option(0, 1));
        // Group 1 is not offered, so a hand-made item with that group checks that a direct
        // selection is refused as well.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        phone.run();
        // Neither refusal started the service, so no broadcast arrived.
        assertEquals(Collections.emptyList(), answers);
    }
}

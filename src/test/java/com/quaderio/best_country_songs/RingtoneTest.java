/*
 * Sets the ringtone, notification and alarm defaults from the screens' context menus, and checks
 * the media rows and copied files that result. A small ContentProvider registered under
 * MediaStore.AUTHORITY records inserted rows by id, so a default's URI can be mapped back to its
 * row and to the file path in it. The tests vary WRITE_EXTERNAL_STORAGE, the write-settings app op
 * and the phone type to walk through the permission prompts and the refusal toasts. choose()
 * settles the host after each menu choice, so the work it starts has finished before anything is
 * asserted.
 */
package com.quaderio.best_country_songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final AppHost host = new AppHost();
    private MediaStoreStandIn media;

    /**
     * The device's media store as SetRingtoneService uses it. Robolectric's own fake deletes only by row id and
     * throws when nothing matches, where the device deletes the rows of the selected file path, if any.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows are keyed by the id that insert handed out; the tests look defaults up by the id at
         * the end of their URIs.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();
        /**
         * Pre-incremented, so ids start at 1 and never repeat.
         */
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new id is appended to the caller's uri, and assertDefaultIsCopyOf parses it back
            // from the default.
            rows.put(++lastId, values);
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only args[0] is compared, against each row's DATA, and the selection text is
            // ignored. The result is the number of rows removed, which is 0 with no throw when
            // nothing matches.
            int count = rows.size();
            rows.values().removeIf(row -> row.getAsString(MediaStore.MediaColumns.DATA).equals(args[0]));
            return count - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void device() {
        // Each test starts with external storage mounted and this provider answering for the media
        // store authority.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    private void choose(Activity screen, int row, int group) {
        screen.onContextItemSelected(AppHost.contextItem(screen, row, group));
        host.settle();
    }

    private Uri defaultOf(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /**
     * The default of this type is a media row flagged for that type, holding a copy of the asset.
     */
    private void assertDefaultIsCopyOf(int type, String flag, String asset) throws IOException {
        // The default's URI leads to its row through the trailing id. The file at the row's DATA
        // path is then compared with the asset bytes.
        ContentValues row = media.rows.get(ContentUris.parseId(defaultOf(type)));
        assertTrue(row.getAsBoolean(flag));
        try (InputStream in = host.app.getAssets().open(asset)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(row.getAsString(MediaStore.MediaColumns.DATA))));
        }
    }

    @Test
    public void eachEntrySetsThatDefaultToACopyOfTheTrackOnEitherScreen() throws IOException {
        shadowOf(host.app).grantPermissions(STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        Class[] screens = {Audio622640.class, Audio622641.class};
        String[] assets = {"Audio622640/playlist_0/open_road.wav", "Audio622641/playlist_1/front_porch.wav"};
        for (int s = 0; s < screens.length; ++s) {
            Activity screen = host.launch(screens[s]);
            // Groups 1, 2 and 3 map to types[group - 1]: ringtone, notification and alarm, each
            // set from row 0 of each screen.
            for (int group = 1; group <= 3; ++group) {
                choose(screen, 0, group);
                assertDefaultIsCopyOf(types[group - 1], flags[group - 1], assets[s]);
            }
            // Set again, a copy replaces its own media row.
            choose(screen, 0, 1);
            // Each screen adds three rows and the repeat adds none, giving 3 after the first
            // screen and 6 after the second.
            assertEquals(3 * (s + 1), media.rows.size());
            host.controller.pause().stop().destroy();
        }
    }

    @Test
    public void writeSettingsAndStorageRoundTripsEndInTheAlarmSound() throws IOException {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED refuses write-settings, so the alarm choice first shows a dialog, whose
        // positive button opens the system write-settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio622641 screen = host.launch(Audio622641.class);
        choose(screen, 1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // With settings allowed on return, the screen goes on to ask for storage. Granting it
        // completes the alarm default for row 1, river_bend.wav.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertDefaultIsCopyOf(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Audio622641/playlist_1/river_bend.wav");
    }

    @Test
    public void deniedStoragePermissionSetsNothingAndDropsTheRequest() {
        Audio622640 screen = host.launch(Audio622640.class);
        // Storage was never granted, so entry 2 asks for it first; the denial must then drop the
        // pending request.
        choose(screen, 0, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();

        // Granted later, a return from the write-settings screen finds no request left to resume.
        shadowOf(host.app).grantPermissions(STORAGE);
        // A RESULT_OK return arrives with storage now granted, yet no default is set and no row is
        // added.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertNull(defaultOf(RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void liveStreamIsRefusedWithAToast() {
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio622640 screen = host.launch(Audio622640.class);
        // Refusing row 3 of Audio622640 leaves neither a default nor a media row.
        choose(screen, 3, 2);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(defaultOf(RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void ringtoneWithoutTelephonyIsRefusedWithAToast() {
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio622641 screen = host.launch(Audio622641.class);
        MenuItem ringtone = AppHost.contextItem(screen, 0, 1);
        // The phone type changes after the item was taken, so that item is still there to select.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A menu opened now no longer offers the entry; the one opened before still leads to the check.
        assertNull(AppHost.contextItem(screen, 0, 1));
        screen.onContextItemSelected(ringtone);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(defaultOf(RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.rows.isEmpty());
    }
}

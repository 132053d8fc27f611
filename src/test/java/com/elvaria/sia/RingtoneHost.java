/*
 * Sets up the device side for the ringtone tests: a media store provider registered under the
 * "media" authority, the write-settings app op, storage state and permission, the phone type, and
 * an HTTP server that answers the m3u and tone_b.wav paths. Tests open a screen with open, reach a
 * row's context menu with entry or select, and answer the permission dialogs with answer. They
 * then check the stored default sound with defaultSound and assertSound. The constructor leaves
 * every check allowed: storage is mounted, settings are writable and storage permission is
 * granted, and tests then narrow this.
 */
package com.elvaria.sia;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the ringtone tests: a media store, system settings access, storage,
 * telephony, permissions and the media server that the shipped URLs name.
 */
final class RingtoneHost {

    /**
     * The body served for tone_b.wav; the constructor fills it with a repeating byte count, so
     * byte 300 holds 300 mod 256, which is 44.
     */
    static final byte[] TONE_B = new byte[3000];

    /**
     * The device's media store as far as the app uses it; rows keep what the app inserted.
     */
    public static class Media extends ContentProvider {
        /**
         * Each insert appends one row; the id in a row's URI is its position plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        private ContentValues row(Uri uri) {
            // Ids start at 1, so id 1 reads row 0; an id with no row throws
            // IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new row's id is the list size after the add, so the first insert returns id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * The cursor's columns are the row's own keys in the ContentValues' order; projection,
         * selection and order are ignored, and the cursor always has exactly one row.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            ContentValues values = row(uri);
            MatrixCursor cursor = new MatrixCursor(values.keySet().toArray(new String[0]));
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String key : values.keySet()) {
                builder.add(values.get(key));
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates and deletes change nothing and report zero rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    final AppHost host = new AppHost().bindAudioService();
    final Application app = AppHost.app();
    /**
     * Registered under the authority "media", so media store URIs the app uses reach this
     * provider.
     */
    final Media media = Robolectric.setupContentProvider(Media.class, "media");
    private final HttpServer server;

    RingtoneHost() throws Exception {
        // Rewrites the shared static array on every construction, with the same values each time.
        for (int i = 0; i < TONE_B.length; i++) {
            TONE_B[i] = (byte) i;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(true);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = AppHost.bindServer();
        // Paths ending in /more.m3u get the host's m3u text and paths ending in /tone_b.wav get
        // TONE_B; any other path passes a null body to AppHost.reply with status 200.
        server.createContext("/audio/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = path.endsWith("/more.m3u") ? AppHost.M3U.getBytes("UTF-8") : path.endsWith("/tone_b.wav") ? TONE_B : null;
                AppHost.reply(exchange, 200, body);
            }
        });
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    /**
     * What the user allows on the system's "modify system settings" screen.
     */
    void setCanWrite(boolean allowed) {
        // Sets the write-settings app op for this app's own uid and package; a refusal uses
        // MODE_ERRORED.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    void setPhoneType(int type) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /**
     * The controller of the last screen opened, kept so that a test can recreate it.
     */
    ActivityController<? extends Activity> screen;

    Activity open(Class<? extends Activity> screenClass) {
        screen = Robolectric.buildActivity(screenClass).setup();
        host.settle();
        // What earlier screens started is not this one's.
        while (shadowOf(screen.get()).getNextStartedActivityForResult() != null) {
            continue;
        }
        return screen.get();
    }

    /**
     * The row's context menu as the system builds it on a long press; null when the entry is absent.
     */
    static MenuItem entry(Activity activity, int row, int titleResId) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measures the list and lays it out in a 1080 by 1920 box, so its rows exist as children
        // before one is asked for its menu.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the menu that the row's view would show on a long press.
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the text of the title's string resource, so the caller names an entry by
            // its text, not by its id.
            if (activity.getString(titleResId).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void select(Activity activity, int row, int titleResId) {
        MenuItem item = entry(activity, row, titleResId);
        assertNotNull(item);
        // Delivers the choice straight to the activity, as the system does when the entry is
        // tapped.
        activity.onContextItemSelected(item);
    }

    /**
     * The dialog on screen must ask the question; the user then presses a button, or BUTTON_NEUTRAL
     * for the back key.
     */
    void answer(int messageResId, int button) {
        // Only the most recent dialog is checked, so the expected question must be the last one
        // shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(messageResId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        if (button == AlertDialog.BUTTON_NEUTRAL) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        // Lets the work started by the answer run before the test goes on.
        host.settle();
    }

    /**
     * The default sound of the type as the media store holds it, or null when none is set.
     */
    ContentValues defaultSound(int type) {
        // The default comes from system settings; its media store URI is then read through the
        // resolver, which reaches the Media provider.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        // The query yields one row, and its values are copied into a new ContentValues.
        cursor.moveToFirst();
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        cursor.close();
        return values;
    }

    /**
     * The default of the type is the track, copied into the public folder with its flag set; the
     * default is then cleared for the next check.
     */
    void assertSound(int type, String title, byte[] content) throws IOException {
        // Both arrays are indexed by type minus one: TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and
        // TYPE_ALARM 4, so slot 3 is unused and an alarm reads the last slot.
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, null, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, null, MediaStore.Audio.AudioColumns.IS_ALARM};
        ContentValues sound = defaultSound(type);
        assertNotNull("no default for type " + type, sound);
        assertEquals(title, sound.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(sound.getAsBoolean(flags[type - 1]));
        File file = new File(sound.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit directly in the public folder for its type, for example the alarms
        // folder for TYPE_ALARM.
        assertEquals(Environment.getExternalStoragePublicDirectory(folders[type - 1]), file.getParentFile());
        assertTrue(Arrays.equals(content, bytes(new FileInputStream(file))));
        // Clearing the default means the next check finds only a sound set after this one.
        RingtoneManager.setActualDefaultRingtoneUri(app, type, null);
    }

    byte[] asset(String name) throws IOException {
        // Reads a bundled track from the app's audio assets folder.
        return bytes(app.getAssets().open("audio/" + name));
    }

    static byte[] bytes(InputStream in) throws IOException {
        // Reads the stream to its end in 8 KB chunks and closes it; the whole content comes back
        // as one array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}

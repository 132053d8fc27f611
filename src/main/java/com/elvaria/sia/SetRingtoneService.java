package com.elvaria.sia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a playlist item the default ringtone, notification or alarm sound: copies it into the
 * matching public folder, adds it to the media store and selects it. The screens have checked
 * storage, item and permissions before starting it.
 */
public class SetRingtoneService extends IntentService {

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.elvaria.sia.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.elvaria.sia.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.elvaria.sia.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory;
        String typeName;
        String typeColumn;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeName = getString(R.string.notification_sound);
            typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeName = getString(R.string.alarm_sound);
            typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            typeName = getString(R.string.ringtone);
            typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }

        try {
            // Query and fragment of a url item are not part of the file name.
            String fileName = Uri.parse(item.uri).getLastPathSegment();
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, fileName);
            copy(openSource(item, folder), file);

            String path = file.getAbsolutePath();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? fileName : item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(typeColumn, true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Media store refused " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: the media store refused the entry.
            e.printStackTrace();
            sendError(getString(R.string.unable_to_set_sound, typeName));
            return;
        }

        Intent broadcastIntent = new Intent("com.elvaria.sia.SetRingtoneService.RINGTONE_SET");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
        showToast(getString(R.string.sound_set, typeName));
    }

    /**
     * Asset items hold a name relative to the playlist's folder, file items a path, url items an
     * address to fetch.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        switch (item.mediaType) {
            case ASSET:
                return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            case FILE:
                return new FileInputStream(item.uri);
            default:
                HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                // Throws for an HTTP error status, so an error page is never saved as a sound.
                return connection.getInputStream();
        }
    }

    private static void copy(InputStream in, File target) throws IOException {
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void sendError(String message) {
        Intent broadcastIntent = new Intent("com.elvaria.sia.SetRingtoneService.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
        showToast(message);
    }

    /**
     * The screens' receivers do nothing, so the toast is the only feedback. It is posted to the
     * main thread with the application context, as this service ends right after the work.
     */
    private void showToast(final String text) {
        final Context context = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

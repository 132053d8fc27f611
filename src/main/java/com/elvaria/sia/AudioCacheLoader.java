package com.elvaria.sia;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Reads an AudioCacheMap from a JSON file in the app's private storage, on a worker thread, and
 * hands it to AudioCacheService in the LOADED broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A missing or unparsable file gives LOADED with an empty map: the service records a cache as
     * loaded only on LOADED, and without that it would never save again. Only a failed read
     * gives ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.elvaria.sia.extra.FILENAME");
        AudioCacheMap cacheMap;

        try {
            // Checked apart from opening, as FileNotFoundException also stands for a file that
            // exists but cannot be opened, which is an I/O failure.
            if (getFileStreamPath(fileName).exists()) {
                cacheMap = AudioCacheMap.fromJson(new JSONObject(Playlist.PlaylistFile.readText(openFileInput(fileName))));
            }
            else {
                // No cache saved yet under this name.
                cacheMap = new AudioCacheMap();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            cacheMap = new AudioCacheMap();
        }
        catch (IOException e) {
            e.printStackTrace();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.elvaria.sia.AudioCacheLoader.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.elvaria.sia.extra.FILENAME", fileName);
            sendBroadcast(broadcastIntent);
            return;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvaria.sia.AudioCacheLoader.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elvaria.sia.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.elvaria.sia.extra.AUDIO_CACHE", cacheMap);
        sendBroadcast(broadcastIntent);
    }
}

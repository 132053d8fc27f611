package com.elvaria.sia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap as JSON to a file in the app's private storage, on a worker thread.
 * It runs on its own, so the final save that AudioCacheService starts in onDestroy still happens.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Replies SAVED or ERROR, each with the file name, which AudioCacheService matches against
     * the save it started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.elvaria.sia.extra.FILENAME");
        AudioCacheMap cacheMap = intent.getParcelableExtra("com.elvaria.sia.extra.AUDIO_CACHE");

        try {
            byte[] data = cacheMap.toJson().toString().getBytes("UTF-8");
            FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            }
            finally {
                out.close();
            }
            broadcast("com.elvaria.sia.AudioCacheSaver.broadcast.SAVED", fileName);
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcast("com.elvaria.sia.AudioCacheSaver.broadcast.ERROR", fileName);
        }
        catch (JSONException e) {
            e.printStackTrace();
            broadcast("com.elvaria.sia.AudioCacheSaver.broadcast.ERROR", fileName);
        }
    }

    private void broadcast(String action, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elvaria.sia.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}

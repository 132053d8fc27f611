package com.elvaria.sia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from the tags of an asset, given as the descriptor the screen
 * opened. The descriptor is closed when the task is done with it.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor> {
    // A descriptor carries no name, so the screen passes the item's URI to match the result.
    private final String url;

    public AssetInfoTask(InfoTaskCallback callback) {
        this(callback, null);
    }

    public AssetInfoTask(InfoTaskCallback callback, String url) {
        super(callback);
        this.url = url;
    }

    @Override
    protected InfoTaskResult doInBackground(AssetFileDescriptor... params) {
        InfoTaskResult result = new InfoTaskResult();
        result.url = url;
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the APK, so offset and length are needed.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            AudioInfoTask.readTags(retriever, result);
        } catch (RuntimeException e) {
            result.error = e.toString();
        } finally {
            AudioInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}

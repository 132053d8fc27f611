package com.elvaria.sia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year from the tags of a file on the device or of a remote file. The
 * parameter is the file's path or its http(s) URL.
 */
public class AudioInfoTask extends InfoLoadTask<String> {

    public AudioInfoTask(InfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected InfoTaskResult doInBackground(String... params) {
        InfoTaskResult result = new InfoTaskResult();
        String path = params[0];
        result.url = path;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote files (non-live URL items) need the header-map form to be read over HTTP.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            readTags(retriever, result);
        } catch (RuntimeException e) {
            // Unreadable or missing file
            result.error = e.toString();
        } finally {
            release(retriever);
        }
        return result;
    }

    /**
     * Copies artist (else album artist), album and year; tags the file lacks stay null.
     */
    static void readTags(MediaMetadataRetriever retriever, InfoTaskResult result) {
        result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (result.artist == null) {
            result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    static void release(MediaMetadataRetriever retriever) {
        // Newer platforms declare IOException here, older ones nothing; the info is read already.
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.elvaria.sia;

/**
 * One entry of the audio cache: where the remote file was saved and what state it is in.
 */
public class CacheItem {

    /**
     * The constant names are broadcast and saved, so they must not be renamed.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    public String url = "";
    public String path = "";
    public int size;

    public CacheItem() {
    }

    /**
     * Copies an item, so callers get a snapshot instead of the map's own entry.
     */
    CacheItem(CacheItem item) {
        downloaded = item.downloaded;
        status = item.status;
        url = item.url;
        path = item.path;
        size = item.size;
    }

    /**
     * Stands in for a missing item, so lookups never return null.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

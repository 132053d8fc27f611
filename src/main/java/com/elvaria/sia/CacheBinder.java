package com.elvaria.sia;

/**
 * Access to the audio cache, keyed by the item's URI. Implemented by AudioCacheService, which
 * delegates to its AudioCacheMap.
 */
public interface CacheBinder {

    /**
     * Told when an item's status changes or a status is set on a new item.
     */
    interface CacheListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    /**
     * A null listener removes the current one.
     */
    void setListener(CacheListener listener);

    boolean hasItem(String uri);

    /**
     * True when the item is marked as downloaded; the file itself is not checked.
     */
    boolean isCached(String uri);

    CacheItem.CacheStatus getItemStatus(String uri);

    String getItemPath(String uri);

    String getItemUrl(String uri);

    CacheItem getItem(String uri);

    String getCacheDirectory();

    /**
     * Returns a path in the cache directory for a new download of the URI; it is not stored.
     */
    String allocatePath(String uri);

    void setItemSize(String uri, int size);

    void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status);

    void setItemStatus(String uri, CacheItem.CacheStatus status);

    void setItemPath(String uri, String path);

    void setItemDownloaded(String uri, boolean downloaded);
}

package com.elvaria.sia;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a thread-safe map from an item's URI to its CacheItem. It travels between
 * AudioCacheService and the saver and loader services as a Parcelable extra.
 */
public class AudioCacheMap implements CacheBinder, Parcelable {

    /**
     * A shared empty map; AudioCacheService replaces it before attaching a listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Guarded by this object's lock. The lookups hand out copies, so entries change only under it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * Not parcelled: a map read back from a parcel or a file starts without a listener.
     */
    private volatile CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public void setListener(CacheListener aListener) {
        listener = aListener;
    }

    @Override
    public synchronized boolean hasItem(String aUri) {
        return items.containsKey(aUri);
    }

    @Override
    public synchronized boolean isCached(String aUri) {
        CacheItem item = items.get(aUri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheStatus getItemStatus(String aUri) {
        CacheItem item = items.get(aUri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    @Override
    public synchronized String getItemPath(String aUri) {
        CacheItem item = items.get(aUri);
        return item != null && item.path != null ? item.path : "";
    }

    @Override
    public synchronized String getItemUrl(String aUri) {
        CacheItem item = items.get(aUri);
        return item != null && item.url != null ? item.url : "";
    }

    @Override
    public synchronized CacheItem getItem(String aUri) {
        CacheItem item = items.get(aUri);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * On the device's external storage, so no Context is needed; the service creates it.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.elvaria.sia/audio_cache").getAbsolutePath();
    }

    /**
     * Named after the last path segment of the URI. A number is added before the extension while
     * a file of that name exists or another item already holds the path, as a queued download has
     * no file yet.
     */
    @Override
    public synchronized String allocatePath(String aUri) {
        String name = Uri.parse(aUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }

        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }

        File directory = new File(getCacheDirectory());
        for (int i = 0; ; i++) {
            String path = new File(directory, i == 0 ? name : base + "-" + i + extension).getAbsolutePath();
            if (!new File(path).exists() && !isPathHeldByOther(aUri, path)) {
                return path;
            }
        }
    }

    private boolean isPathHeldByOther(String aUri, String aPath) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (aPath.equals(entry.getValue().path) && !entry.getKey().equals(aUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Setters add a missing entry; caller holds the lock.
     */
    private CacheItem obtainItem(String aUri) {
        CacheItem item = items.get(aUri);
        if (item == null) {
            item = new CacheItem();
            item.url = aUri;
            items.put(aUri, item);
        }
        return item;
    }

    @Override
    public synchronized void setItemSize(String aUri, int aSize) {
        obtainItem(aUri).size = aSize;
    }

    @Override
    public void setItemSizeAndStatus(String aUri, int aSize, CacheItem.CacheStatus aStatus) {
        // The status first, so a new entry is still told to the listener.
        setItemStatus(aUri, aStatus);
        setItemSize(aUri, aSize);
    }

    @Override
    public void setItemStatus(String aUri, CacheItem.CacheStatus aStatus) {
        boolean changed;
        synchronized (this) {
            changed = !items.containsKey(aUri);
            CacheItem item = obtainItem(aUri);
            changed = changed || item.status != aStatus;
            item.status = aStatus;
        }
        if (changed) {
            notifyStatusChanged(aUri, aStatus);
        }
    }

    /**
     * Called outside the lock, as the service's listener sends broadcasts and calls its client.
     */
    private void notifyStatusChanged(String aUri, CacheItem.CacheStatus aStatus) {
        CacheListener l = listener;
        if (l != null) {
            l.onStatusChanged(aUri, aStatus);
        }
    }

    @Override
    public synchronized void setItemPath(String aUri, String aPath) {
        obtainItem(aUri).path = aPath;
    }

    @Override
    public synchronized void setItemDownloaded(String aUri, boolean aDownloaded) {
        obtainItem(aUri).downloaded = aDownloaded;
    }

    /**
     * The JSON form written by AudioCacheSaver: one object per URI with url, path, size, status
     * (constant name) and downloaded.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            itemJson.put("url", item.url);
            itemJson.put("path", item.path);
            itemJson.put("size", item.size);
            itemJson.put("status", item.status.name());
            itemJson.put("downloaded", item.downloaded);
            json.put(entry.getKey(), itemJson);
        }
        return json;
    }

    /**
     * Read by AudioCacheLoader. A download cannot outlive the process that ran it, so a
     * DOWNLOADING item comes back QUEUED and is started again. An unknown status name makes the
     * whole file unreadable, like any other JSON error.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String uri = keys.next();
            JSONObject itemJson = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.url = itemJson.optString("url", uri);
            item.path = itemJson.optString("path", "");
            item.size = itemJson.optInt("size", 0);
            item.downloaded = itemJson.optBoolean("downloaded", false);
            try {
                item.status = CacheItem.CacheStatus.valueOf(itemJson.optString("status", CacheItem.CacheStatus.NONE.name()));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown cache status for " + uri);
            }
            if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                item.status = CacheItem.CacheStatus.QUEUED;
            }
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.url);
            dest.writeString(item.path);
            dest.writeInt(item.size);
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                String uri = source.readString();
                CacheItem item = new CacheItem();
                item.url = source.readString();
                item.path = source.readString();
                item.size = source.readInt();
                item.status = CacheItem.CacheStatus.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

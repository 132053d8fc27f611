package com.elvaria.sia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it comes from, what to call it and what kind it is. Immutable, so
 * a playlist can hand its items to the screens and AudioService alike.
 */
public class AudioItem implements Parcelable {

    /**
     * Kinds of track. An ASSET uri is a name relative to the playlist's audio folder, a FILE uri a
     * device path, URL and STREAM uris remote addresses.
     */
    public enum MediaType {
        ASSET, FILE, URL, STREAM;

        /**
         * Live streams cannot be downloaded or set as a ringtone.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    // The track arrays carry none of these, so they stay null for items built from them.
    public final String artist;
    public final String album;
    public final String year;
    public final MediaType mediaType;

    AudioItem(String uri, String title, String description, String artist, String album, String year, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.mediaType = mediaType;
    }

    /**
     * A placeholder whose empty uri matches no real item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", null, null, null, MediaType.FILE);
    }

    public boolean isAsset() {
        return mediaType == MediaType.ASSET;
    }

    /**
     * Only remote files can be downloaded; a live stream never ends.
     */
    public boolean isDownloadable() {
        return mediaType == MediaType.URL;
    }

    /**
     * A remote item's share text also carries its URI.
     */
    public boolean shouldShareUri() {
        return mediaType == MediaType.URL || mediaType == MediaType.STREAM;
    }

    /**
     * Same track: equal uri, title and kind. Description and metadata are not compared.
     */
    public boolean matches(AudioItem item) {
        return item != null
                && equal(uri, item.uri)
                && equal(title, item.title)
                && mediaType == item.mediaType;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(mediaType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), MediaType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

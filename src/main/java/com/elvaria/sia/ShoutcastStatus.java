package com.elvaria.sia;

/**
 * Status line of a SHOUTcast v1 server as served by its /7.html page: listener counts, stream
 * state, bitrate and the current song title.
 */
public class ShoutcastStatus {
    // One shared instance; the screens compare against it by identity to mean "no status".
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle;

    public static ShoutcastStatus empty() {
        return EMPTY;
    }

    /**
     * The screens test the length of the title, so it is never null.
     */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}

package com.elvaria.sia;

import android.content.Context;

/**
 * Player settings read by the screens when they start.
 */
public class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app has one player type, so there is nothing to store.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

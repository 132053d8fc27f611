package com.elvaria.sia;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public class TimeFormat {

    private TimeFormat() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on. Negative times (unknown) show as "0:00".
     */
    public static String format(int millis) {
        int seconds = millis > 0 ? millis / 1000 : 0;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        // Locale.US keeps ASCII digits, matching the "0:00" literals of the screens.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

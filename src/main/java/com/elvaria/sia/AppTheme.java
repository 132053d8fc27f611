package com.elvaria.sia;

import android.content.Context;

/**
 * The app's name as the screens show it in share texts.
 */
public class AppTheme {

    /**
     * The string id of the app name, taken from the application label.
     */
    static int getIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id; 0 gives the application label.
     */
    static String getName(Context context, int index) {
        if (index == 0) {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        return context.getString(index);
    }
}

package com.elvaria.sia;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the app's ad-service wrapper, which is not part of this project: it shows no ad.
 */
public class AdManager {

    public static void loadAds(Activity activity, ViewGroup adLayout) {
    }

    public static void onActivityRestarted() {
    }
}

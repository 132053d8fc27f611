package com.elvaria.sia;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens. The action bar comes from the theme; this class sets the content,
 * the title and the Up arrow, and declares the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Each screen sets its own layout here; onCreate calls it, so the content exists on return.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Class names of the screens that Up leads to.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Called with the toolbar's colours when a swatch is known; -1 means none. No swatch source
     * exists here, so the base never calls it.
     */
    protected void onToolbarSwatchReady(int swatch, int highContrastColor) {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The screens inflate their own menu first; the custom flag tells that the action bar menu is
     * theirs.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean customActionBarMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen has a parent to go Up to.
     */
    public static class ParentChecker {

        /**
         * True when a parent class named by the activity, other than its own, can be loaded.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            for (String name : activity.getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not in this build; try the next one
                    }
                }
            }
            return false;
        }
    }
}

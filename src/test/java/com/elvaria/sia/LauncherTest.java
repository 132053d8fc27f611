/*
 * Checks each launcher entry the app declares in its manifest. It asks the package manager for the
 * app's launcher activities and expects exactly three. It starts each one with a launcher-style
 * intent and lays out its list. It builds a text of the action bar title and the visible row
 * titles, prints it, and checks that the music controls and the Play button are there. It then
 * compares the collected texts with the expected screens, in the order the query returned the
 * entries.
 */
package com.elvaria.sia;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: each launcher entry of the manifest opens as a launcher starts it, and prints its
 * title and the rows it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void eachLauncherEntryShowsTitleRowsAndControls() throws Exception {
        // setPackage limits the query to this app's own activities, so the count of three covers
        // only its manifest entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppHost.app().getPackageName());
        List<ResolveInfo> entries = AppHost.app().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(3, entries.size());
        List<String> shown = new ArrayList<>();
        for (ResolveInfo entry : entries) {
            // A fresh host for each entry, bound to the audio service before its activity is
            // built; bindAudioService returns the host itself.
            AppHost host = new AppHost().bindAudioService();
            // Copies the MAIN action and LAUNCHER category from the query intent and names the one
            // activity. NEW_TASK is added the way a launcher starts an app.
            Intent intent = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // asSubclass throws ClassCastException if an entry is not an AppCompatActivity;
            // setup() drives the activity through creation up to resumed.
            AppCompatActivity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(AppCompatActivity.class), intent).setup().get();
            host.settle();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Specs of 0 mean UNSPECIFIED, and layout at 1080x1920 makes the RecyclerView create
            // its row views. Without it getChildCount is 0 and only the title would be recorded.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            assertTrue(activity.getSupportActionBar().isShowing());
            // String.valueOf turns a null title into the text "null" instead of throwing.
            StringBuilder screen = new StringBuilder(String.valueOf(activity.getSupportActionBar().getTitle()));
            for (int i = 0; i < list.getChildCount(); i++) {
                // Each row goes on its own line, indented by two spaces, e.g. "Radio Mix\n  Tone
                // A\n  Example Radio".
                screen.append("\n  ").append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
            }
            System.out.println(screen);
            shown.add(screen.toString());
            assertNotNull(activity.findViewById(R.id.music_controls));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        }
        // Offline, Audio316185's m3u entry adds nothing.
        assertEquals(Arrays.asList("Morning Tones\n  Tone A\n  Tone B\n  Example Radio",
                "Radio Mix\n  Tone A\n  Example Radio",
                "Evening Tones\n  Tone C\n  Tone B\n  Example Radio"), shown);
    }
}

/*
 * Drives the three audio screens through a row's context menu and checks which title and bytes end
 * up stored for the ringtone, notification and alarm sounds. Each test gets a new RingtoneHost
 * from setUp, and tearDown stops it. The host opens screens, picks menu entries by string
 * resource, answers dialogs and toggles settings-write access. Its assertSound compares a stored
 * sound with an asset's bytes or with TONE_B. The permission test follows a fixed order: settings
 * access first, then storage, and only then is the sound set.
 */
package com.elvaria.sia;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification sound or alarm from a row's context menu of each
 * screen, with and without the permissions granted beforehand.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private RingtoneHost host;

    @Before
    public void setUp() throws Exception {
        host = new RingtoneHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void eachScreenSetsItsAssetAndUrlTracksAsEachSound() throws Exception {
        // Screen, asset row, its title and file, url row (185's comes from its expanded m3u).
        Object[][] screens = {
                {Audio316184.class, 0, "Tone A", "tone_a.wav", 1},
                {Audio316185.class, 0, "Tone A", "tone_a.wav", 2},
                {Audio316186.class, 0, "Tone C", "tone_c.wav", 1},
        };
        // On each screen the asset row becomes the ringtone, and the url row becomes both the
        // notification and the alarm sound; on Audio316185, for example, row 0 gives Tone A and
        // row 2 gives Tone B.
        for (Object[] screen : screens) {
            Activity activity = host.open(((Class<?>) screen[0]).asSubclass(Activity.class));
            int assetRow = (Integer) screen[1];
            int urlRow = (Integer) screen[4];
            RingtoneHost.select(activity, assetRow, R.string.audio_context_menu_ringtone);
            RingtoneHost.select(activity, urlRow, R.string.audio_context_menu_notification_sound);
            RingtoneHost.select(activity, urlRow, R.string.audio_context_menu_alarm_sound);
            // Settled once, after all three selections and before any sound is checked.
            host.host.settle();
            byte[] asset = host.asset((String) screen[3]);
            host.assertSound(RingtoneManager.TYPE_RINGTONE, (String) screen[2], asset);
            // The url rows of all three screens give the same Tone B bytes, so one expected value
            // serves every pass.
            host.assertSound(RingtoneManager.TYPE_NOTIFICATION, "Tone B", RingtoneHost.TONE_B);
            host.assertSound(RingtoneManager.TYPE_ALARM, "Tone B", RingtoneHost.TONE_B);
        }
    }

    @Test
    public void eachScreenAsksForSettingsAccessThenStorageThenSetsTheSound() throws Exception {
        Class<?>[] screens = {Audio316184.class, Audio316185.class, Audio316186.class};
        for (Class<?> screen : screens) {
            // Both permissions are withdrawn at the start of each pass, because the previous pass
            // granted them.
            host.setCanWrite(false);
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = host.open(screen.asSubclass(Activity.class));
            RingtoneHost.select(activity, 0, R.string.audio_context_menu_alarm_sound);
            host.answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);

            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:com.elvaria.sia", settings.intent.getDataString());
            assertEquals(50, settings.requestCode);
            // The user allows it there and comes back.
            host.setCanWrite(true);
            // The result comes back as RESULT_CANCELED even though access was just granted, so the
            // screen has to check the permission again rather than trust the result code.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The grant is made in the shadow before the result is reported, so a screen that
            // checks the permission again also sees it granted.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            host.host.settle();
            // Row 0 is Tone C on Audio316186 and Tone A on the other two screens, as in the first
            // test's table.
            String track = screen == Audio316186.class ? "tone_c.wav" : "tone_a.wav";
            host.assertSound(RingtoneManager.TYPE_ALARM, screen == Audio316186.class ? "Tone C" : "Tone A", host.asset(track));
        }
    }
}

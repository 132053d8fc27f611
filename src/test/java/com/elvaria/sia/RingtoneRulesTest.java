/*
 * Runs each rule on all three screens, with one RingtoneHost per test that a loop narrows step by
 * step: settings access or storage denied, a rationale shown, a track that cannot be used, or no
 * phone. Each refusal path ends with a check that no alarm default was set and nothing reached the
 * media store. The last two tests start SetRingtoneService directly and read the action of the
 * single broadcast it sends.
 */
package com.elvaria.sia;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules around setting a sound: declined and cancelled permission prompts, the storage
 * rationale, the screens' refusals, and SetRingtoneService's sources and failures.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneRulesTest {

    /**
     * Arrays indexed alongside this one hold a value for each screen in this order.
     */
    private static final Class<?>[] SCREENS = {Audio316184.class, Audio316185.class, Audio316186.class};
    private RingtoneHost host;

    @Before
    public void setUp() throws Exception {
        // A new host for each test, with storage mounted, settings writable and storage permission
        // granted until the test changes them.
        host = new RingtoneHost();
    }

    @After
    public void tearDown() {
        // Stops the host's media server after each test.
        host.stop();
    }

    private Activity open(Class<?> screen) {
        return host.open(screen.asSubclass(Activity.class));
    }

    private void assertNothingStarted() {
        // Lets any queued work run first, so that a request started late still shows in the checks
        // below.
        host.host.settle();
        // No alarm default and an empty media store mean that no sound was set and no copy was
        // inserted.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals(0, host.media.rows.size());
    }

    @Test
    public void decliningOrCancellingAPromptEndsTheRequest() throws Exception {
        for (Class<?> screen : SCREENS) {
            // Reset at the top of each pass, because the previous screen's pass ends with settings
            // writable.
            host.setCanWrite(false);
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = open(screen);
            ShadowActivity shadow = shadowOf(activity);
            RingtoneHost.select(activity, 0, R.string.audio_context_menu_alarm_sound);
            // Without settings access the app asks about it first; the negative button, and then
            // the back key, each end the request.
            host.answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
            RingtoneHost.select(activity, 0, R.string.audio_context_menu_alarm_sound);
            host.answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEUTRAL);
            assertNull(shadow.getNextStartedActivityForResult());

            // Back from the settings screen without the access: no storage request follows.
            RingtoneHost.select(activity, 0, R.string.audio_context_menu_alarm_sound);
            host.answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            // Returning cancelled from the settings screen, with access still off, ends the
            // request before any storage prompt.
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertNull(shadow.getLastRequestedPermission());

            // Storage refused in the system's dialog.
            host.setCanWrite(true);
            // With access now on, the request goes straight to the system's storage prompt, which
            // is answered here with a denial.
            RingtoneHost.select(activity, 0, R.string.audio_context_menu_alarm_sound);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertNothingStarted();
        }
    }

    @Test
    public void theRationaleAsksBeforeTheStorageRequest() throws Exception {
        for (Class<?> screen : SCREENS) {
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // With a rationale due, the app explains the storage need in its own dialog before the
            // system prompt.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            Activity activity = open(screen);
            RingtoneHost.select(activity, 0, R.string.audio_context_menu_notification_sound);
            host.answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
            RingtoneHost.select(activity, 0, R.string.audio_context_menu_notification_sound);
            host.answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEUTRAL);
            // Neither the negative button nor the back key lets the system prompt appear.
            assertNull(shadowOf(activity).getLastRequestedPermission());

            RingtoneHost.select(activity, 0, R.string.audio_context_menu_notification_sound);
            host.answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The grant is made in the host as well as in the answer that the screen receives.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            host.host.settle();
            // Audio316186's first row is Tone C, while the other two screens start with Tone A;
            // the saved content must equal the bundled file.
            boolean toneC = screen == Audio316186.class;
            host.assertSound(RingtoneManager.TYPE_NOTIFICATION, toneC ? "Tone C" : "Tone A", host.asset(toneC ? "tone_c.wav" : "tone_a.wav"));
        }
    }

    @Test
    public void liveStreamsMissingStorageAndPhonelessRingtonesAreRefused() throws Exception {
        // The live stream's row on each screen: row 2 on the fixed lists, whose rows are the first
        // track, Tone B and Example Radio, and row 1 on Audio316185, whose rows start with Tone A
        // and Example Radio.
        int[] streamRows = {2, 1, 2};
        for (int i = 0; i < SCREENS.length; i++) {
            Activity activity = open(SCREENS[i]);
            RingtoneHost.select(activity, streamRows[i], R.string.audio_context_menu_alarm_sound);
            assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

            // Removed storage refuses the request before any copy is made; storage is mounted
            // again afterwards.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            RingtoneHost.select(activity, 0, R.string.audio_context_menu_alarm_sound);
            assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // Without a phone the entry is gone; one chosen from an older menu is refused.
            MenuItem ringtone = RingtoneHost.entry(activity, 0, R.string.audio_context_menu_ringtone);
            host.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(RingtoneHost.entry(activity, 0, R.string.audio_context_menu_ringtone));
            activity.onContextItemSelected(ringtone);
            assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            // Restored so that the next screen's pass starts with a phone.
            host.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            assertNothingStarted();
        }
    }

    @Test
    public void anAnswerReachingTheRecreatedScreenFindsNoTrack() throws Exception {
        // 185's list comes from its manager, so right after recreation it has none yet.
        int[] toasts = {R.string.error_could_not_get_selected_item, R.string.error_no_playlist, R.string.error_could_not_get_selected_item};
        // With storage denied, the choice stops at the system prompt, and its answer arrives after
        // the screen is rebuilt.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < SCREENS.length; i++) {
            Activity activity = open(SCREENS[i]);
            RingtoneHost.select(activity, 0, R.string.audio_context_menu_alarm_sound);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Recreation replaces the activity; the answer goes to the new one, which no longer
            // has the chosen row.
            activity = host.screen.recreate().get();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            // The expected toast for each screen comes from the toasts array, by the same index.
            assertEquals(host.app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertNothingStarted();
        }
    }

    private String setSound(AudioItem item, String folder, int type) {
        // Cleared so that the single broadcast counted below belongs to this request.
        shadowOf(host.app).clearBroadcastIntents();
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra("com.elvaria.sia.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.elvaria.sia.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.elvaria.sia.SetRingtoneService.RINGTONE_TYPE", type));
        host.host.settle();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The service must answer with exactly one broadcast; its action, without the service
        // prefix, is the outcome, such as RINGTONE_SET or ERROR.
        assertEquals(1, sent.size());
        return sent.get(0).getAction().replace("com.elvaria.sia.SetRingtoneService.", "");
    }

    @Test
    public void serviceTakesAFileByItsPath() throws Exception {
        // A file in the app's private files, passed to the service by its path.
        File file = new File(host.app.getFilesDir(), "mine.wav");
        FileOutputStream out = new FileOutputStream(file);
        out.write(RingtoneHost.TONE_B);
        out.close();
        // An item without a title is named by its file.
        assertEquals("RINGTONE_SET", setSound(new AudioItem(file.getPath(), "", "", null, null, null, AudioItem.MediaType.FILE), "audio", RingtoneManager.TYPE_ALARM));
        host.assertSound(RingtoneManager.TYPE_ALARM, "mine.wav", RingtoneHost.TONE_B);
    }

    @Test
    public void aServiceFailureBroadcastsAnErrorAndKeepsTheDefault() throws Exception {
        // An error page is not saved as a sound.
        assertEquals("ERROR", setSound(new AudioItem("http://media.example.com:18000/audio/gone.wav", "Gone", "", null, null, null, AudioItem.MediaType.URL), "audio", RingtoneManager.TYPE_ALARM));
        assertNothingStarted();
        assertEquals("Unable to set alarm sound", ShadowToast.getTextOfLatestToast());
    }
}

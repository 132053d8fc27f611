/*
 * Drives playback through each of the three screens as a user would, with one parameterized run
 * per screen class. setUp gives every source the same 65 s length, binds the audio service and
 * fetches it once for the test. open() builds a screen from a launcher intent and replaces the
 * controller, activity and list fields, so the row, click, menu and share helpers act on the
 * latest screen. They must be called only after open(). Every action is followed by a host settle,
 * and play() advances the main looper clock, so the player reaches track ends without real
 * waiting. Checks read the service's state, the screen's views, toasts and the screen's shared
 * preferences.
 */
package com.elvaria.sia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback driven from each of the three screens as a user drives it: rows, control buttons, the
 * seek bar and the options menu, with AppHost running AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * 65000 ms, shown as "1:05". It is the seek bar's max, and passed to play() it runs a whole
     * track to its end.
     */
    private static final int LENGTH = 65000;

    /**
     * "{0}" labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio316184.class}, {Audio316185.class}, {Audio316186.class}});
    }

    private final Class<? extends AppCompatActivity> screen;
    private final AppHost host = new AppHost();
    /**
     * These three are set by open() and replaced when a test opens a screen again.
     */
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity activity;
    private RecyclerView list;
    private AudioService service;

    public PlaybackTest(Class<? extends AppCompatActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // The host's part: every source plays for 1:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        host.bindAudioService();
        service = host.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysItAndShowsTitleLengthAndTimes() {
        open();
        // A tap on the row's item view, as a user makes it.
        row(0).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertCurrent(0);
        assertShowsPause(true);
        assertEquals(item(0).title, text(R.id.track_title));
        assertEquals(LENGTH, seekBar().getMax());
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
        // 2000 ms of clock shows as "0:02".
        play(2000);
        assertEquals("0:02", text(R.id.time_current));
        // Left while the service plays on into the next track, then opened again: the screen
        // takes up the service's track and its controls act on it.
        controller.pause().stop().destroy();
        host.settle();
        // Track 0 is 2 s in with 63 s left, so LENGTH more ms carries the service past its end
        // into track 1 before the screen is opened again.
        play(LENGTH);
        open();
        assertCurrent(1);
        assertShowsPause(true);
        assertEquals(item(1).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        // Track 1 is only about 2 s in, under the 3 s mark, so previous moves back to track 0
        // rather than restarting it.
        click(R.id.prev);
        assertCurrent(0);
    }

    @Test
    public void aRowTappedWhileItsTrackPlaysFromAnotherScreenShowsItsMark() {
        // Tone A stands first on 184 and 185, Tone B second on 184 and 186.
        int index = screen == Audio316186.class ? 1 : 0;
        // Plays from another screen first: Audio316185 when testing Audio316184, Audio316184
        // otherwise.
        open(screen == Audio316184.class ? Audio316185.class : Audio316184.class);
        row(index).performClick();
        host.settle();
        // The other screen is destroyed while its track plays on in the service.
        controller.pause().stop().destroy();
        host.settle();
        open();
        // The same track is tapped here while it is already playing, and the test expects the
        // service still playing and the row's mark shown.
        row(index).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, row(index).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void aSourceThePlayerRefusesShowsTheServiceError() {
        open();
        // addException makes the player throw IOException when it is given this row's URI as its
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item(1).uri), new IOException("refused"));
        row(1).performClick();
        host.settle();
        assertTrue(service.isStopped());
        assertShowsPause(false);
        // On that failure the title view carries the formatted unable-to-play string with the
        // item's title.
        assertEquals(activity.getString(R.string.unable_to_play_track, item(1).title), text(R.id.track_title));
    }

    @Test
    public void controlsPauseResumeSeekSkipAndStop() {
        open();
        row(0).performClick();
        host.settle();
        // One second played before the pause, which the later position check relies on.
        play(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertShowsPause(false);
        // The time blinks while paused.
        play(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        play(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Stopped, the screen holds the time still; started again, it blinks again.
        controller.pause().stop();
        play(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // restart().resume() brings the same screen back, and the blink shows again.
        controller.restart().resume();
        play(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertShowsPause(true);
        // Resumed where it paused (the clock moves a few ms on its own).
        assertCurrent(0);
        // Paused at 1000 ms; the upper bound of 1500 leaves room for the clock's own drift.
        assertTrue(service.getCurrentPosition() >= 1000 && service.getCurrentPosition() < 1500);

        // fromUser true, as a drag reports it, to 30000 ms, which shows as "0:30".
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 30000, true);
        host.settle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        // Past 3 s previous restarts the track; next and an early previous move.
        click(R.id.prev);
        assertCurrent(0);
        assertTrue(service.getCurrentPosition() < 1000);
        click(R.id.next);
        assertCurrent(1);
        assertEquals(item(1).title, text(R.id.track_title));
        // Just after next, track 1 is near 0 s, so previous moves back to track 0.
        click(R.id.prev);
        assertCurrent(0);

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertShowsPause(false);
        // After stop the title view is left empty.
        assertEquals("", text(R.id.track_title));
        menu(R.id.goto_current_track);
        // With nothing playing, the go-to-current entry only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skipButtonsMoveOnlyTheSelectionWhileTheServiceHoldsAnotherList() {
        // A one-track list is handed to the service before the screen opens, so the screen's list
        // is not the service's.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[]{"x.wav"}, new String[0], new String[0], new String[0]).build();
        service.setPlaylist(other);
        open();
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        click(R.id.next);
        // The skips move only the screen's selection: the service still holds the same list object
        // and stays stopped.
        assertSame(other, service.getPlaylist());
        assertTrue(service.isStopped());
        // Play hands this list over and starts the selected track.
        click(R.id.play);
        assertCurrent(1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void indicatorsCycleTheModesWithToastsAndStoreThem() {
        open();
        // Parallel arrays: after the i-th click on the repeat indicator, toast i is shown and mode
        // i is active.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // Stored under REPEAT_MODE as the enum's name.
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(modes[i], service.getRepeatMode());
        }
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatModeFromTheMenuDecidesWhatFollowsATrackEnd() {
        open();
        // The last row's adapter position, count minus one.
        int last = list.getAdapter().getItemCount() - 1;
        row(last).performClick();
        host.settle();
        // With repeat off, LENGTH runs the last track to its end and the service stops instead of
        // wrapping.
        play(LENGTH);
        assertTrue("off: stops after the last track", service.isStopped());
        assertShowsPause(false);

        menu(R.id.repeat_mode_single);
        assertChecked(R.id.repeat_mode, R.id.repeat_mode_single);
        row(0).performClick();
        host.settle();
        // LENGTH + 500 runs past track 0's end, so in single-repeat mode track 0 starts again and
        // is under 1000 ms in.
        play(LENGTH + 500);
        assertCurrent(0);
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 1000);

        menu(R.id.repeat_mode_all);
        assertChecked(R.id.repeat_mode, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        row(last).performClick();
        host.settle();
        play(LENGTH);
        // In all-tracks mode, the end of the last track wraps to track 0 and keeps playing.
        assertCurrent(0);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleFromTheMenuPlaysEveryTrackOnceThenStops() {
        open();
        menu(R.id.shuffle_mode_on);
        assertChecked(R.id.shuffle_mode, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        // The loop below relies on next leaving the service playing in shuffle mode.
        click(R.id.next);
        List<Integer> played = new ArrayList<>();
        // Each pass records the current index and then plays a whole track, until the service
        // stops. Equal sizes together with every index present prove that each track played
        // exactly once.
        while (service.isPlaying()) {
            played.add(service.getPlaylist().indexOf(service.getCurrentItem()));
            play(LENGTH);
        }
        int count = list.getAdapter().getItemCount();
        assertEquals(count, played.size());
        for (int i = 0; i < count; i++) {
            assertTrue(played.contains(i));
        }
    }

    @Test
    public void shareSendsNowPlayingTextSelectionOrAppName() {
        open();
        // With nothing selected or playing, the share text names the app.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), share(R.id.share));
        // A remote item also gets its URI.
        String remote = activity.getString(R.string.listening_to, item(1).title) + " " + item(1).uri;
        assertEquals(remote, shareRow(1));
        row(1).performClick();
        host.settle();
        assertEquals(remote, share(R.id.share));
        // Stopped, the selected row is shared.
        menu(R.id.stop);
        // After stop, the selected row's text is still the one shared.
        assertEquals(remote, share(R.id.share));
    }

    private void open() {
        open(screen);
    }

    private void open(Class<? extends AppCompatActivity> screen) {
        // The same launcher intent shape as a launcher sends, with an explicit class.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(AppHost.app(), screen);
        // setup() takes the activity through creation to resumed and visible.
        controller = Robolectric.buildActivity(screen, launch).setup();
        activity = controller.get();
        host.settle();
        list = activity.findViewById(R.id.recycler);
    }

    private View row(int index) {
        // Exact specs at 1080x1920, then layout, so view holders exist.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // index must fit on that screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private AudioItem item(int index) {
        // Assumes every screen's adapter is a PlaylistAdapter.
        return ((PlaylistAdapter) list.getAdapter()).getItem(index);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        // Calls the handler directly with the item from the created options menu, rather than
        // tapping through a menu view.
        activity.onOptionsItemSelected(menuItem(id));
        host.settle();
    }

    private MenuItem menuItem(int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private void assertChecked(int parentId, int checkedId) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Runs the screen's prepare step first, so the check states reflect the current modes.
        activity.onPrepareOptionsMenu(menu);
        Menu sub = menu.findItem(parentId).getSubMenu();
        for (int i = 0; i < sub.size(); i++) {
            // Each sub-item must be checked exactly when its id is checkedId, so exactly one item
            // in the group is checked.
            assertEquals(sub.getItem(i).getItemId() == checkedId, sub.getItem(i).isChecked());
        }
    }

    private String share(int id) {
        menu(id);
        // getNextStartedActivity takes the oldest started intent off the queue, so each share
        // reads its own intent.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The context menu as the system builds it on a long press, and its share entry chosen.
     */
    private String shareRow(int index) {
        // Builds the context menu the way a long press does and selects the entry titled with the
        // share string. If no entry matches, nothing starts and the final read fails on null.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        String shareTitle = activity.getString(R.string.audio_context_menu_share);
        for (int i = 0; i < menu.size(); i++) {
            if (shareTitle.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        host.settle();
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Lets the player run for the given time, as the clock would.
     */
    private void play(int millis) {
        // Settled after the clock moves, so the screen has reacted to what the service did in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private void assertCurrent(int index) {
        // Compared with matches rather than by identity.
        assertTrue(item(index).matches(service.getCurrentItem()));
    }

    private void assertShowsPause(boolean playing) {
        // Exactly one of Pause and Play is shown; the hidden one is GONE, not INVISIBLE.
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    private String text(int id) {
        // String.valueOf turns null text into the text "null".
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file is named after AudioActivity, not after the screen
        // under test.
        return activity.getSharedPreferences("com.elvaria.sia.AudioActivity", 0);
    }
}

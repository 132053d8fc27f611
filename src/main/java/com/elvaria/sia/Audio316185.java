package com.elvaria.sia;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the control buttons and both PlaylistAdapter
 * listener types, which is why refreshList passes this three times when it creates the adapter.
 */
public class Audio316185
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every action is skipped unless
     * isPlayingCurrentPlaylist() is true, so a service busy with some other playlist cannot move
     * this screen's seek bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs before the action is read, so even ERROR and NOW_PLAYING_TEXT_CHANGED
            // from a service playing another playlist are dropped here.
            if (Audio316185.this.isPlayingCurrentPlaylist()) {
                if ("com.elvaria.sia.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.elvaria.sia.extra.STATE");
                    int playerType = intent.getIntExtra("com.elvaria.sia.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException when the STATE extra is not a
                    // PlaybackState name, and NullPointerException when the extra is missing, so
                    // the sender must always include a valid state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Stopped:
                            // onStop sets seekBar to null, so the view is looked up again here
                            // before it is reset to zero.
                            if (Audio316185.this.seekBar == null) {
                                Audio316185.this.seekBar = Audio316185.this.findViewById(R.id.seekbar);
                            }
                            if (Audio316185.this.seekBar != null) {
                                Audio316185.this.seekBar.setProgress(0);
                            }
                            Audio316185.this.setCurrentTimeText("0:00");

                            Audio316185.this.updatePlayPauseButtons(false);
                            Audio316185.this.stopBlinking();

                            // statusText holds whatever setTrackTitle last wrote. On stop the
                            // title is blanked unless it already is the no-track placeholder, so
                            // that placeholder stays visible after a stop instead of being
                            // replaced by an empty line.
                            if (Audio316185.this.statusText != null &&
                                !Audio316185.this.statusText.equals(Audio316185.this.getString(R.string.no_track))) {
                                Audio316185.this.setTrackTitle("");
                            }
                            break;
                        // While preparing, the pause button and the service's now-playing text
                        // appear before any audio plays, and the progress and time are reset to
                        // zero for the new track.
                        case Preparing:
                            if (Audio316185.this.audioService != null) {
                                Audio316185.this.setTrackTitle(Audio316185.this.audioService.getNowPlayingText());
                            }

                            Audio316185.this.updatePlayPauseButtons(true);
                            Audio316185.this.stopBlinking();

                            if (Audio316185.this.seekBar != null) {
                                Audio316185.this.seekBar.setProgress(0);
                            }
                            Audio316185.this.setCurrentTimeText("0:00");
                            break;
                        // updateSeekBar reads the duration and position again and, while the
                        // service plays, schedules progressUpdater to refresh them each second.
                        case Playing:
                            Audio316185.this.updateSeekBar();

                            Audio316185.this.updatePlayPauseButtons(true);
                            Audio316185.this.stopBlinking();
                            break;
                        // A paused track shows the play button and makes the elapsed time blink
                        // through timeBlinker until the state changes again.
                        case Paused:
                            Audio316185.this.updatePlayPauseButtons(false);
                            Audio316185.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The whole list is redrawn after each state change, whichever state arrived,
                    // so rows that show player state stay current.
                    RecyclerView.Adapter itemAdapter = Audio316185.this.recyclerView.getAdapter();
                    if (itemAdapter != null) {
                        itemAdapter.notifyDataSetChanged();
                    }
                } else if ("com.elvaria.sia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio316185.this.seekBar != null) {
                        // The position extra is used both as the seek bar's progress and as the
                        // time text; updateSeekBar sets the bar's maximum from getDuration, so
                        // both values are in the same unit. A missing extra reads as 0.
                        int currentMillisecs = intent.getIntExtra("com.elvaria.sia.extra.SEEK_POSITION", 0);
                        Audio316185.this.seekBar.setProgress(currentMillisecs);
                        Audio316185.this.setCurrentTimeText(TimeFormat.format(currentMillisecs));
                    }
                } else if ("com.elvaria.sia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.elvaria.sia.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text falls back to the no-track string. A real text is
                    // blanked only while the service is stopped and the title is not already the
                    // placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio316185.this.getString(R.string.no_track);
                    } else if (Audio316185.this.audioService != null &&
                               Audio316185.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                               Audio316185.this.statusText != null &&
                               !Audio316185.this.statusText.equals(Audio316185.this.getString(R.string.no_track))) {
                        // Keep the title cleared while playback is stopped.
                        nowPlayingText = "";
                    }
                    Audio316185.this.setTrackTitle(nowPlayingText);
                } else if ("com.elvaria.sia.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here.
                } else if ("com.elvaria.sia.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title only when one is sent; without the
                    // extra the title stays unchanged.
                    String extra = intent.getStringExtra("com.elvaria.sia.extra.ERROR_MESSAGE");
                    if (extra != null) {
                        Audio316185.this.setTrackTitle(extra);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvaria.sia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elvaria.sia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces this screen's
     * playlist and its indicators, a missing saved playlist starts an expansion, and an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is worked out against the old playlist, before it is replaced
                // below. It is true when the service has no playlist at all or holds the same one,
                // and stays false while no service is bound.
                boolean samePlaylist = false;
                if (Audio316185.this.audioService != null) {
                    Playlist audioPlaylist = Audio316185.this.audioService.getPlaylist();
                    samePlaylist = audioPlaylist == null || audioPlaylist.isSamePlaylist(Audio316185.this.playlist);
                }

                // Re-apply the saved shuffle and repeat settings to the loaded playlist.
                Playlist.RepeatMode repeatMode = Audio316185.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio316185.this.loadShuffleMode();

                // The result is taken from the manager's static current playlist, not from the
                // intent. A null result leaves the screen's playlist, indicators and service
                // untouched.
                Playlist playlist = Audio316185_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio316185.this.playlist = playlist;
                    Audio316185.this.playlist.repeatMode = repeatMode;
                    Audio316185.this.playlist.shuffleMode = shuffleMode;
                    // this.playlist already points at the new playlist here, so
                    // updateTrackSelection compares the service's list with it and copies over the
                    // service's current track before handing it to the service.
                    Audio316185.this.updateTrackSelection(Audio316185.this.playlist);
                    Audio316185.this.refreshList();
                    Audio316185.this.updateModeIndicators();
                    // The load path writes the playlist back through the manager. The expand path
                    // below does not, because expandPlaylist already asks the manager to save
                    // after expanding.
                    Audio316185.this.savePlaylist();
                    if (samePlaylist) {
                        // audioService is not null whenever samePlaylist is true, since
                        // samePlaylist can only turn true inside the null check above.
                        Audio316185.this.audioService.setPlaylist(Audio316185.this.playlist);
                        Audio316185.this.audioService.resumePosition = 0;
                    }
                    Audio316185.this.updateSeekBar();

                    // A service that is paused on this playlist gets its blinking time back, since
                    // onStop stops the blinking.
                    if (Audio316185.this.audioService != null &&
                        Audio316185.this.isPlayingCurrentPlaylist() &&
                        Audio316185.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio316185.this.startBlinking();
                    }
                }
            } else if ("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the playlist is rebuilt from the track resources,
                // and the answer comes back as PLAYLIST_EXPANDED.
                Audio316185.this.expandPlaylist();
            } else if ("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as the loaded case, except that nothing is saved and the seek bar
                // is not refreshed; the spinner stops even when no playlist came back.
                boolean samePlaylist = false;
                if (Audio316185.this.audioService != null) {
                    Playlist audioPlaylist = Audio316185.this.audioService.getPlaylist();
                    samePlaylist = audioPlaylist == null || audioPlaylist.isSamePlaylist(Audio316185.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Audio316185.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio316185.this.loadShuffleMode();

                Playlist playlist = Audio316185_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio316185.this.playlist = playlist;
                    Audio316185.this.playlist.repeatMode = repeatMode;
                    Audio316185.this.playlist.shuffleMode = shuffleMode;
                    Audio316185.this.updateTrackSelection(Audio316185.this.playlist);
                    Audio316185.this.refreshList();
                    Audio316185.this.updateModeIndicators();
                    if (samePlaylist) {
                        Audio316185.this.audioService.setPlaylist(Audio316185.this.playlist);
                        Audio316185.this.audioService.resumePosition = 0;
                    }
                }
                Audio316185.this.stopRefreshAnimation();
            } else if ("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elvaria.sia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING ends the refresh animation; other errors leave it as it is.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            Audio316185.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the player and the files on disk.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads. doInBackground dereferences it
         * first, so it has to be set before the task is executed.
         */
        Audio316185 activity;

        /**
         * Returns Boolean true when any cache entry changed, so onPostExecute knows whether to
         * redraw the list. It reads the activity's playlist and both services directly, and each
         * loop checks isCancelled() so that a cancel from onStop stops the pass between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks are taken once for the whole pass, so one run treats every
                // item with the same cache and download rules.
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays some other playlist, currentItem is
                    // AudioItem.empty(), so no item of this playlist counts as current.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() :
                                             AudioItem.empty());
                    int count = activity.playlist.size();
                    update = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;

                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                                // An item marked as downloaded whose file is gone is no longer downloaded.
                                if (cacheItem.downloaded && !(cacheAvailable && activity.cachedFileExists(path))) {
                                    activity.audioCacheService.setItemDownloaded(path, false);
                                    update = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued entries are started only when NetworkState.isDownloadAllowed() is
                                // true. Only remote items that are not live streams are
                                // downloaded.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri,
                                                                                 false,
                                                                                 false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                            cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                           (!samePlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark left on an item the service is
                                    // not on is reset to STOPPED. Example: the service moves from
                                    // track 2 to track 3; on the next pass track 2 becomes
                                    // STOPPED, while track 3 is marked below.
                                    activity.audioCacheService.setItemStatus(path,
                                                                             CacheItem.CacheStatus.STOPPED);
                                    update = true;
                                }
                            }

                            if (samePlaylist && isCurrentItem) {
                                // Mirror the player's state on the current item.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path,
                                                                                 CacheItem.CacheStatus.STREAMING);
                                        update = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                                                 CacheItem.CacheStatus.PLAYING);
                                        update = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // A paused player marks its item PAUSED; a player that is
                                    // neither playing nor paused leaves the item's status as it
                                    // was.
                                    activity.audioCacheService.setItemStatus(path,
                                                                             CacheItem.CacheStatus.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are checked, and play
                    // statuses are left as they are.
                    int count = activity.playlist.size();
                    update = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.hasItem(path) &&
                                activity.audioCacheService.getItem(path).downloaded &&
                                !(cacheAvailable && activity.cachedFileExists(path))) {
                                activity.audioCacheService.setItemDownloaded(path, false);
                                update = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
                update = false;
            }
            // The task is used with raw types, so the flag goes back boxed as an Object and
            // onPostExecute casts it back.
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled task, an unchanged cache or a missing list
            // leaves the adapter alone.
            Boolean updateAdapter = (Boolean) result;
            if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Lowercases the type name and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio316185_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the text "title (artist, album, year) uri", wrapped in the listening_to string.
     * Example: title "Song", no artist, album "LP", year "1999" and no shareable uri give "Song
     * (LP, 1999)".
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Fields are joined with ", " in artist, album, year order and missing ones are
                // left out, so no empty slots or stray commas appear inside the brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The uri is added after a space, and only for items that allow their uri to be
                // shared.
                if (item.shouldShareUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // With no title, the uri alone becomes the text; a null item, or one with neither
                // title nor uri, passes an empty string to listening_to.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override // AndromoActivity
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * themeHelper is a static ParentChecker shared by every instance of this activity; it is asked
     * whether a "material" parent can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the request in permissionRequestCode and permissionRequestItemIndex, because the
     * permission result arrives later and carries only the code. Codes 1, 2 and 3 select ringtone,
     * notification and alarm, as the switch at the end shows.
     */
    private void requestSetRingtone(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionRequestItemIndex = itemIndex;

        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!permissionGranted) {
            // When the platform says a rationale is due, a confirm dialog explains first. OK asks
            // for the permission with the stored code; Cancel, another button or backing out
            // clears the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string
                        .file_save_permission_request);
                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener() {
                                      @Override // DialogInterface.OnClickListener
                                      public final void onClick(DialogInterface dialogInterface,
                                                                int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(
                                                      Audio316185.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          permissionRequestCode);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  permissionRequestCode = -1;
                                                  permissionRequestItemIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override // DialogInterface.OnCancelListener
                                      public final void onCancel(DialogInterface dialogInterface) {
                                          permissionRequestCode = -1;
                                          permissionRequestItemIndex = -1;
                                      }
                                  });
            } else {
                // No rationale needed, so the permission is asked for at once;
                // onRequestPermissionsResult finishes the job using the stored item index.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Permission already held: the sound is set at once, and the stored request is cleared
            // so a later result cannot apply it a second time.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestItemIndex = -1;
        }
    }

    private static boolean startupFlag = true;
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means the theme index has not been looked up yet; onCreate fills it from
     * AppTheme.getIndex, and the share text uses it to name the app.
     */
    int appTitleId = -1;

    /**
     * -1 in both fields means no ringtone request is waiting. requestSetRingtone and
     * requestWriteSettings set them, and the result, cancel and denial paths put them back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast, which then puts the new text on the same toast each time.
     */
    private Toast toast = null;

    /**
     * Starting colors, used until applyThemeColor at the end of onCreate replaces them.
     * accentColor is used for the main controls and texts, tintColor for the shuffle and repeat
     * indicators in their off state.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true when the playback connection reports the service connected;
     * serviceStartRequested marks a bind already asked for, so onStart and playTrackAt do not bind
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Set by cacheConnection once that service connects. Code that uses it checks for null first
     * and, for downloads and deletes, falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private Audio316185.CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private CacheBinder pendingTask;

    // Toggles the current time text on every tick, which makes it blink while paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override // Runnable
        public void run() {
            if (Audio316185.this.currentTimeView != null) {
                if (Audio316185.this.blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio316185.this.blinkOn = !Audio316185.this.blinkOn;
            }
        }
    });

    /**
     * Inflated by onCreateDialog for dialog 2, then filled by onPrepareDialog and read by
     * onSaveInstanceState for the scroll offset; it stays null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which
     * onContextItemSelected acts on; here each one starts as true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareActionEnabled = true;

    private boolean blinkOn = false;

    /**
     * Created along with the activity on the main thread, so runnables posted to it run on that
     * thread; the info callbacks use it to swap dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * The screen's playlist. It stays null until onCreate builds one or the manager delivers one,
     * and it can be replaced by the manager's result or, on connect, by the service's own instance
     * of the same playlist.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resources must be expanded by the playlist manager. It decides between
     * loading through the manager and building the playlist directly, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The track-info dialog's contents. fillTrackInfo or the info callbacks fill them,
     * onSaveInstanceState keeps them and onPrepareDialog shows them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is loading under progress dialog 3. It is saved across recreation,
     * and a non-null value after a restore makes onCreate pass a maximum age of 0 to the playlist
     * load.
     */
    AudioItem pendingTrackInfoItem;
    InfoLoadTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch reported an error; isDifferentFromLastBad uses
     * it to skip fetching that stream again.
     */
    volatile String lastBadHtml;

    private AudioService audioService;
    private int displayRotation = -1;

    /**
     * True while dialog 2 should show; its OK and cancel handlers clear it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;

    // When set, the first track is started once the service and the playlist are ready.
    private boolean needsInitialSeek;

    /**
     * Set when the platform asks for a retained non-configuration instance, cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;


    private TextView trackTitleView;
    private SeekBar seekBar;


    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu is created; while it is null, startRefreshAnimation only records
     * its wish in progressStartPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * A spinner start that was asked for before the refresh item existed; onCreateOptionsMenu
     * starts it once the item is there.
     */
    private boolean progressStartPending;

    private int toolbarColor;
    /**
     * Copy of the title text, written by setTrackTitle. The receivers compare it with the no-track
     * string, and it is saved so a shown error message survives recreation.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Runs when the playback bind completes: it stores the service, syncs the seek bar and
     * blinking, and reconciles this screen's playlist with the one the service holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override // ServiceConnection
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service in a reference, and get() is cast to AudioService;
            // only the playback service should be bound through this connection.
            ServiceBinder binder = (ServiceBinder) iBinder;
            Audio316185.this.audioService = (AudioService) binder.serviceReference.get();
            Audio316185.this.serviceBound = true;

            Audio316185.this.updateSeekBar();

            // A service already paused when the screen connects gets the blinking time shown
            // again.
            if (Audio316185.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio316185.this.startBlinking();
            }

            if (Audio316185.this.playlist != null && Audio316185.this.audioService != null) {
                boolean samePlaylist;
                Playlist currentPlaylist = Audio316185.this.audioService.getPlaylist();
                // An empty service takes this screen's playlist with resume turned off. A service
                // already on the same playlist keeps its own instance, which this screen and the
                // adapter then adopt, so all of them share one current index.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    Audio316185.this.audioService.setPlaylist(Audio316185.this.playlist);
                    Audio316185.this.audioService.resumePosition = 0;
                    Audio316185.this.audioService.setResumeEnabled(false);
                } else {
                    samePlaylist = Audio316185.this.playlist.isSamePlaylist(currentPlaylist);
                    if (samePlaylist) {
                        Audio316185.this.playlist = currentPlaylist;
                        Audio316185.this.audioService.resumePosition = 0;
                        Audio316185.this.audioService.setResumeEnabled(false);
                        PlaylistAdapter itemAdapter = (PlaylistAdapter) Audio316185.this.recyclerView.getAdapter();
                        if (itemAdapter != null) {
                            itemAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                if (Audio316185.this.needsInitialSeek) {
                    Audio316185.this.playTrackAt(0);
                    Audio316185.this.needsInitialSeek = false;
                }
            }
            // The indicators are redrawn from the saved preferences, which hold the mode, not from
            // the service.
            Audio316185.this.updateModeIndicators();
        }

        @Override // ServiceConnection
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio316185.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override // ServiceConnection
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            Audio316185.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Audio316185.this.cacheServiceBound = true;
            // switchCache points the shared cache service at this screen's own cache file, so
            // cache lookups made here use this screen's entries.
            Audio316185.this.audioCacheService.switchCache("Audio316185_cache.dat");
        }

        @Override // ServiceConnection
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio316185.this.cacheServiceBound = false;
            Audio316185.this.pendingTask = null;
        }
    };

    /**
     * Negative indexes are ignored; any other index starts that track through playTrackAt, which
     * also moves the playlist's current index.
     */
    @Override // PlaylistAdapter.TrackSelectListener
    public final void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group id carries the action and the item id carries the track index;
     * onContextItemSelected reads them back with getGroupId and getItemId. Example: long-pressing
     * track 4 adds entries in groups 6, 1, 2, 3 and 4, each with id 4, group 1 only on a device
     * with telephony.
     */
    @Override // PlaylistAdapter.TrackContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            // A null item gets the generic header and no track-info entry, while the sound and
            // share entries are still offered.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, Menu.NONE,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * -1 means no swatch color, so the control bar keeps its background; the link color still goes
     * through applyThemeColor, where -1 falls back to the toolbar theme.
     */
    @Override // AndromoActivity
    protected void onToolbarSwatchReady(int textColor, int linkColor) {
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(linkColor);
    }

    /**
     * Builds the controls and the list, restores saved dialog and title state, then either asks
     * the playlist manager for a playlist or builds one at once from the resource arrays.
     */
    @Override // AndromoActivity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio316185_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps whatever id the root of the music_controls layout has, instead of
            // giving the inflated view a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility; all controls share onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeImage = findViewById(R.id.indicator_shuffle);
        if (shuffleModeImage != null) {
            shuffleModeImage.setOnClickListener(this);
        }
        ImageButton repeatModeImage = findViewById(R.id.indicator_repeat);
        if (repeatModeImage != null) {
            repeatModeImage.setOnClickListener(this);
        }

        // recyclerView is used from here on without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = AppTheme.getIndex(this);
        }

        // needsTrackInfoLoad is true when the info dialog was showing or loading before
        // recreation; it makes the load below ignore any saved playlist age.
        boolean needsTrackInfoLoad = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needsTrackInfoLoad = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status, such as an error message, is put back into the title line.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialSeek = false;

        // While the manager is already loading, its broadcast will deliver the playlist, so no
        // second load is started.
        if (!Audio316185_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio316185_track_types,
                                            R.array.Audio316185_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With track info showing or loading, a maximum age of 0 is passed instead.
                long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || needsTrackInfoLoad) {
                    maxAgeMilliseconds = 0;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // leads to expandPlaylist. Example: with no dialog involved the age limit is
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                startPlaylistLoad(maxAgeMilliseconds);
            } else {
                // A playlist that needs no expansion is built at once from four resource arrays
                // with the saved modes, using the same playlist id that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio316185/playlist_796843_385992_316185";
                builder = builder.addTracks(this,
                          R.array.Audio316185_track_files,
                          R.array.Audio316185_track_titles,
                          R.array.Audio316185_track_descriptions,
                          R.array.Audio316185_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = Audio316185.this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A manager load already running on a fresh start has no saved state, so the
            // expandable flag is worked out again; with saved state the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio316185_track_types,
                                                R.array.Audio316185_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is still running gets its spinner back on the new screen.
            if (Audio316185_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Binds the playback service and registers the three receivers, each only once; onStop undoes
     * all of it, so the pair must stay balanced.
     */
    @Override // Activity
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStartRequested blocks a second bind while the first is still connecting.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            // The bind intent carries a START action and a player type; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.elvaria.sia.audio.action.START",
                                              null, this, AudioService.class);
            serviceIntent.putExtra("com.elvaria.sia.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop sets
        // the field back to null after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.elvaria.sia.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.elvaria.sia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.elvaria.sia.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.elvaria.sia.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.elvaria.sia.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.elvaria.sia.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.elvaria.sia.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Before the service connects this only disables the seek bar; playbackConnection calls it
        // again once the service is known.
        updateSeekBar();
    }

    @Override // Activity
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each time the screen leaves the foreground, the list scroll position and the playlist's
     * state and index are written through savePlaybackState.
     */
    @Override // Activity
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override // Activity
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists react. The manager's status decides: EXPANDED runs the expansion
     * again, SAVED reloads with a one-day age limit, and any other status does nothing.
     */
    @Override // Activity
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestarted();
            PlaylistStatus result = Audio316185_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds playback and unregisters the receivers.
     */
    @Override // Activity
    protected void onStop() {
        super.onStop();

        // Skipping the save while one is in progress keeps two saves from running on the same
        // file.
        if (playlistExpandable && !Audio316185_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so onStart binds again after a restart. A bind still
        // connecting, or one whose service went away, is let go too.
        if (serviceBound || serviceStartRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes the next updateSeekBar write the title from the service
        // again; seekBar is looked up again in the same way.
        trackTitleView = null;
        seekBar = null;

        // The service connection starts blinking again for a paused track.
        stopBlinking();

        // The spinner is removed with the screen; onCreate or onRestart brings it back if
        // expansion is still running.
        stopRefreshAnimation();
    }

    /**
     * Saves dialog, title and refresh state under the keys that onCreate reads back.
     */
    @Override // Activity
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the info dialog is showing, so reopening it after
        // recreation scrolls back to the same place through onPrepareDialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // The status text may hold an error message shown in the track title.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Id 2 is the track-info dialog built from the audio_track_info layout, id 3 the indeterminate
     * progress shown while information loads; other ids go to the superclass.
     */
    @Override // AndromoActivity
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's fields.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                         .setView(trackInfoView)
                         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override // DialogInterface.OnClickListener
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio316185.this.showingTrackInfo = false;
                    }
                })
                         .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override // DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialog) {
                        Audio316185.this.showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the info task and forgets the item, so a
                // recreation afterwards does not start the load again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override // DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio316185.this.trackInfoTask != null) {
                            Audio316185.this.trackInfoTask.cancel(true);
                            Audio316185.this.trackInfoTask = null;
                            Audio316185.this.pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the info fields; for 3 it
     * starts the background fetch that later swaps the progress dialog for dialog 2.
     */
    @Override // AndromoActivity
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTextView = trackInfoView.findViewById(
                        R.id.title_text);
                    if (trackInfoTextView != null) {
                        // A missing or empty title shows the track_has_no_title text rather than a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoTextView.setText(trackInfoTitle);
                        } else {
                            trackInfoTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each row below (artist, album, year, stream status, description) shows only
                    // when its text is non-empty, and its heading and divider line appear or
                    // disappear with it.
                    View trackInfoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoDividerLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistTextView = trackInfoView.findViewById(
                        R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDividerLine != null) {
                            trackInfoDividerLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistTextView != null) {
                            trackInfoArtistTextView.setText(trackInfoArtist);
                            trackInfoArtistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoDividerLine != null) {
                            trackInfoDividerLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistTextView != null) {
                            trackInfoArtistTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoDividerLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumTextView = trackInfoView.findViewById(
                        R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDividerLine != null) {
                            trackInfoDividerLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumTextView != null) {
                            trackInfoAlbumTextView.setText(trackInfoAlbum);
                            trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoDividerLine != null) {
                            trackInfoDividerLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumTextView != null) {
                            trackInfoAlbumTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoDividerLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearTextView = trackInfoView.findViewById(
                        R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDividerLine != null) {
                            trackInfoDividerLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setText(trackInfoYear);
                            trackInfoYearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoDividerLine != null) {
                            trackInfoDividerLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoDividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastTextView = trackInfoView.findViewById(
                        R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDividerLine != null) {
                            trackInfoDividerLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                            trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoDividerLine != null) {
                            trackInfoDividerLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoDividerLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionTextView =
                        trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDividerLine != null) {
                            trackInfoDividerLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView.setText(trackInfoDescription);
                            trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text, when the restored trackInfoScrollY can take effect.
                            final ScrollView scrollView = trackInfoView.findViewById(
                                R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override // Runnable
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                            Audio316185.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoDividerLine != null) {
                            trackInfoDividerLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;

                    if (item.mediaType.isLiveStream()) {
                        // Live streams get their information from the stream server.
                        if (isDifferentFromLastBad(item.uri)) {
                            InfoLoadTask.InfoTaskCallback infoListener =
                                new InfoLoadTask.InfoTaskCallback() {
                                    @Override // Listener
                                    public void onLoadingResult(InfoLoadTask.InfoTaskResult info) {
                                        // A failed page is not fetched again for this stream.
                                        if (info.error != null) {
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, info.status);
                                    }
                                };

                            // trackInfoTask holds the running task so that cancelling the progress
                            // dialog can cancel it.
                            StreamInfoTask task = new StreamInfoTask(infoListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A stream whose last fetch failed is shown at once with no server
                            // information.
                            showTrackInfo(item, ShoutcastStatus.empty());
                        }
                    } else {
                        // For non-stream items the callback copies album, artist and year from the
                        // metadata, turns null fields into empty strings, takes title and
                        // description from the item, then swaps dialog 3 for dialog 2.
                        InfoLoadTask.InfoTaskCallback infoListener = new InfoLoadTask.InfoTaskCallback() {
                            @Override // Listener
                            public void onLoadingResult(InfoLoadTask.InfoTaskResult metadata) {
                                trackInfoAlbum = "";
                                trackInfoArtist = "";

                                if (metadata != null) {
                                    trackInfoAlbum = metadata.album;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoYear = metadata.year;
                                }

                                if (trackInfoAlbum == null) {
                                    trackInfoAlbum = "";
                                }
                                if (trackInfoArtist == null) {
                                    trackInfoArtist = "";
                                }
                                if (trackInfoYear == null) {
                                    trackInfoYear = "";
                                }

                                trackInfoTitle = item.title;
                                if (trackInfoTitle == null) {
                                    trackInfoTitle = "";
                                }

                                trackInfoShoutcast = "";

                                trackInfoDescription = item.description;

                                trackInfoScrollY = 0;

                                showingTrackInfo = true;

                                // removeDialog discards dialog 3 instead of hiding it, so a later
                                // showDialog(3) builds it again and triggers a new fetch.
                                removeDialog(3);
                                showDialog(2);
                            }
                        };

                        // Asset items are opened through an AssetFileDescriptor; other items are
                        // passed to AudioInfoTask by uri.
                        if (item.isAsset()) {
                            String path = null;
                            AssetInfoTask assetAudioInfoTask = new AssetInfoTask(
                                infoListener);
                            trackInfoTask = assetAudioInfoTask;
                            try {
                                path = item.uri;
                                // Assets are opened relative to the playlist folder, unless it is
                                // null or empty. Example: folder "music" and url "a.mp3" give
                                // "music/a.mp3".
                                // A recreated screen may still wait for its list to load.
                                String folder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetAudioInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                // An asset that cannot be opened still gets the dialog, with the
                                // item's title and description and empty metadata; the swap is
                                // posted so it runs after onPrepareDialog has returned.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override // Runnable
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            AudioInfoTask audioInfoTask = new AudioInfoTask(infoListener);
                            trackInfoTask = audioInfoTask;
                            audioInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item is pending, for example after a recreation with nothing left to
                    // load, so the progress dialog is removed on the next message.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override // Runnable
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override // Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If an expansion started before the menu existed, progressStartPending makes the spinner
        // appear now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, the submenu entries that match the saved shuffle and repeat modes
     * are checked.
     */
    @Override // Activity
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                         R.id.shuffle_mode_off :
                         R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the items handled here; anything else goes to the superclass.
     */
    @Override // Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledOptionsItem = false;
        final int id = item.getItemId();

        String startingShareText;

        Intent intent;

        switch (id) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledOptionsItem = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledOptionsItem = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledOptionsItem = true;
                }
                break;

            // Stop is sent to the service as a startService intent carrying its stop action.
            case R.id.stop:
                handledOptionsItem = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                                             null, this,
                                                                             audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handledOptionsItem = true;
                break;

            // The share text comes from the service's now-playing text when a track is loaded,
            // else from the playlist's current item, else it names the app. Example: service title
            // "X" with a shareable uri "u" gives the listening_to text for "X", a space, then "u".
            case R.id.share:
                handledOptionsItem = true;

                startingShareText = "";

                AudioItem currentItem;
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no-track placeholder is never shared as a title; only the uri, if
                        // shareable, is used then.
                        if (!title.equals(getString(R.string.no_track))) {
                            startingShareText = getString(R.string.listening_to,
                                                          title);
                        }
                    }

                    currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (startingShareText.length() > 0) {
                            startingShareText += " ";
                        }
                        startingShareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded track in the service, the playlist's current item is
                    // formatted, provided the playlist has one.
                    startingShareText = formatNowPlaying(playlist.getCurrentItem());
                }

                String shareText;
                // An empty text falls back to the listening_to string with the app's name.
                if (startingShareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                                              AppTheme.getName(
                                                  this, appTitleId));
                } else {
                    shareText = startingShareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            // Saves the scroll and track state, then expands the playlist again from its sources;
            // the PLAYLIST_EXPANDED broadcast then replaces the list.
            case R.id.refresh:
                    savePlaybackState();

                    expandPlaylist();

                    handledOptionsItem = true;
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                break;
        }
        return handledOptionsItem || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track index and the group id the action, as set in
     * onCreateItemContextMenu. Groups 1 to 3 first need write-settings access and then storage
     * permission; groups outside the switch go to the superclass.
     */
    @Override // Activity
    public boolean onContextItemSelected(MenuItem item) {
        boolean handledContextItem = false;
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            handledContextItem = true;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Without write-settings access, the user is sent to the system screen
                        // first, and onActivityResult with code 50 picks the request up again.
                        if (canWriteSettings()) {
                            requestSetRingtone(1, itemIndex);
                        } else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        String shareText;
                        Intent shareIntent;
                        // Sharing a single track uses formatNowPlaying for that item, whether or
                        // not it is the one playing.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                shareText = formatNowPlaying(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                                              AppTheme.getName(this, appTitleId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                shareIntent = null;
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            shareIntent = null;
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Track info
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.mediaType.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Cache menu
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Only downloadable items that are not live streams are queued. With the
                        // cache service bound the download starts directly; otherwise an intent
                        // starts AudioCacheService with the uri and AUTOPLAY set to true, the same
                        // choice as the direct call's last argument.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.elvaria.sia.AudioCache.action.DOWNLOAD", null,
                                                                   getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elvaria.sia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.elvaria.sia.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11, but with autoplay turned off in both the direct call and the
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.elvaria.sia.AudioCache.action.DOWNLOAD", null,
                                                                   getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elvaria.sia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.elvaria.sia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start the chosen track through playTrackAt.
                case 14:
                    playTrackAt(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Only the track the service is currently on, in this same playlist, is
                    // paused; resume is switched off first, and any other track is left alone.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isPlayingTrack) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                            null, this,
                                                            audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isPlayingTrack) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                                           null, this,
                                                           audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                    break;
                // Resets the track's cached size to 0. For the track being played it also seeks
                // back to the start; the list is redrawn only when something was changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateData = false;
                        boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isPlayingTrack) {
                            updateData = true;
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            updateData = true;
                            audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        }
                        if (updateData) {
                            RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                            if (itemAdapter != null) {
                                itemAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file either directly or through a DELETE intent to
                // AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.elvaria.sia.AudioCache.action.DELETE", null,
                                                                 getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.elvaria.sia.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        if (!handledContextItem) {
            handledContextItem = super.onContextItemSelected(item);
        }
        return handledContextItem;
    }

    /**
     * Handles the player controls by view id; a null view is ignored.
     */
    @Override // View.OnClickListener
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or at 0 when there is no playlist.
                if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                                                             null, this,
                                                                             audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.elvaria.sia.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.elvaria.sia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                                             null, this,
                                                                             audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                                             null, this,
                                                                             audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // While the service plays this playlist, previous goes to the service; otherwise only
            // the playlist's own cursor moves and the list redraws, and nothing plays.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                                   null, this,
                                                   audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                        if (itemAdapter != null) {
                            itemAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                                                   null, this,
                                                   audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                        if (itemAdapter != null) {
                            itemAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE starting from the saved mode, and shows a
            // toast with the new state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String shuffleOnText = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, shuffleOnText);
                } else {
                    String shuffleOffText = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOffText);
                }
                break;
            }

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the saved mode,
            // with a toast for each step.
            case R.id.indicator_repeat: {
                String repeatText = "";
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatText);
                        break;
                    case ONE_TRACK:
                        repeatText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatText);
                        break;
                    case ALL_TRACKS:
                        repeatText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatText);
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. If access is now
     * granted and a request is stored, the flow goes on to the storage permission step; otherwise
     * the stored request is cleared.
     */
    @Override // Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (Audio316185.this.permissionRequestCode != -1 &&
                        Audio316185.this.permissionRequestItemIndex != -1) {
                        requestSetRingtone(permissionRequestCode, permissionRequestItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 match the ones requestSetRingtone uses; the stored item index is used because
     * the result carries only the code. Example: code 2 granted with stored index 5 gives
     * setRingtone(5, TYPE_NOTIFICATION). Both stored values are reset at the end for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, which Android gives for an interrupted request, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestItemIndex = -1;
    }

    @Override // Activity
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMilliseconds; with 0 no age is accepted. The answer comes as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.elvaria.sia.Audio316185.PlaylistManager.action.LOAD",
                                           null, this, Audio316185_PlaylistManager.class);

        loadIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", "Audio316185_playlist.json");
        loadIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAgeMilliseconds);

        startService(loadIntent);
    }

    /**
     * Expands the playlist through the manager and starts the refresh spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.elvaria.sia.Audio316185.PlaylistManager.action.EXPAND",
                                         null, getApplicationContext(), Audio316185_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio316185/playlist_796843_385992_316185";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        // The manager's current playlist is seeded with the id, modes and class but with no tracks
        // added here; the service fills it from the resource arrays passed below.
        Audio316185_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four array ids go as resource ids, not contents, so the manager reads the arrays
        // itself; SAVE_AFTER_EXPANDING has it write the JSON file afterwards.
        expandIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio316185_track_files);
        expandIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio316185_track_titles);
        expandIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio316185_track_descriptions);
        expandIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio316185_track_types);
        expandIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", "Audio316185_playlist.json");
        expandIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop.
        startRefreshAnimation();
    }

    // Hands the new playlist to the service, keeping the track that the service is on.
    private void updateTrackSelection(Playlist newPlaylist) {
        // Nothing happens while no service is bound or the new playlist is null.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // When the service's list differs from this screen's but has the same identity as
                // the new one, the new playlist takes over the service's current track so the
                // highlighted row does not jump.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at its current item, that item is
                    // looked up in the new list, first as an item and then by uri. Example: the
                    // service's list has index -1 but plays "b.mp3", found at 3 in the new list,
                    // so index becomes 3.
                    if (index == -1 ||
                        !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, or outside the new list, leaves the new playlist's own
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist carries the player's present state, which savePlaybackState
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new playlist unless the early return found it playing a
            // different one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Called from the live-stream info callback. It clears the pending task and item, then, on the
     * handler, swaps progress dialog 3 for a freshly filled dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override // Runnable
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for a live stream. With server info, the song title goes below the
     * item title after an empty line, and the stream text lists online state, listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are cleared either way.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastStatus info) {
        // empty() is compared by identity; it means no stream info.
        if (info != null && info != ShoutcastStatus.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", an empty line, then
            // "Tune"; an empty song title leaves just "Radio".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A streamStatus other than 0 is shown as online, 0 as offline.
            trackInfoShoutcast = (info.streamStatus != 0 ?
                                  getString(R.string.metadata_status_online) :
                                  getString(R.string.metadata_status_offline)) + nl +
                                 getString(R.string.metadata_current_listeners,
                                           Integer.valueOf(info.currentListeners),
                                           Integer.valueOf(info.uniqueListeners)) + nl +
                                 getString(R.string.metadata_peak_listeners,
                                           Integer.valueOf(info.peakListeners)) + nl +
                                 getString(R.string.metadata_max_listeners,
                                           Integer.valueOf(info.maxListeners)) + nl +
                                 getString(R.string.metadata_bitrate,
                                           Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * False when the cache service is not bound or the url is null or empty; otherwise it checks
     * whether the file exists at the path the cache service gives for that url.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0 &&
               new File(audioCacheService.getItemPath(url)).exists();
    }

    /**
     * A null url counts as not different, so it is not fetched. While no failure is recorded and
     * lastBadHtml is null, every non-null url counts as different.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean isDifferent = false;
        if (url != null) {
            isDifferent = !url.equals(lastBadHtml);
        }
        return isDifferent;
    }

    /**
     * One click listener handles both OK and Cancel, telling them apart by the button code; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package; the
     * result arrives in onActivityResult under code 50.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionRequestItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                          new DialogInterface.OnClickListener() {
                              @Override // DialogInterface.OnClickListener
                              public final void onClick(DialogInterface dialogInterface, int button) {
                                  switch (button) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(
                                              android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package uri opens the settings page for this app
                                          // rather than a general list.
                                          intent.setData(Uri.parse(
                                              "package:com.elvaria.sia"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          Audio316185.this.permissionRequestCode = -1;
                                          Audio316185.this.permissionRequestItemIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override // DialogInterface.OnCancelListener
                              public final void onCancel(DialogInterface dialogInterface) {
                                  permissionRequestCode = -1;
                                  permissionRequestItemIndex = -1;
                              }
                          });
    }

    /**
     * Applies the mode to the service, the playlist, the indicator and the preferences; the
     * preferences are what loadRepeatMode, the menus and later playlist loads read.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences preferences = getSharedPreferences("com.elvaria.sia.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so a loadRepeatMode right after this call sees the
                // new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint color, ALL_TRACKS the plain icon in the accent
     * color, ONE_TRACK the repeat-one icon in the accent color; unknown modes look like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeImage = findViewById(R.id.indicator_repeat);
        if (repeatModeImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeImage.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatModeImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS: {
                    repeatModeImage.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this,
                                                               R.attr.colorPrimary);
                    repeatModeImage.setColorFilter(primaryColor);
                    repeatModeImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                    repeatModeImage.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatModeImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeImage.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatModeImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the screen's playlist, reshuffling it for SHUFFLE, then on the service's
     * playlist, before updating the indicator and saving the mode for loadShuffleMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is reshuffled only when no screen playlist exists or the
                    // two do not already share a shuffle order, so both lists stay in the same
                    // order after shuffling.
                    if (playlist == null || !serviceList.sharesShuffleOrder(playlist)) {
                        serviceList.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.elvaria.sia.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and use the tint color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeImage = findViewById(R.id.indicator_shuffle);
        if (shuffleModeImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeImage.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleModeImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE only recolors the image already set to the accent color, without
                    // setting the drawable again.
                    shuffleModeImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeImage.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleModeImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are redrawn from the saved preferences, not from the playlist or the
     * service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Null or empty text shows nothing; otherwise the one shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the accent color from the toolbar theme's foreground; any other value is used as
     * the accent directly. The accent colors the buttons and time texts, the tint colors the
     * shuffle and repeat indicators.
     */
    private void applyThemeColor(int linkColor) {
        if (linkColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.resolveTheme(this,
                                                              toolbarTheme);
                accentColor = ThemeUtils.getForegroundColor(toolbarContext);
            }
        } else {
            accentColor = linkColor;
        }
        // The tint starts as the accent and becomes the toolbar theme's secondary color for that
        // accent when a toolbar theme exists.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.resolveTheme(this,
                                                          toolbarTheme);
            tintColor = ThemeUtils.getSecondaryColor(toolbarContext, accentColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams cannot be used,
     * and a ringtone also needs telephony; otherwise SetRingtoneService gets the item, its folder
     * and the type, and answers through SetRingtoneReceiver's actions.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ?
                                                       playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // The live-stream message names the requested sound type through
                    // getRingtoneTypeName.
                    if (item.mediaType.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                          getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // allowed on devices without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // The audio folder goes along so the service can find asset files relative
                        // to the playlist's folder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elvaria.sia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elvaria.sia.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.elvaria.sia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                              getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily; stopBlinking and timeBlinker rely on this field being set
     * before they act.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Looks the view up the first time; updateSeekBar calls this with the track's duration.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index, then, if the adapter has an item at that index and the
     * service is known, gives the service this playlist and starts that track with resume turned
     * off.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // The item is taken from the adapter, so an index outside its range stops playback from
        // starting, though the playlist index above has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;

        if (item != null && audioService != null) {
            // The service always gets this playlist, so that it plays the track that was picked.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumeEnabled(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                                     audioService.getClass());
            playIntent.putExtra("com.elvaria.sia.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);

            // Dropping trackTitleView makes updateSeekBar write the new now-playing text into the
            // title.
            trackTitleView = null;

            // If the service's connection was lost, the play intent is used to bind again;
            // otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reads the saved repeat mode name, with OFF as the default. The fallbacks below apply when no
     * preferences object comes back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.elvaria.sia.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.elvaria.sia.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row and the playlist's player state and current index in this
     * activity's private preferences; refreshList scrolls back to listIndex.
     */
    private void savePlaybackState() {
        int pos = 0;
        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as row 0.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // playerState.name() needs a non-null state on the playlist.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts a manager save of the screen's playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.elvaria.sia.Audio316185.PlaylistManager.action.SAVE",
                                           null,
                                           this,
                                           Audio316185_PlaylistManager.class);

        saveIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME",
                            "Audio316185_playlist.json");

        // The playlist travels through the manager's static current playlist; the intent carries
        // only the file name, so the static value must be set before the service runs.
        Audio316185_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter the first time, with this activity as both listeners and the row layout,
     * and afterwards only swaps its playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
            if (itemAdapter == null) {
                itemAdapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio316185);
                recyclerView.setAdapter(itemAdapter);
            } else {
                itemAdapter = recyclerView.getAdapter();
                if (itemAdapter != null) {
                    ((PlaylistAdapter) itemAdapter).setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls back to the row savePlaybackState stored, or to the top when none was
                // saved.
                int pos = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // needsInitialSeek starts track 0 when the service is stopped, or paused on another
            // playlist, and is then cleared so it happens only once.
            if (needsInitialSeek && playlist != null && audioService != null) {
                boolean needsNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && needsNewPlaylist)) {
                    playTrackAt(0);
                }
                needsInitialSeek = false;
            }
        }
    }

    /**
     * Replaces the refresh item with a progress view. Before the menu exists, the wish is kept in
     * progressStartPending, which onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears a pending start as well, so a menu created later does not show the spinner again.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    /**
     * timeBlinker's runnable toggles the time text's visibility on each tick.
     */
    private void startBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Makes the time visible again, so a blink phase cannot leave it hidden; it does nothing while
     * currentTimeView has not been looked up yet.
     */
    private void stopBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when a service is bound and holds the same playlist; player events and the
     * previous and next buttons act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Enabled only while the service plays this playlist. The maximum is the duration and the
     * progress is the position, and -1 from either shows 0:00. Example: position 65,000 and
     * duration 200,000 put the thumb about a third of the way along.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The title is written from the service only when trackTitleView was cleared,
                    // as onStop and playTrackAt do.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The first update is posted one second later; progressUpdater keeps
                        // posting itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set each time. Only user drags seek the service, and only
                // while it plays this playlist; while a service is bound the time text follows the
                // thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override // SeekBar.OnSeekBarChangeListener
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override // SeekBar.OnSeekBarChangeListener
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override // SeekBar.OnSeekBarChangeListener
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing flag; updatePlayPauseButtons also
                // checks that it is this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, pause only when playing is true and the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 23 (M) no special grant exists, so writing is allowed; from M on,
     * Settings.System.canWrite reports whether the user granted it.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Posted on the seek bar once a second; it moves the progress and time text and stops
     * rescheduling once the service no longer plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override // Runnable
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}

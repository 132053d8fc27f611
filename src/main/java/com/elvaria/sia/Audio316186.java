/*
 * Drives a music-player screen. A RecyclerView lists a Playlist, and the play, pause, previous,
 * next, shuffle and repeat controls send intents to a bound AudioService. The service's state,
 * position, now-playing and error broadcasts come back through AudioServiceReceiver and update the
 * seek bar, the time labels and the title. The playlist is either built at once from resource
 * arrays, or, when Playlist.isExpandable says so, requested from Audio316186_PlaylistManager with
 * LOAD and EXPAND intents and adopted when PlaylistManagerReceiver hears PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED. onStart binds the service and registers three receivers, and onStop unbinds
 * and unregisters them. Shuffle and repeat modes are persisted in the AUDIO_PREFERENCES file and
 * pushed to both the local list and the service's list, while per-track context menu entries
 * share, show track info, manage cached downloads or set a ringtone.
 */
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
import android.graphics.Color;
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

public class Audio316186 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {

  private static boolean sFirstLaunch = true;

  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

  /**
   * Mirrors AudioService broadcasts into the player controls; onStart registers it for state,
   * now-playing text, position, track change and error actions, and onStop unregisters it again.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about any other playlist are dropped, so the controls follow the service only
      // while it plays this screen's list; before the service is connected isPlayingPlaylist is
      // false and every broadcast is ignored.
      if (!isPlayingPlaylist()) return;

      if ("com.elvaria.sia.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.elvaria.sia.extra.STATE");
        intent.getIntExtra("com.elvaria.sia.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException when the state extra is not the name of a
        // PlaybackState constant, and NullPointerException when the extra is missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // A new track is starting: the title is taken from the service, and the seek bar and
          // elapsed time go back to zero before the first position update arrives.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          // onStop sets seekBar to null, so it may need to be looked up again before it is reset
          // here.
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is blanked unless it already shows the no-track text, so that placeholder
            // stays visible after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          default:
            break;
        }

        // Rows are rebound after every state change so that the list can reflect which track is
        // playing, paused or stopped.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.elvaria.sia.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position is used both as seek bar progress and as TimeFormat input, so it must
          // share its unit with the duration that updateSeekBar sets as the bar's max.
          int seekPosition = intent.getIntExtra("com.elvaria.sia.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        }
      } else if ("com.elvaria.sia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.elvaria.sia.extra.NOW_PLAYING_TEXT");
        // Missing or empty text shows the no-track placeholder. Otherwise, if the service is
        // stopped and a real title is on screen, the title is blanked instead, matching what the
        // Stopped branch does.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null) {
          AudioService.PlaybackState playbackState = audioService.getState();
          if (playbackState == AudioService.PlaybackState.Stopped && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.elvaria.sia.broadcast.ERROR".equals(action)) {
        // A null error message leaves the current title unchanged.
        String errorMessage = intent.getStringExtra("com.elvaria.sia.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }

  } // AudioServiceReceiver

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  /**
   * Handles broadcasts from the ringtone service.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.elvaria.sia.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.elvaria.sia.SetRingtoneService.ERROR".equals(action);
      }
    }

  } // SetRingtoneReceiver

  /**
   * Handles broadcasts about the status of the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Receives the results of LOAD and EXPAND requests. The playlist itself is not in the intent;
     * it is read from Audio316186_PlaylistManager's static current-playlist slot.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.elvaria.sia.Audio316186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced. It is true when the service has no list
        // or holds the list this screen showed until now, and it decides below whether the service
        // is moved to the new instance.
        boolean bSamePlaylist = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // The persisted modes override whatever modes the loaded list carried.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio316186_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Runs before the adapter refresh so that the new list's current index can first be
          // moved to the track the service is playing.
          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          // The adopted list is sent straight back to the manager to be saved.
          savePlaylist();
          // bSamePlaylist can only be true when audioService is non-null, so this dereference is
          // guarded.
          if (bSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          updateSeekBar();

          // blink current time view if paused
          if (audioService != null && isPlayingPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.elvaria.sia.Audio316186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file: the list is rebuilt from the resource arrays by expansion instead.
        expandPlaylist();
      } else if ("com.elvaria.sia.Audio316186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // PLAYLIST_EXPANDED repeats the adoption steps of PLAYLIST_LOADED but does not call
        // savePlaylist, since the EXPAND intent already asks the manager to save after expanding.
        boolean bSamePlaylist = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist newPlaylist = Audio316186_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          if (bSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        // The spinner is stopped even when no playlist came back, so it does not keep running.
        stopRefreshAnimation();
      } else if ("com.elvaria.sia.Audio316186.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.elvaria.sia.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException if the extra is not the name of a
          // PlaylistStatus constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

          // Only ERROR_EXPANDING changes the screen, by ending the refresh spinner; every other
          // status is ignored.
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }

  } // PlaylistManagerReceiver

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio316186_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Lower-cases the type name and appends the suffix, so "Audio" becomes "audio_event".
   */
  private static String getEventName() {
    String eventName = "Audio";
    eventName = eventName.toLowerCase() + "_event";
    return eventName;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Last non-white toolbar swatch color; onToolbarSwatchReady paints the music controls background
   * with it.
   */
  private int toolbarSwatchColor;
  /**
   * Theme index from AppTheme.getIndex, set once in onCreate while it is still -1; it is used to
   * name the app in share text.
   */
  int appSourceId = -1;
  /**
   * Ringtone request carried across the storage-permission and write-settings round trips. A value
   * of -1 in both fields means nothing is pending, and onActivityResult resumes only when both are
   * set.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;

  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, is compared
   * against the no-track text, and is saved under StatusText.
   */
  private String         statusText;
  private AudioService           audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Background pass that reconciles cache entries with files on disk and with playback; onStop
   * cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Contents of the track info dialog (id 2). onTrackInfoLoaded fills these fields and
   * onSaveInstanceState saves them, so the dialog can be refilled after the activity is recreated.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info the progress dialog (id 3) is loading. It is saved in the bundle so that a
   * recreated screen reopens the dialog and loads it again.
   */
  AudioItem pendingTrackItem;
  InfoLoadTask trackInfoTask;
  /**
   * URI of the last stream whose info fetch returned an error. It is volatile, so a write made on
   * any thread is visible when the progress dialog is next prepared.
   */
  volatile String lastBadHtml;

  /**
   * True when the track arrays must be expanded by the playlist manager. It chooses between the
   * manager path and building the list directly in onCreate, and it gates saving in onStop and
   * refreshing in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the list and the service are available. onServiceConnected
   * and refreshPlaylistAdapter both check it, and whichever sees list and service together first
   * clears it.
   */
  private boolean autoPlayPending;

  /**
   * Set when the activity is recreated for a configuration change, and cleared in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item, null before the options menu exists or when refresh is not offered; the
   * spinner is shown as its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before refreshMenuItem existed. onCreateOptionsMenu replays
   * it, and it survives recreation through the bundle.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; it is set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog should be shown; the dialog's OK and cancel handlers clear
   * it.
   */
  boolean showingTrackInfo;

  private Playlist playlist;

  private CacheBinder cacheBinding;

  /**
   * Control views are looked up lazily by the setters below. onStop resets seekBar and
   * trackTitleView to null so they are found again on the next start.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * A single Toast reused by showToast, so quick repeated taps update one toast instead of
   * queueing several.
   */
  private Toast toast = null;

  /**
   * Tints for the controls. Both start as the same semi-transparent white, and applyThemeColors
   * replaces them from the toolbar theme or the swatch.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * serviceBound is true between onServiceConnected and a disconnect or onStop. bindRequested
   * marks a bindService call that onStop must undo even if the connection never arrived.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Each flag gates both adding the matching context menu entry and acting on it when it is
   * chosen.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Visibility the next blink tick will apply; it flips after every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so posted runnables run there after the current
   * callback returns.
   */
  private final Handler handler = new Handler();

  /**
   * Receives the AudioService instance through the ServiceBinder and reconciles this screen's
   * playlist with the list the service already holds.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      // The service is reached through the binder's reference, so its methods and fields are used
      // directly in this process.
      audioService = (AudioService) serviceBinder.serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist curPlaylist = audioService.getPlaylist();

        if (curPlaylist != null && curPlaylist.size() != 0) {
          // the service already has a playlist; adopt its instance if it is the same list
          if (playlist.isSamePlaylist(curPlaylist)) {
            // Same playlist: this screen switches to the service's instance so both share one
            // current index and order, and the adapter is pointed at it. A different list on the
            // service is left untouched.
            playlist = curPlaylist;
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(curPlaylist);
            }
          }
        } else {
          // no playlist set on the service yet - do so
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setResumeEnabled(false);
        }
        // Track 0 starts once the list and the service are both ready.
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The indicators are refreshed from the persisted modes, which take priority over the list's
      // own fields.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }

  };

  /**
   * Gets the AudioCacheService. While audioCacheService is null, the download and delete actions
   * fall back to sending intents to the service.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheServiceBound = true;
      // Points the cache service at this screen's own cache file.
      audioCacheService.switchCache("Audio316186_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheBinding = null;
    }

  };

  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;

  // toggles the current time view while paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Ticks do nothing until the time view has been looked up. stopBlinking sets the view back
      // to VISIBLE, so stopping never leaves the time hidden mid-blink.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        // The toast is created once with empty text; later calls only change its text and show it
        // again.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  // starts the refresh animation, or remembers to start it once the menu item exists
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Removes the spinner and also cancels a pending start, so a spinner requested before the menu
   * existed does not appear later.
   */
  void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * After stopping, the time view is forced visible whichever phase the blink was in.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Compares the service's playlist with this screen's list; the result is false while the service
   * is not connected or no list has been built or loaded.
   */
  private boolean isPlayingPlaylist() {
    if (audioService == null || playlist == null) {
      return false;
    }
    return playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Fetches the seek bar again on every call, because onStop clears the cached reference. When the
   * service plays this list with a track loaded, max becomes the duration and the progress and
   * both time labels are filled, with -1 values shown as 0:00; the progress ticker starts if the
   * track is playing.
   */
  private void updateSeekBar() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          // Max is set on every call so that a newly loaded track's length replaces the previous
          // one.
          seekBar.setMax(audioService.getDuration());
          // if we don't yet have a title string, get one from the service
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int playbackPosition = audioService.getCurrentPosition();
          // -1 from getCurrentPosition means no position is known, and it is shown as 0:00.
          if (playbackPosition != -1) {
            seekBar.setProgress(playbackPosition);
            setCurrentTimeText(TimeFormat.format(playbackPosition));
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
            // Starts progressUpdater, which posts itself again every second while the service
            // reports playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A fresh listener is attached on each call. Drags by the user seek only while this list
        // is the one playing, but the elapsed-time text follows the drag either way; programmatic
        // progress changes are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }
        });
        // audioService is non-null here because this branch requires isPlayingPlaylist.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Another list is playing, or there is no service: the bar is disabled so a drag cannot
        // seek someone else's playback.
        seekBar.setEnabled(false);
      }
    }
  }


  /**
   * Exactly one of play and pause is made visible: pause only when playing is true and this
   * screen's list is the service's list, play in every other case.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean show = (playing && isPlayingPlaylist()) ? true : false;
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Self-rescheduling one-second tick that reads the position and moves the bar and the elapsed
   * text. It posts itself again only while the service is playing, so a pause or stop ends the
   * chain.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      // When onStop has set seekBar to null, the tick does nothing and is not rescheduled.
      if (seekBar != null) {
        int playbackPosition = audioService.getCurrentPosition();
        if (playbackPosition != -1) {
          seekBar.setProgress(playbackPosition);
          setCurrentTimeText(TimeFormat.format(playbackPosition));
        } else {
          // On -1 the bar gets -1, which ProgressBar clamps to its minimum, and the text shows
          // 0:00.
          seekBar.setProgress(playbackPosition);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }

  };

  /**
   * statusText is stored before the view lookup, so the text is still remembered and saved when
   * the title view is missing.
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
   * Like the other view setters, it looks up its view once, caches it and ignores a missing view.
   */
  private void setCurrentTimeText(String position) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(position);
    }
  }

  private void setTotalTimeText(String duration) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(duration);
    }
  }

  /**
   * Context menu items carry the track's list position as their item id and the action as their
   * group id; an id of -1 goes straight to the superclass. Groups 1 to 4 and 6 come from
   * onCreateItemContextMenu, and groups 11 to 19 cover download, play, pause, stop, rewind and
   * cache deletion. Handled groups return true, and unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = item.getItemId();
    if (itemIndex == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case MENU_GROUP_SET_RINGTONE:
        // Sound actions first need write-settings access, which canWriteSettings checks on Android
        // 6.0 and later. setSoundWithPermission then checks storage permission before setAsSound
        // runs; otherwise the settings dialog is shown first.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(PERMISSION_RINGER, itemIndex);
          } else {
            requestWriteSettingsPermission(PERMISSION_RINGER, itemIndex);
          }
        }
        break;
      case MENU_GROUP_SET_NOTIFICATION_SOUND:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(PERMISSION_NOTIFICATION, itemIndex);
          } else {
            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, itemIndex);
          }
        }
        break;
      case MENU_GROUP_SET_ALARM_SOUND:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(PERMISSION_ALARM, itemIndex);
          } else {
            requestWriteSettingsPermission(PERMISSION_ALARM, itemIndex);
          }
        }
        break;
      case MENU_GROUP_SHARE:
        if (shareMenuEnabled) {
          Intent shareIntent;
          // The share text comes from buildTrackLabel, with the app's name used instead if that
          // text is empty. A missing playlist or item shows an error toast and starts nothing.
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemIndex);
            if (selected != null) {
              String trackInfo = buildTrackLabel(selected);
              if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to, AppTheme.getName(this, appSourceId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            shareIntent = null;
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case MENU_GROUP_TRACK_INFO:
        // showDialog(3) leads to onPrepareDialog, which starts the background info load for
        // pendingTrackItem.
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemIndex);
          if (selected != null) {
            selected.mediaType.isLiveStream();
            pendingTrackItem = selected;
            showDialog(3);
          }
        }
        break;
      case 11: // download and play
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemIndex);
          // Live streams and items not marked downloadable are skipped. With the cache service
          // connected it is called directly; otherwise a DOWNLOAD intent carries the URI with
          // AUTOPLAY set to true.
          if (selected != null && selected.isDownloadable() && !selected.mediaType.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.startDownload(selected.uri, false, true);
            } else {
              Intent intent = new Intent("com.elvaria.sia.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.elvaria.sia.extra.FROM_URI", selected.uri);
              intent.putExtra("com.elvaria.sia.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12: // download only
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemIndex);
          // Same as download-and-play but with autoplay off; the early break after the direct call
          // skips the intent fallback.
          if (selected != null && selected.isDownloadable() && !selected.mediaType.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.startDownload(selected.uri, false, false);
              break;
            }
            Intent intent = new Intent("com.elvaria.sia.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.elvaria.sia.extra.FROM_URI", selected.uri);
            intent.putExtra("com.elvaria.sia.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;
      case 13: // cancel download
        // Cancelling needs the connected cache service; there is no intent path for it.
        if (playlist != null && audioCacheService != null) {
          AudioItem selected = playlist.getItem(itemIndex);
          if (selected != null) {
            audioCacheService.cancelDownload(selected.uri);
          }
        }
        break;
      // Groups 14 and 15 both play the chosen row through playTrack.
      case 14:
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: // pause
        // Pause and stop act only when the chosen row is the service's current track from this
        // list, and they clear the service's resume position and resume flag before sending the
        // action.
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.resumePosition = 0;
          audioService.setResumeEnabled(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17: // stop
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.resumePosition = 0;
          audioService.setResumeEnabled(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18: // rewind to start
        if (audioService != null && playlist != null) {
          boolean changed;
          // For the row that is playing, the service seeks to 0. With a cache service, the item's
          // recorded size is reset to 0 whether or not it is playing, and rows are redrawn only
          // when one of these steps ran.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
            changed = true;
          } else {
            changed = false;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: // delete cached file
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemIndex);
          if (selected != null) {
            // Connected: delete directly. Otherwise a DELETE intent carries the URI to
            // AudioCacheService.
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(selected.uri);
              break;
            }
            Intent intent = new Intent("com.elvaria.sia.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.elvaria.sia.extra.FROM_URI", selected.uri);
            startService(intent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  // play
  @Override
  public final void onItemClick(int position) {
    // A tap on a row plays it; negative positions such as RecyclerView.NO_POSITION (-1) are
    // ignored.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  // context
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Every entry uses the row position as its item id, which onContextItemSelected reads back as
    // the track index. The info entry needs a non-null item, the ringtone entry needs telephony,
    // and the other entries follow their enable flags; an invalid position adds nothing.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Inflates the options menu, then keeps or removes share and keeps refresh only when
   * needRefreshAction is set. A spinner requested before the menu existed is replayed here.
   * refreshMenuItem is set to null when refresh is removed, so the spinner calls have nothing to
   * act on.
   */
  @Override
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Share text comes from the service's now-playing text plus the item's URI when the item allows
   * sharing it. Without a loaded track, it falls back to the list's current item label, and then
   * to the app's name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share:
        // Example: a loaded track titled T whose URI may be shared gives listening_to formatted
        // with T, then a space, then the URI.
        String trackInfo = "";
        if (audioService != null
          && audioService.isTrackLoaded()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            trackInfo = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.shouldShareUri()) {
            if (trackInfo.length() > 0) {
              trackInfo += " ";
            }
            trackInfo += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          trackInfo = buildTrackLabel(playlist.getCurrentItem());
        }
        if (trackInfo.length() == 0) {
          trackInfo = getString(R.string.listening_to, AppTheme.getName(this, appSourceId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The shuffle items do not set handled, so the superclass also receives them after the mode
      // changes.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat choices need a loaded playlist; without one, the item passes to the superclass
        // unchanged.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      // Saves the scroll position and current track first, then asks the playlist manager to
      // rebuild the list with the spinner running.
      case R.id.refresh:
        savePlaylistPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      default:
        break;
    }
    if (handled) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }


  /**
   * Checks the current shuffle and repeat modes in their submenus.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu submenu = shuffleItem.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // Any mode other than SEQUENTIAL checks the shuffle-on item.
        int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checkedItem = submenu.findItem(resId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu submenu = repeatItem.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int resId;
        // An unknown mode checks the repeat-off item.
        switch (repeatMode) {
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            resId = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedItem = submenu.findItem(resId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Saves what onCreate reads back: the pending info item, the failed stream URI, the dialog
   * contents and scroll offset, the refresh flags and the title text.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      // The scroll offset is read from the live dialog only while it is shown; otherwise nothing
      // is saved and onCreate restores 0.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * The list position and current track are saved on every pause, so a returning screen can scroll
   * back to where it was.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaylistPosition();

    retainingInstance = false;
  }

  /**
   * Stores the first fully visible row under listIndex, or 0 when no row is fully visible, in this
   * activity's private preferences, along with the list's player state and current index.
   * refreshPlaylistAdapter reads listIndex back, and commit writes synchronously.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }

      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        } // editor
      } // settings
    }
  }

  /**
   * Reads PLAYLIST_MODE from AUDIO_PREFERENCES with SEQUENTIAL as the default; valueOf throws if
   * the stored name is not a ShuffleMode constant. The fallbacks to the list, then the service,
   * then SEQUENTIAL apply only if getSharedPreferences returns null.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences settings = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    if (settings != null) {
      String shuffleModeString = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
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
   * Same scheme as loadShuffleMode, for REPEAT_MODE with OFF as the default.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences settings = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    if (settings != null) {
      String repeatModeString = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
   * Called when the user comes back to this app.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // When returning to an expandable list, an EXPANDED status expands it again and a SAVED status
    // reloads it, accepting a saved file up to one day old; any other status leaves the list as it
    // is.
    if (playlistExpandable) {
      AdManager.onActivityRestarted();

      PlaylistStatus playlistResult = Audio316186_PlaylistManager.getStatus(this);
      if (playlistResult == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistResult == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * Order matters here. The controls stub is inflated before the buttons are looked up, and saved
   * state is restored before playlistExpandable chooses the playlist age. The list then comes
   * either from the manager, later and through PlaylistManagerReceiver, or at once from the
   * resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio316186_activity_title);

    ViewStub musicControls = findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps whatever id its own layout gives it.
      musicControls.setInflatedId(View.NO_ID);
      View controlsView = musicControls.inflate();
      if (controlsView == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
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
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Several methods use recyclerView without a null check, so the layout must contain
    // R.id.recycler.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appSourceId == -1) {
      appSourceId = AppTheme.getIndex(this);
    }

    boolean showInfoWhenConnected = false;
    if (savedInstanceState != null) {
      // The local showInfoWhenConnected only shapes the playlist age chosen below, while
      // showingTrackInfo is kept for onPrepareDialog.
      showInfoWhenConnected = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // a pending track info request also means the info dialog should come back
      if (pendingTrackItem != null) {
        showInfoWhenConnected = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    autoPlayPending = false;

    // If the manager is not already loading, the expandable check chooses the path. While it is
    // loading, the running job's broadcast will deliver the list, so only the flags and the
    // spinner are restored.
    if (!Audio316186_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio316186_track_types, R.array.Audio316186_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // Normally the maximum age is one day, and 0 when the track info dialog is being brought
        // back.
        long maxPlaylistAgeMilliseconds = !showingTrackInfo && !showInfoWhenConnected ? DateUtils.DAY_IN_MILLIS : 0L;
        // Sends a LOAD request; the list arrives through PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED
        // leads to expansion.
        loadPlaylist(maxPlaylistAgeMilliseconds);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id is used in expandPlaylist, so both paths build what is meant to be the same
        // playlist.
        builder.playlistId = "Audio316186/playlist_796843_385992_316186";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio316186_track_files,
          R.array.Audio316186_track_titles, R.array.Audio316186_track_descriptions,
          R.array.Audio316186_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = loadShuffleMode();
        trackBuilder.repeatMode = loadRepeatMode();
        trackBuilder.className = this.getClass().getName();

        playlist = trackBuilder.build();

        refreshPlaylistAdapter();
      }
    } else {
      // A fresh start computes the flags; a recreated screen keeps the values restored from the
      // bundle.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio316186_track_types,
          R.array.Audio316186_track_files);
      }

      if (Audio316186_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // hardware volume buttons control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adContainer = findViewById(R.id.contentAdLayout);
    AdManager.loadAds(this, adContainer);

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Initial tint; onToolbarSwatchReady applies it again with the swatch's title color.
    applyThemeColors(Color.WHITE);
  }


  /**
   * Asks Audio316186_PlaylistManager to read PLAYLIST_FILENAME, passing the maximum age a saved
   * file may have.
   */
  private void loadPlaylist(long maxPlaylistAgeMilliseconds) {
    Intent intent = new Intent("com.elvaria.sia.Audio316186.PlaylistManager.action.LOAD", null, this,
      Audio316186_PlaylistManager.class);
    intent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.elvaria.sia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliseconds);
    startService(intent);
  }


  /**
   * Binds the service at most once per start, since bindRequested blocks a second bind while one
   * is pending. The three receivers are registered behind null checks, so a repeated start does
   * not register them twice. Finally the seek bar is synced with any existing connection.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.elvaria.sia.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.elvaria.sia.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.elvaria.sia.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.elvaria.sia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.elvaria.sia.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.elvaria.sia.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.elvaria.sia.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.elvaria.sia.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.elvaria.sia.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.elvaria.sia.Audio316186.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.elvaria.sia.Audio316186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.elvaria.sia.Audio316186.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.elvaria.sia.Audio316186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.elvaria.sia.Audio316186.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, and cancels the cache pass.
   * It then undoes the binding and receivers from onStart and drops the cached views, so the next
   * start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio316186_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind still connecting, or one whose service went away, is let go too.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // With seekBar set to null, a pending progressUpdater tick does nothing and does not
    // reschedule itself.
    trackTitleView = null;
    seekBar = null;

    // The service connection starts blinking again for a paused track.
    stopBlinking();

    stopRefreshAnimation();
  }

  /**
   * Hands the current playlist to the playlist manager to be saved.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.elvaria.sia.Audio316186.PlaylistManager.action.SAVE", null, this,
      Audio316186_PlaylistManager.class);
    intent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The playlist travels through the manager's static current-playlist slot rather than the
    // intent, so it is set before the service is started.
    Audio316186_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Cancels any running info load and clears the pending item and the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Runs when the activity is recreated for a configuration change; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    // not required before Android 6.0
    return true;
  }

  /**
   * A missing TelephonyManager counts as a phone, while PHONE_TYPE_NONE, for example a Wi-Fi-only
   * tablet, counts as none. The result gates the ringtone menu entry and the ringtone branch of
   * setAsSound.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      return true;
    }
    return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Second stage after the write-settings check, which needs WRITE_EXTERNAL_STORAGE. If the
   * permission is held, setAsSound runs at once and the pending pair is cleared. If not, the
   * permission is requested, after a rationale dialog when the platform suggests one, with
   * requestCode doubling as the permission request code so onRequestPermissionsResult can map it
   * back to a sound type.
   */
  private void setSoundWithPermission(final int requestCode, final int itemIndex) {
    // cache values in case the permissions callback is triggered without a subsequent result activity
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // explain first, then request the permission if the user agrees
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            // Both dialog buttons share this listener; only OK goes on to the system request, and
            // any other outcome drops the pending request.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode still equals the requestCode passed in, so the result maps
                // back to the same sound type.
                ActivityCompat.requestPermissions(Audio316186.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        };
        showConfirmDialog(message, clickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Permission has already been granted
      switch (requestCode) {
        case PERMISSION_RINGER:
          setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_NOTIFICATION:
          setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_ALARM:
          setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // clear pending values because we're done
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Maps the request code back to a sound type and uses the cached item index. The pending pair is
   * cleared afterwards whether or not the permission was granted; unknown codes go to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_RINGER:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;

  }

  // asks the user to allow modifying system settings
  private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
    // cache values in case the permissions callback is triggered without a subsequent result activity
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    // Explains the need, and on OK opens the system write-settings screen for this package with
    // request code 50, which onActivityResult handles. Cancel, or dismissing the dialog, clears
    // the pending pair.
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.elvaria.sia"));
            Audio316186.this.startActivityForResult(intent, 50);
            break;
          default:
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    };
    showConfirmDialog(message, clickListener, cancelListener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case 50:
        // result of the write settings request; continue if it is now granted
        if (canWriteSettings()) {
          // Continues to the storage check only if a request is still pending; every cancel path
          // sets both values to -1.
          if (pendingRequestCode != -1 && pendingItemIndex != -1) {
            setSoundWithPermission(pendingRequestCode, pendingItemIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
   * telephony for ringtones. The first failed check shows a toast. Otherwise SetRingtoneService
   * receives the item, the playlist's audio folder and the ringtone type.
   */
  private void setAsSound(final int itemPos, final int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        // An out-of-range index, such as -1 when nothing is pending, gives null and the
        // could-not-get-item toast.
        AudioItem item = playlist.isValidIndex(itemPos) ? playlist.getItem(itemPos) : null;
        if (item != null) {
          if (item.mediaType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.elvaria.sia.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.elvaria.sia.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.elvaria.sia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Any type other than the three RingtoneManager types throws IllegalArgumentException, including
   * when it is reached from the toast paths in setAsSound.
   */
  private String getSoundTypeName(int ringtoneType) {
    String name;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  /**
   * Moves the list's current index, then, if the adapter has an item at that index and the service
   * is connected, hands the list to the service and sends a play intent carrying the index.
   * trackTitleView is cleared so the next setTrackTitle looks it up again. Without a connected
   * service nothing plays.
   */
  private void playTrack(final int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem currentItem = adapter != null ? adapter.getItem(trackIndex) : null;
    if (currentItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setResumeEnabled(false);

        // start service as a background service
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.elvaria.sia.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        trackTitleView = null;

        // If the connection has dropped, it binds again with the same intent; when still bound,
        // the seek bar is refreshed right away.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  // Show Confirm Alert Dialog with Yes/No Options
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener reqClickListener,
                                 DialogInterface.OnCancelListener reqCancelListener) {
    // One listener serves both buttons, and callers tell them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, reqClickListener)
      .setNegativeButton(android.R.string.cancel, reqClickListener)
      .setOnCancelListener(reqCancelListener)
      .create()
      .show();
  }

  /**
   * Builds listening_to formatted with a label. A titled item becomes its title plus a
   * parenthesised list of the non-empty album, artist and year: title T with artist R and year Y
   * but no album gives T (R, Y). The URI is appended after a space when the item allows sharing
   * it. An untitled item uses its URI or an empty label, and a null item gets an empty label.
   */
  private String buildTrackLabel(AudioItem item) {
    String trackName = "";
    if (item != null) {
      String name = item.title;
      if (name != null && name.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          name += " (";
          if (hasAlbum) {
            name += album;
            if (hasArtist) {
              name += ", " + artist;
            }
            if (hasYear) {
              name += ", " + year;
            }
          } else if (hasArtist) {
            name += artist;
            if (hasYear) {
              name += ", " + year;
            }
          } else if (hasYear) {
            name += year;
          }
          name += ")";
        }
        if (item.shouldShareUri()) {
          if (name.length() > 0) {
            name += " ";
          }
          name += item.uri;
        }
      } else {
        // no title: fall back to the track's URI
        String url = item.uri;
        if (url != null && url.length() > 0) {
          name = item.uri;
        } else {
          name = "";
        }
      }
      trackName = name;
    }
    return getString(R.string.listening_to, trackName);
  }

  /**
   * File the playlist manager reads and writes for this screen.
   */
  private static final String PLAYLIST_FILENAME = "Audio316186_playlist.json";

  /**
   * Preferences file for the repeat and shuffle modes, separate from the per-activity preferences
   * that hold listIndex.
   */
  private static final String AUDIO_PREFERENCES = "com.elvaria.sia.AudioActivity";

  private static final String REPEAT_MODE = "REPEAT_MODE";

  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

  /**
   * Permission request codes; they also serve as the sound-type keys carried through the
   * permission and settings round trips.
   */
  private static final int PERMISSION_RINGER = 1;
  private static final int PERMISSION_NOTIFICATION = 2;
  private static final int PERMISSION_ALARM = 3;

  /**
   * Context menu group ids. The item id carries the row position, and the ids 11 to 19 appear as
   * literals in onContextItemSelected.
   */
  private static final int MENU_GROUP_SET_RINGTONE = 1;
  private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;

  /**
   * Background pass over the playlist that reconciles AudioCacheService entries. It clears the
   * downloaded flag when caching is unavailable or the file is gone, starts queued downloads when
   * downloads are allowed, and sets the current item's status from the service's playback state.
   * It returns whether anything changed, and activity must be assigned before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio316186 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // runs in the background: don't touch UI elements here
      boolean changed;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cacheAvailable = NetworkState.isCacheAvailable();
        boolean autoDownload = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another list is playing, AudioItem.empty() is compared against instead, so no row
          // counts as current.
          AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // isCancelled is checked before each item, so a cancel from onStop ends the loop early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String itemUri = audioItem.uri;
              boolean current = audioItem.matches(currentItem);
              // is this one in our cache?
              if (activity.audioCacheService.hasItem(itemUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                // a downloaded item is only kept while caching is on and its file still exists
                if (cacheItem.downloaded && !(cacheAvailable && activity.isCachedFileOnDisk(itemUri))) {
                  activity.audioCacheService.setItemDownloaded(itemUri, false);
                  changed = true;
                }
                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                // Queued items start downloading when downloads are allowed. Otherwise, an item
                // still marked PLAYING or STREAMING that is not the playing one is set to STOPPED.
                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                    activity.audioCacheService.startDownload(audioItem.uri, false, false);
                  }
                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                  || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!playing || !current)) {
                  activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The current item gets STREAMING or PLAYING while the service plays, PAUSED while
              // paused, and keeps its status when stopped.
              if (playing && current) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the downloaded flags are checked against the files on disk.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String itemUri = audioItem.uri;
              if (activity.audioCacheService.hasItem(itemUri)
                && activity.audioCacheService.getItem(itemUri).downloaded
                && !(cacheAvailable && activity.isCachedFileOnDisk(itemUri))) {
                activity.audioCacheService.setItemDownloaded(itemUri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean value = (Boolean) result;
      boolean changed = value.booleanValue();

      // A cancelled task, or a pass that changed nothing, leaves the list as it is.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }

  }

  /**
   * False for a null or empty URI or without a cache service; otherwise it checks whether a file
   * exists at the path the service reports.
   */
  private boolean isCachedFileOnDisk(String itemUri) {
    return audioCacheService != null && itemUri != null && itemUri.length() > 0
      && new File(audioCacheService.getItemPath(itemUri)).exists();
  }

  /**
   * Creates the adapter on first use, passing this activity for each of the first three arguments,
   * or swaps the playlist into the existing adapter. It then scrolls to the saved listIndex and
   * runs a pending auto-play.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio316186));
      } else {
        PlaylistAdapter currAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (currAdapter != null) {
          currAdapter.setPlaylist(playlist);
        }
      }
      SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        int listIndex = settings.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (autoPlayPending && playlist != null && audioService != null) {
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        // Java precedence makes this isStopped() || (isPaused() && !same): a stopped service
        // auto-plays, and a paused one only if it holds a different list.
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    } // recycler
  }

  /**
   * Seeds the manager's current-playlist slot with a builder result that carries id, source, modes
   * and class name but has no tracks added. It then sends EXPAND with the resource ids of the
   * track arrays. The spinner starts at once and PlaylistManagerReceiver stops it on
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.elvaria.sia.Audio316186.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio316186_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.playlistId = "Audio316186/playlist_796843_385992_316186";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = loadShuffleMode();
    playlistBuilder.repeatMode = loadRepeatMode();
    playlistBuilder.className = getClass().getName();
    Audio316186_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio316186_track_files);
    intent.putExtra("com.elvaria.sia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio316186_track_titles);
    intent.putExtra("com.elvaria.sia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio316186_track_descriptions);
    intent.putExtra("com.elvaria.sia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio316186_track_types);
    intent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.elvaria.sia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Routes the control buttons. Play, pause and stop go to the service as intents; previous and
   * next go to the service only when it plays this list and otherwise just move the list's
   * selection; the indicators cycle repeat and toggle shuffle.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play:
          if (audioService != null) {
            // Play hands the list to the service again and starts the list's current index, or
            // index 0 when there is no list.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;

            // start service as a background service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.elvaria.sia.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.elvaria.sia.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;

        case R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;

        case R.id.prev:
          if (isPlayingPlaylist()) {
            // A true isPlayingPlaylist guarantees audioService is non-null here.
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          } else if (playlist != null) {
            // not playing: just move the selection
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.next:
          if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.indicator_repeat:
          // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
          // the new mode.
          Playlist.RepeatMode repeatMode = loadRepeatMode();
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;

        case R.id.indicator_shuffle:
          Playlist.ShuffleMode shuffleMode = loadShuffleMode();
          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        default:
          break;
      }
    }
  }

  /**
   * Applies the mode to the service, the local list and the indicator, then persists it under
   * REPEAT_MODE so the next loadRepeatMode returns it.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences settings = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Switching to SHUFFLE reshuffles the local list, and also the service's list unless it shares
   * its order with the local one; switching to SEQUENTIAL only sets the flag. The mode is then
   * persisted under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist curPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (curPlaylist != null) {
      curPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Only shuffle the audio service's playlist if it isn't the same as the one the adapter
        // is displaying - otherwise we shuffle the same list twice
        if (playlist != null ? !curPlaylist.sharesShuffleOrder(playlist) : true) {
          curPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences settings = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * OFF and unknown modes show the plain icon in the inactive tint. ONE_TRACK shows the repeat-one
   * icon and ALL_TRACKS the plain icon, both in the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView img = findViewById(R.id.indicator_repeat);
    if (img != null) {
      switch (repeatMode) {
        case OFF:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
          img.setColorFilter(color);
          img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * SHUFFLE changes only the tint and keeps the current drawable; every other mode resets the
   * shuffle icon and uses the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton img = findViewById(R.id.indicator_shuffle);
    if (img != null) {
      switch (shuffleMode) {
        case SHUFFLE:
          img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  @Override
  protected boolean isParentReachable() {
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A white swatch leaves the controls background unchanged, while the title color re-tints the
   * controls through applyThemeColors in every case.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchBackgroundColor, int titleTextColor) {
    if (swatchBackgroundColor != Color.WHITE) {
      toolbarSwatchColor = swatchBackgroundColor;

      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyThemeColors(titleTextColor);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Sets activeColor from the argument, or from the toolbar theme when the argument is white.
   * inactiveColor becomes the theme's secondary shade of it, or the same color when no theme is
   * set. Play, pause, prev, next, the title and both times get the active tint, and the shuffle
   * and repeat indicators get the inactive one.
   */
  private void applyThemeColors(int titleTextColor) {
    // -1 (Color.WHITE) means: take the color from the toolbar theme
    if (titleTextColor == Color.WHITE) {
      final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        // Without a toolbar theme attribute, activeColor keeps its previous value.
        activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, theme));
      }
    } else {
      activeColor = titleTextColor;
    }

    inactiveColor = activeColor;
    final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      Context themedContext = ThemeUtils.resolveTheme(this, theme);
      inactiveColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
    }

    ImageView playImg = findViewById(R.id.play);
    if (playImg != null) {
      playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImg = findViewById(R.id.pause);
    if (pauseImg != null) {
      pauseImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(activeColor);
    }
    TextView timeCurrentView = findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(activeColor);
    }
    ImageView prevImg = findViewById(R.id.prev);
    if (prevImg != null) {
      prevImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImg = findViewById(R.id.next);
    if (nextImg != null) {
      nextImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImg = findViewById(R.id.indicator_shuffle);
    if (shuffleImg != null) {
      shuffleImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImg = findViewById(R.id.indicator_repeat);
    if (repeatImg != null) {
      repeatImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(activeColor);
    }
  }

  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  /**
   * Dialog 2 shows the track info view and clears showingTrackInfo on OK or cancel. Dialog 3 is an
   * indeterminate progress dialog; when a load is running, cancelling it stops the load, forgets
   * the item and removes the dialog so it is built afresh next time.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    final Dialog dialog;
    switch (id) {
      case 2:
        // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = LayoutInflater
            .from(this)
            .inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs each time a managed dialog is shown. For dialog 2 it fills the title and each optional
   * section, hiding the heading, rule and text of any empty field. For dialog 3 it starts the
   * background load, which ends in onTrackInfoLoaded.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {

      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleText = trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // A missing title shows a placeholder text rather than hiding the row.
            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
              titleText.setText(getString(R.string.track_has_no_title));
            } else {
              titleText.setText(trackInfoTitle);
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear == null || trackInfoYear.length() <= 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
          } else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // move to initial scroll position
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after layout, once the text's height is known.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
              }
            }
          }
        }
      }
    } else if (id == 3) {
      // load track info in the background
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // Live streams fetch stream info unless this URI's fetch returned an error last time, in
        // which case the dialog opens at once with empty stream info.
        if (item.mediaType.isLiveStream()) {
          if (!isNewBadHtml(item.uri)) {
            onTrackInfoLoaded(item, ShoutcastStatus.empty());
          } else {
            InfoLoadTask.InfoTaskCallback callback = new InfoLoadTask.InfoTaskCallback() {
              @Override
              public void onLoadingResult(InfoLoadTask.InfoTaskResult result) {
                // A failed page is not fetched again for this stream.
                if (result != null && result.error != null) {
                  lastBadHtml = item.uri;
                }
                // A null result passes null, which onTrackInfoLoaded treats the same as empty
                // info.
                onTrackInfoLoaded(item, result != null ? result.status : null);
              }
            };
            StreamInfoTask newStreamInfoTask = new StreamInfoTask(callback);
            trackInfoTask = newStreamInfoTask;
            newStreamInfoTask.execute(new String[]{item.uri});
          }
        } else {
          // For files and assets the load result is not used; the dialog shows the item's own
          // title and description.
          InfoLoadTask.InfoTaskCallback callback = new InfoLoadTask.InfoTaskCallback() {
            @Override
            public void onLoadingResult(InfoLoadTask.InfoTaskResult result) {
              onTrackInfoLoaded(item, null);
            }
          };
          // The asset is opened here on the calling thread. If it cannot be opened, the load is
          // dropped and the progress dialog removed.
          if (item.isAsset()) {
            AssetInfoTask newAssetInfoTask = new AssetInfoTask(callback);
            trackInfoTask = newAssetInfoTask;
            try {
              String assetName = item.uri;
              // a recreated screen may still wait for its list to load
              String folderName = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
              // prefix the playlist's asset folder, if any
              if (folderName != null && !"".equals(folderName)) {
                assetName = folderName + "/" + assetName;
              }
              newAssetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                // The removal is posted so it runs after onPrepareDialog has returned.
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                  }
                });
              }
            }
          } else {
            // Other URIs are handed to AudioInfoTask.
            AudioInfoTask newAudioInfoTask = new AudioInfoTask(callback);
            trackInfoTask = newAudioInfoTask;
            newAudioInfoTask.execute(new String[]{item.uri});
          }
        }
      } else {
        // no pending track
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * True for any non-null URI other than the last failed one: after a failure for stream X, X
   * gives false and any other stream gives true.
   */
  private boolean isNewBadHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Clears the load state, then on the handler's thread removes the progress dialog, fills the
   * info fields and opens dialog 2. With stream info, the title gains the current song after a
   * blank line and a five-line status block is built. Artist, album and year are blanked and the
   * scroll offset is reset.
   */
  void onTrackInfoLoaded(final AudioItem item, final ShoutcastStatus info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String nl = System.getProperty("line.separator");
          // Compared by reference with ShoutcastStatus.empty(), so a null value and that exact
          // instance both mean no stream info.
          if (info == null || info == ShoutcastStatus.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            StringBuilder builder = new StringBuilder();
            // A streamStatus of 0 reads as offline, and any other value as online.
            String string = (info.streamStatus != 0) ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline);
            builder.append(string);
            builder.append(nl);
            string = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            builder.append(string);
            builder.append(nl);
            string = getString(R.string.metadata_peak_listeners, info.peakListeners);
            builder.append(string);
            builder.append(nl);
            string = getString(R.string.metadata_max_listeners, info.maxListeners);
            builder.append(string);
            builder.append(nl);
            string = getString(R.string.metadata_bitrate, info.bitrate);
            builder.append(string);
            trackInfoShoutcast = builder.toString();
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  // hands a newly loaded playlist to the audio service, keeping its current track
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new list. If the service's list differs from the
    // playlist field, which callers have already set to the new list, and is not the same playlist
    // as the new one, the method returns and the service keeps its list. Otherwise the new list
    // takes the service's current track and playback state and is handed to the service.
    if (audioService != null && newPlaylist != null) {
      Playlist curPlaylist = audioService.getPlaylist();
      if (curPlaylist != null) {
        Playlist.prepareMerge();
        if (!curPlaylist.isEqualTo(playlist)) {
          if (!curPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = curPlaylist.getCurrentIndex();
          // The saved index is kept when it still points at the item the service plays. Otherwise
          // the item is searched for by identity, then by URI, and the index is left unchanged
          // when neither search finds it.
          if (index == -1 || !AudioItem.isSame(curPlaylist.getItem(index), audioService.getCurrentItem())) {
            // try to find current track, if it's not at its saved position
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) index = newPlaylist.indexOfUri(item.uri);
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

}

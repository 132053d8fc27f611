/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it intents. The
 * playlist is either built here from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio316184_PlaylistManager, whose answers arrive as broadcasts to
 * PlaylistManagerReceiver. Player state comes back through AudioServiceReceiver broadcasts and a
 * one-second progress runnable that moves the seek bar and time labels. Long-pressing a track can
 * set it as a ringtone, notification or alarm sound after a chain of permission steps, share it,
 * manage its download through AudioCacheService, or show its details through two managed dialogs
 * fed by background info loaders. Shuffle and repeat modes live in a shared preferences file and
 * are copied into both the activity's and the service's playlists.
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

public class Audio316184 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {
    // Data
    private static boolean featureEnabled = true;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can carry it and onCreate can put it back; the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    /**
     * -1 means not resolved yet; onCreate fills it from AppTheme.getIndex, and both share actions
     * use it to name the app in their fallback text.
     */
    int themeIndex = -1;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * pendingRequestCode and pendingItemIndex carry a ringtone, notification or alarm request
     * across the asynchronous settings and storage permission steps; -1 in either means nothing is
     * pending. Each outcome, whether grant, refusal or dialog cancel, sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Created lazily by showToast and then reused, with its text replaced on each call, so a run
     * of mode changes goes through one Toast object.
     */
    private Toast toast = null;
    /**
     * Tint for the transport buttons, time and title text, and for shuffle or repeat indicators
     * that are switched on; the starting value is replaced when onCreate calls applyThemeColors.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat indicators that are off; applyThemeColors derives it from the
     * toolbar theme and falls back to primaryColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy. Playback actions
     * test it for null first, because until the bind completes there is no service to call.
     */
    private AudioService audioService;
    /**
     * The list the adapter shows. onServiceConnected may swap in the service's own instance and
     * PlaylistManagerReceiver the manager's result, so other code reads the field each time rather
     * than keeping a reference.
     */
    private Playlist playlist;
    /**
     * True from onServiceConnected until a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call not yet matched by unbindService, so onStart does not bind twice
     * and onStop unbinds even when the connection has not arrived.
     */
    private boolean serviceBindRequested = false;
    private CacheBinder cacheBinder;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheCleanupTask cacheCleanupTask;
    /**
     * When null, download and delete requests go to AudioCacheService as intents instead of direct
     * calls, cancelling a download does nothing, and the cleanup task checks nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which
     * onContextItemSelected acts on; shareAsAction pins the toolbar share item as an
     * always-visible action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;
    // UI
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Flipped on every blink tick; the value before the flip decides whether the time label is
     * shown or hidden on that tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that builds the activity, the main thread, so the info loader callbacks
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    private int displayRotation = -1;
    private int toolbarSwatch;
    /**
     * trackInfoScrollY through trackInfoDescription are the text and scroll offset of the info
     * dialog. showTrackInfo fills them, onPrepareDialog reads them, and they travel through the
     * saved state so a recreated activity can redraw a dialog that was open.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched, set from the menu choice and cleared by
     * showTrackInfo or a cancel. Loader callbacks drop a result whose URL differs from this item's
     * URI, and onCreate treats a restored value as a fetch still pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoLoadTask infoTask;
    /**
     * URI of the last live stream whose status lookup returned an error. hasNewBadHtml returns
     * false for it, so asking again for that stream shows an empty status without a new lookup.
     * Volatile, as the loader callback writes it and dialog preparation reads it.
     */
    volatile String lastBadHtml;
    /**
     * Null until onCreateOptionsMenu runs, and null whenever the refresh action was removed;
     * startRefreshAnimation checks it to decide whether the spinner can be shown now or must wait.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is asked for before refreshMenuItem exists; onCreateOptionsMenu
     * then starts the spinner, which clears the flag. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track arrays must be expanded through the playlist manager; such playlists are
     * loaded, expanded and saved as a file instead of being built inline.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first moment both a playlist and the service exist, in setupAdapter or
     * onServiceConnected, starts track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the info dialog should be visible; its OK button and cancel clear it. It is
     * saved, and a restored true makes onCreate ask for the playlist with max age 0.
     */
    boolean showingTrackInfo;
    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    // Menu group IDs
    private static final int GROUP_RINGTONES = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SELECTED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;
    // Request codes for dangerous permissions
    private static final int REQ_WRITE_STORAGE_RW = 1;
    private static final int REQ_WRITE_STORAGE_NW = 2;
    private static final int REQ_WRITE_STORAGE_AW = 3;

    // Toggles the current time display while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick alternates the current time label between visible and hidden. onStop and
            // the Preparing, Playing and Stopped handlers stop the timer and set the label
            // visible, so stopping never leaves it in the hidden phase there.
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
     * Called by the adapter with the tapped position; a negative index such as
     * RecyclerView.NO_POSITION (-1) is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu only for an index the playlist accepts. Every entry uses the
     * index as item id and an action as group id. A missing item gets a generic header and no
     * track info entry, and the ringtone entry also needs hasTelephony to report a phone-capable
     * device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONES, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by all instances with the "material" key.
        return Audio316184.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio316184_activity_title);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio316184_activity_title);
        // The controls stub is inflated from music_controls; with View.NO_ID the inflated root
        // keeps the id from its own layout instead of taking the stub's. If inflation yields
        // nothing, the stub is hidden.
        ViewStub musicControlsView = findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);

            View controls = musicControlsView.inflate();
            if (controls == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not cached yet; updatePlayPauseButtons reuses these same
        // fields to swap their visibility.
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
        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id.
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
        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets the list skip re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppTheme.getIndex(this);
        }
        // Set when restored state holds an item whose details were still loading; used below to
        // choose max age 0.
        boolean haveCurrentTrackItem = false;
        // Keys here mirror onSaveInstanceState; on a fresh start every field keeps its default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveCurrentTrackItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written to the view at once, before the service reports
            // anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay starts disabled on every create.
        autoPlayPending = false;
        // If the manager is not already loading, either ask it to load the saved expandable list
        // or build a fixed list right here. If it is loading, its result arrives later through
        // PlaylistManagerReceiver, so only the spinner may need restarting.
        if (!Audio316184_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio316184_track_types, R.array.Audio316184_track_files);
            if (playlistExpandable) {
                // playlist can be expanded
                needRefreshAction = true; // show progress when Action bar is ready, in onCreateOptionsMenu()
                // Max age is 0 when track info is shown or pending. Otherwise it is one day.
                loadPlaylist(showingTrackInfo || haveCurrentTrackItem ? 0:DateUtils.DAY_IN_MILLIS); // treat as fresh if showing track info
            } else {
                // Fixed playlist built from the four track resource arrays. The id string is the
                // one expandPlaylist sets too, so both ways of building give the playlist the same
                // id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio316184/playlist_796843_385992_316184";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Audio316184_track_files, R.array.Audio316184_track_titles, R.array.Audio316184_track_descriptions, R.array.Audio316184_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the shared preferences, so a rebuilt playlist keeps the last
                // shuffle and repeat choice.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                // With the playlist ready the adapter can be attached at once; expandable
                // playlists attach it only when the manager's broadcast arrives.
                setupAdapter();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the values restored above are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio316184_track_types, R.array.Audio316184_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio316184_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Set the volume control to change the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, adLayout);
        // The current rotation is recorded once per create.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady repeats the call later with its own color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superResult;
        MenuInflater inflater = getMenuInflater();

        // The menu is inflated first so the share and refresh items can be found, changed or
        // removed before the superclass call.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show share as an action
        if (shareAsAction) {
            MenuItem shareMenuItem;
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keep the refresh action only when the playlist can be refreshed
        if (needRefreshAction) {
            // refreshMenuItem must be set before startRefreshAnimation runs, because that method
            // shows the spinner only when the item exists; a spinner asked for earlier was
            // recorded in startProgressWhenReady.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            // Clearing the field keeps startRefreshAnimation from touching an item that is no
            // longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Call the superclass method with custom Action bar menu set to true
        superResult = super.onCreateOptionsMenu(inflater, menu, true);
        return superResult;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        MenuItem parentMenuItem;
        SubMenu subMenu;
        MenuItem menuItem;
        int menuId;

        // Runs each time the menu is about to show, so the checked shuffle and repeat entries
        // follow the saved preferences even after the on-screen buttons changed them.
        parentMenuItem = menu.findItem(R.id.shuffle_mode);
        if (parentMenuItem != null) {
            subMenu = parentMenuItem.getSubMenu();
            if (subMenu != null) {
                // Select the current shuffle mode
                menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        parentMenuItem = menu.findItem(R.id.repeat_mode);
        if (parentMenuItem != null) {
            subMenu = parentMenuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                // Select the current repeat mode
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;
        // Item ids carry the playlist index set when the menu was built; RecyclerView.NO_POSITION
        // (-1) means no track and goes straight to the superclass.
        int index = item.getItemId();
        AudioItem audioItem;

        if (index != RecyclerView.NO_POSITION) {
            // A track is selected
            handled = true;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one chain: system-settings write
                // permission first, then storage permission, then setRingtone. Without the
                // settings grant, requestWriteSettingsPermission opens the settings screen and
                // onActivityResult resumes the chain with the stored code and index.
                case GROUP_RINGTONES:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQ_WRITE_STORAGE_RW, index);
                        } else {
                            requestWriteSettingsPermission(REQ_WRITE_STORAGE_RW, index);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    // Set notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQ_WRITE_STORAGE_NW, index);
                        } else {
                            requestWriteSettingsPermission(REQ_WRITE_STORAGE_NW, index);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    // Set alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQ_WRITE_STORAGE_AW, index);
                        } else {
                            requestWriteSettingsPermission(REQ_WRITE_STORAGE_AW, index);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    // Share the selected track
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                // buildNowPlayingText gives the listening_to text for this item;
                                // the app-name version is used only when that comes out empty.
                                String shareText = buildNowPlayingText(currentItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppTheme.getName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    // Get track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.mediaType.isLiveStream();
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start a loader. showDialog calls
                            // onCreateDialog only the first time for an id, but onPrepareDialog on
                            // every call.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_AND_PLAY:
                    // Download a track and play it when done
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are skipped. A bound
                        // cache service is called directly; otherwise the request goes out as a
                        // DOWNLOAD intent carrying the URI and an AUTOPLAY flag of true.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.elvaria.sia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvaria.sia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elvaria.sia.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    // Download a track without playing it
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Same as download-and-play, with the autoplay flag false on both paths.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.elvaria.sia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvaria.sia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elvaria.sia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    // Cancel downloading the track
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case GROUP_PLAY:
                    // Play selected track directly
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PLAY_SELECTED:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
                    // Pause the player
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_STOP:
                    // Stop the player
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_RESET:
                    // Reset the player
                    if (audioService != null && playlist != null) {
                        boolean refresh;
                        // For the current track the playback position also returns to 0; for any
                        // row the cached size is zeroed when the cache service is bound. The list
                        // is redrawn only when one of these happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        if (refresh) {
                            // Request view refresh
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_DELETE:
                    // Delete the cached copy of the item
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Direct call when the cache service is bound, otherwise a DELETE
                            // intent carrying the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.elvaria.sia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvaria.sia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups with a valid index also go to the superclass, which decides
                    // whether the item was handled.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The code and index are stored first because the rationale dialog and the system prompt both
     * finish later, in callbacks that read these fields. When permission is already held, the
     * sound is set at once and the pending state cleared.
     */
    private void ensureStoragePermission(int code, int index) {
        pendingRequestCode = code;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A true rationale means the user turned the request down before, so an explanation is
            // shown; confirming sends the real request, while refusing or cancelling drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              switch (which) {
                                                  case DialogInterface.BUTTON_POSITIVE:
                                                      ActivityCompat.requestPermissions(Audio316184.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                      break;
                                                  case DialogInterface.BUTTON_NEGATIVE:
                                                  default:
                                                      pendingRequestCode = -1;
                                                      pendingItemIndex = -1;
                                                      break;
                                              }
                                          }
                                      },
                                      new DialogInterface.OnCancelListener() {
                                          @Override
                                          public void onCancel(DialogInterface dialog) {
                                              pendingRequestCode = -1;
                                              pendingItemIndex = -1;
                                          }
                                      }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // Permission has already been granted;
            // call setRingtone and reset the pending request code
            switch (code) {
                // For example REQ_WRITE_STORAGE_AW (3) with index 4 sets track 4 as the alarm
                // sound; an unknown code sets nothing but still clears the pending state.
                case REQ_WRITE_STORAGE_RW:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_WRITE_STORAGE_NW:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_WRITE_STORAGE_AW:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The stored pendingItemIndex, not anything in the callback, names the track. A denied
     * request, or a cancelled one whose result arrays are empty, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_WRITE_STORAGE_RW: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_WRITE_STORAGE_NW: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_WRITE_STORAGE_AW: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Pass down to superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, including codes handed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The write-settings screen gives no permission callback, so the code and index wait in fields
     * until onActivityResult checks Settings.System.canWrite again. Refusing or cancelling the
     * explanation clears them.
     */
    private void requestWriteSettingsPermission(int code, int index) {
        pendingRequestCode = code;
        pendingItemIndex = index;
        // Explain to the user why the permission is needed
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              switch (which) {
                                                  case DialogInterface.BUTTON_POSITIVE:
                                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                      // The package URI selects which app's setting the
                                                      // screen shows; 50 is the request code
                                                      // onActivityResult matches.
                                                      intent.setData(Uri.parse("package:com.elvaria.sia"));
                                                      startActivityForResult(intent, 50);
                                                      break;
                                                  case DialogInterface.BUTTON_NEGATIVE:
                                                  default:
                                                      pendingRequestCode = -1;
                                                      pendingItemIndex = -1;
                                                      break;
                                              }
                                          }
                                      },
                                      new DialogInterface.OnCancelListener() {
                                          @Override
                                          public void onCancel(DialogInterface dialog) {
                                              pendingRequestCode = -1;
                                              pendingItemIndex = -1;
                                          }
                                      }
                         );
    }

    /**
     * Only request code 50, from the settings screen, is handled here; every result also reaches
     * the superclass afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission has been granted:
                // Ensure storage (which may prompt again) and call setRingtone if needed
                // and reset the pending request code
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Permission is still not granted:
                // Reset the pending request code
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // Pass down
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no run-time grant for writing system settings, so it counts as held.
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
     * These are managed dialogs: the activity creates each id once and keeps it until
     * removeDialog, and onPrepareDialog fills it on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops a recreated activity from treating the
                                // dialog as still open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the loader and forgets the item, so a late
                                // result fails the URL check; removeDialog discards the dialog so
                                // the next request builds a fresh one. Nothing happens when no
                                // loader is running.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            }
            default: {
                // Pass down
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The info dialog is filled only while showingTrackInfo is set. Each optional section (artist,
     * album, year, trackInfoShoutcast, description) shows its heading, divider and text only when
     * its value is non-empty; for example an empty trackInfoArtist hides all three artist views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem item;
        TextView textView;
        View line;
        View heading;

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text has been laid out;
                            // trackInfoScrollY is 0 for a new result and the saved offset after
                            // recreation.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The loader depends on the item: a live stream uses StreamInfoTask unless its URI is
            // the last failed one, an asset uses AssetInfoTask on an opened descriptor, and any
            // other item uses AudioInfoTask with its URI as a path. Each callback checks
            // result.url against trackInfoItem.uri, so a result for a cancelled or replaced
            // request only closes the progress dialog.
            item = trackInfoItem;
            if (item != null) {
                if (item.mediaType.isLiveStream()) {
                    // Stream track info
                    if (hasNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        InfoLoadTask.InfoTaskCallback callback = new InfoLoadTask.InfoTaskCallback() {
                            @Override
                            public void onLoadingResult(InfoLoadTask.InfoTaskResult result) {
                                AudioItem item = trackInfoItem;
                                if (result != null && item != null && item.uri.equals(result.url)) {
                                    // On error the URI is remembered in lastBadHtml and the dialog
                                    // shows only the item's title and description.
                                    if (result.error != null) {
                                        lastBadHtml = item.uri;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showTrackInfo(item, ShoutcastStatus.empty());
                                                }
                                            });
                                        }
                                    } else {
                                        // showTrackInfo posts its own UI work to the handler.
                                        showTrackInfo(item, result.status);
                                    }
                                } else {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GET_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Use empty status
                        showTrackInfo(item, ShoutcastStatus.empty());
                    }
                } else {
                    // Local file (or asset file) track info
                    trackInfoItem = item;
                    InfoLoadTask.InfoTaskCallback callback = new InfoLoadTask.InfoTaskCallback() {
                        @Override
                        public void onLoadingResult(InfoLoadTask.InfoTaskResult result) {
                            AudioItem item = trackInfoItem;
                            // Only the URL match is used from this result; the dialog text comes
                            // from the item's title and description with an empty status.
                            if (result != null && item != null && item.uri.equals(result.url)) {
                                showTrackInfo(item, ShoutcastStatus.empty());
                            } else {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    if (item.isAsset()) {
                        // Asset
                        AssetInfoTask task = new AssetInfoTask(callback, item.uri);
                        infoTask = task;
                        try {
                            String assetFilename = item.uri;
                            // Assets live under the playlist's audio folder when one is set. For
                            // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            // A recreated screen may still wait for its list to load.
                            String audioFolder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetFilename = audioFolder + "/" + assetFilename;
                            }
                            // openFd throws an IOException when the asset cannot be opened as a
                            // descriptor, which lands in the catch below.
                            AssetFileDescriptor assetFD = getAssets().openFd(assetFilename);
                            task.execute(new AssetFileDescriptor[]{assetFD});
                        } catch (IOException e) {
                            // On failure the pending state is cleared and the details are shown
                            // with a null status, which gives the same title-and-description view
                            // as an empty status.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // File on storage, read by its path
                        AudioInfoTask task = new AudioInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on a later pass of the
                // main loop, after showDialog has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null URI other than the last failed stream. For example after a lookup for
     * stream URI U fails, hasNewBadHtml(U) is false while any other URI gives true; null gives
     * false.
     */
    private boolean hasNewBadHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        // Task and item are cleared at once, before the posted work runs, so cancelling the
        // progress dialog now finds no loader and onSaveInstanceState writes no pending fetch.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // A null status, or the object ShoutcastStatus.empty() returns, compared by
                    // reference, takes the no-status branch.
                    if (status != null && status != ShoutcastStatus.empty()) {
                        // Use status
                        String nl = System.getProperty("line.separator");
                        // A known song title goes two line breaks below the track title: track
                        // "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + status.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the system line separator: online or offline (a
                        // nonzero streamStatus counts as online), current and unique listeners,
                        // peak listeners, maximum listeners, then bitrate.
                        trackInfoShoutcast =
                                (status.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                                        getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)) + nl +
                                        getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)) + nl +
                                        getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)) + nl +
                                        getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate));
                    } else {
                        // No status
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty so onPrepareDialog hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Show the result
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save the current index position
        savePlaylistPosition();
        retainingConfig = false;
    }

    /**
     * Binds to AudioService at most once per start, registers the three receivers and refreshes
     * the seek bar. Receivers registered here are unregistered in onStop, so player, ringtone and
     * playlist-manager broadcasts reach the activity only while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stays set until onStop unbinds, even if the connection never comes
        // in.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.elvaria.sia.audio.action.START", null, this, AudioService.class);
            // The bind intent carries player type 0 in the PLAYER_TYPE extra; BIND_AUTO_CREATE
            // creates the service if it is not running.
            intent.putExtra("com.elvaria.sia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.elvaria.sia.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.elvaria.sia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.elvaria.sia.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.elvaria.sia.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.elvaria.sia.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.elvaria.sia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elvaria.sia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.elvaria.sia.Audio316184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.elvaria.sia.Audio316184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.elvaria.sia.Audio316184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.elvaria.sia.Audio316184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.elvaria.sia.Audio316184.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // On the first start the service is not bound yet, so this disables the seek bar;
        // onServiceConnected calls it again once the service arrives.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cleanup task, unbinds, unregisters all receivers
     * and puts the transport views into their idle look. The order matters little except that
     * unbinding also covers a bind still in progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save an expandable playlist unless it is already being saved
        if (playlistExpandable && !Audio316184_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }
        // A bind still connecting, or one whose service went away, is let go too.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Dropping these cached views has effects: updateSeekBar sets the title again only while
        // trackTitleView is null, and progressUpdater stops rescheduling once seekBar is null,
        // which ends the one-second loop while stopped.
        trackTitleView = null;
        seekBar = null;
        // Stop blinking and show the time display; onServiceConnected blinks again when paused
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Stop playlist refresh animation
        stopRefreshAnimation();
    }

    /**
     * A loader still running is cancelled, and the pending item and the service reference are
     * dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Only expandable playlists react. EXPANDED status makes the playlist expand again and SAVED
     * reloads the file with a one-day max age (86,400,000 ms); any other status changes nothing
     * here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestarted();
            PlaylistStatus status = Audio316184_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // Fresh
            }
        }
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // GettingTrackInfo is written only while a fetch is pending, and onCreate reads its
        // presence to load the playlist with max age 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Handles the toolbar and options entries; anything left unhandled falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // No lookup is done; this entry reports that there is no current track in every case.
            case R.id.goto_current_track:
                // Notify there is no current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before the list is replaced by the expanded result.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item is left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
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
            case R.id.share:
                // Share text in order of preference: the service's now-playing text unless it is
                // the no_track placeholder, with the item URI appended when shouldShareUri allows;
                // else the selected playlist item through buildNowPlayingText; else listening_to
                // with the app name. For example now-playing "Song" with a shareable URI U gives
                // the listening_to text for "Song", a space, then U.
                String title = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    // Share the title of the current track
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        // Append the item's URI
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the title of the currently selected item
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppTheme.getName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop the player
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // The superclass is consulted only when this switch did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A missing title falls back to the URI, or to an empty name when that is missing too, with
     * nothing appended. A present title gets the non-empty artist, album and year in parentheses,
     * comma-separated in that order, then the URI when shouldShareUri allows. For example title
     * "Song", no artist, album "LP" gives "Song (LP)". Every path, null item included, returns the
     * name wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String trackUrl = item.uri;
                if (trackUrl == null || trackUrl.length() <= 0) {
                    trackTitle = "";
                } else {
                    trackTitle = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.shouldShareUri()) {
                    // Append the item's URI
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * The activity's playlist takes the mode and is reshuffled when shuffle is on. The service's
     * playlist, when there is one, takes the same mode and is reshuffled only when
     * sharesShuffleOrder returns false, or when the activity has no playlist. The icon, the
     * PLAYLIST_MODE preference and an optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String promptText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffle the service's playlist unless it already shares this order
                if (playlist != null) {
                    if (!servicePlaylist.sharesShuffleOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Set the icon
        updateShuffleIcon(mode);
        // The mode is stored by name; getShuffleMode reads it back with valueOf. commit writes
        // synchronously, so the next read sees the new value.
        SharedPreferences settings = getSharedPreferences("com.elvaria.sia.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (promptText != null && promptText.length() > 0) {
            // Notify the mode change (except when selecting from the option menu)
            showToast(promptText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the primary tint; SEQUENTIAL and any
     * other mode set the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
     * playlist; the activity's playlist, the icon and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String promptText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Set the image resource based on the indicator mode
        updateRepeatIcon(mode);
        SharedPreferences settings = getSharedPreferences("com.elvaria.sia.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (promptText != null && promptText.length() > 0) {
            // Notify the mode change (except when selecting from the option menu)
            showToast(promptText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Needs mounted external storage, a valid index, an item that is not a live stream, and for
     * the ringtone type a phone-capable device; each failed condition shows a toast instead. The
     * work happens in SetRingtoneService, which receives the item, the playlist's audio folder and
     * the type, and reports back to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        AudioItem audioItem = null;
        Intent intent;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.mediaType.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A device without telephony has no ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elvaria.sia.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw (new IllegalArgumentException("Invalid type: " + type));
        }
        return typeName;
    }

    /**
     * statusText is stored even when the view cannot be found, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The label is looked up once and cached; unlike the title view, onStop does not clear it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none, which
     * hides the ringtone entry and makes setRingtone refuse the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Dispatches the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands this playlist to the service and asks it to start the selected track, or
        // index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elvaria.sia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.elvaria.sia.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlaylistPlaying guarantees audioService is non-null here. When the service holds
            // this playlist, the service changes track; otherwise only the selection moves locally
            // and the list is redrawn.
            if (isPlaylistPlaying()) {
                // Seek to beginning or to previous track
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null){
                playlist.previous();
                // Request view refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                // Advance to next track
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null){
                playlist.next(Playlist.AdvanceReason.MANUAL);
                // Request view refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
            // toast.
            switch (mode) {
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
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A playing report counts only when the service holds this playlist, so playback of another
     * list leaves the play button showing. When both views exist, exactly one of play and pause is
     * visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        boolean isPlaying = false;

        // Looked up again on each call, which restores the field after onStop cleared it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service holds this playlist.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // Show the track's position and length
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position yet, shown as progress 0 and "0:00";
                    // otherwise the position in milliseconds is the progress against the duration
                    // set as max.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Start the progress update delayed action
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code is ignored. The label follows
                        // the thumb even when the service holds another list, but no seek is sent
                        // then.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each run copies the service position into the bar and label, then reschedules itself one
     * second later while the service reports playing and seekBar is non-null; a pause, a stop or
     * onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The selection moves first even if nothing can play. The item is taken from the adapter, and
     * playback starts only when both it and the service exist.
     */
    private void playTrackAt(int index) {
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elvaria.sia.extra.TRACK_INDEX", index);
            startService(intent);
            // Look the title view up again on the next update
            trackTitleView = null;
            // When not bound yet, the play intent doubles as the bind intent and
            // onServiceConnected will refresh the seek bar; otherwise the bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Receives the service instance from the binder, refreshes the controls, and settles which
     * playlist object the activity and service share.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blink the time display while paused
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service already holds a non-empty list that isSamePlaylist matches, the
            // activity adopts that instance so both share one object and one current track. If the
            // service holds nothing or an empty list, it is given the activity's. A different
            // non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's playlist in the activity
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Assign this playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Restore the shuffle and repeat modes
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last value and serviceBindRequested stays set, so onStop
            // still unbinds.
            serviceBound = false;
        }
    };

    /**
     * True when the service holds a list that isSamePlaylist matches with this activity's, whether
     * or not audio is playing at that moment.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On connect the cache service switches to this activity's cache file, CACHE_FILENAME.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheBinder = null;
        }
    };

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver expand the playlist. maxAgeMillis travels in the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elvaria.sia.Audio316184.PlaylistManager.action.LOAD", null, this, Audio316184_PlaylistManager.class);
        intent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elvaria.sia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * An empty playlist carrying the id, modes and class name is put in the manager's static slot
     * before the service starts, together with the four resource array ids. SAVE_AFTER_EXPANDING
     * is set, and the receiver's EXPANDED branch does not call savePlaylist. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elvaria.sia.Audio316184.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio316184_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio316184/playlist_796843_385992_316184";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio316184_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio316184_track_files);
        intent.putExtra("com.elvaria.sia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio316184_track_titles);
        intent.putExtra("com.elvaria.sia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio316184_track_descriptions);
        intent.putExtra("com.elvaria.sia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio316184_track_types);
        intent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elvaria.sia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Start playlist refresh animation
        startRefreshAnimation();
    }

    /**
     * The current playlist goes through the same static slot, set before the service starts; the
     * manager's PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elvaria.sia.Audio316184.PlaylistManager.action.SAVE", null, this, Audio316184_PlaylistManager.class);
        intent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio316184_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared either way, so a later menu build does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers set the playlist field to newPlaylist first. If the service holds a list
        // that is neither equal to that field nor isSamePlaylist with newPlaylist, nothing is
        // handed over. Otherwise the service's current track is carried across and newPlaylist
        // takes the service's player state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it points at the item the service
                    // is playing; otherwise the item is searched in newPlaylist, first as an item
                    // and then by URI. For example a stale index 3 with the playing item at 5 in
                    // the new list selects 5, and an item not found gives -1, leaving the
                    // selection unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

    /**
     * Applies the playlist manager's answers: a loaded or expanded list replaces the activity's,
     * is synced with the service and redrawn; a missing file triggers expansion; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elvaria.sia.Audio316184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service exists and either
                // holds no playlist or holds the same playlist as the old field, so a service
                // playing some other list is not taken over.
                boolean assignToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio316184_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The file's own modes are overridden by the preference values.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save the loaded playlist immediately
                    savePlaylist();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // The seek bar and blink then follow the service's state for the new list.
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.elvaria.sia.Audio316184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist
                expandPlaylist();
            } else if ("com.elvaria.sia.Audio316184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean assignToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio316184_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Update
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.elvaria.sia.Audio316184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.elvaria.sia.Audio316184.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.elvaria.sia.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus error = PlaylistStatus.valueOf(value);
                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both outcomes from SetRingtoneService are received and left without action.
            String action = intent.getAction();
            if ("com.elvaria.sia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.elvaria.sia.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Mirrors the player's broadcasts in the controls. Every broadcast is ignored unless the
     * service holds this playlist, so another list's playback does not change these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.elvaria.sia.broadcast.STATE_CHANGED".equals(action)) {
                    // The state travels as an enum name; valueOf throws when the extra is missing
                    // or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.elvaria.sia.extra.STATE"));
                    intent.getIntExtra("com.elvaria.sia.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // Preparing shows the new title and the pause button and resets the time
                        // display to 0 before audio starts.
                        case Preparing:
                            if (audioService != null) {
                                // Set title immediately
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    // Stop blinking and show the time display
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Reset the seek bar to 0
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateSeekBar sets the bar's max and restarts the one-second
                            // progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    // Stop the blinking display
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // Reset the seek bar to 0 and set time to start
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    // Stop blinking and show the time display
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // A real title is cleared on stop while the no_track placeholder
                            // stays: statusText "Song" becomes "", the placeholder is left as is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            // Unknown state value
                            break;
                    }
                    // Request view refresh
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.elvaria.sia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position reads as 0.
                        int seekPosition = intent.getIntExtra("com.elvaria.sia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.elvaria.sia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.elvaria.sia.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. While stopped, a real title is
                    // blanked unless the placeholder already shows, matching the Stopped handling.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.elvaria.sia.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.elvaria.sia.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title line.
                    String text = intent.getStringExtra("com.elvaria.sia.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * activity must be set before execute, as doInBackground dereferences it first. The task
     * compares each playlist item's cache entry with the files on storage and with the player, and
     * returns true when any entry changed so onPostExecute redraws the list.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio316184 activity;

        @Override
        protected final Object doInBackground(Object[] objectArray) {
            boolean cacheAvailable;
            boolean downloadAllowed;
            boolean result;
            int itemCount;
            AudioItem item;
            AudioItem currentItem;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                cacheAvailable = NetworkState.isCacheAvailable();
                downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds another list, isCurrentItem is read only together
                    // with audioServiceOwnsPlaylist, so its value against AudioItem.empty() does
                    // not change any outcome.
                    boolean audioServiceOwnsPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (audioServiceOwnsPlaylist) {
                        // This activity instance owns the playlist that the audio service is using
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    itemCount = activity.playlist.size();
                    result = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Clear the downloaded flag when the local copy is not available
                                if (cacheItem.downloaded && !(cacheAvailable && (activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getItemPath(url)).exists()))) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    result = true;
                                }
                                // If the cache status is still queued, start downloading
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued entries start downloading when the network allows it,
                                // skipping live streams and items that are not downloadable.
                                // PLAYING or STREAMING entries that are no longer the service's
                                // current item become STOPPED.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!audioServiceOwnsPlaylist || !isCurrentItem)) {
                                    // The item is no longer the one being played
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's entry follows the player: STREAMING or PLAYING
                            // while playing, by isStreaming, and PAUSED while paused; a stopped
                            // player leaves it as it was.
                            if (audioServiceOwnsPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are corrected.
                    itemCount = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Clear the downloaded flag when the local copy is not available
                            if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).downloaded && !(cacheAvailable && (activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getItemPath(url)).exists()))) {
                                activity.audioCacheService.setItemDownloaded(url, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                result = false;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            // Runs on the main thread; the list is redrawn only for a true result.
            Boolean newResult = (Boolean) taskResult;
            if (!isCancelled()) {
                if (newResult && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Task cancellation is ignored (not handled)
        }
    }

    /**
     * Written to this activity's own preferences, separate from the shared
     * com.elvaria.sia.AudioActivity file that holds the modes.
     */
    private void savePlaylistPosition() {
        int index;

        if (layoutManager != null) {
            SharedPreferences settings;
            SharedPreferences.Editor editor;
            // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // getPreferences opens a file private to this activity class; setupAdapter reads
            // listIndex back.
            settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Save the player state and the current track
                    if (playlist != null) {
                        // Player state and current track are written only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * One file name serves load, expand and save requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio316184_playlist.json";

    private static final String CACHE_FILENAME = "Audio316184_cache.dat";

    /**
     * -1 selects the toolbar theme's foreground color as primary; any other value is used as
     * given. Because opaque white 0xFFFFFFFF is -1 as an int, passing opaque white also selects
     * the theme color. Secondary comes from the theme, based on primary, when toolbar_theme
     * resolves, else equals primary. Primary tints the transport buttons and text, secondary the
     * shuffle and repeat indicators.
     */
    private void applyThemeColors(int customPrimaryColor) {
        int themeResId;

        if (customPrimaryColor == -1) {
            themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            primaryColor = customPrimaryColor;
        }
        secondaryColor = primaryColor;
        themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), primaryColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background as it was; the controls are then retinted with
     * highContrastColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int highContrastColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(highContrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The adapter is created once and later calls only swap its playlist; the scroll row saved by
     * savePlaylistPosition is then restored.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio316184));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the saved list position when the playlist is displayed
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            int index;
            if (settings != null) {
                index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // If autoplay is pending, check for conditions required
            // to start automatically
            if (autoPlayPending && playlist != null && audioService != null) {
                // Pending autoplay starts track 0 when the service is stopped, or paused on
                // another list; the flag is cleared once checked either way.
                boolean playlistEquals = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistEquals)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The REPEAT_MODE preference wins, defaulting to OFF when unset; valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. Only when no mode was
     * obtained do the playlist, the service and finally OFF apply, in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode resultMode = null;
        SharedPreferences settings = getSharedPreferences("com.elvaria.sia.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            resultMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (resultMode == null) {
            if (playlist != null) {
                resultMode = playlist.repeatMode;
            } else if (audioService != null) {
                resultMode = audioService.getRepeatMode();
            } else {
                resultMode = Playlist.RepeatMode.OFF;
            }
        }
        return resultMode;
    }

    /**
     * Same order as getRepeatMode, using the PLAYLIST_MODE preference and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode resultMode = null;
        SharedPreferences settings = getSharedPreferences("com.elvaria.sia.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            resultMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (resultMode == null) {
            if (playlist != null) {
                resultMode = playlist.shuffleMode;
            } else if (audioService != null) {
                resultMode = audioService.getShuffleMode();
            } else {
                resultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return resultMode;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * One listener serves OK and Cancel and tells them apart by its which argument; dismissing
     * with back fires cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}

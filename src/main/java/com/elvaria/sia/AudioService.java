package com.elvaria.sia;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. Screens bind to it for queries and send it
 * start intents for commands, so playback outlives the screen; every change goes out as a
 * broadcast.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.elvaria.sia.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.elvaria.sia.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.elvaria.sia.audio.action.STOP";
    private static final String ACTION_NEXT = "com.elvaria.sia.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.elvaria.sia.audio.action.PREVIOUS";

    /**
     * Previous restarts the track instead once it has played longer than this.
     */
    private static final int RESTART_THRESHOLD_MILLIS = 3000;

    /**
     * Resume point in ms for the next prepared track, used only while resume is enabled. The
     * screens clear both on every hand-over, so tracks always start from the top.
     */
    public int resumePosition;
    private boolean resumeEnabled;

    private Playlist playlist;
    /**
     * The track in the player. Kept apart from the playlist's index, because a screen may hand
     * over a reloaded list whose index points elsewhere.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (resumeEnabled && resumePosition > 0) {
                mp.seekTo(resumePosition);
            }
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The playlist decides: ONE_TRACK stays on the index, ALL_TRACKS wraps, OFF ends
            // after the last track.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                startTrack(playlist.getCurrentIndex());
            } else {
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            failPlayback();
            // Handled, so the player does not also report completion.
            return true;
        }
    };

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the caller's instance, so the screen and the service share one index and order. The
     * track in the player is left alone.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null
                && (currentItem.mediaType == AudioItem.MediaType.URL || currentItem.mediaType == AudioItem.MediaType.STREAM);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * -1 while no track is loaded.
     */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /**
     * The screens poll the position only while playing, so a seek is also broadcast.
     */
    public void seekTo(int millis) {
        if (isTrackLoaded()) {
            player.seekTo(millis);
            broadcastPosition(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get this instance wrapped in ServiceBinder, whatever the bind action.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START (com.elvaria.sia.audio.action.START) only brings the service up.
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra("com.elvaria.sia.extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * -1 (the Play button without a selection) means the track in the player when it belongs to
     * the playlist held, else the first one: a screen hands over its list before Play, so a track
     * of another list is not resumed. The track already in the player resumes if paused and keeps
     * playing otherwise; either way its state goes out again for the list held.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1 && currentItem != null) {
            index = playlist.indexOf(currentItem);
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
                resume();
                return;
            }
        }
        if (index == -1) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (currentItem != null && AudioItem.isSame(currentItem, item)) {
            playlist.setCurrentIndex(index);
            resume();
        } else {
            startTrack(index);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            state = PlaybackState.Playing;
        }
        // Also while playing: the list just handed over takes the state, so its row shows the mark.
        setState(state);
    }

    private void pause() {
        // A player still preparing cannot be paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void previous() {
        if (isTrackLoaded() && player.getCurrentPosition() > RESTART_THRESHOLD_MILLIS) {
            seekTo(0);
        } else if (playlist != null && playlist.previous()) {
            startTrack(playlist.getCurrentIndex());
        }
    }

    /**
     * Loads the track at index from its source. Local sources prepare at once, remote ones in the
     * background; onPrepared starts playback either way.
     */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (player == null) {
            player = new MediaPlayer();
            // Keeps the CPU awake while playing with the screen off.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
        } else {
            player.reset();
        }
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcast("com.elvaria.sia.broadcast.TRACK_CHANGED");
        setState(PlaybackState.Preparing);
        // After Preparing: the screens blank any text that arrives while stopped.
        Intent textIntent = newBroadcast("com.elvaria.sia.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.elvaria.sia.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(textIntent);
        try {
            switch (item.mediaType) {
                case ASSET:
                    AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                    try {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    } finally {
                        // The player keeps its own duplicate of the descriptor.
                        afd.close();
                    }
                    player.prepare();
                    break;
                case FILE:
                    player.setDataSource(item.uri);
                    player.prepare();
                    break;
                default:
                    // URL and STREAM: the network must not block the main thread.
                    player.setDataSource(item.uri);
                    player.prepareAsync();
                    break;
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            failPlayback();
        }
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        // Nothing left to play; a bound screen keeps the service until it unbinds.
        stopSelf();
    }

    /**
     * ERROR goes out after Stopped, because Stopped clears the title the message is shown in.
     */
    private void failPlayback() {
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        stopPlayback();
        Intent errorIntent = newBroadcast("com.elvaria.sia.broadcast.ERROR");
        errorIntent.putExtra("com.elvaria.sia.extra.ERROR_MESSAGE", message);
        sendBroadcast(errorIntent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The list rows draw their playing mark from the playlist.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent stateIntent = newBroadcast("com.elvaria.sia.broadcast.STATE_CHANGED");
        stateIntent.putExtra("com.elvaria.sia.extra.STATE", newState.name());
        stateIntent.putExtra("com.elvaria.sia.extra.PLAYER_TYPE", 0);
        sendBroadcast(stateIntent);
    }

    private void broadcastPosition(int millis) {
        Intent positionIntent = newBroadcast("com.elvaria.sia.broadcast.POSITION_CHANGED");
        positionIntent.putExtra("com.elvaria.sia.extra.SEEK_POSITION", millis);
        sendBroadcast(positionIntent);
    }

    private void broadcast(String action) {
        sendBroadcast(newBroadcast(action));
    }

    private Intent newBroadcast(String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcastIntent;
    }
}

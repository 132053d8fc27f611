/*
 * Background service that loads, expands and saves one shared playlist, taking queued requests one
 * at a time on the IntentService worker thread. onHandleIntent dispatches on the LOAD, EXPAND and
 * SAVE actions. Each outcome goes through setStatus into the status field and shared preferences
 * and is then announced by broadcast, so other components can poll getStatus or listen. LOAD and
 * EXPAND replace the static currentPlaylist on success while EXPAND and SAVE read it, so a load or
 * setCurrentPlaylist has to come first. A CANCEL is handled in onStartCommand on the main thread,
 * which flags the active loader and builder and stops the service.
 */
package com.elvaria.sia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio316185_PlaylistManager extends IntentService {

    /**
     * Static, so it survives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; onHandleIntent replaces it only after a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the main thread, in onStartCommand and onDestroy, cancels the builder and
     * loader that onHandleIntent is using on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Copy of the last stored status; broadcastError and PLAYLIST_NOT_LOADED read it, so setStatus
     * has to run first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL and not reset in this instance; LOAD tests it after reading and EXPAND
     * tests it before building.
     */
    private volatile boolean cancelled;

    public Audio316185_PlaylistManager() {
        super("Audio316185_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives back a playlist only when the file loads and passes the age check. Otherwise it gives
     * null, with STALE, NOT_FOUND or ERROR_LOADING in status, or with status untouched if the
     * loader ends cancelled or completed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {

        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {

            try {
                // Read before load, so the age runs up to the start of the request.
                long checkMillis = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.isCompleted()) {

                    // Under the default limit of 86,400,000 ms, a file changed 25 hours earlier
                    // has an age of 90,000,000 ms, so it is marked STALE and not read; a negative
                    // age, from a modification time in the future, is also stale.
                    long elapsedMillis = checkMillis - fileLoader.lastModified;
                    if (maxAgeInMillis > 0) {
                        if (elapsedMillis < 0 || elapsedMillis > maxAgeInMillis) {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else {
                            playlist = fileLoader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                    else {
                        // A limit of zero or below turns the age check off.
                        playlist = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException f) {
                // Caught before IOException, its superclass, so a missing file yields NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the status stored by setStatus, letting any component with a context query it without
     * binding; UNKNOWN until something has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = c.getSharedPreferences("com.elvaria.sia.Audio316185.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    /**
     * Saves p and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename or an
     * IOException all end in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(p);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    // With CATEGORY_DEFAULT set, only receivers whose intent filter includes that
                    // category receive the broadcast.
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the status is stored before any following broadcast and a
     * receiver calling getStatus reads it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.elvaria.sia.Audio316185.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Load and save failures supply the filename, expansion failures the playlist id; the status
     * name is always included.
     */
    private void broadcastError(String filename, String id) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving; an expansion can finish with a save.
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // can't cancel saving.
        if (status != PlaylistStatus.SAVING) {

            // Unless a save is in progress, a loader still active or pending is marked CANCELLED
            // before the service ends; the builder below is cancelled regardless of status.
            if (fileLoader != null && (fileLoader.isActive() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.elvaria.sia.Audio316185.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist p = null;
                String filename = intent.getStringExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is one day, DateUtils.DAY_IN_MILLIS.
                long maxAgeMillis = intent.getLongExtra("com.elvaria.sia.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    p = loadPlaylist(filename, maxAgeMillis);
                    // Tested after loading, so a CANCEL during the read yields CANCELLED_LOADING
                    // even when a playlist was returned, and currentPlaylist keeps its old value.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers learn why nothing loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.elvaria.sia.Audio316185.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist; without one, it ends in
                // ERROR_EXPANDING and an error broadcast with no id.
                Playlist playlist = currentPlaylist;
                Playlist p = null;
                String pId = null;
                if (playlist != null) {
                    // Kept so cancel and error broadcasts identify the playlist being expanded.
                    pId = playlist.playlistId;

                    int filesResId = intent.getIntExtra("com.elvaria.sia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.elvaria.sia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.elvaria.sia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.elvaria.sia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = false;
                    // A save needs SAVE_AFTER_EXPANDING true and a filename that is not the empty
                    // string; a null filename passes here, and savePlaylist later reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra("com.elvaria.sia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder copies the current playlist's id and name, and below its
                            // source, cover, artwork and type; only the tracks come from the four
                            // string arrays, which addTracks receives as files, titles,
                            // descriptions, track types.
                            expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.source = playlist.source;
                                expander.cover = playlist.cover;
                                expander.artwork = playlist.artwork;
                                expander.type = playlist.type;

                                p = expander.addTracks(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }

                    // A cancel that reached the builder during addTracks or build takes precedence
                    // over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pId);
                    }
                    else if (p != null) {
                        // On success the status is stored and currentPlaylist replaced before
                        // PLAYLIST_EXPANDED is sent with the new id; the optional save comes after
                        // the broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.elvaria.sia.Audio316185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.PLAYLIST_ID", p.playlistId);
                            sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist) {
                            savePlaylist(p, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pId);
                    }

                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pId);
                }
            }
            else if ("com.elvaria.sia.Audio316185.PlaylistManager.action.SAVE".equals(action)) {
                // Saves currentPlaylist under the FILENAME extra; a missing playlist or filename
                // results in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.elvaria.sia.Audio316185.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread for each start request before the intent is queued, so a CANCEL
        // takes effect while an earlier request is still running rather than waiting in line.
        if (intent != null && "com.elvaria.sia.Audio316185.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Background service that loads, expands and saves one shared playlist, handling queued requests
 * one at a time on its worker thread and reporting each outcome by broadcast. LOAD reads a
 * playlist file and, if it is fresh enough, makes it the static current playlist. EXPAND rebuilds
 * the current playlist from four string-array resources and may then save it. SAVE writes the
 * current playlist to a file. Each status change is persisted in private shared preferences, so
 * other components can query it through getStatus and the is-helpers. CANCEL is caught in
 * onStartCommand, on the main thread, so it can flag the loader or expander while they run.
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

public class Audio316186_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; set by a successful load or expand, or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist				currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or set them on the main
	 * thread while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistFile		loader;
	private volatile Playlist.PlaylistBuilder	expander;
	/**
	 * Set only by a CANCEL request in onStartCommand.
	 */
	private volatile boolean			cancelled;
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	
	public Audio316186_PlaylistManager() {
		super("Audio316186_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the parsed playlist only when its last-modified time is within maxAge of the request
	 * start; maxAge zero or less accepts any age. Example: maxAge one day and a file modified 30
	 * hours earlier gives age greater than maxAge, so STALE and null. A negative age, meaning a
	 * modification time after the start, also counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// When this check fails no status is set here, so the caller gets null with the
				// status still LOADING.
				if (!loader.isCancelled() && !loader.isCompleted()) {
					final long age = currentTime - loader.lastModified;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e1) {
				// A missing file is reported as NOT_FOUND, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted value, so it answers from any context, even when the service is not
	 * running; with no stored key it returns UNKNOWN. valueOf would throw on a string that is not
	 * a PlaylistStatus name, but setStatus only stores status.name().
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences state = wrapper.getSharedPreferences("com.elvaria.sia.Audio316186.PlaylistManager", Context.MODE_PRIVATE);
		if (state != null && state.contains("STATUS")) {
			currentStatus = PlaylistStatus.valueOf(state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// If active I/O (not saving), signal the supporting loader to cancel
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isActive() || loader.isPending())) {
				// Cancelling only sets the loader's state; nothing here waits for the load to
				// stop.
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		// If active expanding, signal the expander to cancel
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing or the write
	 * throws, the result is ERROR_SAVING and an error broadcast with the filename; on success it
	 * broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.elvaria.sia.Audio316186.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field first, then persists with commit, which writes synchronously, so a
	 * getStatus call made right after reads the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences state = getSharedPreferences("com.elvaria.sia.Audio316186.PlaylistManager", Context.MODE_PRIVATE);
		if (state != null) {
			final SharedPreferences.Editor stateEditor = state.edit();
			if (stateEditor != null) {
				stateEditor.putString("STATUS", status.name());
				stateEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name plus whichever of filename and playlist id is non-null;
	 * callers set the failure status beforehand so STATUS names the failure.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elvaria.sia.Audio316186.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(final ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper wrapper) {
		final PlaylistStatus currentStatus = getStatus(wrapper);
		// An EXPANDING status also counts as loading.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper wrapper) {
		final PlaylistStatus currentStatus = getStatus(wrapper);
		// EXPANDING also counts as saving; an expand request may end with a save.
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Dispatches each queued request on its action string; unknown actions and null intents are
	 * ignored.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.elvaria.sia.Audio316186.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME");
				// Without a MAX_AGE extra the file may be at most one day old.
				final long maxAge = intent.getLongExtra("com.elvaria.sia.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.elvaria.sia.Audio316186.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Nothing was loaded; status holds the reason left by loadPlaylist, such
						// as STALE, NOT_FOUND or ERROR_LOADING, and is sent with the filename.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.elvaria.sia.Audio316186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename fails at once without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.elvaria.sia.Audio316186.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist from an earlier LOAD, EXPAND or setCurrentPlaylist; with
				// none it fails with no playlist id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.playlistId;
					Playlist expanded = null;
					// These four ids name string-array resources read below for the tracks' files,
					// titles, descriptions and types.
					final int filesResId = intent.getIntExtra("com.elvaria.sia.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.elvaria.sia.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.elvaria.sia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.elvaria.sia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME");
					boolean savePlaylist = false;
					// An empty filename turns saving off; a null one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra("com.elvaria.sia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the current playlist's id, name, source, cover,
							// artwork and type, so only the track list comes from the resources.
							expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.source = playlist.source;
								expander.cover = playlist.cover;
								expander.artwork = playlist.artwork;
								expander.type = playlist.type;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during building outranks any result; otherwise a null build result
					// counts as ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.elvaria.sia.Audio316186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers hear
							// of it.
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.elvaria.sia.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after EXPANDED is broadcast, so the status then moves on
						// to SAVING and ends as SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.elvaria.sia.Audio316186.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.elvaria.sia.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.elvaria.sia.Audio316186.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each request arrives, before it is queued, which lets CANCEL
	 * reach work already in progress on the worker thread. The CANCEL intent is still handed to
	 * the superclass and queued, and onHandleIntent ignores it. stopSelf leads to onDestroy, which
	 * sends the cancel signals again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent != null ? intent.getAction() : null;
			if ("com.elvaria.sia.Audio316186.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

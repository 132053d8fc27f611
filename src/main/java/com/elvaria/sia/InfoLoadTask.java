package com.elvaria.sia;

import android.os.AsyncTask;

/**
 * Base of the background tasks that gather track info for the track-info dialog. The screens keep
 * the running task in a field and stop it with {@code cancel(true)} when the progress dialog is
 * cancelled or the activity goes away.
 */
public abstract class InfoLoadTask<P> extends AsyncTask<P, Void, InfoLoadTask.InfoTaskResult> {

    /**
     * Receives the result on the main thread. Never called once the task was cancelled.
     */
    public interface InfoTaskCallback {
        void onLoadingResult(InfoTaskResult result);
    }

    /**
     * What a task found. url names the request, so a screen can drop a result that belongs to an
     * older one; the other fields stay null when there is nothing to tell.
     */
    public static class InfoTaskResult {
        public String url;
        public String error;
        public ShoutcastStatus status;
        public String artist;
        public String album;
        public String year;
    }

    private final InfoTaskCallback callback;

    protected InfoLoadTask(InfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(InfoTaskResult result) {
        // AsyncTask calls onCancelled instead of this after cancel(true), so a cancelled request
        // never reaches the screen.
        callback.onLoadingResult(result);
    }
}

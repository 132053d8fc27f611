package com.elvaria.sia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen, shared with AudioService. Items are fixed once built; the current
 * index, the shuffle and repeat modes and the play order change while it plays. Rows follow the
 * item order; shuffling changes only the play order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    // The repeat indicator cycles in this order.
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is a user's next or previous; COMPLETED is the end of the current track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    // Asset items hold a name relative to this folder under assets/.
    static final String AUDIO_FOLDER = "audio";

    private static final Random RANDOM = new Random();

    public final String playlistId;
    public final String name;
    public final PlaylistSource source;
    public final String cover;
    public final String artwork;
    public final String type;
    public final String className;
    public final String audioFolder;

    // Written on the main thread and read by AudioService, hence volatile.
    public volatile ShuffleMode shuffleMode;
    public volatile RepeatMode repeatMode;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private volatile int currentIndex = -1;
    // The play order as item indexes, kept apart from the items so that shuffling never reorders
    // the rows; null until the first shuffle.
    private volatile int[] shuffledPositions;

    private Playlist(PlaylistBuilder builder, String audioFolder) {
        playlistId = builder.playlistId;
        name = builder.name;
        source = builder.source;
        cover = builder.cover;
        artwork = builder.artwork;
        type = builder.type;
        className = builder.className;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        this.audioFolder = audioFolder;
        items = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.items));
    }

    /**
     * True when any track type is m3u: such a list is built by the manager, which fetches the m3u
     * files, and not on the main thread.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if ("m3u".equals(normalizeType(type))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a loaded list is merged with the service's one. The lists are compared as
     * they are, so nothing needs preparing.
     */
    public static void prepareMerge() {
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Only stores the index (-1 for none); playing it is up to the caller.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * An ownership check: the same instance, or one built for the same playlist id.
     */
    public boolean isSamePlaylist(Playlist playlist) {
        return playlist != null
                && (this == playlist || (playlistId != null && playlistId.equals(playlist.playlistId)));
    }

    /**
     * The same playlist with the same tracks in the same order and the same track selected. The
     * screens carry the service's selection into a loaded list only when the lists differ, so a
     * list reloaded with another selection must not count as equal.
     */
    public boolean isEqualTo(Playlist playlist) {
        if (!isSamePlaylist(playlist) || playlist.items.size() != items.size() || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean sharesShuffleOrder(Playlist playlist) {
        // Each list draws its own order.
        return this == playlist;
    }

    /**
     * Draws a new play order. The items, and so the rows, keep their order.
     */
    public void shuffle() {
        int[] positions = new int[items.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = i;
        }
        for (int i = positions.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = positions[i];
            positions[i] = positions[j];
            positions[j] = swap;
        }
        shuffledPositions = positions;
    }

    /**
     * Moves to the following track in play order and tells whether there is one to play. With
     * no current track it goes to the first. At the end a MANUAL step wraps only under
     * ALL_TRACKS; a COMPLETED track stays current under ONE_TRACK (to be replayed), wraps under
     * ALL_TRACKS and ends under OFF.
     */
    public boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /**
     * Moves to the preceding track in play order; from the first it wraps only under ALL_TRACKS.
     * With no current track it goes to the first.
     */
    public boolean previous() {
        return move(-1);
    }

    /**
     * Steps through the play order; past either end it wraps only under ALL_TRACKS.
     */
    private boolean move(int step) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int[] positions = playOrder();
        int index = currentIndex;
        if (!isValidIndex(index)) {
            currentIndex = itemAt(positions, 0);
            return true;
        }
        int position = positionOf(positions, index) + step;
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + count) % count;
        }
        currentIndex = itemAt(positions, position);
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The shuffled order under SHUFFLE, drawn on first use or when the list changed size; null
     * means item order.
     */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        int[] positions = shuffledPositions;
        if (positions == null || positions.length != items.size()) {
            shuffle();
            positions = shuffledPositions;
        }
        return positions;
    }

    private static int positionOf(int[] positions, int index) {
        if (positions == null) {
            return index;
        }
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static int itemAt(int[] positions, int position) {
        return positions == null ? position : positions[position];
    }

    static String normalizeType(String type) {
        return type.trim().toLowerCase(Locale.US);
    }

    // Arrays of unequal length give "" for the missing values.
    static String valueAt(String[] values, int index) {
        return index < values.length ? values[index] : "";
    }

    /**
     * Maps a track type to a kind. Unknown or empty types become URL for an http(s) file and
     * ASSET otherwise.
     */
    static AudioItem.MediaType mediaTypeOf(String type, String file) {
        if ("asset".equals(type)) {
            return AudioItem.MediaType.ASSET;
        } else if ("file".equals(type)) {
            return AudioItem.MediaType.FILE;
        } else if ("url".equals(type)) {
            return AudioItem.MediaType.URL;
        } else if ("stream".equals(type)) {
            return AudioItem.MediaType.STREAM;
        }
        String lower = file.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://") ? AudioItem.MediaType.URL : AudioItem.MediaType.ASSET;
    }

    /**
     * Collects tracks and playlist fields into a Playlist. On the main thread it builds fixed
     * lists from resource arrays; on a manager's worker thread it expands m3u entries and can be
     * cancelled from the main thread.
     */
    public static class PlaylistBuilder {

        private enum BuildState { PENDING, RUNNING, FINISHED }

        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 15000;

        public String playlistId;
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String cover;
        public String artwork;
        public String type;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        // Read and written across threads: cancel() comes from the main thread.
        private volatile BuildState state = BuildState.PENDING;
        private volatile boolean cancelled;

        /**
         * The context is not kept: addTracks takes its own, and the builder may outlive a screen.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Adds the tracks of the parallel resource arrays. Runs on the main thread, so it does no
         * I/O: m3u entries are skipped (only the manager expands them).
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                String file = valueAt(files, i).trim();
                String trackType = normalizeType(valueAt(trackTypes, i));
                if (file.length() != 0 && !"m3u".equals(trackType)) {
                    items.add(newItem(file, valueAt(titles, i), valueAt(descriptions, i), trackType));
                }
            }
            return this;
        }

        /**
         * Adds the tracks of the parallel arrays, putting the entries of each m3u list in its
         * place. Fetches over the network, so it runs on a worker thread; cancel() stops it
         * before the next entry.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = BuildState.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String file = valueAt(files, i).trim();
                    if (file.length() == 0) {
                        continue;
                    }
                    String trackType = normalizeType(valueAt(trackTypes, i));
                    if ("m3u".equals(trackType)) {
                        items.addAll(readM3u(file));
                    } else {
                        items.add(newItem(file, valueAt(titles, i), valueAt(descriptions, i), trackType));
                    }
                }
            } finally {
                state = BuildState.FINISHED;
            }
            return this;
        }

        /**
         * Builds the playlist, also when no track was added. Asset items live in the "audio"
         * folder.
         */
        public Playlist build() {
            return new Playlist(this, AUDIO_FOLDER);
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        private static AudioItem newItem(String file, String title, String description, String trackType) {
            return new AudioItem(file, title, description, null, null, null, mediaTypeOf(trackType, file));
        }

        /**
         * Fetches an m3u list from its http(s) URL and returns its entries: each line not
         * starting with # is one, titled by the #EXTINF line before it, else by its file name.
         * Relative entries resolve against the list's URL. A list that cannot be read gives no
         * entries, so the rest of the playlist still builds.
         */
        private List<AudioItem> readM3u(String listUri) {
            List<AudioItem> entries = new ArrayList<AudioItem>();
            HttpURLConnection connection = null;
            try {
                URL listUrl = new URL(listUri);
                String protocol = listUrl.getProtocol();
                if (!"http".equals(protocol) && !"https".equals(protocol)) {
                    return entries;
                }
                connection = (HttpURLConnection) listUrl.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return entries;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String extinfTitle = null;
                    String line;
                    while ((line = reader.readLine()) != null && !cancelled) {
                        line = line.trim();
                        if (line.length() == 0) {
                            continue;
                        }
                        if (line.startsWith("#")) {
                            if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                                int comma = line.indexOf(',');
                                extinfTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                            }
                            continue;
                        }
                        // Entries with a scheme stay as they are; others are relative to the list.
                        String entryUri = line.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*") ? line : new URL(listUrl, line).toString();
                        String title = extinfTitle != null && extinfTitle.length() != 0 ? extinfTitle : line.substring(line.lastIndexOf('/') + 1);
                        entries.add(newItem(entryUri, title, "", ""));
                        extinfTitle = null;
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return new ArrayList<AudioItem>();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return entries;
        }
    }

    /**
     * A playlist stored as JSON in app-private storage under a bare file name. Runs on a
     * manager's worker thread; a load is cancelled by writing CANCELLED to state.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { PENDING, ACTIVE, COMPLETED, CANCELLED }

        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        // Time of the file's last change, ms since the epoch; set by load.
        public long lastModified;

        private final Playlist playlist;
        private String filename;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean isCompleted() {
            return state == PlaylistFileState.COMPLETED;
        }

        public boolean isActive() {
            return state == PlaylistFileState.ACTIVE;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        /**
         * Finds the file and takes its time, so the caller can check the age before reading.
         * Leaves the state ACTIVE for read.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == PlaylistFileState.PENDING) {
                state = PlaylistFileState.ACTIVE;
            }
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            this.filename = filename;
        }

        /**
         * Reads the file found by load. Gives null when cancelled on the way.
         */
        public Playlist read(Context context) throws IOException {
            String text = readText(context.openFileInput(filename));
            try {
                JSONObject json = new JSONObject(text);
                PlaylistBuilder builder = new PlaylistBuilder(stringOrNull(json, "playlistId"), stringOrNull(json, "name"));
                String source = stringOrNull(json, "source");
                builder.source = source != null ? PlaylistSource.valueOf(source) : null;
                builder.cover = stringOrNull(json, "cover");
                builder.artwork = stringOrNull(json, "artwork");
                builder.type = stringOrNull(json, "type");
                builder.className = stringOrNull(json, "className");
                builder.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                JSONArray jsonItems = json.getJSONArray("items");
                for (int i = 0; i < jsonItems.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    builder.items.add(new AudioItem(jsonItem.getString("uri"),
                            stringOrNull(jsonItem, "title"),
                            stringOrNull(jsonItem, "description"),
                            stringOrNull(jsonItem, "artist"),
                            stringOrNull(jsonItem, "album"),
                            stringOrNull(jsonItem, "year"),
                            AudioItem.MediaType.valueOf(jsonItem.getString("mediaType"))));
                }
                Playlist p = new Playlist(builder, stringOrNull(json, "audioFolder"));
                p.currentIndex = json.optInt("currentIndex", -1);
                JSONArray jsonOrder = json.optJSONArray("order");
                if (jsonOrder != null) {
                    int[] positions = new int[jsonOrder.length()];
                    for (int i = 0; i < positions.length; i++) {
                        positions[i] = jsonOrder.getInt(i);
                    }
                    p.shuffledPositions = positions;
                }
                if (!isCancelled()) {
                    state = PlaylistFileState.COMPLETED;
                }
                return p;
            } catch (JSONException e) {
                throw new IOException(e);
            } catch (IllegalArgumentException e) {
                // An unknown enum name: the file is not one of ours.
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor. Saving is not cancelled: it always runs
         * to its end.
         */
        public void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.ACTIVE;
            String text;
            try {
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            this.filename = filename;
            lastModified = context.getFileStreamPath(filename).lastModified();
            state = PlaylistFileState.COMPLETED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // putOpt leaves out null values; read gives null for a missing key.
            json.putOpt("playlistId", p.playlistId);
            json.putOpt("name", p.name);
            json.putOpt("source", p.source != null ? p.source.name() : null);
            json.putOpt("cover", p.cover);
            json.putOpt("artwork", p.artwork);
            json.putOpt("type", p.type);
            json.putOpt("className", p.className);
            json.putOpt("audioFolder", p.audioFolder);
            json.putOpt("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            json.putOpt("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            json.put("currentIndex", p.currentIndex);
            int[] positions = p.shuffledPositions;
            if (positions != null) {
                JSONArray jsonOrder = new JSONArray();
                for (int position : positions) {
                    jsonOrder.put(position);
                }
                json.put("order", jsonOrder);
            }
            JSONArray jsonItems = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.putOpt("uri", item.uri);
                jsonItem.putOpt("title", item.title);
                jsonItem.putOpt("description", item.description);
                jsonItem.putOpt("artist", item.artist);
                jsonItem.putOpt("album", item.album);
                jsonItem.putOpt("year", item.year);
                jsonItem.put("mediaType", item.mediaType.name());
                jsonItems.put(jsonItem);
            }
            json.put("items", jsonItems);
            return json;
        }

        private static String stringOrNull(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        /**
         * Reads a UTF-8 stream to its end and closes it; AudioCacheLoader reads its file with it too.
         */
        static String readText(InputStream in) throws IOException {
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(in, "UTF-8");
            try {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            return text.toString();
        }
    }
}

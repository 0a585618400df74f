package com.fennelix.tahsin.quran.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track and its shuffle and repeat modes. The list
 * itself stays in the order the screen shows; shuffle changes only the order of play.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the playlist moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** How the playlist's tracks are kept up to date. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** The screen's class name. */
    String id;
    /** The screen's key for the playlist, "folder/name"; the folder is the tracks' asset folder. */
    String name;
    String audioFolder;
    String info;
    PlaylistSource source;
    String notes;
    String extras;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The order of play while shuffling: indices into items. */
    private int[] order;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The url of the track at index, or null. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentItem(int index) {
        return index >= 0 && index == currentIndex;
    }

    /** The same screen's playlist, whatever its tracks: the same id and name. */
    public boolean isSame(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** The very same instance. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            if (mine[i] != theirs[i]) {
                return false;
            }
        }
        return true;
    }

    /** The index of the track that matches item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the track with that url, or -1. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (equal(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random order of play that starts with the current track. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (currentIndex >= 0) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        order = new int[shuffled.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /** Moves to the track before the current one; from the first, to the last only when repeating all. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] play = playOrder();
        int position = positionOf(play, currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? play.length - 1 : 0;
        }
        currentIndex = play[position];
    }

    /**
     * Moves to the next track. A track that ended stays current when repeating one track. After
     * the last track, playback goes back to the first when repeating all or when the user asked;
     * otherwise no track is current.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex >= 0) {
            return;
        }
        int[] play = playOrder();
        int position = positionOf(play, currentIndex) + 1;
        if (position >= play.length) {
            position = repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL ? 0 : -1;
        }
        currentIndex = position < 0 ? -1 : play[position];
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] play, int index) {
        for (int i = 0; i < play.length; i++) {
            if (play[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Playlists are shared between the screens and the player on the main thread; throws
     * IllegalStateException when called from another one.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread");
        }
    }

    /**
     * A playlist with tracks from the web is expandable: its playlist manager builds it in the
     * background, keeps it in a file for a day and builds it again on Refresh. One of assets only
     * is built at once.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.fromName(i < types.length ? types[i] : "", files[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from four parallel arrays: files (asset file names or web addresses),
     * titles, descriptions and track type names. It can be cancelled from another thread while it
     * adds tracks.
     */
    public static class Builder {
        String playlistKey;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String playlistId;
        String info;
        String notes;
        String extras;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            playlistId = id;
            playlistKey = name;
        }

        public Builder fromResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(i < titles.length ? titles[i] : "", files[i],
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Type.fromName(i < types.length ? types[i] : "", files[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<>(tracks));
            playlist.id = playlistId;
            playlist.name = playlistKey;
            playlist.audioFolder = playlistKey != null && playlistKey.indexOf('/') > 0
                    ? playlistKey.substring(0, playlistKey.indexOf('/')) : "";
            playlist.info = info;
            playlist.source = source;
            playlist.notes = notes;
            playlist.extras = extras;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            pending = false;
            running = false;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started on its tracks yet. */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's storage, with the time of saving, and loads it
     * back. A load can be cancelled from another thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum StoreState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        volatile StoreState state = StoreState.IDLE;
        /** When the playlist was saved, in milliseconds. */
        long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                JSONObject json = new JSONObject(Streams.readText(in));
                Playlist loaded = fromJson(json);
                if (state != StoreState.CANCELLED) {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = StoreState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                if (state != StoreState.CANCELLED) {
                    state = StoreState.FAILED;
                }
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = StoreState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
                state = StoreState.SAVED;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Playlist not saved to " + filename, e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        /** The loaded playlist. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("audioFolder", playlist.audioFolder);
            json.put("info", playlist.info);
            json.put("source", playlist.source == null ? null : playlist.source.name());
            json.put("notes", playlist.notes);
            json.put("extras", playlist.extras);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("url", item.url);
                track.put("description", item.description);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length() && state != StoreState.CANCELLED; i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title"), track.getString("url"),
                        track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            Playlist loaded = new Playlist(items);
            loaded.id = json.optString("id", null);
            loaded.name = json.optString("name", null);
            loaded.audioFolder = json.optString("audioFolder", "");
            loaded.info = json.optString("info", null);
            loaded.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            loaded.notes = json.optString("notes", null);
            loaded.extras = json.optString("extras", null);
            loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            loaded.setCurrentIndex(json.optInt("currentIndex", -1));
            return loaded;
        }
    }
}

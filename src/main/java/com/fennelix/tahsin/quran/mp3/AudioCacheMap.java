package com.fennelix.tahsin.quran.mp3;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache table of one cache file: an entry per url with the file it is saved to in the cache
 * folder, its status, whether it is saved and its resume position. It is shared with the saver
 * and loader threads, so every access is synchronized. Status changes go to statusListener.
 */
public class AudioCacheMap {

    /** Told of the result of deleting a cached file. */
    public interface DeleteListener {
        void onDeleteResult(String filename, String path, boolean result);
    }

    /** A shared empty map; no listener is ever set on it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String FOLDER = "audio_cache";
    /** The cache file the audio screens keep their entries in. */
    static final String CACHE_FILE = "audio_cache.dat";

    CacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The saved file of the url in the screens' cache, or null. */
    static File getSavedFile(String url) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
        File file = map != null && map.isCached(url) ? new File(map.getFilePath(url)) : null;
        return file != null && file.exists() ? file : null;
    }

    public synchronized boolean hasEntry(String url) {
        return entries.containsKey(url);
    }

    /** The url's file was saved completely. */
    public synchronized boolean isCached(String url) {
        CacheItem item = entries.get(url);
        return item != null && item.saved;
    }

    /** The folder that cached files are saved in. */
    public String getFolder() {
        Context context = AndromoApplication.getAppContext();
        return new File(context.getFilesDir(), FOLDER).getPath();
    }

    /**
     * The path of the url's file in the cache folder; a key the map does not know is taken as a
     * file name in that folder. "" for a url without a file.
     */
    public synchronized String getFilePath(String urlOrFilename) {
        if (urlOrFilename == null || urlOrFilename.length() == 0) {
            return "";
        }
        CacheItem item = entries.get(urlOrFilename);
        String filename = item == null ? urlOrFilename : item.filename;
        return filename.length() == 0 ? "" : new File(getFolder(), filename).getPath();
    }

    /** A file name for the url that no other url gets. */
    public String createFilename(String url) {
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, "audio/mpeg");
    }

    public synchronized void setFilename(String url, String filename) {
        entry(url).filename = filename;
    }

    public void setStatus(String url, CacheItem.CacheState status) {
        CacheApi.StatusListener listener;
        synchronized (this) {
            entry(url).state = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = entries.get(url);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized void setSaved(String url, boolean saved) {
        entry(url).saved = saved;
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = entries.get(url);
        return item == null ? CacheItem.empty() : item;
    }

    /** Takes in the other map's entries for urls this map lacks or has not saved. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.entries);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = entries.get(entry.getKey());
                if (mine == null || (!mine.saved && entry.getValue().saved)) {
                    entries.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private CacheItem entry(String url) {
        CacheItem item = entries.get(url);
        if (item == null) {
            item = new CacheItem();
            entries.put(url, item);
        }
        return item;
    }

    /** Writes the entries as JSON. */
    synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                list.put(new JSONObject().put("url", entry.getKey()).put("filename", item.filename)
                        .put("saved", item.saved).put("state", item.state.name()).put("progress", item.progress));
            }
            out.write(list.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads entries written by writeTo. */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        String text = Streams.readText(in);
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            JSONArray list = new JSONArray(text);
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                CacheItem item = map.entry(json.getString("url"));
                item.filename = json.optString("filename");
                item.saved = json.optBoolean("saved");
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.progress = json.optInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}

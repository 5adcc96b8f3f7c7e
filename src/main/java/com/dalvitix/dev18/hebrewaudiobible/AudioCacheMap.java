package com.dalvitix.dev18.hebrewaudiobible;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, one CacheItem per track source. AudioCacheService changes it on the
 * main thread while AudioCacheSaver writes it on its own, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String maybeUri, String maybePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder downloads go to; AudioCacheService sets it to its cache folder. */
    static String directory = "";

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // the entry for a key, made when there is none
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** True when the map has an entry for the key, whatever its state. */
    public synchronized boolean isLoaded(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the key's file is saved in the cache. */
    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).fileName = path;
    }

    public String getDirectory() {
        return directory;
    }

    // a file in the cache folder named after the source, with its hash so that two sources with
    // the same file name keep apart
    public String createPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).state = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Takes every entry of the other map, over this map's entry for the same key. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    /** Saves the map in the app's internal file of that name. */
    public synchronized void save(Context context, String filename) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("fileName", item.fileName);
                value.put("saved", item.saved);
                value.put("state", item.state.name());
                value.put("progress", item.progress);
                value.put("position", item.position);
                json.put(entry.getKey(), value);
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            out.close();
        }
    }

    /** Reads a map saved in that file; FileNotFoundException when there is none. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = map.item(key);
                item.fileName = value.getString("fileName");
                item.saved = value.getBoolean("saved");
                item.state = CacheItem.CacheState.valueOf(value.getString("state"));
                item.progress = value.getInt("progress");
                item.position = value.optInt("position");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}

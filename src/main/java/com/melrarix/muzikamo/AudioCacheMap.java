package com.melrarix.muzikamo;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AudioCache;

/**
 * The audio cache: remote track uri -> CacheItem. The downloaded files lie in one folder of the
 * app on shared storage; the map itself is kept as JSON in a private file of the app. Its methods
 * lock the map, so a background worker can write it while the main thread changes it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Serializes reading and writing the cache files, which several workers may do at once.
     */
    private static final Object FILE_LOCK = new Object();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    public AudioCache.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the entries of other. Where both hold a key, other's entry wins unless only this
     * one's file is downloaded; a downloaded file of this map that other's entry replaces with
     * another file is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = new CacheItem();
                item.fileName = entry.getValue().fileName;
                item.downloaded = entry.getValue().downloaded;
                item.state = entry.getValue().state;
                item.progress = entry.getValue().progress;
                otherItems.put(entry.getKey(), item);
            }
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            String key = entry.getKey();
            CacheItem item = entry.getValue();
            String supersededPath = null;
            synchronized (this) {
                CacheItem old = this.items.get(key);
                if (old != null && old.downloaded && !item.downloaded) {
                    continue;
                }
                if (old != null && old.downloaded && !old.fileName.equals(item.fileName)) {
                    supersededPath = this.getPath(key);
                }
                this.items.put(key, item);
            }
            if (supersededPath != null) {
                boolean success = new File(supersededPath).delete();
                if (this.deleteListener != null) {
                    this.deleteListener.onFileDeleted(key, supersededPath, success);
                }
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        this.getOrCreate(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            this.getOrCreate(key).state = status;
        }
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The file of the key in the cache folder; "" when the key has no file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = this.items.get(key);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return this.getDirectory() + File.separator + item.fileName;
    }

    /**
     * The cache folder: the app's files folder on shared storage, so its files go with the app.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.melrarix.muzikamo/files/audio_cache").getPath();
    }

    /**
     * A file name of its own for each uri (a digest of it), keeping the extension of the uri's
     * file.
     */
    public String createFileName(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
                name.append(segment.substring(dot));
            }
        }
        return name.toString();
    }

    public synchronized void setFileName(String key, String fileName) {
        this.getOrCreate(key).fileName = fileName;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        this.getOrCreate(key).downloaded = downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    public CacheItem.Status getState(String key) {
        return this.getItem(key).state;
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * Reads the map from the app's private file of that name; FileNotFoundException when there
     * is none.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        synchronized (FILE_LOCK) {
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = entry.getString("fileName");
            item.downloaded = entry.getBoolean("downloaded");
            item.state = CacheItem.Status.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    public void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("fileName", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
        }
        synchronized (FILE_LOCK) {
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}

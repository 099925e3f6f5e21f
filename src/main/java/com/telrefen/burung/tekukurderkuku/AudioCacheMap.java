/*
 * Keeps one CacheItem per track address and turns that state into JSON and back. Services load and
 * save whole maps by file name, while the setters create entries on demand. The map tells
 * statusListener about state changes, and tells deleteListener about files it removes from the
 * shared directory when an entry's file name changes or a merge replaces an entry.
 */
package com.telrefen.burung.tekukurderkuku;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by the track's address. The map is read on worker threads
 * (the saver, the cache sync task) while the main thread changes it, hence the concurrent map.
 * On disk it is one JSON object in the app's private files, one member per address.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String filename, boolean success);
    }

    /**
     * One instance shared by every caller, so entries set on it are seen by all of them.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Folder the downloads go to, shared by every map; AudioCacheService.onCreate sets it.
     */
    static volatile String directory = "";

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    /**
     * Left null by load and the constructor; whoever owns the map sets it to receive state
     * changes.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the map saved under filename in the app's private files. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which passes through
        // unwrapped so callers can tell it apart from a damaged file.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            AudioCacheMap map = new AudioCacheMap(null);
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject itemJson = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // Optional because save omits the member when filePath is null: JSONObject.put
                // with a null value removes the key.
                item.filePath = itemJson.optString("filePath", null);
                item.pinned = itemJson.getBoolean("pinned");
                // An unknown state name makes valueOf throw IllegalArgumentException, which, like
                // a missing member or a wrong type, becomes the IOException below; one bad entry
                // fails the whole file.
                item.state = CacheItem.CacheState.valueOf(itemJson.getString("state"));
                item.progress = itemJson.getInt("progress");
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid audio cache file", e);
        } finally {
            in.close();
        }
    }

    /**
     * Overwrites the whole file with a snapshot of the entries. Iterating a ConcurrentHashMap
     * never throws while other threads change it, but changes made during the write may or may not
     * appear.
     */
    void save(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject itemJson = new JSONObject();
                itemJson.put("filePath", item.filePath);
                itemJson.put("pinned", item.pinned);
                itemJson.put("state", item.state.name());
                itemJson.put("progress", item.progress);
                json.put(entry.getKey(), itemJson);
            }
            // The JSON is built fully before the file is opened, so a JSONException leaves the old
            // file untouched.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write the audio cache", e);
        }
    }

    /**
     * Copies other's entries into this map; on a shared key other's entry wins, being the newer,
     * except that an entry not cached never displaces a cached one. A replaced entry's file, if
     * named otherwise, is deleted, so one address never keeps two files.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // Example: if mine is pinned with file a.mp3 and theirs is not pinned, mine is kept as
            // is; if mine is not pinned and theirs is pinned with b.mp3, theirs is copied and
            // a.mp3 is deleted if present.
            if (mine != null && mine.pinned && !theirs.pinned) {
                continue;
            }
            // Copied rather than shared, since both maps change their items in place.
            CacheItem copy = new CacheItem();
            copy.filePath = theirs.filePath;
            copy.pinned = theirs.pinned;
            copy.state = theirs.state;
            copy.progress = theirs.progress;
            items.put(key, copy);
            if (mine != null) {
                // No statusListener call happens here, even when the merged state differs.
                deleteReplacedFile(key, mine.filePath, copy.filePath);
            }
        }
    }

    boolean hasItem(String key) {
        return find(key) != null;
    }

    /**
     * CacheItem.empty() for an unknown address.
     */
    CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getItemState(String key) {
        return getItem(key).state;
    }

    /**
     * The setters add an entry for an unknown address. Only a state that differs from the entry's
     * current one reaches the status listener.
     */
    void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            // Read once into a local, so the null check and the call see the same listener.
            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.pinned;
    }

    void setCached(String key, boolean cached) {
        obtain(key).pinned = cached;
    }

    /**
     * The address's last path segment (query and fragment dropped), with every character but
     * letters, digits, '.', '-' and '_' made '_', after the address's hash in hex. The name keeps
     * the track's extension, is the same each time for one address, and two addresses ending in
     * the same segment get different names.
     */
    String createFileName(String key) {
        String path = key;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        String segment = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x pads to eight digits and prints a negative hash as its two's-complement, so the
        // prefix is always exactly eight characters.
        String name = String.format(Locale.US, "%08x", key.hashCode());
        return segment.length() > 0 ? name + "_" + segment : name;
    }

    /**
     * A new name for an address whose old file is still on disk deletes that old file.
     */
    void setFileName(String key, String fileName) {
        CacheItem item = obtain(key);
        String oldName = item.filePath;
        item.filePath = fileName;
        deleteReplacedFile(key, oldName, fileName);
    }

    /**
     * The full path of the address's file in getDirectory(), "" when the address has no file
     * name.
     */
    String getPath(String key) {
        CacheItem item = find(key);
        if (item == null || item.filePath == null || item.filePath.length() == 0) {
            return "";
        }
        // Joins the name with the directory as it is now, so changing AudioCacheMap.directory
        // moves where every stored name is looked for.
        return new File(getDirectory(), item.filePath).getPath();
    }

    String getDirectory() {
        return directory;
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    /**
     * Used by every setter, so setting progress or the flag on an unknown address adds an entry
     * whose other fields keep CacheItem's defaults.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void deleteReplacedFile(String key, String oldName, String newName) {
        // Nothing to do for an entry that had no file or keeps the same one.
        if (oldName == null || oldName.length() == 0 || oldName.equals(newName)) {
            return;
        }
        File oldFile = new File(getDirectory(), oldName);
        if (oldFile.exists()) {
            // The listener hears of both successful and failed deletes; a file that is already
            // gone is not reported.
            boolean deleted = oldFile.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(key, oldFile.getPath(), deleted);
            }
        }
    }
}

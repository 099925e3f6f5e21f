/*
 * Declares the cache operations the playlist screen uses: queuing or running downloads, deleting
 * cached files, reading or setting each entry's status, progress and cached flag, and finding its
 * file on disk.
 */
package com.telrefen.burung.tekukurderkuku;

import android.app.PendingIntent;

/**
 * What the playlist screen asks of the audio cache. Every key or uri is the track's address.
 */
public interface AudioCacheApi {

    /**
     * Told each time an entry's state changes.
     */
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this only when the state differs from the entry's previous
         * one.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    boolean downloadFile(String key);

    /**
     * Queues a download of key into the cache folder. With autoplay, autoplayIntent is sent once
     * the file is there.
     */
    boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    /**
     * The full path of the cached file for the address uri, "" when it has none.
     */
    String getCachedPath(String uri);

    void setItemProgress(String uri, int progress);

    void setItemStatus(String uri, CacheItem.CacheState state);

    void setItemFlag(String uri, boolean cached);
}

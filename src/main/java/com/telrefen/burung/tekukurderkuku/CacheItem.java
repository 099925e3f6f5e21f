/*
 * Holds the cache record of one track: a file name inside the cache folder, a pinned flag, a state
 * and a saved position. Lookups for an unknown address get the shared EMPTY item instead of null,
 * so callers can read its fields without a null check.
 */
package com.telrefen.burung.tekukurderkuku;

/**
 * One entry of the audio cache: the track's file in the cache folder, whether that file is kept
 * there (pinned, the cached flag), the download or play state, and the saved playback position.
 */
public class CacheItem {

    /**
     * QUEUED to ERROR follow a download; READY is an entry with nothing in progress (after an
     * ALREADY_IN_CACHE answer or a delete); PLAYING to STOPPED mirror the player for the entry.
     */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Built once when the class loads, so its fields keep their defaults: not pinned, no file
     * name, NONE and position 0.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean pinned;
    /**
     * The file's name inside AudioCacheMap.getDirectory(), not a full path; AudioCacheMap.getPath
     * gives the full path.
     */
    public String filePath;
    public CacheState state = CacheState.NONE;
    /**
     * Saved playback position in milliseconds; a reset sets it back to 0.
     */
    public int progress;

    /**
     * One shared item standing for an address the cache does not know; it is never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}

/*
 * A plain holder that lookups fill field by field; unset numbers stay 0 and strings stay null,
 * except description, which starts as "".
 */
package com.telrefen.burung.tekukurderkuku;

/**
 * What a track info lookup found: the tags of a file (artist, album, year) or the status of a
 * live stream's server (online, listeners, bitrate, and the song title as the description).
 */
public class TrackInfo {
    /**
     * Shared by every lookup that found nothing; the screen compares it by reference.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public String artist, album, year;
    /**
     * Stream status: 1 online, 0 offline. totalListeners holds the unique listeners.
     */
    public int online, currentListeners, totalListeners, peakListeners, maxListeners, bitrate;
    /**
     * Package access lets lookups here set it; callers elsewhere read it through getDescription.
     */
    String description = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The song a stream plays now, or "" when there is none.
     */
    public String getDescription() {
        return description;
    }
}

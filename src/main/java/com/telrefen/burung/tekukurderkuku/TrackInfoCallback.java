/*
 * Has one method, so a lambda can serve as the callback.
 */
package com.telrefen.burung.tekukurderkuku;

/**
 * Receives the result of a track info lookup; the info may be null when nothing was found.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}

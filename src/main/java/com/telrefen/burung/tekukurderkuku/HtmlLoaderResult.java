/*
 * Carries one parsed TrackInfo in a final field and holds nothing else.
 */
package com.telrefen.burung.tekukurderkuku;

/**
 * A loaded status page result, handed on to the screen's showTrackInfo.
 */
class HtmlLoaderResult {
    final TrackInfo info;

    HtmlLoaderResult(TrackInfo info) {
        this.info = info;
    }
}

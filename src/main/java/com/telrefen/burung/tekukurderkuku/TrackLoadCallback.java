/*
 * Hands a loaded HTML result for the selected track to the activity's track info display.
 */
package com.telrefen.burung.tekukurderkuku;

final class TrackLoadCallback implements HtmlLoaderTask.PlaylistLoadCallback {
    final Audio211870 activity;
    final AudioItem selectedItem;

    TrackLoadCallback(Audio211870 activity, AudioItem audioItem) {
        this.activity = activity;
        this.selectedItem = audioItem;
    }

    @Override
    public final void onLoaded(HtmlLoaderResult result) {
        Audio211870.showLoadedTrackInfo(this.activity, this.selectedItem, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep their message in the activity; every other error code is
        // dropped silently.
        switch (code) {
            case -3:
            case -1:
                this.activity.loadErrorMessage = message;
                return;
            default:
                return;
        }
    }
}

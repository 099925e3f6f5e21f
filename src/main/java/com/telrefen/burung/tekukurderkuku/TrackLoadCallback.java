package com.telrefen.burung.tekukurderkuku;

/**
 * Passes the playlist load result for the chosen item back to the activity.
 */
final class TrackLoadCallback implements HtmlLoaderTask.PlaylistLoadCallback {
    final /* synthetic */ Audio211870 this$0;
    final /* synthetic */ AudioItem val$selectedItem;

    TrackLoadCallback(Audio211870 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$selectedItem = audioItem;
    }

    @Override
    public final void onLoaded(HtmlLoaderResult result) {
        Audio211870.access$3300(this.this$0, this.val$selectedItem, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep their message in loadErrorMessage. All other errors are
        // dropped.
        switch (code) {
            case -3:
            case -1:
                this.this$0.loadErrorMessage = message;
                return;
            default:
                return;
        }
    }
}

package com.telrefen.burung.tekukurderkuku;

/**
 * Shows track info using only the item's own title and description. Artist, album and year are
 * left blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio211870 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    ShowTrackInfoRunnable(Audio211870 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio211870.access$5300(this.this$0);
        // In this path access$5500 runs before the fields are filled, while the callback path runs
        // it after.
        Audio211870.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio211870.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

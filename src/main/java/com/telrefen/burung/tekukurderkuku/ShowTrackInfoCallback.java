package com.telrefen.burung.tekukurderkuku;

/**
 * Fills the activity's track info fields from a lookup result and opens dialog 2, replacing the
 * progress dialog 3.
 */
final class ShowTrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Audio211870 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    ShowTrackInfoCallback(Audio211870 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio211870.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null result leaves artist, album and year blank instead of keeping values from an
        // earlier track.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a single track.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio211870.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio211870.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}

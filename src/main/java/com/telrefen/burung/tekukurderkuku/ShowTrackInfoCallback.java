/*
 * Holds the activity and the track being shown until a track info lookup answers. onTrackInfo then
 * writes into the activity's fields and dialogs directly, so it has to run on that activity's UI
 * thread.
 */
package com.telrefen.burung.tekukurderkuku;

/**
 * Fills the activity's track info fields from a lookup result and opens the track info dialog,
 * replacing the progress dialog.
 */
final class ShowTrackInfoCallback implements TrackInfoCallback {
    final Audio211870 activity;
    final AudioItem audioItem;

    ShowTrackInfoCallback(Audio211870 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(Audio211870.TRACK_INFO_LOADER_DIALOG_ID);
        Audio211870.clearTrackInfoRequest(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result clears artist, album and year to empty, so no values from an earlier track
        // stay visible.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio211870.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // The HTML check runs only after all fields are filled, so it sees this track's values.
        Audio211870.checkTrackHtml(this.activity);
        this.activity.showDialog(Audio211870.TRACK_INFO_DIALOG_ID);
    }
}

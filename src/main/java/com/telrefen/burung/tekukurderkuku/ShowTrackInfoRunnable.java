/*
 * Shows track info for one AudioItem with no lookup result. It closes the loader dialog and fills
 * the activity's fields from the item alone, leaving artist, album and year blank, then opens the
 * track info dialog. Its dialog calls need the activity's UI thread.
 */
package com.telrefen.burung.tekukurderkuku;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio211870 activity;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audio211870 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio211870.TRACK_INFO_LOADER_DIALOG_ID);
        Audio211870.clearTrackInfoRequest(this.activity);
        // In this path checkTrackHtml runs before the fields are filled, while the callback path
        // runs it after.
        Audio211870.checkTrackHtml(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio211870.resetTrackInfoScroll(this.activity);
        // The flag is set before showDialog, so the activity already counts the info as showing
        // when the dialog is created.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio211870.TRACK_INFO_DIALOG_ID);
    }
}

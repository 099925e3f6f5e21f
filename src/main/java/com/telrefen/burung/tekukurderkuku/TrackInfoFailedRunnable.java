/*
 * Closes the track info loader dialog and shows a long toast saying the track info could not be
 * loaded.
 */
package com.telrefen.burung.tekukurderkuku;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio211870 activity;

    TrackInfoFailedRunnable(Audio211870 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio211870.TRACK_INFO_LOADER_DIALOG_ID);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.telrefen.burung.tekukurderkuku;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final /* synthetic */ Audio211870 this$0;

    TrackInfoFailedRunnable(Audio211870 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

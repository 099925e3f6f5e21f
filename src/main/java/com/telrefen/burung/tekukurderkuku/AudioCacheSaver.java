/*
 * Saves an in-memory audio cache map to disk on a worker thread. The map is taken from
 * AudioCacheService by file name and written with AudioCacheMap.save, and the outcome is broadcast
 * locally as SAVED, CANCELLED or ERROR along with the file name.
 */
package com.telrefen.burung.tekukurderkuku;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files. Started with startForegroundService, so it goes foreground on each start.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.telrefen.burung.tekukurderkuku.extra.";
    /**
     * Not the download notification's id: a notification id is shared by every service of the
     * app, and this one goes away when the saver stops.
     */
    private static final int NOTIFICATION_ID = 211871;

    /**
     * Set when the service is stopped before a save is written; the save then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification that the saver and the updater show while they run, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // The builder sets only a title (the app's name), a system download icon and the service
        // category, with no content text or timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, since a service started with
        // startForegroundService must call startForeground promptly or the system treats it as
        // failing.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Looked up before the cancel check, but nothing is written unless the service is still
        // running and a map is registered under that name.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            // No registered map means there is nothing in memory to save; the file on disk is left
            // as it was.
            result = "ERROR";
        } else {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.telrefen.burung.tekukurderkuku.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}

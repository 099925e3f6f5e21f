/*
 * Updates one entry of a saved audio cache in the background and reports SAVED, CANCELLED or ERROR
 * as a local broadcast. It uses the registered map if there is one; otherwise it loads or creates
 * a map just for this update.
 */
package com.telrefen.burung.tekukurderkuku;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one:
 * SET_DOWNLOADED marks KEY downloaded at PATH in AUDIO_CACHE_FILENAME and saves that file. The
 * map registered under that name is updated in place; otherwise the file is read, or a new map
 * is started when there is none. Every broadcast carries the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.telrefen.burung.tekukurderkuku.extra.";
    /**
     * Differs from AudioCacheSaver's id, so each service has its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 211872;

    /**
     * Set when the service is stopped before an update is saved; it then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.telrefen.burung.tekukurderkuku.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is ignored without a broadcast.
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the entry below becomes the first one of a
                    // new map, and the save then creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name is kept, since AudioCacheMap.getPath joins it with the shared
            // download folder; a different old name makes setFileName delete the old file.
            map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // A map loaded here is not registered with AudioCacheService, so a cancelled update to
            // it is lost; a registered map keeps the change in memory either way.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.telrefen.burung.tekukurderkuku.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}

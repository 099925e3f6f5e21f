/*
 * Loads a saved audio cache map on the service's worker thread and reports the outcome as a local
 * broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. Only a LOADED map is
 * registered; a cancelled load is read and then dropped.
 */
package com.telrefen.burung.tekukurderkuku;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers the map under that
 * name with AudioCacheService, which then takes it up on LOADED. Every broadcast carries FILENAME
 * and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.telrefen.burung.tekukurderkuku.extra.";

    /**
     * Set when the service is stopped while a load runs; the load then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    /**
     * The name labels the IntentService's worker thread.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.telrefen.burung.tekukurderkuku.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // The request's MERGE_AND_DELETE flag, false when absent, is echoed back unchanged; the
        // loader itself does nothing with it.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}

/*
 * Keeps one current audio cache map and serves AudioCacheApi calls against it, while the loading,
 * saving, downloading and update work runs in separate services that it starts with intents. Those
 * services answer with local broadcasts, and the four inner receivers turn each answer into state
 * changes and the service's own broadcasts. A static registry maps cache file names to maps, so a
 * map can be found by name across service instances and static calls. Downloads raise a running
 * count and each end lowers it; when the count reaches zero the current map is saved if it
 * changed, and the foreground notification is removed. onCreate must run before any other call,
 * because it sets the broadcast manager, the static folder and the receivers.
 */
package com.telrefen.burung.tekukurderkuku;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi method delegates to currentCache and falls back to an empty result while no
 * map is held.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The four receivers are created and registered once in onCreate, and unregistered and set to
     * null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * This is null until onCreate runs, and every broadcast helper and receiver reply goes through
     * it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * These hold the name of the file whose load or save is in flight, and "" when none is.
     * startLoad and startSaving refuse a name that is already in flight, and the receivers ignore
     * replies for any other name.
     */
    private String loadingFileName, savingFileName;
    /**
     * This is a load waiting for a save to finish. The saver receiver starts it once SAVED,
     * CANCELLED or ERROR arrives for the file being saved, and startLoad clears it when it starts
     * the same name.
     */
    private String pendingLoadFileName = "";
    /**
     * These are the keys of downloads this service has counted and not yet seen end. The set is
     * created on the first add and set back to null when it empties, so null means nothing is
     * pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Being static, this is shared by every instance and by the static helpers. registerCache
     * creates it on first use, so getCache returns null before any registration.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * This is the map that all AudioCacheApi calls and download replies act on. setCurrentFile or
     * a merge load can replace it, and onDestroy sets it to null.
     */
    AudioCacheMap currentCache;
    String currentFileName = "";
    /**
     * Each map the service adopts gets this listener, which turns the map's delete result into a
     * DELETED broadcast or an ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String filename, boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };
    /**
     * The map calls statusCallback, which stamps lastChangeTime, broadcasts STATUS_CHANGE with the
     * state's enum name and the key, and then forwards to statusListener when that field is
     * non-null.
     */
    private AudioCacheApi.StatusListener statusListener, statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Stamping the time here lets hasChangesSinceSave, and so saveIfChanged, see any
            // status change as unsaved.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.telrefen.burung.tekukurderkuku.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.STATUS", status.name());
            intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // The field is read once into a local, so the null check and the call use the same
            // listener.
            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Both hold System.currentTimeMillis values and start at 0, so nothing counts as changed until
     * the first change is stamped.
     */
    private long lastSaveTime, lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each download started by enqueueDownload adds one. Each counted DOWNLOADED, CANCELLED or
     * ERROR subtracts one and clamps the count at 0, so extra end events cannot drive it negative.
     */
    private int activeDownloads;

    /**
     * This reads the flag stored under "notfound_" plus the key in the private preferences named
     * "AudioCacheService". An empty key gives false without a read, and the key must not be null.
     */
    static boolean isNotFound(Context context, String key) {
        boolean notFound = false;
        if (key.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + key, false);
            }
        }
        return notFound;
    }

    /**
     * This sets the same flag to true. apply writes to disk in the background, but the in-memory
     * preferences change at once, so isNotFound sees the flag right away. A null or empty key is
     * ignored, and nothing in this class sets the flag back to false.
     */
    private static void markNotFound(Context context, String key) {
        if (null != key && key.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The comparison is strict. For example, a change at 1000 and a save confirmed at 1200 give
     * false, and a later change at 1500 gives true.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A null cache removes the entry for the name, and a null or empty name is ignored. The map
     * behind the registry is created on the first call.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (null != filename && filename.length() > 0) {
            if (null == cachesByName) {
                cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (null != cachesByName) {
                if (null != cache) {
                    cachesByName.put(filename, cache);
                } else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * True when a map is registered under filename, or when isNotFound says the file was merged
     * and deleted (or looked for and missing), so a merge-and-delete load of it is not started
     * again.
     */
    static boolean hasCacheFile(Context context, String filename) {
        return getCache(filename) != null || isNotFound(context, filename);
    }

    /**
     * This returns null for a null or empty name, before anything is registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (null != filename && filename.length() > 0) {
            if (null != cachesByName) {
                return cachesByName.get(filename);
            }
        }
        return null;
    }

    /**
     * The builder is made once and reused, so each progress update edits the same notification.
     * The channel id "audio_cache" matches the channel onCreate creates on Android O and later,
     * and setOnlyAlertOnce keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * This saves under currentFileName only when a change is newer than the last confirmed save.
     * startSaving ignores an empty name or a null map, so nothing is saved before a file is set.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * An ArraySet holds each key once, so adding a key that is already pending leaves a single
     * entry.
     */
    private void addPending(String key) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Every broadcast helper sends a local broadcast with CATEGORY_DEFAULT, so only receivers
     * registered in this process through LocalBroadcastManager get it.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.telrefen.burung.tekukurderkuku.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.telrefen.burung.tekukurderkuku.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED and DELETED both carry the key as FROM_URI and the file path as TO_PATH.
     */
    final void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.telrefen.burung.tekukurderkuku.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI", key);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.telrefen.burung.tekukurderkuku.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI", key);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Despite the parameter name, callers pass the item key here, and it goes out as the FILE
     * extra alongside the message.
     */
    final void broadcastErrorWithMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.telrefen.burung.tekukurderkuku.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This sends an ERROR broadcast with FILE set to "" and no message, for failures that have no
     * key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.telrefen.burung.tekukurderkuku.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This gives false for a null key or when no download is pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null) ? pendingDownloads.contains(key) : false;
    }

    /**
     * If no map is registered under the name, a fresh map is created, wired, registered and
     * loaded, and the loader fills it later. If a map is registered, it is adopted instead; with
     * merge set it first takes in currentCache's entries, so items already in memory carry over to
     * the new file. currentFileName is set last, after the map is chosen.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(deleteListener);
            currentCache.statusListener = statusCallback;
            AudioCacheService.registerCache(filename, currentCache);
            startLoad(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusCallback;
            if (merge && currentCache != null) {
                // The identity check keeps a map from merging into itself when the same file is
                // set again.
                if (newCache != currentCache) {
                    newCache.mergeFrom(currentCache);
                }
            }
            currentCache = newCache;
        }
        currentFileName = filename;
    }

    /**
     * A null or empty name, or the name already loading, starts nothing, so repeated requests for
     * one file start one AudioCacheLoader.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME", filename);
        // The loader receiver compares every reply's FILENAME against this name, so a reply for
        // any other name is ignored.
        loadingFileName = filename;
        startService(intent);
        if (filename.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * This starts no save for a missing name or map, or while the same name is already saving.
     * Registering the map under the name first makes it reachable through getCache(filename) for
     * the duration of the save.
     */
    private void startSaving(String filename, AudioCacheMap cacheToSave) {
        if (filename == null || filename.length() == 0 || cacheToSave == null || filename.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(filename, cacheToSave);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME", filename);
        savingFileName = filename;
        // ContextCompat calls startForegroundService on Android O and later, and startService on
        // earlier versions.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Binding hands out a LocalBinder wrapping this instance. onUnbind returns true, so the
     * platform calls onRebind on later binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * The order matters: the static context and folder come first, then the broadcast manager
     * every helper needs, then the notification channel, the current map, and the receivers last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkChecker and the maps' download folder are static, so they are set up here.
        NetworkChecker.context = getApplicationContext();
        // Every map builds download paths from this static folder, which is the Music directory
        // under the app's external files directory.
        AudioCacheMap.directory = getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O. IMPORTANCE_LOW and the settings below keep download
        // progress silent, hidden on the lock screen and without a badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A fresh instance has no map. The shared EMPTY map is not used for writes, so a new map
        // replaces it too.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteListener);
        }
        currentCache.statusListener = statusCallback;
        // Each filter lists exactly the actions its receiver's onReceive handles, and registering
        // through the local manager limits delivery to this process.
        if (downloaderReceiver == null) {
            IntentFilter downloaderReceiverFilter = new IntentFilter(
                    "com.telrefen.burung.tekukurderkuku.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction(
                    "com.telrefen.burung.tekukurderkuku.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction(
                    "com.telrefen.burung.tekukurderkuku.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverFilter.addAction(
                    "com.telrefen.burung.tekukurderkuku.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction(
                    "com.telrefen.burung.tekukurderkuku.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderReceiverFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter(
                    "com.telrefen.burung.tekukurderkuku.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction(
                    "com.telrefen.burung.tekukurderkuku.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction(
                    "com.telrefen.burung.tekukurderkuku.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
                // Resetting the in-flight name means the first startSaving on this instance is not
                // blocked by an old name.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter(
                    "com.telrefen.burung.tekukurderkuku.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction(
                    "com.telrefen.burung.tekukurderkuku.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction(
                    "com.telrefen.burung.tekukurderkuku.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction(
                    "com.telrefen.burung.tekukurderkuku.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
                // As with saving, the loading guard starts empty, so the first startLoad goes
                // through.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter(
                    "com.telrefen.burung.tekukurderkuku.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction(
                    "com.telrefen.burung.tekukurderkuku.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction(
                    "com.telrefen.burung.tekukurderkuku.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no reply reaches a service being torn down. The save
     * runs while currentCache is still set, and the map's listeners are then cleared because the
     * static registry can keep that map alive after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveIfChanged needs currentCache and currentFileName, so it has to run before
        // currentCache is set to null below.
        saveIfChanged();
        if (this.currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatch is by action, and START and SET_ITEM do nothing. For SAVE_CACHE and LOAD_CACHE a
     * missing FILENAME falls back to the current file. START_NOT_STICKY means the system does not
     * restart the service after killing it unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.telrefen.burung.tekukurderkuku.AudioCache.action.START")) {
        } else if (action.equals("com.telrefen.burung.tekukurderkuku.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only if something changed. For example, a
            // change stamped at 1500 after a save confirmed at 1200 saves, while no change since
            // 1200 skips the save.
            if (!intent.getBooleanExtra("com.telrefen.burung.tekukurderkuku.extra.ONLY_IF_CHANGED", false) || hasChangesSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.telrefen.burung.tekukurderkuku.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoad(filename);
        } else if (action.equals("com.telrefen.burung.tekukurderkuku.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.telrefen.burung.tekukurderkuku.AudioCache.action.DOWNLOAD")) {
            // The download intent's extras map one to one onto the parameters of enqueueDownload.
            // A missing AUTOPLAY_INTENT gives null, so the downloader gets none.
            enqueueDownload(
                    intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI"),
                    intent.getBooleanExtra("com.telrefen.burung.tekukurderkuku.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.telrefen.burung.tekukurderkuku.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.telrefen.burung.tekukurderkuku.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.telrefen.burung.tekukurderkuku.AudioCache.action.DELETE")) {
            deleteCachedFile(
                    intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * This handles replies from AudioCacheLoader in two modes. A MERGE_AND_DELETE load folds
     * another file's map into the current one and removes that file, and a plain load installs the
     * current file's map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telrefen.burung.tekukurderkuku.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    // The merge branch acts only when the loaded file is not the current one and
                    // its map was registered. Either way it returns before the plain-load code
                    // below.
                    if (intent.getBooleanExtra("com.telrefen.burung.tekukurderkuku.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then drop the loaded file
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap fileCache = AudioCacheService.getCache(filename);
                            if (fileCache != null) {
                                fileCache.deleteListener = deleteListener;
                                fileCache.statusListener = statusCallback;
                                // fileCache takes in currentCache's entries, then becomes
                                // currentCache and is registered under currentFileName. The result
                                // is the union of both maps, stored under the current name.
                                if ((fileCache != currentCache) && (currentCache != null)) {
                                    fileCache.mergeFrom(currentCache);
                                }
                                currentCache = fileCache;
                                AudioCacheService.registerCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and that stored file is what gets removed once
                                // its entries have been merged.
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFileName = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The delete runs in the background and its result is ignored,
                                    // because the merged data already lives in the current map.
                                    FileDeleter deleter = new FileDeleter(
                                            new FileDeleter.FileDeleteListener() {
                                                public void onDeleteResult(boolean result) {
                                                }
                                            });
                                    deleter.execute(cacheFileName);
                                }
                                // The not-found flag makes hasCacheFile report the file as
                                // handled, so it is not merged again. Unregistering the name drops
                                // the map from the static registry.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                AudioCacheService.registerCache(filename, null);
                                // The merge changed the current map, so this stamp makes the next
                                // saveIfChanged write it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                        return;
                    }
                    // A plain load applies only if its file is still current. setCurrentFile with
                    // merge adopts the registered map, and if that is a different object it first
                    // takes in the entries held in memory.
                    if (filename.equals(currentFileName)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.telrefen.burung.tekukurderkuku.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME");
                if (null != filename && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.telrefen.burung.tekukurderkuku.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME");
                // For a merge load a missing file is only flagged, so it is not looked for again.
                // For a plain load of the file in flight, an ERROR without a key is broadcast and
                // the guard is freed.
                if (intent.getBooleanExtra("com.telrefen.burung.tekukurderkuku.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                } else
                if (null != filename && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.telrefen.burung.tekukurderkuku.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME");
                // A failed merge load is dropped without a broadcast and without setting the
                // not-found flag.
                if (intent.getBooleanExtra("com.telrefen.burung.tekukurderkuku.extra.MERGE_AND_DELETE", false)) {
                    return;
                } else
                if (null != filename && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * All three outcomes free the save guard and start any waiting load. Only SAVED stamps
     * lastSaveTime, so after CANCELLED or ERROR the changes still count as unsaved and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telrefen.burung.tekukurderkuku.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME");
                if (null != filename && filename.equals(savingFileName)) {
                    // The save time is stamped on the SAVED reply rather than when the save
                    // starts.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.telrefen.burung.tekukurderkuku.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.telrefen.burung.tekukurderkuku.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME");
                if (null != filename && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.telrefen.burung.tekukurderkuku.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME");
                if (null != filename && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Downloader replies are handled for the current map when the download was tagged with the
     * current cache file, or when the current map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentAudioCacheFilename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes AUDIO_CACHE_FILENAME, the file that was current when
            // enqueueDownload started the download. A missing tag gives false.
            boolean currentFileDownload = (intentAudioCacheFilename != null) ?
                    intentAudioCacheFilename.equals(currentFileName) : false;
            if ("com.telrefen.burung.tekukurderkuku.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI");
                if (null != key && key.length() > 0) {
                    if (currentFileDownload || currentCache.hasItem(key)) {
                        String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.TO_PATH");
                        // Marking the item DOWNLOADING, through statusCallback, also stamps a
                        // change. Adding the key to pending, which ArraySet dedupes, lets the
                        // later end event lower the count.
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        addPending(key);
                        Intent i = new Intent();
                        i.setAction("com.telrefen.burung.tekukurderkuku.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI", key);
                        i.putExtra("com.telrefen.burung.tekukurderkuku.extra.TO_PATH", filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("com.telrefen.burung.tekukurderkuku.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI");
                if (null != key && key.length() > 0) {
                    if (currentFileDownload || currentCache.hasItem(key)) {
                        String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.TO_PATH");
                        // The cached flag is set before the status, so listeners reacting to
                        // DOWNLOADED see the item as cached.
                        currentCache.setCached(key, true);
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is fired here. CanceledException means its
                        // target was cancelled, and in that case nothing is played.
                        if (intent.getBooleanExtra("com.telrefen.burung.tekukurderkuku.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = (PendingIntent)intent.getParcelableExtra("com.telrefen.burung.tekukurderkuku.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // This is computed before the key leaves pendingDownloads, since
                        // afterwards isPending(key) would be false.
                        boolean isPendingDownload = currentFileDownload || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Both paths broadcast DOWNLOADED, but only a counted download lowers
                        // activeDownloads. For example, with two queued downloads the count goes
                        // from 2 to 1 and the service stays in the foreground; the second goes to
                        // 0, which saves if changed and removes the notification.
                        if (!isPendingDownload) {
                            broadcastDownloaded(key, filename);
                        } else {
                            broadcastDownloaded(key, filename);
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is recorded by the updater service
                    if (!currentFileDownload) {
                        // This runs for any download tagged with a different cache file, whether
                        // or not the block above matched the key. AudioCacheUpdater records it in
                        // that file, and its reply reaches AudioCacheUpdaterReceiver.
                        String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.TO_PATH");
                        if (intentAudioCacheFilename != null && intentAudioCacheFilename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                filename != null && filename.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.telrefen.burung.tekukurderkuku.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // This copies every extra of the downloader broadcast, AUTOPLAY
                                // and AUTOPLAY_INTENT included, before the explicit cache name,
                                // key and path are set.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.telrefen.burung.tekukurderkuku.extra.AUDIO_CACHE_FILENAME", intentAudioCacheFilename);
                            updaterIntent.putExtra("com.telrefen.burung.tekukurderkuku.extra.KEY", key);
                            updaterIntent.putExtra("com.telrefen.burung.tekukurderkuku.extra.PATH", filename);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.telrefen.burung.tekukurderkuku.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI");
                if (null != key && key.length() > 0) {
                    if (currentFileDownload || currentCache.hasItem(key)) {
                        // Missing extras give 0. Both values are cast to int for setProgress; for
                        // example, 512000 of 1024000 bytes shows as half full.
                        long progress = intent.getLongExtra("com.telrefen.burung.tekukurderkuku.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.telrefen.burung.tekukurderkuku.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.TO_PATH");
                        // The notification shows only the base name. For example, "/x/Music/a.mp3"
                        // becomes "a.mp3"; a backslash is tried when no slash is found, and a name
                        // with neither is kept whole.
                        if (filename == null) {
                            filename = "";
                        } else {
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = filename.substring(pos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // This uses the same id as startForeground, so the update replaces the
                        // foreground notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.telrefen.burung.tekukurderkuku.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI");
                if (null != key && key.length() > 0) {
                    if (currentFileDownload || currentCache.hasItem(key)) {
                        // A cancel sets the item's status, which is broadcast through
                        // statusCallback. Only a counted download lowers the count, with the same
                        // save and stopForeground at zero.
                        currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                        if (currentFileDownload || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.telrefen.burung.tekukurderkuku.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI");
                if (null != key && key.length() > 0) {
                    if (currentFileDownload || currentCache.hasItem(key)) {
                        currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                        // The downloader's message, when present, goes out with the key as FILE.
                        // Otherwise a keyless ERROR is sent.
                        String errorText = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.ERROR_MESSAGE");
                        if (errorText != null && errorText.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.telrefen.burung.tekukurderkuku.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.telrefen.burung.tekukurderkuku.extra.ERROR_MESSAGE", errorText);
                            i.putExtra("com.telrefen.burung.tekukurderkuku.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        if (currentFileDownload || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This handles replies from AudioCacheUpdater for downloads recorded in another cache file. A
     * key still in pendingDownloads ends that download's count here, just like a downloader reply.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telrefen.burung.tekukurderkuku.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.KEY");
                if (null != key && key.length() > 0) {
                    String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.PATH");
                    if (intent.getBooleanExtra("com.telrefen.burung.tekukurderkuku.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = (PendingIntent)intent.getParcelableExtra("com.telrefen.burung.tekukurderkuku.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; only a pending key lowers
                    // activeDownloads, with a save and stopForeground once it reaches 0.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filename);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filename);
                    }
                }
            } else if ("com.telrefen.burung.tekukurderkuku.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error from the updater sends no broadcast and only ends a pending
                // key's count.
                String key = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.KEY");
                if (null != key && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.telrefen.burung.tekukurderkuku.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.KEY");
                if (null != key && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * This is a plain download, with no overwrite and no autoplay.
     */
    @Override
    public final boolean downloadFile(final String key) {
        return enqueueDownload(key, false, false, null);
    }

    @Override
    public final boolean enqueueDownload(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        if (currentCache == null || key == null || key.length() == 0) {
            return false;
        }
        if (!overwrite && currentCache.isCached(key)) {
            String destFileName = currentCache.getPath(key);
            File destFile = new File(destFileName);
            if (destFile.exists()) {
                currentCache.setStatus(key, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.telrefen.burung.tekukurderkuku.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI", key);
                intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.TO_PATH", destFileName);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        // Counted only once the download is sure to run, so its DONE or ERROR lowers the count.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count rises before startForeground shows the notification that later progress
        // updates replace.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
        // mkdirs creates any missing parent folders for the map's directory, and an existing
        // directory leaves it unchanged.
        File dirsToCreate = new File(currentCache.getDirectory());
        dirsToCreate.mkdirs();
        // The new name is stored on the item before getPath is called below, so TO_PATH points at
        // the new file.
        String fileName = currentCache.createFileName(key);
        currentCache.setFileName(key, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI", key);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.TO_PATH", currentCache.getPath(key));
        // The downloader is asked for audio and told to reject text/html.
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.AUTOPLAY", autoplay);
        // The download is tagged with the file that is current now. If the current file changes
        // before it ends, the DOWNLOADED reply takes the updater path for this tagged file.
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.OVERWRITE", false);
        ArrayList<String> invalidMimeTypes = new ArrayList<String>();
        invalidMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.telrefen.burung.tekukurderkuku.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
        startService(intent);
        // The key is added after startService, in the same call, so isPending sees it for every
        // later request.
        addPending(key);
        return true;
    }

    /**
     * A missing map, an empty key or an uncached item returns false. Any cached item returns true.
     * An existing file is deleted in the background, and the listener updates the item and
     * broadcasts later. A file already gone clears the flag at once without a broadcast, and an
     * empty path changes nothing.
     */
    @Override
    public final boolean deleteCachedFile(final String key) {
        if (currentCache == null || key == null || key.length() == 0) {
            return false;
        }
        if (currentCache.isCached(key)) {
            final String fileName = currentCache.getPath(key);
            if (fileName != null && fileName.length() > 0) {
                File fileObject = new File(fileName);
                if (fileObject.exists()) {
                    FileDeleter deleter = new FileDeleter(
                        new FileDeleter.FileDeleteListener() {
                            public void onDeleteResult(boolean result) {
                                // The listener runs after the background delete. On success the
                                // item is uncached and READY, and on failure a formatted error is
                                // sent for the key.
                                if (result) {
                                    currentCache.setCached(key, false);
                                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, fileName);
                                } else {
                                    broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, fileName));
                                }
                            }
                        }
                    );
                    deleter.execute(fileName);
                } else {
                    currentCache.setCached(key, false);
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no map these give CacheItem.empty(); hasItem and isCached give false and getCachedPath
     * gives "".
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        return ((currentCache != null) ? currentCache.getItem(key) : CacheItem.empty());
    }

    @Override
    public final boolean hasItem(String key) {
        return (currentCache != null) ? currentCache.hasItem(key) : false;
    }

    @Override
    public final boolean isCached(String key) {
        return (currentCache != null) ? currentCache.isCached(key) : false;
    }

    @Override
    public final String getCachedPath(String uri) {
        return (currentCache != null) ? currentCache.getPath(uri) : "";
    }

    /**
     * The three setters below are ignored while no map is held. Otherwise they go straight to the
     * map, whose status changes reach statusCallback.
     */
    @Override
    public final void setItemProgress(String uri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(uri, state);
        }
    }

    @Override
    public final void setItemFlag(String uri, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(uri, cached);
        }
    }

    /**
     * This saves the current map under the given name, which startSaving also registers. An empty
     * name or a name already saving starts nothing.
     */
    final void saveCache(String filename) {
        startSaving(filename, currentCache);
    }
}

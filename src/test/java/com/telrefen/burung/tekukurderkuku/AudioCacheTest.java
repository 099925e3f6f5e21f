/*
 * Exercises the audio cache through the playlist screen against a loopback HttpServer that serves
 * a 40000-byte patterned body. Each test opens Audio211870 with a fresh AudioCacheService and
 * AudioService from Host.bind, then picks context menu entries by group id and item index.
 * Robolectric only queues started services, so next pulls an intent out and run builds the service
 * for it; a download, load or save happens only when a test calls run. await polls a condition
 * while draining the main looper. The release latch is shared by serve and the tests and holds
 * back the second half of slow.mp3, so progress and cancellation can be seen mid-transfer.
 */
package com.telrefen.burung.tekukurderkuku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache jobs, driven through the playlist screen's context menu against tracks served
 * from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for extra keys; tests read EXTRA + "TRACK_INDEX" and EXTRA + "FILENAME" from started
     * intents.
     */
    private static final String EXTRA = "com.telrefen.burung.tekukurderkuku.extra.";
    /**
     * Context menu group ids passed through RoboMenuItem.setGroupId; select pairs one with a
     * playlist index used as the item id.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, GO_TO = 14, PLAY = 15,
            PAUSE = 16, STOP = 17, RESET = 18, DELETE = 19;
    /**
     * setUp fills it with i cast to byte, so 256 wraps to 0 and the pattern repeats every 256
     * bytes; assertArrayEquals then catches a chunk written at the wrong offset or cut short.
     */
    private static final byte[] BODY = new byte[40000];

    /**
     * Counted down once, by a test or by tearDown; after that every slow.mp3 response sends its
     * second half at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Keeps only the text after the last dot of each action, e.g. "...broadcast.ALREADY_IN_CACHE"
     * becomes "ALREADY_IN_CACHE", since the greedy regex eats everything up to that dot.
     */
    private final List<String> cacheBroadcasts = new ArrayList<String>();
    private Application app;
    private HttpServer server;
    private ActivityController<Audio211870> screen;
    private AudioCacheService cache;
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cacheBroadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        // The download test expects the file under getExternalFilesDir(DIRECTORY_MUSIC), so
        // external storage must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.telrefen.burung.tekukurderkuku.AudioCache.broadcast.ALREADY_IN_CACHE");
        // Every category on an incoming intent must be in the filter, so DEFAULT is added to
        // accept a broadcast that carries it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(cacheReceiver, filter);
        // Both cache file names are registered with null before each test; the restart test
        // repeats the first call to stand for a new process.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio211870_cache.dat", null);
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, which url reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A pool is needed because a slow.mp3 exchange can block on the latch for up to ten
        // seconds while other requests must still be answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * LocalBroadcastManager outlives the test, so the screen and the service let go of it here.
     */
    @After
    public void tearDown() {
        // Released before stopping the server so a blocked slow.mp3 handler does not sit out the
        // full ten-second wait.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(cacheReceiver);
        closeScreen();
    }

    /**
     * Does nothing unless startScreen ran; the cache service came from Host.bind rather than a
     * ServiceController, so onDestroy is called on it directly.
     */
    private void closeScreen() {
        if (screen != null) {
            screen.pause().stop();
            cache.onDestroy();
        }
    }

    /**
     * slow.mp3 holds back its second half until release; page.mp3 is HTML; missing.mp3 is 404.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("missing.mp3")) {
            // Length -1 means no body, so the client gets a bare 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // page.mp3 answers 200 but with an HTML type; the refusal test expects it to end in ERROR
        // just like the 404.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The full 40000-byte length is declared up front; the download test reads it back as the
        // notification's progress maximum.
        exchange.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The first 20000 bytes are flushed before any wait, so the client can report progress
            // and create its .part file while slow.mp3 is held.
            out.write(BODY, 0, BODY.length / 2);
            out.flush();
            if (path.endsWith("slow.mp3")) {
                // The await result is ignored: after ten seconds the rest is sent anyway.
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
        } catch (IOException | InterruptedException e) {
            // The client went away (cancelled)
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Opens the screen bound to a fresh cache service and the playback service, with the given
     * url tracks as its playlist.
     */
    private void startScreen(String... names) {
        // The cache instance is kept so tests can read item states and write its current map
        // directly.
        cache = Host.bind(AudioCacheService.class, "com.telrefen.burung.tekukurderkuku.AudioCache.action.START");
        Host.bind(AudioService.class, "com.telrefen.burung.tekukurderkuku.audio.action.START");
        screen = Robolectric.buildActivity(Audio211870.class).setup();
        Playlist playlist = new Playlist();
        playlist.id = "cache-test";
        for (String name : names) {
            playlist.items.add(new AudioItem(url(name), name, null, AudioItem.Source.URL));
        }
        // The playlist becomes current and PLAYLIST_EXPANDED is broadcast; idle then lets the
        // screen take in the new items.
        Audio211870_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Audio211870_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"));
        idle();
    }

    private void select(int group, int index) {
        // The item id is the playlist index and the group id the action, which is what
        // onContextItemSelected receives.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round so
        // callbacks posted by background work get delivered; the final assert fails if the
        // condition is still false.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The next started service of this class, skipping others; null when there is none.
     */
    private Intent next(Class<?> serviceClass) {
        Intent intent;
        // Intents of other classes are consumed and lost; next(Service.class) matches no component
        // name, so it drains the whole queue and returns null.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private <T extends Service> ServiceController<T> run(Class<T> serviceClass) {
        Intent intent = next(serviceClass);
        assertNotNull(serviceClass.getSimpleName() + " started", intent);
        // A fresh service is built from the dequeued intent and given one start command with
        // startId 1; the controller is returned so a later intent can reach the same instance.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    private CacheItem.CacheState state(String name) {
        return cache.getCacheItem(url(name)).state;
    }

    /**
     * Puts name in the current map as downloaded, its file present only if present is set.
     */
    private File putCached(String name, boolean present) throws IOException {
        // Writes straight into the service's current map, with no download, giving a DOWNLOADED
        // entry whose file name comes from createFileName.
        AudioCacheMap map = cache.currentCache;
        map.setFileName(url(name), map.createFileName(url(name)));
        map.setCached(url(name), true);
        map.setStatus(url(name), CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getCachedPath(url(name)));
        if (present) {
            file.getParentFile().mkdirs();
            // With present false nothing is written, so the map claims a file that does not exist.
            Files.write(file.toPath(), BODY);
        }
        return file;
    }

    @Test
    public void downloadShowsProgressThenCachesTheFileAndSavesTheMap() throws Exception {
        startScreen("slow.mp3");
        select(DOWNLOAD, 0);
        assertEquals(CacheItem.CacheState.QUEUED, state("slow.mp3"));
        run(FileDownloader.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // slow.mp3 is held at 20000 bytes, so the notification shows progress above zero but below
        // the maximum.
        await(() -> {
            Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(BODY.length, shadowOf(manager).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Lets the server send the remaining 20000 bytes.
        release.countDown();
        await(() -> state("slow.mp3") == CacheItem.CacheState.DOWNLOADED);

        File file = new File(cache.getCachedPath(url("slow.mp3")));
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url("slow.mp3")));
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        // Saving the map runs in a separate AudioCacheSaver service that must have been started
        // after the download; it only runs here.
        run(AudioCacheSaver.class);
        await(() -> app.getFileStreamPath("audio_cache.dat").exists() && isSavedAsCached("slow.mp3"));
    }

    /**
     * Reads audio_cache.dat back from disk; a failed load returns false so await keeps polling.
     */
    private boolean isSavedAsCached(String name) {
        try {
            return AudioCacheMap.load(app, "audio_cache.dat").isCached(url(name));
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void downloadAndPlayStartsThePlaybackServiceOnTheTrack() throws Exception {
        startScreen("song.mp3");
        select(DOWNLOAD_AND_PLAY, 0);
        run(FileDownloader.class);
        await(() -> state("song.mp3") == CacheItem.CacheState.DOWNLOADED);
        // After the download the play request reaches AudioService as a started intent for track
        // 0.
        Intent play = next(AudioService.class);
        assertEquals("com.telrefen.burung.tekukurderkuku.audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
    }

    @Test
    public void cancelStopsARunningDownloadAndKeepsNoFile() throws Exception {
        startScreen("slow.mp3");
        select(DOWNLOAD, 0);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        // The partial download sits at the cached path plus ".part".
        File part = new File(cache.getCachedPath(url("slow.mp3")) + ".part");
        // Cancel must arrive while the transfer is under way: the .part file exists and the state
        // is DOWNLOADING.
        await(() -> part.exists() && state("slow.mp3") == CacheItem.CacheState.DOWNLOADING);
        select(CANCEL, 0);
        // Cancel queues a second FileDownloader intent; it goes to the running instance as startId
        // 2 so it can stop the transfer in progress.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        // Frees the server thread; if the client has gone, the write fails and serve swallows the
        // exception.
        release.countDown();
        await(() -> state("slow.mp3") == CacheItem.CacheState.CANCELLED);
        assertFalse(part.exists());
        assertFalse(new File(cache.getCachedPath(url("slow.mp3"))).exists());
        assertFalse(cache.isCached(url("slow.mp3")));
    }

    @Test
    public void deleteFromCacheRemovesTheFile() throws Exception {
        startScreen("song.mp3");
        File file = putCached("song.mp3", true);
        select(DELETE, 0);
        await(() -> !cache.isCached(url("song.mp3")));
        assertFalse(file.exists());
        // Deleting returns the item to READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, state("song.mp3"));
    }

    @Test
    public void resetClearsProgressAndPlayPauseStopGoToTheService() {
        startScreen("song.mp3");
        // 5000 gives RESET some progress to clear.
        cache.setItemProgress(url("song.mp3"), 5000);
        select(RESET, 0);
        assertEquals(0, cache.getCacheItem(url("song.mp3")).progress);
        // Drains the queue so the loop sees only the intents each menu choice starts.
        next(Service.class);
        String prefix = "com.telrefen.burung.tekukurderkuku.audio.action.";
        int[] groups = {PLAY, PAUSE, STOP, GO_TO};
        // GO_TO is expected to send PLAY as well.
        String[] actions = {"PLAY", "PAUSE", "STOP", "PLAY"};
        for (int i = 0; i < groups.length; i++) {
            select(groups[i], 0);
            Intent intent = next(AudioService.class);
            assertNotNull(actions[i], intent);
            assertEquals(prefix + actions[i], intent.getAction());
        }
    }

    @Test
    public void refusedOrFailedDownloadsCacheNothingAndACachedFileIsNotFetchedAgain() throws Exception {
        startScreen("page.mp3", "missing.mp3", "song.mp3");
        select(DOWNLOAD, 0);
        run(FileDownloader.class);
        select(DOWNLOAD, 1);
        run(FileDownloader.class);
        await(() -> state("page.mp3") == CacheItem.CacheState.ERROR && state("missing.mp3") == CacheItem.CacheState.ERROR);
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            assertFalse(cache.isCached(url(name)));
            assertFalse(new File(cache.getCachedPath(url(name))).exists());
            assertFalse(new File(cache.getCachedPath(url(name)) + ".part").exists());
        }

        // song.mp3 is cached with its file present, so DOWNLOAD must not queue it.
        putCached("song.mp3", true);
        select(DOWNLOAD, 2);
        assertEquals(CacheItem.CacheState.READY, state("song.mp3"));
        // Exactly one broadcast, for song.mp3; the failed downloads sent none of this kind.
        assertEquals("[ALREADY_IN_CACHE]", cacheBroadcasts.toString());
        assertNull(next(FileDownloader.class));
        // No download runs, so the download notification does not come up.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheSurvivesARestartAndTheScreensFileIsMergedOnce() throws Exception {
        // Saved under the screen's own file name with progress 1200 for a track outside the
        // playlist; the merge should bring it into the service map and delete that file.
        AudioCacheMap screenFile = new AudioCacheMap(null);
        screenFile.setProgress("http://old/track.mp3", 1200);
        screenFile.save(app, "Audio211870_cache.dat");
        startScreen("song.mp3");
        // At connect the service loads its current file and merges the screen's file
        run(AudioCacheLoader.class);
        run(AudioCacheLoader.class);
        // Merged means the old track is in the map and the screen's file is gone.
        await(() -> cache.hasItem("http://old/track.mp3") && !app.getFileStreamPath("Audio211870_cache.dat").exists());
        putCached("song.mp3", true);
        cache.saveCache("audio_cache.dat");
        run(AudioCacheSaver.class);
        await(() -> isSavedAsCached("song.mp3"));
        // Destroying the service ends the first run.
        closeScreen();

        // A new process: nothing registered, the saved file is all there is
        AudioCacheService.registerCache("audio_cache.dat", null);
        next(Service.class);
        startScreen("song.mp3");
        Intent load = next(AudioCacheLoader.class);
        assertEquals("audio_cache.dat", load.getStringExtra(EXTRA + "FILENAME"));
        // Only one loader starts now, since the merge deleted the screen's file.
        assertNull(next(AudioCacheLoader.class));
        Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1);
        await(() -> cache.isCached(url("song.mp3")));
        // The 1200 progress survived the merge, the save and the reload.
        assertEquals(1200, cache.getCacheItem("http://old/track.mp3").progress);
    }

    @Test
    public void syncOnConnectKeepsFilesThatExistAndResetsMissingOnes() throws Exception {
        startScreen("here.mp3", "gone.mp3");
        putCached("here.mp3", true);
        putCached("gone.mp3", false);
        // Stopping and starting the screen reconnects; gone.mp3's file was never written, so it
        // loses its cached flag while here.mp3 keeps it.
        screen.stop().start();
        await(() -> !cache.isCached(url("gone.mp3")));
        assertTrue(cache.isCached(url("here.mp3")));
    }
}

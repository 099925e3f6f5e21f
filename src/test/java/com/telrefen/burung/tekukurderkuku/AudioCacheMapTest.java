/*
 * Robolectric tests of AudioCacheMap, FileDownloader and AudioCacheService. setUp points the
 * static AudioCacheMap.directory at a folder under the test app's files directory. It also builds
 * a map whose delete and status listeners record each call as text in deleted and changes, so the
 * tests can assert on those lists. The cached helper makes a second map holding one downloaded
 * file, used as the newer side of a merge and as the map saved to a file.
 */
package com.telrefen.burung.tekukurderkuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache map's rules: merging, file names, states and the file form; and the downloader's and
 * the service's own rules that need no server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Both addresses end in song.mp3 but differ in host, path and query, so their cache names must
     * still differ.
     */
    private static final String A = "http://host/a/song.mp3";
    private static final String B = "http://other/b/song.mp3?x=1";

    private Application app;
    private final List<String> deleted = new ArrayList<String>();
    private final List<String> changes = new ArrayList<String>();
    private AudioCacheMap map;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The directory is static and shared by every map, so it is set before any map is built.
        AudioCacheMap.directory = app.getFilesDir().getPath() + "/audio_cache";
        new File(AudioCacheMap.directory).mkdirs();
        // Each deletion is recorded as the key, a space and the success flag.
        map = new AudioCacheMap((key, filename, success) -> deleted.add(key + " " + success));
        map.statusListener = (key, status) -> changes.add(status.name());
    }

    /**
     * Has no delete listener; the entry is marked cached and DOWNLOADED under fileName.
     */
    private static AudioCacheMap cached(String key, String fileName) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(key, fileName);
        map.setCached(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        return map;
    }

    @Test
    public void mergeTakesTheNewerEntryButNeverForgetsACachedFile() throws IOException {
        // A gets a real one-byte file here, so the merge has something to delete; B is cached here
        // with no file name.
        map.setFileName(A, "old.mp3");
        map.setCached(A, true);
        Files.write(new File(map.getPath(A)).toPath(), new byte[] {1});
        map.setCached(B, true);
        AudioCacheMap newer = cached(A, "new.mp3");
        newer.setProgress(A, 700);
        newer.setStatus(B, CacheItem.CacheState.PLAYING);
        newer.setStatus("http://only/newer.mp3", CacheItem.CacheState.QUEUED);

        // A comes from the newer map: progress 700 and file new.mp3, with old.mp3 deleted and one
        // listener call, "A true".
        map.mergeFrom(newer);
        assertEquals(700, map.getItem(A).progress);
        assertEquals(new File(AudioCacheMap.directory, "new.mp3").getPath(), map.getPath(A));
        assertFalse(new File(AudioCacheMap.directory, "old.mp3").exists());
        assertEquals("[" + A + " true]", deleted.toString());
        // B was cached here and not in the newer map, so it stays as it was
        assertTrue(map.isCached(B));
        assertEquals(CacheItem.CacheState.NONE, map.getItemState(B));
        // An entry that only the newer map has is added as it is there.
        assertEquals(CacheItem.CacheState.QUEUED, map.getItemState("http://only/newer.mp3"));
        // The merged entries are copies
        newer.setProgress(A, 1);
        assertEquals(700, map.getItem(A).progress);
    }

    @Test
    public void fileNamesKeepTheExtensionAndDifferPerAddress() {
        // Each name ends in an underscore and the cleaned last path segment, and it repeats for
        // the same address.
        String a = map.createFileName(A);
        String b = map.createFileName(B);
        assertTrue(a, a.endsWith("_song.mp3"));
        assertTrue(b, b.endsWith("_song.mp3"));
        assertNotEquals(a, b);
        assertEquals(a, map.createFileName(A));
        // The space and the percent sign become underscores: "a b%20c.mp3" gives "a_b_20c.mp3".
        assertTrue(map.createFileName("http://h/a b%20c.mp3").endsWith("_a_b_20c.mp3"));
        // An address with no last segment still gets a name, 8 characters long.
        assertEquals(8, map.createFileName("http://h/").length());
        // Making a name stores nothing: A still has no path.
        assertEquals("", map.getPath(A));
    }

    @Test
    public void onlyARealStateChangeIsReportedAndUnknownAddressesAreEmpty() {
        map.setStatus(A, CacheItem.CacheState.QUEUED);
        // The repeated QUEUED is not reported.
        map.setStatus(A, CacheItem.CacheState.QUEUED);
        map.setStatus(A, CacheItem.CacheState.DOWNLOADING);
        assertEquals("[QUEUED, DOWNLOADING]", changes.toString());
        assertFalse(map.hasItem(B));
        assertEquals(CacheItem.CacheState.NONE, map.getItemState(B));
        // A null address counts as not cached rather than failing.
        assertFalse(map.isCached(null));
    }

    @Test
    public void theFileFormKeepsEveryField() throws IOException {
        AudioCacheMap saved = cached(A, "a.mp3");
        // B has progress and state but no file name, to check that a missing name also survives
        // the round trip.
        saved.setProgress(B, 4200);
        saved.setStatus(B, CacheItem.CacheState.PAUSED);
        saved.save(app, "test_cache.dat");

        AudioCacheMap loaded = AudioCacheMap.load(app, "test_cache.dat");
        assertTrue(loaded.isCached(A));
        assertEquals(saved.getPath(A), loaded.getPath(A));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getItemState(A));
        assertEquals(4200, loaded.getItem(B).progress);
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getItemState(B));
        assertEquals("", loaded.getPath(B));
    }

    @Test
    public void aFileAlreadyThereIsTakenAsTheDownloadWithoutOverwrite() throws Exception {
        File file = new File(AudioCacheMap.directory, "here.mp3");
        Files.write(file.toPath(), new byte[] {7});
        List<String> results = new ArrayList<String>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("com.telrefen.burung.tekukurderkuku.FileDownloader.broadcast.DOWNLOADED");
        // The default category in the filter lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent request = new Intent(app, FileDownloader.class);
        // Nothing listens there: a fetch would end in ERROR
        request.putExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI", "http://127.0.0.1:9/here.mp3");
        request.putExtra("com.telrefen.burung.tekukurderkuku.extra.TO_PATH", file.getPath());
        // onHandleIntent is called directly, so the download runs on the test thread.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        // Local broadcasts are delivered from the main looper, so it must run before the results
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // One DOWNLOADED broadcast and the unchanged one-byte file show that the existing file was
        // taken as it was.
        assertEquals(1, results.size());
        assertEquals(1, Files.size(file.toPath()));
    }

    @Test
    public void withoutANetworkNothingIsDownloadedAndAMergedFileCountsAsPresent() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // A null active network means no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(A));
        // No download service was started.
        assertNull(shadowOf(app).getNextStartedService());
        // The service is destroyed before the static checks, which need no instance.
        controller.destroy();

        assertFalse(AudioCacheService.hasCacheFile(app, "merged.dat"));
        // A map registered under the name counts as a cache file even with none on disk.
        AudioCacheService.registerCache("merged.dat", map);
        assertTrue(AudioCacheService.hasCacheFile(app, "merged.dat"));
        AudioCacheService.registerCache("merged.dat", null);
        app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit()
                .putBoolean("notfound_merged.dat", true).apply();
        assertTrue(AudioCacheService.hasCacheFile(app, "merged.dat"));
    }
}

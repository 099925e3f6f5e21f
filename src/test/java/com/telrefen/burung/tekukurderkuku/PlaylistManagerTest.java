/*
 * Tests Audio211870_PlaylistManager by sending it SAVE, LOAD, EXPAND and CANCEL intents. Each test
 * checks the broadcasts it sends, the status it stores, the static current playlist and the JSON
 * file in app storage, and also checks which intents the screen starts on refresh and on lifecycle
 * changes. listen resets the broadcast bus and records the five result actions. run builds a new
 * service for each call and polls until the expected number of broadcasts has arrived. Because run
 * counts every recorded broadcast, save and the tests clear the list between phases.
 */
package com.telrefen.burung.tekukurderkuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The prefix's last character is a separator: action names are appended after it, and
     * storeStatus drops that character to get the preferences name.
     */
    private static final String PREFIX = Audio211870_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.";
    /**
     * getFileStreamPath places this name in the app's private files directory, so tests can read
     * and rewrite what SAVE wrote.
     */
    private static final String FILE = "Audio211870_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void listen() throws Exception {
        Host.reset();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter rejects an intent that carries any category the filter lacks, so this lets
        // broadcasts that carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts = Host.collect(filter);
    }

    /**
     * The four arrays are parallel, one entry per track. Shuffle and repeat take non-default
     * values so the round-trip test can tell that they were restored and not defaulted.
     */
    private Playlist bundledPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistKey = "Audio211870/playlist_688945_667721_211870";
        builder.setTrackArrays(new String[] { "a.wav", "b.wav" }, new String[] { "A", "B" },
                new String[] { "first", "second" }, new String[] { "asset", "url" });
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerName = Audio211870.class.getName();
        return builder.build();
    }

    /**
     * Starts the manager with the given intents as Android does and waits for as many broadcasts.
     */
    private Intent run(int expected, Intent... intents) throws InterruptedException {
        // A new service object per call means only static state, such as the current playlist and
        // the stored status, carries from one run to the next.
        ServiceController<Audio211870_PlaylistManager> controller =
                Robolectric.buildService(Audio211870_PlaylistManager.class).create();
        // Start ids count up from 1 in the order given, so a CANCEL listed first is handled before
        // the intent that follows it.
        int id = 1;
        for (Intent intent : intents) {
            controller.get().onStartCommand(intent, 0, id++);
        }
        // Polls up to 500 × 10 ms, about five seconds, idling the main looper each time so posted
        // work and local broadcasts reach the receiver. It stops early once enough broadcasts have
        // arrived, and the assertion also fails if extra ones arrived.
        for (int i = 0; i < 500 && broadcasts.size() < expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, broadcasts.size());
        return broadcasts.get(expected - 1);
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, app, Audio211870_PlaylistManager.class);
    }

    /**
     * Works as setup: it saves through the service, checks the result, then empties the broadcast
     * list so the caller's next run counts from zero.
     */
    private void save(Playlist playlist) throws Exception {
        Audio211870_PlaylistManager.setCurrentPlaylist(playlist);
        Intent saved = run(1, action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(PlaylistStatus.SAVED, Audio211870_PlaylistManager.readStatus(app));
        broadcasts.clear();
    }

    private String status(Intent intent) {
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savedListLoadsBackWithItsItemsModesAndOrder() throws Exception {
        Playlist playlist = bundledPlaylist();
        // Index 1 rather than 0, so a restored index cannot be mistaken for a default.
        playlist.setCurrentIndex(1);
        save(playlist);
        // With the static playlist cleared, the copy checked below can only have come from the
        // file.
        Audio211870_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(1, Audio211870_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        // A fresh load reports FRESH, not the SAVED left by the save above.
        assertEquals(PlaylistStatus.FRESH, Audio211870_PlaylistManager.readStatus(app));
        Playlist copy = Audio211870_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(playlist.items, copy.items);
        assertEquals(playlist.shuffleOrder, copy.shuffleOrder);
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
        assertEquals(playlist.ownerName, copy.ownerName);
        assertEquals(playlist.folder, copy.folder);
        assertTrue(copy.isSameAs(playlist));
    }

    @Test
    public void ageRule() throws Exception {
        save(bundledPlaylist());
        File file = app.getFileStreamPath(FILE);
        // Parses the saved file so its timestamp can be rewritten and the file written back.
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));

        // The saved playlist is 2 × 86400000 = 172800000 ms old, more than the one-day limit of
        // 86400000, so LOAD must report STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * DAY);
        writeJson(file, json);
        Intent intent = action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
        Intent stale = run(1, intent);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));
        // No limit accepts any age
        broadcasts.clear();
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED",
                run(1, Audio211870_PlaylistManager.createLoadIntent(app, FILE)).getAction());

        // A timestamp in the future is stale under a limit
        json.put("timestamp", System.currentTimeMillis() + DAY);
        writeJson(file, json);
        broadcasts.clear();
        assertEquals("STALE", status(run(1, intent)));
    }

    private static void writeJson(File file, JSONObject json) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void missingOrUnreadableFileIsNotLoaded() throws Exception {
        Intent missing = run(1, Audio211870_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        // A number where the items belong makes the file exist but fail to parse, giving
        // ERROR_LOADING rather than NOT_FOUND.
        writeJson(app.getFileStreamPath(FILE), new JSONObject().put("items", 1));
        broadcasts.clear();
        assertEquals("ERROR_LOADING", status(run(1, Audio211870_PlaylistManager.createLoadIntent(app, FILE))));
    }

    @Test
    public void refreshExpandsTheResourceListShowsItAndSavesIt() throws Exception {
        Audio211870 activity = Host.launch();
        // Drops the services started while launching, so the next started service is the one the
        // refresh item started.
        shadowOf(app).clearStartedServices();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));

        Intent expandIntent = shadowOf(app).getNextStartedService();
        assertEquals(PREFIX + "action.EXPAND", expandIntent.getAction());
        // One EXPAND gives two broadcasts in order, EXPANDED then SAVED. run returns the second
        // one.
        Intent expanded = run(2, expandIntent);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", expanded.getAction());
        assertEquals(PlaylistStatus.SAVED, Audio211870_PlaylistManager.readStatus(app));

        Playlist shown = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        // Reference identity: the adapter must hold the manager's own playlist object, not a copy.
        assertTrue(shown == Audio211870_PlaylistManager.getCurrentPlaylist());
        String[] titles = activity.getResources().getStringArray(R.array.Audio211870_track_titles);
        // The expanded list has one item per entry in the title resource array.
        assertEquals(titles.length, shown.size());
        assertEquals(titles[0], shown.getItem(0).title);
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveWithoutListOrNameFails() throws Exception {
        Audio211870_PlaylistManager.setCurrentPlaylist(null);
        Intent error = run(1, action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", status(error));

        Audio211870_PlaylistManager.setCurrentPlaylist(bundledPlaylist());
        broadcasts.clear();
        // The playlist is now set, but there is no FILENAME extra, so saving still fails. isSaving
        // must not be left true afterwards.
        assertEquals("ERROR_SAVING", status(run(1, action("SAVE"))));
        assertFalse(Audio211870_PlaylistManager.isSaving(app));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        save(bundledPlaylist());
        // CANCEL gets start id 1 and the load gets id 2, so the load that comes after the cancel
        // reports CANCELLED_LOADING instead of loading.
        Intent cancelled = run(1, action("CANCEL"), Audio211870_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("CANCELLED_LOADING", status(cancelled));

        broadcasts.clear();
        // The expansion reads the track-file array named by FILES_RES_ID. Preceded by CANCEL, it
        // must end as CANCELLED_EXPANDING and leave isLoading false.
        Intent expand = action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio211870_track_files);
        assertEquals("CANCELLED_EXPANDING", status(run(1, action("CANCEL"), expand)));
        assertFalse(Audio211870_PlaylistManager.isLoading(app));
    }

    private void storeStatus(PlaylistStatus status) {
        // Writes the STATUS key into the preferences named by the prefix without its last
        // character, as the test's later isLoading check reads it. commit writes synchronously, so
        // the next read sees the value.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", status.name()).commit();
    }

    @Test
    public void expandableListIsSavedOnStopAndReloadedOrReexpandedOnRestart() {
        Host.bindServices();
        // A list that was being loaded when the screen was last saved keeps its expandable flag
        storeStatus(PlaylistStatus.LOADING);
        Bundle state = new Bundle();
        state.putBoolean("PlaylistIsExpandable", true);
        // setup(state) passes the bundle to the activity as its saved instance state.
        ActivityController<Audio211870> controller = Robolectric.buildActivity(Audio211870.class).setup(state);
        assertTrue(Audio211870_PlaylistManager.isLoading(app));

        storeStatus(PlaylistStatus.EXPANDED);
        shadowOf(app).clearStartedServices();
        // getNextStartedService pops from the queue, so the SAVE taken here leaves the EXPAND
        // started by restart as the next entry.
        controller.pause().stop();
        assertEquals(PREFIX + "action.SAVE", shadowOf(app).getNextStartedService().getAction());
        controller.restart();
        assertEquals(PREFIX + "action.EXPAND", shadowOf(app).getNextStartedService().getAction());

        storeStatus(PlaylistStatus.SAVED);
        controller.stop();
        // Clearing after stop discards whatever the stop started, so the only entry left is the
        // one started by restart.
        shadowOf(app).clearStartedServices();
        controller.restart();
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(PREFIX + "action.LOAD", load.getAction());
        // With status SAVED, the restart reloads instead of expanding, and it limits the age to
        // one day (86400000 ms).
        assertEquals(DAY, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
    }
}

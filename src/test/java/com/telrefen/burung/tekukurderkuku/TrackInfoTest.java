/*
 * Exercises the track-info flow: a context-menu selection opens a loader dialog and starts a
 * LoaderTask, and the tests idle the main looper until an info dialog with a title field is
 * showing. Local HttpServer instances on free ports play the remote audio file and the stream's
 * 7.html status page; each one goes into servers and is stopped after every test. Several tests
 * replace the playlist with one item through the playlist-expanded broadcast. Others call the task
 * classes and the static parseStatus and statusPageUrl directly, with Target recording what a task
 * hands back.
 */
package com.telrefen.burung.tekukurderkuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Serves both as the playlist folder and as the asset path used to open the bundled wav, so it
     * must match the folder the bundled tracks sit in.
     */
    private static final String FOLDER = "Audio211870/playlist_688945_667721_211870";
    /**
     * The seven fields, in the order parseStatus reads them, are current listeners, online flag,
     * peak, max, total listeners, bitrate and song title, so here 12 current, online 1, peak 45,
     * max 100, total 10 and 128 kbps.
     */
    private static final String STATUS = "<html><body>12,1,45,100,10,128,Artist - Song</body></html>";

    private final List<HttpServer> servers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            // A delay of 0 closes the server at once, so a handler still blocked on a latch
            // doesn't hold up the next test.
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsTitleAndDescription() {
        Audio211870 activity = Host.launch();
        openInfo(activity, 0);

        Dialog info = waitForInfo();
        assertEquals("Tekukur Call", text(info, R.id.title_text));
        assertEquals("A short call of the spotted dove.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void remoteFileShowsTitleAndDescription() throws IOException {
        // The body is 44 zero bytes, and the test expects the dialog to show the playlist item's
        // own title and description.
        HttpServer server = serve("/dove.wav", exchange -> reply(exchange, 200, new byte[44]));
        Audio211870 activity = Host.launch();
        usePlaylist(activity, new AudioItem(address(server, "/dove.wav"), "Dove", "Far away",
                AudioItem.Source.URL));
        openInfo(activity, 0);

        Dialog info = waitForInfo();
        assertEquals("Dove", text(info, R.id.title_text));
        assertEquals("Far away", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsStatusPage() throws IOException {
        // Only /7.html is served, while the item points at /live, so the info only appears if the
        // lookup goes to the status page at the stream's host and port rather than to the stream
        // URL itself.
        HttpServer server = serve("/7.html", exchange -> reply(exchange, 200, STATUS.getBytes()));
        Audio211870 activity = Host.launch();
        usePlaylist(activity, new AudioItem(address(server, "/live"), "Radio", null, AudioItem.Source.STREAM));
        openInfo(activity, 0);

        Dialog info = waitForInfo();
        // The dialog joins its lines with the platform separator, so the expected strings are
        // built with the same one.
        String lf = System.getProperty("line.separator");
        // The title field shows the item title, a blank line and then the seventh status field.
        assertEquals("Radio" + lf + lf + "Artist - Song", text(info, R.id.title_text));
        // Traced from STATUS: online flag 1 gives Online, "12 of 10" pairs current listeners with
        // total listeners, and peak, max and bitrate are 45, 100 and 128.
        assertEquals("Online" + lf + "Listeners: 12 of 10" + lf + "Peak listeners: 45" + lf
                + "Max listeners: 100" + lf + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void failedStatusPageIsNotAskedAgain() throws IOException {
        // Counts requests to the status page, so the test can prove the second open makes no
        // request.
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = serve("/7.html", exchange -> {
            asked.incrementAndGet();
            reply(exchange, 404, new byte[0]);
        });
        Audio211870 activity = Host.launch();
        String url = address(server, "/live");
        usePlaylist(activity, new AudioItem(url, "Radio", null, AudioItem.Source.STREAM));

        openInfo(activity, 0);
        waitForInfo().dismiss();
        // After a 404, the activity records the stream URL in lastBadHtml; the second open must
        // then skip the network, show only the title and hide shoutcast_text, leaving the count at
        // 1.
        assertEquals(url, activity.lastBadHtml);
        openInfo(activity, 0);

        Dialog info = waitForInfo();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, asked.get());
    }

    @Test
    public void cancellingTheLoaderCancelsTheLookup() throws IOException {
        // asked signals that the request has reached the server, and gate holds back the reply
        // until after the cancel, so the task is cancelled while its background lookup is still
        // running.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = serve("/7.html", exchange -> {
            asked.countDown();
            try {
                // The wait is bounded, so the server thread is not left blocked if the test fails
                // before it releases the gate.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            reply(exchange, 200, STATUS.getBytes());
        });
        Audio211870 activity = Host.launch();
        usePlaylist(activity, new AudioItem(address(server, "/live"), "Radio", null, AudioItem.Source.STREAM));
        openInfo(activity, 0);
        waitFor(() -> asked.getCount() == 0);
        // The task is taken while its lookup is known to be in flight, so the same instance can be
        // polled until FINISHED.
        LoaderTask<?> task = activity.infoTask;

        // No info dialog has been shown yet, so the latest dialog is the loader.
        Dialog loader = ShadowDialog.getLatestDialog();
        loader.cancel();
        // Running the main looper lets the cancel handling finish before the reply is released.
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(task.isCancelled());
        // Cancelling must show no other dialog, close the loader, clear pendingTrack and leave
        // lastBadHtml null, so a cancel does not count as a failed status page.
        assertSame(loader, ShadowDialog.getLatestDialog());
        assertFalse(loader.isShowing());
        assertNull(activity.pendingTrack);
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void unopenableBundledFileShowsEmptyInfo() {
        Audio211870 activity = Host.launch();
        // The asset name is not in the folder, so opening it fails, and the dialog is still
        // expected to show the item's own title and description.
        usePlaylist(activity, new AudioItem("missing.wav", "Missing", "Gone", AudioItem.Source.ASSET));
        openInfo(activity, 0);

        Dialog info = waitForInfo();
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals("Gone", text(info, R.id.description_text));
    }

    /**
     * Robolectric keeps no managed dialogs across recreate(), so the test shows the saved dialog
     * again as the platform would, which prepares it from the restored state.
     */
    @Test
    public void pendingLookupAndInfoSurviveRotation() {
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is collected in queued instead of being run, so the lookup stays pending
        // across the recreate.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Host.bindServices();
        // The activity is built directly rather than through Host.launch, so the controller is
        // kept for recreate.
        ActivityController<Audio211870> controller = Robolectric.buildActivity(Audio211870.class).setup();
        // Position 1 is the second bundled track, whose title is Derkuku Call.
        openInfo(controller.get(), 1);

        controller.recreate();
        controller.get().showDialog(Audio211870.TRACK_INFO_LOADER_DIALOG_ID);
        // A copy is iterated, so work that queues more runnables while running does not break the
        // loop.
        for (Runnable work : new ArrayList<>(queued)) {
            work.run();
        }
        // The lookup queued before the rotation must deliver its result to the recreated activity.
        assertEquals("Derkuku Call", text(waitForInfo(), R.id.title_text));

        // Any new lookup would sit unrun in queued, so after this second rotation the info dialog
        // can only show the track through the restored state.
        controller.recreate();
        controller.get().showDialog(Audio211870.TRACK_INFO_DIALOG_ID);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Derkuku Call", text(info, R.id.title_text));
        assertEquals("A short call of the derkuku dove.", text(info, R.id.description_text));
    }

    @Test
    public void assetTaskHandsTheFileTagsToLoadData() throws IOException {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd(FOLDER + "/tekukur_call.wav");
        // The DataSource is built from the same descriptor, offset and length the task is handed,
        // so the registered metadata is found for it.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dove");
        // Only artist and year are registered, so album is expected to stay null.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Target target = new Target();
        new AssetLoaderTask(target).execute(fd);
        // Polls until the task has called loadData with its TrackInfo tag.
        waitFor(() -> target.info != null);

        assertEquals("Dove", target.info.artist);
        assertNull(target.info.album);
        assertEquals("2019", target.info.year);
        assertEquals(0, target.errors);
    }

    @Test
    public void unreadableRemoteFileReportsAnError() {
        String url = "http://127.0.0.1:9/broken.mp3";
        // The shadow retriever throws for this data source, so the task fails without any network
        // use and must call onTaskError once and loadData never.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        Target target = new Target();
        UrlLoaderTask task = new UrlLoaderTask(target);
        task.execute(url);
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertEquals(1, target.errors);
        assertNull(target.info);
    }

    @Test
    public void statusPageKeepsCommasOfTheSongTitle() {
        // The song title holds commas and the body ends with a newline; the seventh field must
        // keep everything after the sixth comma, and online 0 is read as an ordinary number.
        TrackInfo info = HtmlLoaderTask.parseStatus("<html><body>3,0,7,50,5,64,Me, Myself, I</body></html>\n");

        assertEquals(3, info.currentListeners);
        assertEquals(0, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(5, info.totalListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Me, Myself, I", info.getDescription());
    }

    @Test
    public void pageWithoutStatusFieldsIsRejected() {
        try {
            // With no commas the first field is not a number, so parsing fails with
            // NumberFormatException.
            HtmlLoaderTask.parseStatus("<html><body>Stream is down</body></html>");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void statusPageIsAtTheStreamsHostAndPort() throws IOException {
        // The stream path and query are dropped and scheme, host and port are kept; where the URL
        // has no port, none is added.
        assertEquals("http://radio.test:8000/7.html", HtmlLoaderTask.statusPageUrl("http://radio.test:8000/live;?x=1"));
        assertEquals("https://radio.test/7.html", HtmlLoaderTask.statusPageUrl("https://radio.test/a/b"));
    }

    /**
     * Records what a task hands back: loadData stores its tag as the TrackInfo and returns true,
     * and onTaskError counts error calls.
     */
    static class Target implements LoaderTask.LoadTarget {
        volatile TrackInfo info;
        volatile int errors;

        @Override
        public boolean loadData(String url, Object tag) {
            info = (TrackInfo) tag;
            return true;
        }

        @Override
        public void onTaskCancelled() {
        }

        @Override
        public void onTaskError() {
            errors++;
        }
    }

    /**
     * Selecting the info action uses group 6, with the item id as the playlist position.
     */
    private static void openInfo(Audio211870 activity, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /**
     * Hands the playlist to the activity the way the playlist manager does after expanding one.
     */
    private static void usePlaylist(Audio211870 activity, AudioItem item) {
        // The playlist holds only the given item, so position 0 opens it.
        Playlist playlist = new Playlist();
        playlist.id = "test";
        playlist.folder = FOLDER;
        playlist.items.add(item);
        Audio211870_PlaylistManager.setCurrentPlaylist(playlist);
        // The action string must match the one the activity registers for, or the new playlist is
        // never picked up.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        // Running the main looper delivers the local broadcast before the caller opens the info.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper while background work finishes, until the condition holds.
     */
    private static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 10 ms cap the wait at about five seconds; the looper is run before every
        // check, so results posted to the main thread are in place when the condition is read.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private static Dialog waitForInfo() {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requiring title_text keeps the loader dialog, which is shown first, from ending the
            // wait.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private HttpServer serve(String path, HttpHandler handler) throws IOException {
        // Port 0 takes any free port, and address reads the chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        servers.add(server);
        return server;
    }

    private static String address(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A length of -1 tells HttpServer the reply has no body, while 0 would mean a chunked
        // body, so an empty reply uses -1.
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Drives AudioService through the Audio211870 screen and through direct start commands. setUp
 * makes every MediaPlayer source a 3000 ms track that prepares at once, then gets
 * AudioCacheService and AudioService instances from Host.bind. Clicks, menu picks and row taps on
 * the screen start service intents, and deliver forwards those meant for AudioService to the bound
 * instance with rising start ids, then idles the main looper. Timed behaviour such as the position
 * display, the pause blink and the move to the next track at the end is tested by moving the
 * looper clock with idleFor. Some tests skip the screen and hand the service lists built by the
 * playlist helper.
 */
package com.telrefen.burung.tekukurderkuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by actions, extras and the preferences file name.
     */
    private static final String PREFIX = "com.telrefen.burung.tekukurderkuku.";

    private Application app;
    private AudioService service;
    private Audio211870 activity;
    /**
     * Raised for each delivered intent so the service sees a new start id every time.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Every track lasts 3 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        app = RuntimeEnvironment.getApplication();
        Host.bind(AudioCacheService.class, PREFIX + "AudioCache.action.START");
        service = Host.bind(AudioService.class, PREFIX + "audio.action.START");
    }

    private void openScreen() {
        // The content is measured at 480x800 and laid out so the RecyclerView creates row views;
        // tapRow reads them with getChildAt.
        activity = Robolectric.buildActivity(Audio211870.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        idle();
    }

    /** Hands the play requests the screen started to the bound service, then lets the looper run. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services, such as the cache service, are dropped.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        deliver();
    }

    private void tapRow(int index) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String[] titles() {
        // Titles come from the resource array; tests expect the rows in the same order.
        return app.getResources().getStringArray(R.array.Audio211870_track_titles);
    }

    @Test
    public void tappingARowPlaysItsTrackAndFillsTheControls() {
        openScreen();
        tapRow(1);

        assertTrue(service.isPlaying());
        assertEquals(titles()[1], service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
        assertEquals(titles()[1], text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());

        // One second of looper time shows 0:01; the seek bar lags the player, so its value lies
        // between 1000 and the current position.
        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));
        int progress = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 1000 && progress <= service.getPosition());
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopResetsTheControls() {
        openScreen();
        tapRow(0);
        idleFor(1000);
        int position = service.getPosition();

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused the time label blinks: invisible after 500 ms, visible again after another
        // 500 ms.
        idleFor(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idleFor(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= position);
        assertEquals(View.GONE, visibility(R.id.play));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // With no track, both position and duration read -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousPlayThroughTheServiceOrOnlyMoveTheCurrentTrack() {
        openScreen();
        tapRow(0);
        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals(titles()[1], service.getTrackTitle());
        assertEquals(titles()[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles()[0], service.getTrackTitle());

        // Once stopped, next and prev only move the current index; from index 1 two prevs leave it
        // at 0, and nothing starts playing.
        menu(R.id.stop);
        click(R.id.next);
        assertTrue(service.isStopped());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        openScreen();
        tapRow(2);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        idle();

        assertEquals(2100, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesReachTheListTheServiceAndThePreferences() {
        openScreen();
        Playlist list = service.getPlaylist();
        android.content.SharedPreferences prefs =
                app.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);

        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        tapRow(1);
        // 3100 ms passes the 3000 ms end; with ONE_TRACK the same track plays again.
        idleFor(3100);
        assertEquals(titles()[1], service.getTrackTitle());
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        tapRow(2);
        // With ALL_TRACKS the end of the last row, index 2, wraps to track 0.
        idleFor(3100);
        assertEquals(titles()[0], service.getTrackTitle());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        tapRow(2);
        // With OFF, the end of the last track stops playback.
        idleFor(3100);
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlayerState.Stopped, list.playerState);

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // A fixed order 2, 0, 1 makes the tracks after row 2 known: 0, then 1.
        list.shuffleOrder = new ArrayList<Integer>(Arrays.asList(2, 0, 1));
        tapRow(2);
        idleFor(3100);
        assertEquals(titles()[0], service.getTrackTitle());
        idleFor(3100);
        assertEquals(titles()[1], service.getTrackTitle());

        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareTellsTheCurrentTrackOrTheScreenTitle() {
        openScreen();
        tapRow(0);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, titles()[0]), share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.stop);
        // Index -1 leaves no current track, so share falls back to the screen title.
        service.getPlaylist().setCurrentIndex(-1);
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.Audio211870_activity_title)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The download-and-play request names a list the service does not hold: the service sends
     * the load request it carries, and plays the track once the playlist manager loads that list.
     */
    @Test
    public void playingAnotherListLoadsItFirst() throws Exception {
        // The service holds "other", whose id differs from the builder key used by the play
        // request.
        Playlist other = playlist("other", "other_folder", "a.wav", "b.wav");
        service.setPlaylist(other);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistKey = "Audio211870/playlist_688945_667721_211870";
        builder.setTrackArrays(app.getResources().getStringArray(R.array.Audio211870_track_files), titles(),
                null, null);
        // The playlist file must exist before the manager handles the load intent.
        DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio211870_playlist.json", 0));
        new Playlist.PlaylistFile(builder.build()).write(out);
        out.close();

        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", builder.playlistKey);
        // The pending intent wraps the manager's load intent; the service is expected to send it
        // because it does not hold the named list.
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio211870_PlaylistManager.createLoadIntent(app, "Audio211870_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        // Until the load, the service stays stopped on the old list.
        assertTrue(service.isStopped());
        assertEquals(other, service.getPlaylist());

        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio211870_PlaylistManager.getActionPrefix() + "action.LOAD", load.getAction());
        Audio211870_PlaylistManager manager =
                Robolectric.buildService(Audio211870_PlaylistManager.class).create().get();
        // The load runs on the test thread; idle then lets the service take the loaded list and
        // play track 2.
        manager.onHandleIntent(load);
        idle();

        assertEquals(builder.playlistKey, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals(titles()[2], service.getTrackTitle());

        // A list the service neither holds nor waits for is not taken.
        AudioService.onPlaylistLoaded(other);
        idle();
        assertEquals(builder.playlistKey, service.getPlaylist().id);
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsAndReportsAnError() {
        final List<String> errors = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        // none.wav is expected to fail to open, which should stop the service and broadcast one
        // error.
        Playlist list = playlist("missing", "Audio211870/playlist_688945_667721_211870", "none.wav");
        service.setPlaylist(list);

        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 0);
        service.onStartCommand(play, 0, 1);
        idle();

        assertTrue(service.isStopped());
        assertEquals(AudioService.PlayerState.Stopped, list.playerState);
        // The message carries the item title, which the helper builds as the url plus " title".
        assertEquals(Arrays.asList(app.getString(R.string.error_playing_track, "none.wav title")), errors);
    }

    @Test
    public void aLiveStreamPlaysFromItsAddress() {
        // Only the streaming state and index are checked, so no server needs to answer on this
        // address.
        Playlist list = playlist("radio", null, "http://127.0.0.1:1/live");
        list.items.get(0).source = AudioItem.Source.STREAM;
        service.setPlaylist(list);
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        // No TRACK_INDEX extra is given; playback starts at the current index, 0.
        service.onStartCommand(play, 0, 1);
        idle();

        assertTrue(service.isStreaming());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    /**
     * Every item is an ASSET source titled url + " title", and the current index is 0; callers
     * change the source where needed.
     */
    private static Playlist playlist(String id, String folder, String... urls) {
        Playlist list = new Playlist();
        list.id = id;
        list.folder = folder;
        for (String url : urls) {
            list.items.add(new AudioItem(url, url + " title", null, AudioItem.Source.ASSET));
        }
        list.currentIndex = 0;
        return list;
    }
}

/*
 * Runs playback for the current playlist as a bound and started service. Start intents carry the
 * controls, and play may first trigger a playlist load through a PendingIntent. The playlist
 * manager hands loaded lists back through onPlaylistLoaded and onPlaylistExpanded, which re-post
 * them to the main thread. Every player, state and track change is sent as a local broadcast named
 * PREFIX + "broadcast." + event, and setState mirrors the player state into the playlist.
 * MediaPlayer callbacks are checked against the current player, so a released or replaced player
 * has no effect.
 */
package com.telrefen.burung.tekukurderkuku;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds it with the START action
 * and drives it with started PLAY, PAUSE, STOP, PREV and NEXT intents; every change is told back
 * through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped means no player is held.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.telrefen.burung.tekukurderkuku.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running service, set in onCreate and cleared in onDestroy, for the playlist manager's
     * static calls. Written on the main thread, read on the manager's worker thread.
     */
    private static volatile AudioService instance;

    /**
     * The track played once a playlist arrives through onPlaylistLoaded while autoPlay is on.
     */
    int startIndex;
    /**
     * Turned on by play while a list load is pending, and off when the awaited list arrives or the
     * load cannot be sent; setAutoPlay lets the screen turn it off to drop the wait.
     */
    private boolean autoPlay;
    /**
     * The id of the playlist a PLAY request waits for, or null.
     */
    private String pendingPlaylistId;

    /**
     * Lets the worker-thread callbacks move work onto the main thread, where the start commands
     * and the player's callbacks (the player is created on the main thread) also run, so the
     * fields need no locking.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;

    /**
     * Called on the playlist manager's worker thread with a list loaded from its file. The
     * running service takes it when it holds the same list or a PLAY request waits for it.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on the playlist manager's worker thread once a list is expanded.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Read once, because onDestroy may clear instance on the main thread at any time.
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        // Posted, not called, because takePlaylist touches the player and fields that only the
        // main thread changes.
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                service.takePlaylist(playlist);
            }
        });
    }

    /**
     * A waiting request is dropped once the screen turns autoPlay off.
     */
    private void takePlaylist(Playlist loaded) {
        // Example: play asked for list "p2" at index 3, so a handed-over list with id "p2" is
        // taken, autoPlay is cleared and track 3 starts. A list with another id is taken only if
        // isSameAs matches it to the list already held, and then nothing starts.
        boolean waited = autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId);
        if (!waited && !loaded.isSameAs(playlist)) {
            return;
        }
        setPlaylist(loaded);
        if (waited) {
            pendingPlaylistId = null;
            autoPlay = false;
            startTrack(startIndex);
        }
    }

    public String getPlayAction() { return PREFIX + "audio.action.PLAY"; }
    public String getPauseAction() { return PREFIX + "audio.action.PAUSE"; }
    public String getStopAction() { return PREFIX + "audio.action.STOP"; }
    public String getPrevAction() { return PREFIX + "audio.action.PREV"; }
    public String getNextAction() { return PREFIX + "audio.action.NEXT"; }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * Playing a live stream.
     */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.source.isLive();
    }

    /**
     * A track is loaded (preparing, playing or paused).
     */
    public boolean hasTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    /**
     * The current track's title, or its address when it has none.
     */
    public String getTrackTitle() {
        if (currentItem == null) {
            return null;
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Milliseconds into the track, -1 unless playing or paused.
     */
    public int getPosition() {
        return isStarted() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, -1 unless playing or paused (or unknown, as for a
     * stream).
     */
    public int getDuration() {
        return isStarted() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isStarted()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not the player's position after the
            // seek completes.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private boolean isStarted() {
        // Only a prepared player is asked, so position, duration and seek calls never reach a
        // player that is still preparing.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list takes on the service's player state. A track already playing goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Copying the state here keeps a newly set list in step without restarting or
            // broadcasting anything.
            playlist.playerState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the field only if it still points here, so a newer service instance is not
        // unregistered.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing but still returns START_NOT_STICKY, so
        // the system does not recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // The result of previous() or advance() is taken as whether the list's current track
            // moved; skip acts only then.
            skip(playlist != null && playlist.previous());
        } else if (getNextAction().equals(action)) {
            skip(playlist != null && playlist.advance(Playlist.AdvanceCause.MANUAL));
        }
        return START_NOT_STICKY;
    }

    /**
     * A request naming a playlist the service does not hold loads that list first (through the
     * PendingIntent it carries) and plays the track when onPlaylistLoaded hands the list over.
     * Otherwise a paused current track resumes, and any other index starts afresh; without a
     * valid index the list's current track plays.
     */
    private void play(Intent intent) {
        // -1 marks an absent index; for a held list it is replaced by the current index whenever
        // isValidIndex rejects it.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request is dropped: the service cannot play a list it
            // neither holds nor can ask for.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                startIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent means no list will arrive, so the wait is undone;
                    // startIndex is left set but unused while autoPlay is off.
                    pendingPlaylistId = null;
                    autoPlay = false;
                }
            }
            // Returns in every case, so nothing plays from the old list while another one is
            // wanted.
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        // Resuming needs all three: the service is paused, the index is the list's current one,
        // and the current item has that track's address. Otherwise even the same index restarts
        // from the beginning.
        if (state == PlayerState.Paused && playlist.isCurrentAt(index)
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void pause() {
        // Preparing and Stopped are left alone, so a pause during preparation does not keep the
        // track from starting.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Avoids a second STATE_CHANGED broadcast when already stopped.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        // The service ends once no screen is bound to it.
        stopSelf();
    }

    /**
     * After a move to the previous or next track: a playing (or preparing) service plays the new
     * track; otherwise only the list's current track has moved, and a paused track is let go.
     */
    private void skip(boolean moved) {
        if (!moved) {
            return;
        }
        // Preparing counts as playing, so a skip during loading goes straight to the new track.
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            startTrack(playlist.getCurrentIndex());
        } else {
            if (state == PlayerState.Paused) {
                // The paused player belongs to the old track, so it is released and the state
                // becomes Stopped; the next PLAY starts the new current track afresh.
                releasePlayer();
                setState(PlayerState.Stopped);
            }
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        }
    }

    /**
     * Opens the track at index in a new player and prepares it asynchronously; onPrepared starts
     * it. A bundled track is read from the assets at folder + "/" + url (url alone without a
     * folder), anything else from its address. A track that cannot be opened stops the service
     * and sends ERROR.
     */
    private void startTrack(int index) {
        // Releasing first detaches the previous player, so any late callback from it fails the mp
        // == player checks.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An index the list has no item for (getItem giving null) stops playback instead of
        // playing.
        if (item == null) {
            if (state != PlayerState.Stopped) {
                setState(PlayerState.Stopped);
            }
            return;
        }
        // The index and current item are set before the source is opened, so a failure reports
        // this track's title.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "birds" and url "dove.mp3" open "birds/dove.mp3"; a null or
                // empty folder opens "dove.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource returns, so it
                    // is closed right away.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcastManager.sendBroadcast(text);
        // Called last, after the state is Preparing, so onPrepared finds that state for a fresh
        // track.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Both checks ignore callbacks that no longer belong to the current track.
        if (mp == player && state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The next track follows the playlist's repeat and shuffle modes; at the end of the list the
     * service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // TRACK_ENDED lets the list apply its repeat and shuffle modes; false from advance means
        // there is no next track.
        if (playlist != null && playlist.advance(Playlist.AdvanceCause.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    /**
     * Stops, then sends ERROR, so the screen's Stopped handling does not blank the message.
     */
    private void fail() {
        // Read before the state change; it is the current item's title or address, and null only
        // when there is no current item.
        String title = getTrackTitle();
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps playlist.playerState equal to the service's state on every change.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // Example: broadcast("ERROR") has action PREFIX + "broadcast.ERROR"; a receiver's filter
        // must include the default category added here.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A static current playlist is shared with callers:
 * LOAD and EXPAND replace it, and SAVE writes it to a private app file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding helpers can read it from any context. A CANCEL intent is
 * acted on in onStartCommand on the main thread, reaching the running work through the shared
 * volatile fields.
 */
package com.telrefen.burung.tekukurderkuku;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio211870_PlaylistManager extends IntentService {
    /**
     * Created by each EXPAND request; volatile because onStartCommand and onDestroy cancel it from
     * the main thread while the worker thread builds with it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * File object of the latest load or save, whose state the main thread may set to CANCELLED
     * while the worker is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, which CANCEL also stops.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers in the same process.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;


    public Audio211870_PlaylistManager() {
        super("Audio211870_PlaylistManager");
    }


    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio211870_PlaylistManager.class);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a playlist file of any age is
        // accepted.
        intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, failed, cancelled or unreadable; the status
     * left by setStatus tells callers which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if(playlistFile != null){
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if(!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED){
                    long fileAgeMillis = now - playlistFile.timestamp;
                    // Example: with a one-day limit, a file written two hours ago is FRESH; one
                    // written two days ago, or with a timestamp in the future (negative age), is
                    // STALE.
                    if((maxAgeMillis <= 0) || ((fileAgeMillis >= 0) && (fileAgeMillis <= maxAgeMillis))){
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before the worker thread
                        // sends any broadcast for it.
                        AudioService.onPlaylistLoaded(playlist);
                    }else{
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }catch(FileNotFoundException e){
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch(IOException e){
                // something else is wrong
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name is the action prefix without its trailing dot, and it must match
        // the name setStatus writes to. A stored name with no matching constant makes valueOf
        // throw IllegalArgumentException.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if((prefs != null) && prefs.contains("STATUS")){
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Invalid input is reported as ERROR_SAVING plus an error broadcast; otherwise the playlist is
     * written to a private app file, overwriting any earlier one, followed by a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }else{
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile == null){
                return;
            }
            try {
                playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;
                DataOutputStream out = null;
                try {
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    playlistFile.write(out);
                    playlistFile.state = Playlist.PlaylistFile.FileState.FINISHED;
                }catch(IOException e){
                    playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    // The state is marked FAILED before rethrowing, so the outer catch reports
                    // ERROR_SAVING and the success broadcast is skipped.
                    throw e;
                }finally{
                    if(out != null){
                        // The nested finally makes close run even when flush throws, so the file
                        // stream is not left open.
                        try {
                            out.flush();
                        }finally{
                            out.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }catch(IOException e) {
                // something else is wrong
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * commit writes synchronously, so a readStatus from another component right afterwards already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so setStatus must be called first for
     * receivers to learn which step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.STATUS", status.name());
        if(filename != null){
            intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null){
            intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // The broadcast manager is created here because every broadcast path in onHandleIntent
        // uses it, and IntentService runs onCreate before handling any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // an unfinished load is cancelled, a running save is left alone
        if((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && ((playlistFile.state == Playlist.PlaylistFile.FileState.PENDING)
                || (playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING))){
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // A pending or running expansion is cancelled as well, so the worker can see isCancelled
        // and report CANCELLED_EXPANDING.
        if((expander != null)
                && ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
                || (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent){
        if(intent == null){
            return;
        }
        String action = intent.getAction();
        if((getActionPrefix() + "action.LOAD").equals(action)){
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.FILENAME");
            // A load intent without a max age extra accepts files up to one day old, while
            // createLoadIntent passes 0 to accept any age.
            long maxAgeMillis = intent.getLongExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if((filename == null) || "".equals(filename)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading because a CANCEL can arrive on the main thread
            // while the file is being read, and then any loaded playlist is discarded.
            if(cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())){
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null){
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist get the new one.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status extra is whatever loadPlaylist left, such as NOT_FOUND, STALE or
            // ERROR_LOADING.
            notLoadedIntent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        // EXPAND builds a fuller playlist from the current one plus four string-array resources
        // named in the intent, then can save it straight away.
        if((getActionPrefix() + "action.EXPAND").equals(action)){
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if(source == null){
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // Each id must name a string-array resource, since getStringArray throws
            // Resources.NotFoundException for an id that doesn't, including the default 0.
            int filesResId = intent.getIntExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.FILENAME");
            // Only an empty filename blocks saving here; a null one passes, and savePlaylist then
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            if(cancelled){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            }else{
                Resources resources = getResources();
                if(resources != null){
                    expander = new Playlist.PlaylistExpander(source.id, source.name);
                    if(expander != null){
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.artist = source.artist;
                        expander.genre = source.genre;
                        expander.album = source.album;
                        expander.year = source.year;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The expander can be cancelled from the main thread while build runs, so this check
            // comes before the result is used.
            if((expander != null) && expander.isCancelled()){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expanded != null){
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(source);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the current one before its broadcast, and is the
                // one saved when requested.
                currentPlaylist = expanded;
                expandedIntent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                broadcastManager.sendBroadcast(expandedIntent);
                if(saveAfterExpanding){
                    savePlaylist(expanded, filename);
                }
            }else{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if((getActionPrefix() + "action.SAVE").equals(action)){
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null playlist or missing filename ends in
            // ERROR_SAVING and an error broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.FILENAME"));
        }
        // CANCEL is handled in onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // This runs on the main thread before the intent is queued, so it can cancel work already
        // in progress on the worker thread; the queued CANCEL then matches no action in
        // onHandleIntent.
        if((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())){
            cancelled = true;
            if(playlistFile != null){
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if(expander != null){
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

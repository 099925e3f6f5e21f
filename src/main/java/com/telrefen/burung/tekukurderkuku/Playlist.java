/*
 * Holds one playlist's metadata, tracks, current index and modes; advance, previous and step move
 * through a play order that is either the list order or shuffleOrder. PlaylistBuilder and
 * PlaylistExpander create a playlist from resource arrays: the expander makes the items, and the
 * builder adds the modes and owner. PlaylistFile loads saved JSON for the Playlist(PlaylistFile,
 * Context) constructor and writes a playlist in the same key layout, so the keys in write and in
 * that constructor must stay matched. Volatile state fields let another thread cancel the expander
 * or a file load.
 */
package com.telrefen.burung.tekukurderkuku;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index and the repeat and shuffle modes that
 * decide which track comes next. Bundled tracks live in the assets under folder.
 */
public class Playlist {

    /**
     * OFF stops at either end of the play order, ONE_TRACK repeats only when a track ended, and
     * ALL_TRACKS wraps around at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE walks shuffleOrder; SEQUENTIAL walks the list order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    /**
     * MANUAL is a press of next or previous; TRACK_ENDED is the player finishing a track, the only
     * cause for which ONE_TRACK repeats the current track.
     */
    public enum AdvanceCause { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String ownerName;
    public String folder;
    public String artist;
    public String genre;
    public String album;
    public String year;
    public ExpansionMode expansionMode;
    public PlaylistBuilder.SourceKind sourceKind;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no current track; setCurrentIndex and step keep it at -1 or at a valid index.
     */
    public int currentIndex = -1;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Meant as a permutation of 0 to size-1 in SHUFFLE mode. It may be null or out of date after
     * the items change, and playOrder rebuilds it when its size differs.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    Playlist() {
    }

    /**
     * The playlist as it was saved, read from a loaded playlist file.
     */
    Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            id = getString(json, "id");
            name = getString(json, "name");
            ownerName = getString(json, "ownerName");
            folder = getString(json, "folder");
            artist = getString(json, "artist");
            genre = getString(json, "genre");
            album = getString(json, "album");
            year = getString(json, "year");
            String mode = getString(json, "expansionMode");
            // An absent optional mode stays null instead of failing the load.
            expansionMode = mode != null ? ExpansionMode.valueOf(mode) : null;
            String kind = getString(json, "sourceKind");
            sourceKind = kind != null ? PlaylistBuilder.SourceKind.valueOf(kind) : null;
            // Unlike the optional fields, these keys must be present: JSONObject.getString throws
            // JSONException for a missing key, and an unknown name makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Taken as saved; getItem and getCurrentItem give null for an index outside the list.
            currentIndex = json.getInt("currentIndex");
            JSONArray itemArray = json.getJSONArray("items");
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject itemJson = itemArray.getJSONObject(i);
                // Every item needs a known source name, otherwise the whole file is rejected.
                AudioItem item = new AudioItem(getString(itemJson, "url"), getString(itemJson, "title"),
                        getString(itemJson, "description"), AudioItem.Source.valueOf(itemJson.getString("source")));
                item.artist = getString(itemJson, "artist");
                item.album = getString(itemJson, "album");
                item.year = getString(itemJson, "year");
                items.add(item);
            }
            // Optional: when absent, shuffleOrder stays null and playOrder makes one on first use
            // in SHUFFLE mode.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<Integer>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid playlist file", e);
        }
    }

    private static String getString(JSONObject json, String key) {
        // An absent key gives null. write leaves null fields out, because org.json's put with a
        // null value removes the key, so those fields come back here as null.
        return json.has(key) ? json.optString(key) : null;
    }

    /**
     * True when the resource track list names any remote file or live stream, which the playlist
     * manager then expands on its worker thread; a list of bundled files only is built at once.
     */
    static boolean isExpandable(Context context) {
        // The types array lines up with the track files, and one non-asset type is enough.
        for (String type : context.getResources().getStringArray(R.array.Audio211870_track_types)) {
            if (AudioItem.Source.fromType(type) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before two playlists are compared field by field. Every compared field has value
     * equality (items by AudioItem.equals), so there is nothing to prepare.
     */
    static void beginComparison() {
    }

    /**
     * Two playlists are the same list when they carry the same id, whatever their contents.
     */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id is never the same as any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null rather than throwing for a bad index, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list is ignored, except -1, which clears the current track.
     */
    public void setCurrentIndex(int index) {
        // On a 3-item list, 2 and -1 are accepted, while 3 and -5 leave the index as it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentAt(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    /**
     * Makes a new random play order of all indices.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        // Collections.shuffle uses its default random source, so each call gives a new order that
        // does not depend on the current track.
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The play order: the shuffle order in SHUFFLE mode (made afresh when it does not cover the
     * list), otherwise the list order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // null tells step to use the list order, where position and index are the same.
            return null;
        }
        // After a track is added to a shuffled list of 4, the 4-entry order no longer covers 5
        // items, so a fresh order replaces it.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Moves to the next track of the play order and returns true, or returns false and stays
     * where it is at the end of the order. ONE_TRACK keeps the current track when it ended;
     * ALL_TRACKS goes round from the last track to the first.
     */
    public boolean advance(AdvanceCause cause) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track leaves currentIndex unchanged, and true tells the caller to play the
        // same index again; a MANUAL next still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && cause == AdvanceCause.TRACK_ENDED && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /**
     * Moves to the track before the current one in the play order, going round to the last track
     * only with ALL_TRACKS; returns false when there is none.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        return step(-1);
    }

    private boolean step(int direction) {
        List<Integer> order = playOrder();
        // In shuffle mode indexOf finds where the current track sits in the order; in list order
        // the position is the index itself.
        int position = order != null ? order.indexOf(currentIndex) : currentIndex;
        // With no current track (-1, or an index missing from the order), the position starts just
        // before the first slot going forward or just after the last going back. The step then
        // lands on an end.
        if (position == -1) {
            position = direction > 0 ? -1 : items.size();
        }
        position += direction;
        // In list order with 3 items at index 2, step(1) gives 3. OFF and ONE_TRACK return false
        // and keep 2, while ALL_TRACKS wraps to 0; going back from 0 with ALL_TRACKS wraps to 2.
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = position < 0 ? items.size() - 1 : 0;
        }
        // In shuffle order [2, 0, 1] with currentIndex 0, the position is 1, so step(1) lands on
        // position 2 and sets currentIndex to 1.
        currentIndex = order != null ? order.get(position) : position;
        return true;
    }

    /**
     * Builds a playlist from the four resource arrays (file, title, description and type of each
     * track, lined up by index) with the given key, modes and owner. The key also names the
     * assets folder of the bundled tracks.
     */
    public static class PlaylistBuilder {

        public enum SourceKind { RESOURCES }

        /**
         * Becomes the playlist id and, through the expander, its assets folder.
         */
        String playlistKey;
        ExpansionMode expansionMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerName;
        SourceKind sourceKind;
        private String[] files, titles, descriptions, types;

        /**
         * The context is not kept; the tracks come in through setTrackArrays.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Must be called before build; without it files is null and the playlist gets no items.
         */
        void setTrackArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        Playlist build() {
            // The name is passed as null, so a built playlist has no name. The expander is new and
            // never cancelled here, so its build does not return null.
            Playlist playlist = new PlaylistExpander(playlistKey, null)
                    .addTracks(files, titles, descriptions, types).build();
            playlist.sourceKind = sourceKind;
            playlist.expansionMode = expansionMode;
            playlist.ownerName = ownerName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The shuffle order is made now, so the first advance already follows it. currentIndex
            // stays at 0, the first list item, which need not come first in that order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds the playlist of an id from the resource arrays on the playlist manager's worker
     * thread. cancel() may come from another thread; the track loop and build() stop then.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * volatile so that a cancel from another thread is seen by the track loop and by build()
         * without locking.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        final String id;
        final String name;
        String artist;
        String genre;
        String album;
        String year;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Null arrays add nothing; a missing title, description or type leaves that field empty
         * (a missing type is a bundled file).
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (files == null || isCancelled()) {
                return this;
            }
            // When files is null the state stays PENDING, and build() still works from PENDING.
            state = ExpanderState.RUNNING;
            // The cancel flag is checked before each track. A cancel midway keeps the tracks added
            // so far, but build() then returns null and drops them.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], elementAt(titles, i), elementAt(descriptions, i),
                        AudioItem.Source.fromType(elementAt(types, i))));
            }
            return this;
        }

        private static String elementAt(String[] array, int index) {
            // With 3 files and only 2 titles, the third track gets a null title.
            return array != null && index < array.length ? array[index] : null;
        }

        /**
         * Returns null once cancelled. The first track becomes current.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // The assets folder of the bundled tracks is named by the id itself.
            playlist.folder = id;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.year = year;
            playlist.sourceKind = PlaylistBuilder.SourceKind.RESOURCES;
            playlist.items.addAll(items);
            // -1 for an empty list, matching what setCurrentIndex treats as no current track.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            state = ExpanderState.FINISHED;
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files, with the time it was written.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED state set from another thread stops the read loop.
         */
        volatile FileState state = FileState.PENDING;
        long timestamp;
        /**
         * Set by load and read by the Playlist(PlaylistFile, Context) constructor; it stays null
         * for a file made only for writing.
         */
        private JSONObject json;
        /**
         * Set only by the writing constructor, and write depends on it.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when no such file was saved, IOException when it cannot be
         * read or is not a playlist file (the state is then FAILED).
         */
        void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // A cancel stops the reading early, and the bytes read so far are still parsed.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp key throws JSONException and counts as invalid.
                timestamp = json.getLong("timestamp");
                // Only a load still RUNNING becomes FINISHED, so a CANCELLED state set during the
                // read stays CANCELLED.
                if (state == FileState.RUNNING) {
                    state = FileState.FINISHED;
                }
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Invalid playlist file " + filename, e);
            } finally {
                // Closes the stream on every path, including after a parse failure.
                in.close();
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // Stamped with the time of writing, not taken from the playlist; load reads it
                // back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("ownerName", playlist.ownerName);
                json.put("folder", playlist.folder);
                json.put("artist", playlist.artist);
                json.put("genre", playlist.genre);
                json.put("album", playlist.album);
                json.put("year", playlist.year);
                // Enums are saved by name and read back with valueOf, so renaming a constant makes
                // earlier files fail to load.
                json.put("expansionMode", playlist.expansionMode != null ? playlist.expansionMode.name() : null);
                json.put("sourceKind", playlist.sourceKind != null ? playlist.sourceKind.name() : null);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray itemArray = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("url", item.url);
                    itemJson.put("title", item.title);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("description", item.description);
                    // item.source is dereferenced here, so every item needs a source, and the
                    // reader requires this key too.
                    itemJson.put("source", item.source.name());
                    itemArray.put(itemJson);
                }
                json.put("items", itemArray);
                if (playlist.shuffleOrder != null) {
                    // Saved only when present, matching the reader's optJSONArray.
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // Written as raw UTF-8 bytes with no length prefix, so load takes the whole file
                // as one JSON text.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Unable to write the playlist", e);
            }
        }
    }
}

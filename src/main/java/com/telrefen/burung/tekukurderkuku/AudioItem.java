/*
 * Holds a playlist track's address, tags and source type, which decides how the player opens the
 * track and whether it can be cached. Items travel between components as Parcelables. There are
 * two notions of equality: equals compares every field, while isSameTrack compares only the
 * normalized address.
 */
package com.telrefen.burung.tekukurderkuku;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

/**
 * One track of a playlist. The source tells where it plays from: a bundled asset (url is the
 * file name inside the playlist's folder), a remote file or a live stream (url is the address).
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named by the resource arrays: "asset", "url" and "stream".
     */
    public enum Source {
        ASSET, URL, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * An unknown or missing type counts as a bundled file.
         */
        static Source fromType(String type) {
            if ("url".equalsIgnoreCase(type)) {
                return URL;
            }
            if ("stream".equalsIgnoreCase(type)) {
                return STREAM;
            }
            return ASSET;
        }
    }

    /**
     * Built with a null address, so isSameTrack is always false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * One shared item with no address; it matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the audio cache.
     */
    public boolean isCacheable() {
        return source == Source.URL;
    }

    public boolean showsUrl() {
        return source == Source.URL;
    }

    /**
     * Trims the address and drops a trailing slash, so "http://a/b/" and " http://a/b" compare
     * equal. A null address gives "".
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Two items are the same track when both exist and their normalized addresses match, ignoring
     * case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Stricter than isSameTrack: the same address with a different title or source is a
        // different item.
        return ObjectsCompat.equals(url, other.url) && ObjectsCompat.equals(title, other.title)
                && ObjectsCompat.equals(artist, other.artist) && ObjectsCompat.equals(album, other.album)
                && ObjectsCompat.equals(year, other.year) && ObjectsCompat.equals(description, other.description)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // Only the address is hashed, which agrees with equals because equal items have equal
        // addresses.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match createFromParcel exactly, since a Parcel holds values
        // without names.
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first two strings are url and title in written order; description and source are
            // placeholders, overwritten just below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, Source.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            // valueOf turns the written enum name back into the Source.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

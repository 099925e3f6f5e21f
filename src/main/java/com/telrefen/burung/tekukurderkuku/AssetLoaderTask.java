/*
 * Extracts artist, album and year from a track stored in the app's assets, as the load step of a
 * LoaderTask built around a LoadTarget.
 */
package com.telrefen.burung.tekukurderkuku;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled file through its asset descriptor, which it closes when done.
 */
class AssetLoaderTask extends LoaderTask<AssetFileDescriptor> {

    AssetLoaderTask(LoadTarget target) {
        super(target);
    }

    @Override
    TrackInfo load(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into the packed app file, so the offset and length
            // pick out just this track's bytes.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } finally {
            // Runs even when setDataSource throws, so neither the retriever nor the descriptor is
            // left open; a failure in close itself propagates from load.
            retriever.release();
            fd.close();
        }
    }

    /**
     * Artist, album and year as the file's tags give them; a missing tag stays null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}

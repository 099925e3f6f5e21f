/*
 * Loads tags for an address: load stores the address in the inherited url field, then reads the
 * tags through AssetLoaderTask.readTags.
 */
package com.telrefen.burung.tekukurderkuku;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file; the platform's retriever fetches what it needs from the
 * address.
 */
class UrlLoaderTask extends LoaderTask<String> {

    UrlLoaderTask(LoadTarget target) {
        super(target);
    }

    @Override
    TrackInfo load(String address) throws Exception {
        url = address;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map adds no request headers.
            retriever.setDataSource(address, new HashMap<String, String>());
            return AssetLoaderTask.readTags(retriever);
        } finally {
            // Frees the retriever's native resources even when setting the source or reading
            // fails; the exception still reaches the caller.
            retriever.release();
        }
    }
}

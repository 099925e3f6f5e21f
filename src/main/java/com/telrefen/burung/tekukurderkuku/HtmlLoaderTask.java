/*
 * Runs as a LoaderTask whose parameter is the stream address. load fetches the status page next to
 * the stream, parseStatus turns its text into a TrackInfo, and the base class passes that to the
 * target. url stays the stream address, not the status page address. Any failure to connect, read
 * or parse is thrown to the base class, which reports it to the target as an error.
 */
package com.telrefen.burung.tekukurderkuku;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status of a live stream from its server's SHOUTcast status page, "7.html" at the
 * stream's host and port.
 */
class HtmlLoaderTask extends LoaderTask<String> {

    /**
     * Receives a loaded status page, or an error message with its code.
     */
    interface PlaylistLoadCallback {
        void onLoaded(HtmlLoaderResult result);
        void onError(String message, int code);
    }

    HtmlLoaderTask(LoadTarget target) {
        super(target);
    }

    @Override
    TrackInfo load(String address) throws Exception {
        // Set before any network call, so loadData receives the stream address even though the
        // data comes from another path on that server.
        url = address;
        HttpURLConnection connection =
                (HttpURLConnection) new URL(statusPageUrl(address)).openConnection();
        // A SHOUTcast server sends the status page to a browser and the stream to anyone else
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            // The whole body is held in memory and decoded as UTF-8 before it is parsed.
            return parseStatus(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The stream's scheme://host:port followed by "/7.html"; the stream's own path and query are
     * dropped.
     */
    static String statusPageUrl(String streamUrl) throws MalformedURLException {
        URL stream = new URL(streamUrl);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
    }

    /**
     * Reads the page's text without its tags as seven comma-separated fields: current listeners,
     * status (1 online, 0 offline), peak listeners, max listeners, unique listeners, bitrate and
     * the song title, which keeps any commas of its own. Unique listeners go to totalListeners,
     * the song title to the description. A field missing or not a number throws.
     */
    static TrackInfo parseStatus(String html) {
        // For "<body>12,1,40,100,25,128,Song, Part 2</body>" the tags are removed and the limit of
        // 7 keeps "Song, Part 2" whole. The numeric fields are then 12, 1, 40, 100, 25 and 128.
        // Fewer than seven fields throws ArrayIndexOutOfBoundsException.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        TrackInfo info = new TrackInfo();
        info.currentListeners = Integer.parseInt(fields[0]);
        info.online = Integer.parseInt(fields[1]);
        info.peakListeners = Integer.parseInt(fields[2]);
        info.maxListeners = Integer.parseInt(fields[3]);
        info.totalListeners = Integer.parseInt(fields[4]);
        info.bitrate = Integer.parseInt(fields[5]);
        info.description = fields[6];
        return info;
    }
}

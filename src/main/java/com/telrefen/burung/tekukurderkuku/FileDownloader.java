/*
 * Runs as an IntentService that takes download intents and cancel intents, both keyed by
 * AUDIO_CACHE_FILENAME and FROM_URI. onStartCommand records each cancel time at once on the main
 * thread. onHandleIntent serves the queued requests one by one on the worker thread and checks
 * that record before and during each transfer. Outcomes are sent through LocalBroadcastManager as
 * BROADCAST plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. A PROGRESS broadcast adds
 * the byte counts and an ERROR adds ERROR_MESSAGE.
 */
package com.telrefen.burung.tekukurderkuku;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread. The body
 * goes to TO_PATH plus ".part" and is renamed once complete, so TO_PATH only ever holds a whole
 * file and nothing is left after a cancel or an error. Every broadcast carries the request's
 * extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra key this service reads from a request or adds to a broadcast.
     */
    private static final String EXTRA = "com.telrefen.burung.tekukurderkuku.extra.";
    /**
     * Prefix of the broadcast actions; the suffix names the event, such as BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.telrefen.burung.tekukurderkuku.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.telrefen.burung.tekukurderkuku.FileDownloader.action.CANCEL";
    /**
     * Shortest time between two PROGRESS broadcasts; the first chunk is always reported.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Cancel times by cache file name and address. Written in onStartCommand on the main thread,
     * read by the worker, so a cancel reaches a download that is queued or already running.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL still goes through the queue, where it does nothing, so the service stops itself
     * as usual once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is recorded here rather than in onHandleIntent because the worker thread is
        // busy with the running download. There it would only see the cancel after that download
        // had finished.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel for the same key replaces the earlier time; a cancel without
            // TIMESTAMP counts as time 0.
            cancelTimes.put(getRequestKey(intent), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A request cancelled while it waited in the queue never opens a connection and reports
        // CANCELLED straight away.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File destination = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE a file already at TO_PATH is taken as the download.
        if (destination.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        // Sent before connecting, so listeners see the state even when the connection then fails.
        broadcast("DOWNLOADING", intent);
        File partFile = new File(destination.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status other than 200 ends as an ERROR whose
            // message joins the code and the reason, for example "404 Not Found", and nothing is
            // written.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, status + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            // The type is checked before any byte is written, so a rejected type leaves no part
            // file behind.
            if (isUnacceptable(mimeType, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                broadcastError(intent, "Unacceptable content type " + mimeType);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk pass the interval check.
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs after each read, so a cancel takes effect within one
                // 8192-byte chunk, and the chunk just read is not written.
                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // With a chunk every 100 ms, reports go out for the first chunk, then about
                    // 300 and 600 ms later. No PROGRESS is forced for the last chunk; DOWNLOADED
                    // marks completion.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = createBroadcast("PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Only a body read to its end reaches the rename; a cancel discards the part file.
            if (cancelled) {
                partFile.delete();
                broadcast("CANCELLED", intent);
            } else if (partFile.renameTo(destination)) {
                broadcast("DOWNLOADED", intent);
            } else {
                partFile.delete();
                broadcastError(intent, "Unable to write " + destination.getPath());
            }
        } catch (IOException e) {
            // Any I/O failure, including a MalformedURLException from FROM_URI (a subclass of
            // IOException), removes the part file and reports the exception text.
            partFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status or a rejected
            // content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A cancel applies to the requests for its address and cache file made at or before it, not
     * to a later request for the same address.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(getRequestKey(request));
        // With a cancel stamped 1000, requests stamped 900 or 1000 are cancelled and one stamped
        // 1001 is not.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private static String getRequestKey(Intent intent) {
        // A cancel matches only when it carries the same file name and address as the download; a
        // missing extra becomes the text "null" in the key.
        return intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME") + "\n" + intent.getStringExtra(EXTRA + "FROM_URI");
    }

    /**
     * Compares the media type without its parameters, ignoring case: "text/html; charset=utf-8"
     * matches "text/html".
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        // Without a Content-Type or without a list, every type is accepted.
        if (contentType == null || unacceptable == null) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim();
        for (String type : unacceptable) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    private Intent createBroadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a listener can match a broadcast to its request by
        // the same keys.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(name, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

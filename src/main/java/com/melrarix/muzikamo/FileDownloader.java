/*
 * Runs queued HTTP downloads one at a time on the IntentService worker thread and reports each
 * through local broadcasts. Cancels take a second path: onStartCommand, on the main thread,
 * records a cancel time per uri in cancelTimes before the intent is queued. The worker polls
 * isCancelled before connecting, between reads and when a failure occurs. The two threads share
 * current and connection, which are volatile so that the main thread sees the running download and
 * can disconnect it.
 */
package com.melrarix.muzikamo;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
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
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, and tells of it in local
 * broadcasts. The file is written under a temporary name and takes its own name only when
 * complete, so a failed or cancelled download leaves no file. CANCEL stops the downloads of its
 * uri that were started (TIMESTAMP) before it.
 */
public class FileDownloader extends IntentService {

    /**
     * Uri -> time of the last cancel for it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * The download onHandleIntent is working on, or null between downloads.
     */
    private volatile Intent current;
    /**
     * The connection of that download: assigned when it is opened, and disconnected and nulled in
     * the finally block.
     */
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Sees a cancel at once, on the main thread, and breaks off the running download it concerns;
     * the queued cancel itself then does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The time is recorded before super queues the intent. A download that is already queued
        // or running sees the cancel at its next check. A cancel sent without TIMESTAMP records 0,
        // so it covers only downloads whose own timestamp is 0 or less.
        if ("com.melrarix.muzikamo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            this.cancelTimes.put(intent.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI"),
                    intent.getLongExtra("com.melrarix.muzikamo.extra.TIMESTAMP", 0L));
            Intent download = this.current;
            HttpURLConnection connection = this.connection;
            // A cancel for another uri, or one timestamped earlier than the running download,
            // leaves that download running.
            if (download != null && connection != null && this.isCancelled(download)) {
                // Breaks off a read that waits for the server. Off the main thread, as closing
                // the connection may itself wait for that read.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(connection::disconnect);
            }
        }
        // CANCEL intents are queued too, and onHandleIntent returns at once on them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.melrarix.muzikamo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra("com.melrarix.muzikamo.extra.TO_PATH"));
        // The download is written under this name, so the target path holds either nothing or a
        // complete file.
        File partFile = new File(file.getPath() + ".part");
        // This check runs before any network work, so a download cancelled while it waited in the
        // queue sends no request.
        if (this.isCancelled(intent)) {
            this.broadcast("com.melrarix.muzikamo.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        // An existing target file counts as done without a request, unless OVERWRITE is set.
        if (!intent.getBooleanExtra("com.melrarix.muzikamo.extra.OVERWRITE", false) && file.exists()) {
            this.broadcast("com.melrarix.muzikamo.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        this.current = intent;
        try {
            this.connection = (HttpURLConnection) new URL(intent.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.melrarix.muzikamo.extra.ACCEPT_HEADER");
            if (accept != null) {
                this.connection.setRequestProperty("Accept", accept);
            }
            if (this.isCancelled(intent)) {
                throw new IOException("cancelled");
            }
            // getResponseCode sends the request. Any status outside 200–299 goes to the error
            // path: 206 / 100 is 2 and passes, while 404 / 100 is 4 and throws.
            int code = this.connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + this.connection.getResponseMessage());
            }
            String contentType = this.connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.melrarix.muzikamo.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // The parameters are dropped before the case-insensitive comparison: "Audio/MPEG;
                // charset=x" becomes "Audio/MPEG", which matches "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType);
                    }
                }
            }
            // getContentLengthLong returns -1 when the length is unknown, so receivers get 0 for
            // an unknown total.
            long totalBytes = Math.max(this.connection.getContentLengthLong(), 0L);
            // Sent once, only after the status and the content type have passed.
            this.broadcast("com.melrarix.muzikamo.FileDownloader.broadcast.DOWNLOADING", intent);
            // Both streams close before the rename, so the part file is complete when it takes the
            // target name.
            try (InputStream in = this.connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long progressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per chunk of up to 8192 bytes. A disconnect from onStartCommand
                    // instead makes read throw, which ends in the same catch.
                    if (this.isCancelled(intent)) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most two progress broadcasts a second.
                    if (System.currentTimeMillis() - progressTime >= 500) {
                        progressTime = System.currentTimeMillis();
                        Intent progress = this.createBroadcast("com.melrarix.muzikamo.FileDownloader.broadcast.PROGRESS", intent);
                        progress.putExtra("com.melrarix.muzikamo.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.melrarix.muzikamo.extra.TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // A failed rename is treated like any other IOException, so the part file is deleted
            // and ERROR is sent.
            if (!partFile.renameTo(file)) {
                throw new IOException("Could not write " + file);
            }
            this.broadcast("com.melrarix.muzikamo.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            // The outcome is chosen by isCancelled, not by the exception. A read that failed
            // because the main thread disconnected is therefore reported as CANCELLED, not ERROR.
            partFile.delete();
            if (this.isCancelled(intent)) {
                this.broadcast("com.melrarix.muzikamo.FileDownloader.broadcast.CANCELLED", intent);
            } else {
                Intent error = this.createBroadcast("com.melrarix.muzikamo.FileDownloader.broadcast.ERROR", intent);
                error.putExtra("com.melrarix.muzikamo.extra.ERROR_MESSAGE", e.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(error);
            }
        } finally {
            // This runs for every outcome, so onStartCommand never sees a finished download as
            // current. The connection is disconnected after a success as well.
            this.current = null;
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }
        }
    }

    /**
     * True when a cancel for the download's uri came after the download was asked for.
     */
    private boolean isCancelled(Intent download) {
        Long cancelTime = this.cancelTimes.get(download.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI"));
        // With a download timestamp of 1000, a cancel stamped 1000 or later cancels it and one
        // stamped 999 does not. Entries are never removed, so a later request for the same uri
        // that carries an older timestamp is cancelled at once.
        return cancelTime != null && cancelTime >= download.getLongExtra("com.melrarix.muzikamo.extra.TIMESTAMP", 0L);
    }

    private void broadcast(String action, Intent download) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(this.createBroadcast(action, download));
    }

    /**
     * A broadcast about the download, with its uri and path and the extras the requester passes
     * on through it.
     */
    private Intent createBroadcast(String action, Intent download) {
        // Receivers get the same uri, path and TIMESTAMP as the request, so they can tell which
        // download a broadcast is about. AUTOPLAY defaults to false and TIMESTAMP to 0 when the
        // request lacks them.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrarix.muzikamo.extra.FROM_URI", download.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI"));
        intent.putExtra("com.melrarix.muzikamo.extra.TO_PATH", download.getStringExtra("com.melrarix.muzikamo.extra.TO_PATH"));
        intent.putExtra("com.melrarix.muzikamo.extra.AUTOPLAY", download.getBooleanExtra("com.melrarix.muzikamo.extra.AUTOPLAY", false));
        intent.putExtra("com.melrarix.muzikamo.extra.AUTOPLAY_INTENT", (Parcelable) download.getParcelableExtra("com.melrarix.muzikamo.extra.AUTOPLAY_INTENT"));
        intent.putExtra("com.melrarix.muzikamo.extra.AUDIO_CACHE_FILENAME", download.getStringExtra("com.melrarix.muzikamo.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.melrarix.muzikamo.extra.TIMESTAMP", download.getLongExtra("com.melrarix.muzikamo.extra.TIMESTAMP", 0L));
        return intent;
    }
}

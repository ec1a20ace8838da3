/*
 * Downloads one URL to a file on the service's worker thread, handling queued requests in order.
 * Progress and outcome go out as local broadcasts that echo the request's extras back. A CANCEL
 * request marks its URI in a shared concurrent set as soon as it arrives, and the read loop stops
 * when it finds the mark. It is also queued like any request, so it later clears a mark that no
 * download consumed.
 */
package com.mivorio.dev842139.app1073262;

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
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another. The request asks for
 * ACCEPT_HEADER, refuses an answer typed as one of UNACCEPTABLE_MIME_TYPES, and leaves an existing
 * file alone unless OVERWRITE is set. It reports DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each broadcast carries the
 * request's extras back (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 * The file is written next to TO_PATH as ".part" and renamed when complete.
 * @noinspection deprecation
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.mivorio.dev842139.app1073262.FileDownloader.action.CANCEL";

    /** URIs whose download is to stop; filled on the main thread, read by the worker. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is taken here: queued behind the download it names, it would come too late.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        // CANCEL goes on to the queue too, so onHandleIntent removes a mark left unused.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI");
        // Without this removal, a later download of the same URI would stop before reading
        // anything.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The download it names has ended before it.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.TO_PATH");
        File target = new File(toPath);
        // An existing target without OVERWRITE ends in ERROR before any connection is opened.
        if (target.exists() && !intent.getBooleanExtra("com.mivorio.dev842139.app1073262.extra.OVERWRITE", false)) {
            sendError(intent, getString(R.string.download_file_exists, toPath));
            return;
        }
        // For toPath "a.mp3" the bytes go to "a.mp3.part", so the target never holds a
        // half-written file.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is reported as ERROR, for example "HTTP 404".
            if (code < 200 || code > 299) {
                sendError(intent, getString(R.string.download_failed, "HTTP " + code));
                return;
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(
                    "com.mivorio.dev842139.app1073262.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                sendError(intent, getString(R.string.download_refused_type, type));
                return;
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES may be -1.
            long total = connection.getContentLength();
            send(result("DOWNLOADING", intent));

            File folder = target.getParentFile();
            if (folder != null) {
                // The result of mkdirs is not checked; a folder that cannot be made shows up as an
                // IOException when the .part file is opened.
                folder.mkdirs();
            }
            boolean stopped = false;
            long bytes = 0;
            // Starting at zero makes the first chunk's report go out at once.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                // The cancel check runs before each read and removes the mark it finds, so a
                // cancel ends the loop with stopped true and never carries over to a later
                // download.
                for (int n; !(stopped = cancelled.remove(fromUri)) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most two progress reports a second.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        send(result("PROGRESS", intent)
                                .putExtra("com.mivorio.dev842139.app1073262.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.mivorio.dev842139.app1073262.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                // The streams are closed even when a write or read throws, before the file is
                // renamed or deleted.
                out.close();
                in.close();
            }
            if (stopped) {
                part.delete();
                send(result("CANCELLED", intent));
            } else if (part.renameTo(target)) {
                send(result("DOWNLOADED", intent));
            } else {
                part.delete();
                sendError(intent, getString(R.string.download_failed, toPath));
            }
        } catch (IOException e) {
            // Any I/O failure, including one from opening the connection, removes the partial
            // file.
            part.delete();
            sendError(intent, getString(R.string.download_failed, e.getMessage()));
        } finally {
            if (connection != null) {
                // The connection is released on every path, including the early error returns.
                connection.disconnect();
            }
        }
    }

    /** An answer broadcast of the cache's services: the action, with the request's extras. */
    static Intent answer(String action, Intent request) {
        // Every extra of the request is copied, so a receiver can tell which track an answer is
        // about from FROM_URI or TO_PATH.
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        return answer.putExtras(request);
    }

    private Intent result(String event, Intent request) {
        // For "PROGRESS" the action becomes
        // "com.mivorio.dev842139.app1073262.FileDownloader.broadcast.PROGRESS".
        return answer("com.mivorio.dev842139.app1073262.FileDownloader.broadcast." + event, request);
    }

    private void sendError(Intent request, String message) {
        send(result("ERROR", request).putExtra("com.mivorio.dev842139.app1073262.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent broadcast) {
        // Broadcasts are local, so only receivers registered in this app's process get them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

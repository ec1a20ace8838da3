/*
 * Builds the status page address from the stream URL, fetches it over HTTP, takes the text between
 * the body tags and parses seven fields into a ShoutcastInfo. On failure, doInBackground records
 * the URL and code through fail and returns null. onPostExecute reads those fields back to report
 * the failure before passing the result on, so both methods share that state on one task instance.
 */
package com.mivorio.dev842139.app1073262;

import android.text.Html;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the Shoutcast server of a live stream for its status page, "7.html" at the root of the
 * stream's host and port. The page holds one comma-separated line in its body:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * (the song title may hold commas itself).
 * <p>
 * A page it can't read goes to the callback's onFailure with the stream's URL, which the screens
 * keep in lastBadHtml so that its page is not fetched again: code -1 when the body doesn't hold
 * the seven values, -3 when one of the numbers isn't a number. Code -2 is for a page it could not
 * fetch. onResolved follows in every case, with null after a failure.
 */
public class RemoteMetadataTask extends MetadataLoadTask<String, ShoutcastInfo> {
    /**
     * DOTALL lets the body span lines, and the reluctant group stops at the first closing tag.
     * CASE_INSENSITIVE also accepts uppercase tags.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface TrackCallback {
        /**
         * info is null when the status page could not be fetched or read.
         */
        void onResolved(ShoutcastInfo info);

        /**
         * Called before onResolved(null) with the URL of the stream whose page failed.
         */
        default void onFailure(String url, int code) {
        }
    }

    private final TrackCallback callback;
    private String failedUrl;
    private int failureCode;

    public RemoteMetadataTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        String html;

        try {
            URL stream = new URL(urls[0]);
            // Only the protocol, host and port are kept. A URL without a port has port -1, which
            // URL treats as the protocol's default. Example: a stream on port 8000 with path /live
            // gives the same host and port with path /7.html.
            html = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html"));
        } catch (IOException e) {
            Log.w(TAG, "Unable to fetch the status page of " + urls[0], e);
            return fail(urls[0], -2);
        }

        Matcher body = BODY.matcher(html);
        // The limit of 7 keeps commas inside the last field. Example: "5,1,10,100,4,128,Artist -
        // Song, Live" splits into seven parts, the last being "Artist - Song, Live". No body gives
        // zero fields.
        String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];

        if (fields.length < 7) {
            return fail(urls[0], -1);
        }

        try {
            return new ShoutcastInfo(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return fail(urls[0], -3);
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onFailure(failedUrl, failureCode);
        }
        callback.onResolved(info);
    }

    private ShoutcastInfo fail(String url, int code) {
        failedUrl = url;
        failureCode = code;
        return null;
    }

    private static int number(String field) {
        // Spaces around each field are dropped first, so "5, 1" parses. Anything else that isn't
        // digits throws NumberFormatException, which becomes code -3.
        return Integer.parseInt(field.trim());
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            // A Shoutcast server answers a client that doesn't name a browser with the audio
            // stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 becomes an IOException, which doInBackground reports as
            // code -2.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            // The page is decoded as UTF-8 whatever charset the server names.
            return page.toString("UTF-8");
        } finally {
            // In finally, so the connection is released on errors too.
            connection.disconnect();
        }
    }
}

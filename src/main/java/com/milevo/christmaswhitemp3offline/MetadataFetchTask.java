/*
 * Fetches the status page from the same protocol, host and port as a live stream URL and parses
 * its body into a StreamInfo, off the main thread. A network or HTTP failure gives
 * ERROR_CONNECTION and an unparsable page gives ERROR_PAGE. Both reach a Listener through
 * onStatus, and the task result is then null. Only a plain Callback is passed that null.
 */
package com.milevo.christmaswhitemp3offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads the status of a live (SHOUTcast-style) stream from the server's /7.html page, whose body
// is "current,status,peak,max,unique,bitrate,song title".
public class MetadataFetchTask extends InfoTask<String> {

    public interface Listener extends InfoTask.Callback {
        void onStatus(String url, int code);
    }

    static final int ERROR_CONNECTION = -1;
    static final int ERROR_PAGE = -3;

    /**
     * DOTALL lets the body span several lines, and the greedy group runs up to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public MetadataFetchTask(InfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        String page;
        try {
            page = fetchStatusPage(url);
        } catch (IOException e) {
            page = null;
        }
        if (page == null) {
            return fail(url, ERROR_CONNECTION);
        }
        StreamInfo info = parse(page);
        return info != null ? info : fail(url, ERROR_PAGE);
    }

    // A Listener has heard of a failure through onStatus and gets no onStreamInfo.
    @Override
    protected void onPostExecute(TrackInfo result) {
        if (result != null || !(callback instanceof Listener)) {
            super.onPostExecute(result);
        }
    }

    @Override
    protected StreamInfo toStreamInfo(TrackInfo result) {
        // The cast holds because the base class calls this only for a non-null result, and
        // doInBackground returns only parse's StreamInfo or null.
        return (StreamInfo) result;
    }

    /**
     * Runs inside doInBackground, so a Listener's onStatus is called on the background thread. It
     * always returns null, so the caller can return it as the task result.
     */
    private TrackInfo fail(String url, int code) {
        // A cancelled fetch says nothing about the stream.
        if (callback instanceof Listener && !isCancelled()) {
            ((Listener) callback).onStatus(url, code);
        }
        return null;
    }

    // The status page at the stream's host and port, or null for an HTTP error.
    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // A port of -1, meaning the URL has none, makes the connection use the protocol's default
        // port. The stream's own path and query are dropped.
        URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers give the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any non-2xx status, such as 404 or 500, gives null, which doInBackground reports as
            // ERROR_CONNECTION.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                }
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    // The song title is the last field and may itself hold commas.
    private static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "5,1,10,100,8,128,Artist, Song" gives
        // fields[6] = "Artist, Song".
        String[] fields = body.group(1).trim().split(",", 7);
        // Fewer than seven fields, as with an empty or unrelated body, counts as an unparsable
        // page.
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo(true);
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.listenerLimit = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is not trimmed, but the trim of the whole body has already removed trailing
        // spaces.
        info.songTitle = fields[6];
        return info;
    }
}

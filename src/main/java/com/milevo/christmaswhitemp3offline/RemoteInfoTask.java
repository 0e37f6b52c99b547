/*
 * Fetches a track's tags over HTTP off the main thread. doInBackground opens only the first URL
 * given and gives up on any status outside 2xx. Otherwise it passes the response stream to the
 * inherited readTags. A bad status or an IOException becomes a null result, which
 * TrackInfoListener reads as no tags.
 */
package com.milevo.christmaswhitemp3offline;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads the tags at the start of a file on a web server; only the tag bytes are downloaded.
public class RemoteInfoTask extends InfoTask<String> {

    public RemoteInfoTask(Callback callback) {
        super(callback);
    }

    public RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Integer division keeps only the hundreds digit, so 200 and 206 pass while 301 or 404
            // give null.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return readTags(in);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

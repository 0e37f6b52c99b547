// Stand-in media server for the tracks that live on a server: a small HTTP server that serves the
// MP3 and M3U files of a folder, an endless live stream made of live.mp3 at /live, and that
// stream's SHOUTcast-style status page at /7.html, so the app can be run and tested offline.
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {

    // Listeners /live admits at once; the next one gets 503.
    static final int MAX_LISTENERS = 32;

    private static final String LIVE_FILE = "live.mp3";

    private final HttpServer server;
    private final ExecutorService executor;
    private final File mediaDir;

    // Listener counts of /live, guarded by this
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private MediaServer(HttpServer server, ExecutorService executor, File mediaDir) {
        this.server = server;
        this.executor = executor;
        this.mediaDir = mediaDir;
    }

    public static MediaServer start(int port, File mediaDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        final MediaServer mediaServer = new MediaServer(server, executor, mediaDir);
        server.createContext("/", exchange -> mediaServer.handle(exchange));
        server.setExecutor(executor);
        server.start();
        return mediaServer;
    }

    // Closes the port and ends every stream in progress.
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8621;
        File mediaDir = new File(args.length > 1 ? args[1] : "stubs/media");
        try {
            MediaServer mediaServer = start(port, mediaDir);
            System.out.println("MediaServer listening on http://localhost:" + mediaServer.server.getAddress().getPort()
                    + "/ serving " + mediaDir.getAbsolutePath());
        } catch (IOException e) {
            System.err.println("MediaServer cannot listen on port " + port + ": " + e.getMessage());
            System.exit(1);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (path.equals("/live")) {
                serveLive(exchange);
            } else if (path.equals("/7.html")) {
                serveStatus(exchange);
            } else {
                serveFile(exchange, path.substring(1));
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(mediaDir, name);
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".m3u") ? "audio/x-mpegurl" : null;
        // Only plain file names: no sub-folders, no way out of the folder
        if (type == null || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        LiveTrack track = LiveTrack.load(new File(mediaDir, LIVE_FILE));
        if (track == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(address);
        }
        try {
            // Unlike a SHOUTcast server, this stub ignores an Icy-MetaData request header: it
            // sends no icy-metaint header and puts no in-band title metadata between the audio
            // bytes, so a client receives only the looped MPEG audio.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(track.bitrate));
            exchange.sendResponseHeaders(200, 0);
            stream(track, exchange.getResponseBody());
        } catch (IOException | InterruptedException e) {
            // The client went away, or the server stops.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    // Sends the audio over and over, no faster than its bitrate.
    private static void stream(LiveTrack track, OutputStream out) throws IOException, InterruptedException {
        long bytesPerSecond = track.bitrate * 1000L / 8;
        int chunk = (int) Math.max(1, bytesPerSecond / 10);
        long start = System.nanoTime();
        long sent = 0;
        int pos = 0;
        while (true) {
            int count = Math.min(chunk, track.audio.length - pos);
            out.write(track.audio, pos, count);
            out.flush();
            sent += count;
            pos = (pos + count) % track.audio.length;
            long wait = start + sent * 1000000000L / bytesPerSecond - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            }
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        LiveTrack track = LiveTrack.load(new File(mediaDir, LIVE_FILE));
        if (track == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String status;
        synchronized (this) {
            // CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE; STATUS is 1 as long as it answers
            status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerAddresses.size() + "," + track.bitrate + "," + track.title;
        }
        byte[] page = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    // The live file: its MPEG audio (without ID3 tags), the bitrate of its first frame and its title.
    private static final class LiveTrack {
        // kbps by bitrate index 1-14: MPEG-1 layers I, II, III, then MPEG-2/2.5 layer I, layers II and III
        private static final int[][] BITRATES = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
        };

        final byte[] audio;
        final int bitrate;
        final String title;

        private LiveTrack(byte[] audio, int bitrate, String title) {
            this.audio = audio;
            this.bitrate = bitrate;
            this.title = title;
        }

        // null when the file is missing; an IOException when it holds no MPEG audio frame
        static LiveTrack load(File file) throws IOException {
            if (!file.isFile()) {
                return null;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            int tagEnd = 0;
            String title = "";
            if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
                int size = synchsafe(data, 6);
                // A v2.4 footer follows the tag.
                tagEnd = Math.min(data.length, 10 + size + ((data[5] & 0x10) != 0 ? 10 : 0));
                title = readTitle(data, data[3], data[5] & 0xff, Math.min(data.length, 10 + size));
            }
            int end = data.length;
            if (end - tagEnd >= 128 && data[end - 128] == 'T' && data[end - 127] == 'A' && data[end - 126] == 'G') {
                end -= 128;  // ID3v1 tag
            }
            for (int i = tagEnd; i + 4 <= end; i++) {
                int bitrate = bitrate(data, i);
                if (bitrate > 0) {
                    return new LiveTrack(Arrays.copyOfRange(data, i, end), bitrate, title);
                }
            }
            throw new IOException(file + " holds no MPEG audio frame");
        }

        // The bitrate of the MPEG audio frame header at off, 0 when there is none
        private static int bitrate(byte[] b, int off) {
            int h = (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
            int version = h >>> 19 & 3;      // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
            int layer = h >>> 17 & 3;        // 3 = I, 2 = II, 1 = III
            int index = h >>> 12 & 15;
            int sampleRate = h >>> 10 & 3;
            if ((h >>> 21) != 0x7ff || version == 1 || layer == 0 || index == 0 || index == 15 || sampleRate == 3) {
                return 0;
            }
            int table = version == 3 ? 3 - layer : layer == 3 ? 3 : 4;
            return BITRATES[table][index - 1];
        }

        // The TIT2 (v2.2: TT2) text of the ID3v2 tag that ends at tagEnd, "" when there is none
        private static String readTitle(byte[] b, int version, int flags, int tagEnd) {
            int pos = 10;
            if ((flags & 0x40) != 0) {
                pos += version == 3 ? 4 + bigEndian(b, 10) : synchsafe(b, 10);
            }
            int headerLength = version == 2 ? 6 : 10;
            while (pos + headerLength <= tagEnd && b[pos] != 0) {
                String id = new String(b, pos, version == 2 ? 3 : 4, StandardCharsets.ISO_8859_1);
                int size = version == 2 ? (b[pos + 3] & 0xff) << 16 | (b[pos + 4] & 0xff) << 8 | (b[pos + 5] & 0xff)
                        : version == 3 ? bigEndian(b, pos + 4) : synchsafe(b, pos + 4);
                int start = pos + headerLength;
                if (size <= 0 || start + size > tagEnd) {
                    break;
                }
                if (id.equals("TT2") || id.equals("TIT2")) {
                    return text(b, start, start + size);
                }
                pos = start + size;
            }
            return "";
        }

        private static String text(byte[] b, int start, int end) {
            Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
            if (b[start] < 0 || b[start] > 3) {
                return "";
            }
            String s = new String(b, start + 1, end - start - 1, charsets[b[start]]);
            int length = s.length();
            while (length > 0 && s.charAt(length - 1) == 0) {
                length--;
            }
            return s.substring(0, length);
        }

        private static int synchsafe(byte[] b, int off) {
            return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
        }

        private static int bigEndian(byte[] b, int off) {
            return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
        }
    }
}

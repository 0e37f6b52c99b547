package com.milevo.christmaswhitemp3offline;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

// Fetches the info of one track in the background: the tags of a file or the status of a live
// stream. The result goes either to a Callback or to a TrackInfoListener.
public abstract class InfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface Callback {
        void onStreamInfo(StreamInfo info);
    }

    static final int TIMEOUT_MS = 10000;

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    protected final Callback callback;
    protected final TrackInfoListener listener;

    protected InfoTask(Callback callback) {
        this.callback = callback;
        this.listener = null;
    }

    protected InfoTask(TrackInfoListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    // AsyncTask calls this only when the task was not cancelled.
    @Override
    protected void onPostExecute(TrackInfo result) {
        if (listener != null) {
            listener.onTrackInfo(result);
        } else {
            callback.onStreamInfo(result == null ? null : toStreamInfo(result));
        }
    }

    // What a Callback gets for a successful result: a file has no stream data.
    protected StreamInfo toStreamInfo(TrackInfo result) {
        return StreamInfo.empty();
    }

    // Reads the ID3v2 tag at the start of the stream (only its header and its bytes): the artist,
    // album and year frames of versions 2.2 to 2.4. Missing fields are "", and so are all of them
    // when the stream has no ID3v2 tag.
    protected static TrackInfo readTags(InputStream in) throws IOException {
        TrackInfo info = new TrackInfo();
        info.artist = "";
        info.album = "";
        info.year = "";

        byte[] header = new byte[10];
        if (read(in, header) < header.length || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return info;
        }
        int version = header[3];
        byte[] tag = new byte[synchsafe(header, 6)];
        if (read(in, tag) < tag.length) {
            throw new IOException("ID3 tag cut short");
        }
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        int pos = 0;
        while (pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, ISO_8859_1);
            int size = version == 2 ? bigEndian(tag, pos + 3, 3)
                    : version == 3 ? bigEndian(tag, pos + 4, 4) : synchsafe(tag, pos + 4);
            int start = pos + headerLength;
            pos = start + size;
            if (size < 0 || pos > tag.length) {
                break;
            }
            String text = text(Arrays.copyOfRange(tag, start, pos));
            if (id.equals("TP1") || id.equals("TPE1")) {
                info.artist = text;
            } else if (id.equals("TAL") || id.equals("TALB")) {
                info.album = text;
            } else if (id.equals("TYE") || id.equals("TYER") || id.equals("TDRC")) {
                // A v2.4 recording time "yyyy-MM-ddTHH:mm:ss" starts with the year.
                info.year = text.length() > 4 ? text.substring(0, 4) : text;
            }
        }
        return info;
    }

    // Decodes a text frame: an encoding byte, then the text. Trailing NULs are dropped.
    private static String text(byte[] data) {
        if (data.length == 0) {
            return "";
        }
        String charset;
        switch (data[0]) {
            case 0:
                charset = "ISO-8859-1";
                break;
            case 1:
                charset = "UTF-16";
                break;
            case 2:
                charset = "UTF-16BE";
                break;
            case 3:
                charset = "UTF-8";
                break;
            default:
                return "";
        }
        String s = new String(data, 1, data.length - 1, Charset.forName(charset)).replace("\ufeff", "");
        int length = s.length();
        while (length > 0 && s.charAt(length - 1) == 0) {
            length--;
        }
        return s.substring(0, length);
    }

    private static int synchsafe(byte[] b, int off) {
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int off, int length) {
        int value = 0;
        for (int i = off; i < off + length; i++) {
            value = value << 8 | (b[i] & 0xff);
        }
        return value;
    }

    // Reads until the buffer is full or the stream ends; returns the number of bytes read.
    private static int read(InputStream in, byte[] buffer) throws IOException {
        int n = 0;
        while (n < buffer.length) {
            int count = in.read(buffer, n, buffer.length - n);
            if (count < 0) {
                break;
            }
            n += count;
        }
        return n;
    }
}

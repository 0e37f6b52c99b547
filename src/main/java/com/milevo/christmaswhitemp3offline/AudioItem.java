/*
 * Holds one track's address, texts and type, and answers the questions the player and cache code
 * branch on: asset, web address, downloadable. Two items count as the same track when their url
 * and title match. The parcel form carries the seven string fields, and streamInfo is rebuilt from
 * the type by the constructor.
 */
package com.milevo.christmaswhitemp3offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. For an asset the url is the file name relative to the playlist folder;
 * otherwise it is a web address.
 */
public class AudioItem implements Parcelable {
    /**
     * The constructor gives "live" items a StreamInfo(true) and every other type
     * StreamInfo.empty().
     */
    public static final String TYPE_ASSET = "asset", TYPE_REMOTE = "remote", TYPE_LIVE = "live", TYPE_PLAYLIST = "playlist";

    /**
     * All fields null, so its null url makes matches false for it against any item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String url, title, description, artist, album, year;
    public final String type;
    public final StreamInfo streamInfo;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.streamInfo = TYPE_LIVE.equals(type) ? new StreamInfo(true) : StreamInfo.empty();
    }

    public boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    public boolean isRemote() {
        // Looks at the url, not the type: a "live" or "playlist" item with an http(s) url counts
        // as remote.
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isDownloadable() {
        // Only the "remote" type qualifies; a "live" item with an http url is remote but not
        // downloadable.
        return TYPE_REMOTE.equals(type);
    }

    public boolean matches(AudioItem other) {
        // Compares url and title only (two null titles are equal through TextUtils.equals);
        // description, type and tags are ignored, and a null url matches nothing.
        return other != null && url != null && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    /**
     * The shared "no item" placeholder; it matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * False when either side is null.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order url, title, description, type, artist, album, year must match the reads
        // in createFromParcel.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads follow the write order;
            // streamInfo is not parcelled and comes from the type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.melrarix.muzikamo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset of the app, a remote file or stream, or a podcast episode.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is played; the names are the ones the musicTypes arrays hold, in lower case. A
     * PODCAST entry of those arrays is a feed, which expansion turns into PODCAST episodes.
     */
    public enum TrackType {
        ASSET, STREAM, PODCAST;

        public boolean isPodcast() {
            return this == PODCAST;
        }

        /**
         * The type named in a musicTypes array; an unknown or missing name is an asset.
         */
        public static TrackType fromName(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title = "";
    public String description = "";
    public String uri = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public TrackType trackType = TrackType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        String lower = this.uri != null ? this.uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isShareableLink() {
        return this.isRemote();
    }

    /**
     * The uri without surrounding blanks or a trailing slash; "" for none.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri != null ? uri.trim() : "";
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Two items are the same track when their normalized uris match, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return same(this.title, other.title) && same(this.description, other.description)
                && same(this.uri, other.uri) && same(this.album, other.album)
                && same(this.artist, other.artist) && same(this.year, other.year)
                && this.trackType == other.trackType;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return this.uri != null ? this.uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.uri);
        dest.writeString(this.album);
        dest.writeString(this.artist);
        dest.writeString(this.year);
        dest.writeString(this.trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

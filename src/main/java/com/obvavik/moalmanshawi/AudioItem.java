package com.obvavik.moalmanshawi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its location (a remote URL, or an asset file name inside the playlist's
 * folder) is the uri, which is also the key of the audio cache.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, as written in the R.array.*_track_types arrays (case ignored). */
    public enum TrackType {
        /** A remote audio file, streamed or downloaded. */
        FILE,
        /** A live stream: it can't be downloaded. */
        STREAM,
        /** A file in the APK assets. */
        ASSET,
        /** An RSS feed URL: expanding the playlist replaces it by the feed's episodes. */
        FEED;

        public boolean isLive() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String author;
    public String pubDate;
    /** In seconds. */
    public int duration;
    public TrackType type = TrackType.FILE;

    public AudioItem() {
    }

    /** A placeholder that is never the same track as a real item. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Null-tolerant isSameTrack. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    /** Same location and title; an empty() item matches no real item. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public boolean hasWebLocation() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, not a live stream, can go to the download cache. */
    public boolean isDownloadable() {
        return hasWebLocation() && !type.isLive();
    }

    public boolean isStreamOnly() {
        return type.isLive();
    }

    /** An asset is complete on the device already and never goes through the download cache. */
    public boolean isCompleted() {
        return isAsset();
    }

    /** An item without a location can't be fetched. */
    public boolean isFailed() {
        return uri == null || uri.length() == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(author);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.author = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

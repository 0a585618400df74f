package com.fennelix.tahsin.quran.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, where it plays from (url: a file in the playlist's asset
 * folder, or a web address) and its type.
 */
public class AudioItem implements Parcelable {

    /** Where a track plays from; parsed from the playlist's track type names. */
    public enum Type {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE_STREAM("stream");

        final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type with that name; without one, a web address is a remote file, else an asset. */
        static Type fromName(String name, String url) {
            for (Type type : values()) {
                if (type.typeName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return url != null && url.contains("://") ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String url;
    public String description;
    public Type type;

    public AudioItem(String title, String url, String description, Type type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    /** The shared placeholder for "no item"; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    /** True for the same track: the same type and url. */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && url != null && url.equals(other.url);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A web address that can be shared. */
    public boolean hasUrl() {
        return !isAsset() && url != null && url.length() > 0;
    }

    /** A remote file that can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE && hasUrl();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

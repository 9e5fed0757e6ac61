package com.telbevex.Sridevi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. The uri is what the track-files array holds: an asset name
 * relative to the playlist's folder, or the http URL of a remote file or of a live stream. It is
 * also the key of the track's audio cache entry.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of a track, from the type words of the track-types array ("asset", "remote",
     * "stream"). A "podcast" entry is no track itself: the playlist manager expands it into
     * REMOTE tracks.
     */
    public enum Source
    {
        ASSET, REMOTE, STREAM;

        /** A live stream: never cached, no ringtone, track info from its status page. */
        public boolean isLive()
        {
            return this == STREAM;
        }

        /** The source for a type word, or null for "podcast" and unknown words. */
        static Source fromType(String type)
        {
            for (Source source : values())
            {
                if (source.name().equalsIgnoreCase(type == null ? "" : type.trim()))
                {
                    return source;
                }
            }
            return null;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Source source;

    AudioItem(String uri, Source source, String title, String description)
    {
        this.uri = uri;
        this.source = source;
        this.title = title;
        this.description = description;
    }

    /** The item that stands for "no item": it is the same track as no real item. */
    public static AudioItem empty()
    {
        return new AudioItem(null, null, "", "");
    }

    /** Null-safe: true when both items are the same track (same uri and same kind). */
    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri) && a.source == b.source;
    }

    /** Bundled in the APK's assets, under the playlist's folder. */
    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** A remote file that can be downloaded into the audio cache. */
    public boolean isCacheable()
    {
        return source == Source.REMOTE;
    }

    /** The uri is a web address worth appending to shared text (remote files and streams). */
    public boolean hasWebLink()
    {
        return source == Source.REMOTE || source == Source.STREAM;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String uri = in.readString();
            String source = in.readString();
            AudioItem item = new AudioItem(uri, source == null ? null : Source.valueOf(source), title, description);
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}

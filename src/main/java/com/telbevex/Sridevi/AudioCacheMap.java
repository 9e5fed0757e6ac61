package com.telbevex.Sridevi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache held in memory, keyed by item URI. The setters create a missing entry. The
 * screens' sync tasks use it from background threads, so every access is synchronised. The
 * listener is neither parcelled nor saved.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** Shared instance; AudioCacheService replaces it before setting anything on a map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /** Filled on first use, then parcelled and saved with the items. */
    private String cacheDirectory = "";
    private AudioCacheListener cacheListener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getCacheItem(String filename) {
        CacheItem item = items.get(filename);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getCacheDirectory() {
        if (cacheDirectory.length() == 0) cacheDirectory = CachePreferences.defaultCacheDirectory();
        return cacheDirectory;
    }

    @Override
    public synchronized void setCacheListener(AudioCacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    @Override
    public synchronized void setItemProgress(String filename, int progress) {
        CacheItem item = getCacheItem(filename);
        items.put(filename, new CacheItem(item.status, item.downloaded, item.path, progress));
    }

    /** The listener hears only real changes: the downloader repeats DOWNLOADING while it runs. */
    @Override
    public synchronized void setItemProgressStatus(String filename, int progress, CacheItem.Status status) {
        CacheItem item = getCacheItem(filename);
        items.put(filename, new CacheItem(status, item.downloaded, item.path, progress));
        if (item.status != status && cacheListener != null) cacheListener.onItemStatusChanged(filename, status);
    }

    @Override
    public synchronized void setItemStatus(String filename, CacheItem.Status status) {
        setItemProgressStatus(filename, getCacheItem(filename).progress, status);
    }

    @Override
    public synchronized void setItemPath(String filename, String filepath) {
        CacheItem item = getCacheItem(filename);
        items.put(filename, new CacheItem(item.status, item.downloaded, filepath, item.progress));
    }

    @Override
    public synchronized void setItemDownloaded(String filename, boolean downloaded) {
        CacheItem item = getCacheItem(filename);
        items.put(filename, new CacheItem(item.status, downloaded, item.path, item.progress));
    }

    @Override
    public synchronized boolean containsItem(String filename) {
        return items.containsKey(filename);
    }

    @Override
    public synchronized boolean hasFile(String filename) {
        return getCacheItem(filename).downloaded;
    }

    @Override
    public synchronized CacheItem.Status getItemStatus(String filename) {
        return getCacheItem(filename).status;
    }

    @Override
    public synchronized String getItemPath(String filename) {
        return getCacheItem(filename).path;
    }

    /** The last segment of the URI, for an item the cache holds. */
    @Override
    public synchronized String getItemName(String filename) {
        String name = containsItem(filename) ? Uri.parse(filename).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    /**
     * A name unique to the whole URI (its MD5) that keeps the URI's extension, so the player can
     * still tell the format.
     */
    @Override
    public String createFilePath(String filename) {
        String name = Uri.parse(filename).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(filename.getBytes(Charset.forName("UTF-8")));
            return getCacheDirectory() + "/" + String.format("%032x", new BigInteger(1, digest))
                    + (dot > 0 ? name.substring(dot) : "");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The cache file format, read back by readFrom. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    /**
     * A download saved while running cannot still be running once loaded: such an item is
     * queued again.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.cacheDirectory = in.readUTF();
        for (int count = in.readInt(); count > 0; count--) {
            String filename = in.readUTF();
            CacheItem.Status status = CacheItem.Status.valueOf(in.readUTF());
            if (status == CacheItem.Status.DOWNLOADING) status = CacheItem.Status.QUEUED;
            map.items.put(filename, new CacheItem(status, in.readBoolean(), in.readUTF(), in.readInt()));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeString(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            map.cacheDirectory = in.readString();
            for (int count = in.readInt(); count > 0; count--) {
                map.items.put(in.readString(), new CacheItem(CacheItem.Status.valueOf(in.readString()),
                        in.readInt() != 0, in.readString(), in.readInt()));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
